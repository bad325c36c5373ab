package com.renmeno.eam;

import java.util.StringTokenizer;

/**
 * Which kinds of log a logger writes: a comma list of runtime, session, access and statics.
 * No list means all four.
 */
public class LogTarget{

	boolean runtime;
	boolean session;
	boolean access;
	boolean statics;

	public static LogTarget getInstance(String list){
		LogTarget t = new LogTarget();
		// Blank or missing means all four, but a list of only unknown names, such as "none", means
		// none.
		if(list == null || list.trim().length() == 0){
			t.runtime = t.session = t.access = t.statics = true;
			return t;
		}
		StringTokenizer st = new StringTokenizer(list,",");
		while(st.hasMoreTokens()){
			// Names are trimmed and case-insensitive; unknown ones are ignored.
			String s = st.nextToken().trim();
			if(s.equalsIgnoreCase("runtime")) t.runtime = true;
			else if(s.equalsIgnoreCase("session")) t.session = true;
			else if(s.equalsIgnoreCase("access")) t.access = true;
			else if(s.equalsIgnoreCase("statics")) t.statics = true;
		}
		return t;
	}
}
