/*
 * Decides whether a time of day is allowed, using a comma-separated list of minute ranges. init
 * parses each entry into an accept range, or into a deny range when it is prefixed with "!".
 * isAccessible checks the deny ranges before the accept ranges, so a time that falls in both is
 * denied. Each check stores a message that getReason returns, so getReason reflects the latest
 * check.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class TimeRestriction implements Restriction {
	private ArrayList denyTime = new ArrayList();
	private ArrayList acceptTime = new ArrayList();
    private String reason;
	/**
	 * Clears both lists before parsing, so each call replaces the earlier rules. An empty string
	 * or "*" leaves both lists empty, which means every time is accepted.
	 */
	public void init(String times) throws Exception{
		denyTime.clear();
		acceptTime.clear();
		if(!times.equals("") && !times.equals("*")){
			String t;
			StringTokenizer st = new StringTokenizer(times, ",");
			while(st.hasMoreTokens()){
				t = st.nextToken().trim();
				boolean not = false;
				if(t.startsWith("!")){
					not = true;
					t = t.substring(1);
				}
				
				SE se = toSE(t);
				// toSE returns null when an entry has no "~" after its first character or no ":"
				// in each half, so a malformed entry aborts init with an exception.
				if(se == null)throw new Exception(Common.format(1200025, new Object[]{t}));
				if(not)
					denyTime.add(se);
				else
					acceptTime.add(se);
			}
			
			EAMFilter.info(Common.format(1100017, null));
		}
		else
			EAMFilter.info(Common.format(1100018, null));
	}
	
	/**
	 * Turns an entry such as "(09:00~18:30)" into minutes since midnight, here SE(540, 1110).
	 * Hours may be 0 to 24 and minutes 0 to 59; out-of-range values throw, and text that is not a
	 * number makes parseInt throw.
	 */
	public static SE toSE(String d) throws Exception{
		String t = d.trim();
		if(t.startsWith("("))t = t.substring(1);
		if(t.endsWith(")"))t = t.substring(0, t.length()-1);
		int idx = t.indexOf('~');
		int idx2, idx3;
		String s, e;
		int sh, sm, eh, em;
		if(idx > 0){
			s = t.substring(0, idx).trim();
			e = t.substring(idx+1).trim();
			idx2 = s.indexOf(':');
			idx3 = e.indexOf(':');
			if(idx2 > 0 && idx3 > 0){
				sh = Integer.parseInt(s.substring(0, idx2).trim());
				sm = Integer.parseInt(s.substring(idx2+1).trim());
				eh = Integer.parseInt(e.substring(0, idx3).trim());
				em = Integer.parseInt(e.substring(idx3+1).trim());
				if(sh<=24 && eh<=24 && sm<=59 && em<=59 && sh>=0 && eh>=0 && sm>=0 && em>=0)
					return new SE(sh*60+sm, eh*60+em);
				else
					throw new Exception(Common.format(1200045, new Object[]{d}));
			}
		}
		return null;
	}
    
    public String getReason(){
        return this.reason;
    }

	public byte isAccessible() {
		// Uses the hour and minute of the default time zone at the moment of the call.
		GregorianCalendar c = new GregorianCalendar();
		return isAccessible(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
    
    /**
     * Keeps the last two digits: 5 gives "05", and 123 gives "23".
     */
    public String toS(int m){
        String s = "00"+m;
        return s.substring(s.length()-2);
    }
    public String toHM(int m){
        return toS(m/60) + ":" + toS(m%60);
    }

	public byte isAccessible(int hour, int minute) {
		if(denyTime.isEmpty() && acceptTime.isEmpty())return ACCEPT;
        this.reason = "";
		int v = hour * 60 + minute; 
		SE se;
		for(int i=0;i<denyTime.size();i++){
			se = (SE)denyTime.get(i);
            EAMFilter.debug(Common.format(1000056, new Object[]{toHM(v), toHM(se.s), toHM(se.e)}));
			// Both ends of a range are inclusive, so 18:30 matches a range that ends at 18:30.
			if(v >= se.s && v<=se.e){
                this.reason = Common.format(1180007, new Object[]{toS(hour)+":"+toS(minute)});
                return DENY;
            }
		}
		for(int i=0;i<acceptTime.size();i++){
			se = (SE)acceptTime.get(i);
            EAMFilter.debug(Common.format(1000057, new Object[]{toHM(v), toHM(se.s), toHM(se.e)}));
			if(v >= se.s && v<=se.e){
                this.reason = toS(hour)+":"+toS(minute);
                return ACCEPT;
            }
		}
        // A time matched by no range is NOTACCEPTABLE rather than DENY.
        this.reason = Common.format(1180007, new Object[]{toHM(v)});
		return NOTACCEPTABLE;
	}
	
	/**
	 * Start and end of a range, in minutes since midnight.
	 */
	static class SE{
		int s, e;
		SE(int s, int e){
			this.s = s;
			this.e = e;
		}
	}
}
