/*
 * Decides whether a user id may log in by matching it against rules of the form ids/weekday/time,
 * separated by semicolons. init turns each rule into a Composite and files rules that start with
 * "!" under deny and the others under accept. isAccessible checks deny first, so a matching deny
 * rule always beats any accept rule. It then checks accept, and if nothing matches it returns
 * NOTACCEPTABLE. On a deny or no-match result it writes a message into reason, which getReason
 * hands out afterwards.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/*
 * 사용자명/요일/시간 의 형태로 로그인 제한을 지정한다. 
 * 일반 조건은 accept에, 부정(!) 조건은 deny에 별도로 저장하며 deny를 먼저 검사한다.
 */
public class CompositeRestriction_ID implements Restriction {
	/**
	 * One parsed rule; it applies only when its id set, its weekday restriction and its time
	 * restriction all match.
	 */
	private static class Composite {
		TreeSet              ids; //사용자명, 비어 있으면 모든 사용자에 해당한다.
		TimeRestriction 		 tR;	//시간 제한
		WeekDayRestriction 	 wR;	//요일 제한
	
	
		public Composite(String id, String weekday, String time) throws Exception{
			ids = new TreeSet();
			// Ids are comma-separated and trimmed, so " u1, u2" yields the set {u1, u2}.
			StringTokenizer st = new StringTokenizer(id,",");
			while(st.hasMoreTokens()){
				ids.add(st.nextToken().trim());
			}
			// An exception from either init call leaves the constructor, and so it aborts
			// CompositeRestriction_ID.init.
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
		// Example: "!(u1,u2/W/T)" becomes a deny rule with ids {u1,u2}, weekday text W and time
		// text T.
		StringTokenizer st = new StringTokenizer(configs,";");
		while(st.hasMoreTokens()){
			String t = st.nextToken().trim();
			boolean not = false;
			if(t.startsWith("!")){
				not = true;
				t = t.substring(1);
			}
			// Each end is stripped independently and at most once, so "((x" keeps one "(".
			if(t.startsWith("(")){
				t = t.substring(1);
			}
			if(t.endsWith(")")){
				t = t.substring(0,t.length()-1);
			}
			
			//각각 항목별로 검사
			StringTokenizer st2 = new StringTokenizer(t,"/");
			// StringTokenizer drops empty tokens, so "u1//T" counts only 2 parts; such rules, like
			// any rule without exactly three parts, are skipped silently.
			if(st2.countTokens()==3){
				String ids = st2.nextToken().trim();
				// "!" is allowed only in front of the whole rule; an inner "!" aborts init, and
				// rules added before it stay in the lists.
				if(ids.startsWith("!"))throw new Exception(Common.format(1200041,new Object[]{t}));
				String weekday = st2.nextToken().trim();
				if(weekday.startsWith("!"))throw new Exception(Common.format(1200041,new Object[]{t}));
				String time = st2.nextToken().trim();
				if(time.startsWith("!"))throw new Exception(Common.format(1200041,new Object[]{t}));

				if(!not){
					accept.add(new Composite(ids,weekday,time));
				}
				else{
					deny.add(new Composite(ids,weekday,time));
				}
			}
		}
	}

	public String getReason(){
		return reason;
	}

	/* 반환값: -1 불허, 1 허용, 0 해당 조건 없음 */
	public byte isAccessible(String id){
		if(id == null) return NOTACCEPTABLE;	//위임한다. 
		
		// deny부터 검사..
		Iterator itr = deny.iterator();
		while(itr.hasNext()){
			
			Composite comp = (Composite)itr.next();
			// Ids are compared exactly and case-sensitively; "*" in the set matches any id.
			if((comp.ids.size() == 0 || comp.ids.contains("*") || comp.ids.contains(id))){
				if (comp.wR.isAccessible() == ACCEPT){
				if (comp.tR.isAccessible() == ACCEPT){
				// 아이디, 요일, 시간이 모두 해당될 때만 불허한다.
				reason = " ";
				// Example: weekday reason "X" and time reason "Y" give " X Y"; when both are null,
				// the default message is used instead.
				String wr = comp.wR.getReason(); String tr = comp.tR.getReason();
				if(wr != null) {
					reason += wr;
					if(tr != null) { reason += " "+tr; }
				}
				else if(tr != null) { reason += tr; }
				else { reason += Common.format(1100031, null, false); }
				reason = Common.format(1180009,new Object[]{id,reason});
				return DENY; }}}
		}
		
		// Reached only when no deny rule matched; the first matching accept rule wins.
		itr = accept.iterator();
		while(itr.hasNext()){
			Composite comp = (Composite)itr.next();
			
			if((comp.ids.size() == 0 || comp.ids.contains("*") || comp.ids.contains(id))){
				if (comp.wR.isAccessible() == ACCEPT){
				if (comp.tR.isAccessible() == ACCEPT){
					// 아이디, 요일, 시간이 모두 해당되어야 허용한다.
					return ACCEPT;
				}}}
		}
		
		// Also reached when accept is empty.
		reason = Common.format(1180011, new Object[]{id});
		return NOTACCEPTABLE;
	}
}
