/*
 * Decides whether a client IP address may log in, using semicolon-separated ip/weekday/time rules.
 * Rules prefixed with "!" go to deny, the rest to accept. Each rule's IP part is handled by its
 * own IPRestriction. isAccessible rejects on the first deny rule whose IP, weekday and time all
 * match, accepts on the first such accept rule, and otherwise returns NOTACCEPTABLE. Deny and
 * no-match results write a message into reason for getReason.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/*
 * IP주소/요일/시간 의 형태로 지정한다. 
 * 부정(!) 조건은 deny에, 일반 조건은 accept에 저장하며 deny를 먼저 검사한다.
 */
public class CompositeRestriction_IP implements Restriction {
	private static class Composite {
		/**
		 * Created by the field initializer before the constructor body runs, so ipR.init below
		 * always has an instance.
		 */
		IPRestriction        ipR = new IPRestriction();     //IP 주소
		TimeRestriction 		 tR;			//시간 제한
		WeekDayRestriction 	 wR;			//요일 제한
	
	
		public Composite(String ip, String weekday, String time) throws Exception{
			// The IP part is parsed first; a failure here stops the constructor before the time
			// and weekday parts are read.
			ipR.init(ip);
			tR = new TimeRestriction();
			tR.init(time);
			wR = new WeekDayRestriction();
			wR.init(weekday);
		}
	}

	private ArrayList accept = new ArrayList();
	private ArrayList deny = new ArrayList();

	private String reason;
	

	public void init(String configs) throws Exception{
		StringTokenizer st = new StringTokenizer(configs,";");
		while(st.hasMoreTokens()){
			String t = st.nextToken().trim();
			boolean not = false;
			if(t.startsWith("!")){
				not = true;
				t = t.substring(1);
			}
			if(t.startsWith("(")){
				t = t.substring(1);
			}
			if(t.endsWith(")")){
				t = t.substring(0,t.length()-1);
			}
			
			//각각 항목별로 검사
			StringTokenizer st2 = new StringTokenizer(t,"/");
			// Rules without exactly three non-empty "/" parts are ignored without error.
			if(st2.countTokens()==3){
				String ip = st2.nextToken().trim();
				if(ip.startsWith("!"))throw new Exception(Common.format(1200041,new Object[]{t}));
				String weekday = st2.nextToken().trim();
				if(weekday.startsWith("!"))throw new Exception(Common.format(1200041,new Object[]{t}));
				String time = st2.nextToken().trim();
				if(time.startsWith("!"))throw new Exception(Common.format(1200041,new Object[]{t}));

				if(!not){
					accept.add(new Composite(ip,weekday,time));
				}
				else{
					deny.add(new Composite(ip,weekday,time));
				}
			}
		}
	}

	public String getReason(){
		return reason;
	}

	/* 반환값: -1 불허, 1 허용, 0 해당 조건 없음 */
	public byte isAccessible(String ip) {
		Iterator itr = deny.iterator();
		while(itr.hasNext()){
			Composite comp = (Composite)itr.next();
			// IP, 요일, 시간이 모두 해당될 때만 불허한다.
			if (comp.ipR.isAccessible(ip) == ACCEPT){
			if (comp.wR.isAccessible() == ACCEPT){
			if (comp.tR.isAccessible() == ACCEPT){
			reason =" ";
			String wr = comp.wR.getReason(); String tr = comp.tR.getReason();
			if(wr != null) {
				reason += wr;
				if(tr != null) { reason += " "+tr; }
			}
			else if(tr != null) { reason += tr; }
			else { reason += Common.format(1100031, null, false); }
			// The IP and the collected weekday/time reasons are formatted into the deny message.
			reason = Common.format(1180012,new Object[]{ip,reason});
			return DENY; }}}
		}
		
		itr = accept.iterator();
		while(itr.hasNext()){
			Composite comp = (Composite)itr.next();
			// Same three-way test as deny; the first full match is accepted.
			if (comp.ipR.isAccessible(ip) == ACCEPT){
			if (comp.wR.isAccessible() == ACCEPT){
			if (comp.tR.isAccessible() == ACCEPT){
			return ACCEPT;//허용. 연장하지 않아도 된다. 
			}}}
		}
		
		// Also reached when no accept rules were configured.
		reason = Common.format(1180013, new Object[]{ip});
		return NOTACCEPTABLE;
	}
}
