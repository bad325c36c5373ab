/*
 * Rebuilds login sessions from the session log, either by reading a log file backwards line by
 * line or by querying one day of the session table newest first. Either way, each record becomes
 * eight string fields (sid, session index, operation, timestamp, service, identity, id type,
 * client) handed to keep. keep groups them by sid and puts each sid's lines back in time order.
 * toSessions then replays each sid's lines into an SSOSession as logins and logouts, and the
 * status overloads pass the result through SessionLog.filter. In the status overloads max caps
 * distinct sids; in the others it caps lines or rows.
 */
package com.renmeno.eam;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a day's session log back, from the file of Logger.logInfo (sid,session,oper,timestamp,service,id,idtype,client)
 * or from the table of JDBCLogger, into sessions grouped by sid, newest first.
 */
public class LogAnalyzer{

	/**
	 * The two day bounds are always parameters 1 and 2; select binds the filter values from 3 on.
	 */
	private static final String SELECT = "SELECT sid, session_index, oper, log_time, service, identity, idtype, client FROM tmaxeam_session_log WHERE log_time >= ? AND log_time < ?";

	/** the day's sessions of the file, at most max, of the given service, ids and ips (comma lists) where given, kept by status */
	public static SessionLog parseFileSess(byte status, long timeout, File file, String service, String ids, String ips, int max){
		LinkedHashMap sessions = new LinkedHashMap();
		ReverseFileReader r = null;
		try{
			r = new ReverseFileReader(file);
			for(String line = r.readLine(); line != null; line = r.readLine()){
				String[] f = split(line);
				if(f != null && (empty(service) || service.equals(f[4])) && in(ids, f[5]) && in(ips, f[7]))
					keep(sessions, f, max);
			}
		}catch(IOException ex){
			System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
		}finally{
			close(r);
		}
		return SessionLog.filter(new SessionLog(false, toSessions(sessions, timeout)), status).session;
	}

	/** as parseFileSess, from the session table; the query groups nothing, so groupByAllColumn changes nothing */
	public static SessionLog parseRemoteSess(byte status, long timeout, Connection con, String service, String ids, String ips, int max, long day, boolean groupByAllColumn) throws Exception{
		ArrayList values = new ArrayList();
		StringBuffer sql = new StringBuffer(SELECT);
		// service is matched exactly, while ids and ips become IN lists through condition. Values
		// are added in the same order as their placeholders, which is the order select binds them
		// after the timestamps.
		if(!empty(service)){
			sql.append(" AND service = ?");
			values.add(service);
		}
		condition(sql, values, "identity", ids);
		condition(sql, values, "client", ips);
		LinkedHashMap sessions = new LinkedHashMap();
		// maxRows 0 means no row limit for setMaxRows, so here only max, the number of distinct
		// sids, limits the result.
		select(con, sql, values, day, 0, sessions, max);
		return SessionLog.filter(new SessionLog(true, toSessions(sessions, timeout)), status).session;
	}

	/** the sessions of ssoid (all users when null) in the file, from its newest max lines */
	public static ArrayList parseFileSess(File file, String ssoid, int max){
		LinkedHashMap sessions = new LinkedHashMap();
		ReverseFileReader r = null;
		try{
			r = new ReverseFileReader(file);
			int lines = 0;
			// Here max limits the matching lines, not the sessions, and keep gets
			// Integer.MAX_VALUE so no sid is turned away. A sid met near the cut may therefore
			// hold only its later lines.
			for(String line = r.readLine(); line != null && lines < max; line = r.readLine()){
				String[] f = split(line);
				if(f != null && (ssoid == null || ssoid.equals(f[5]))){
					keep(sessions, f, Integer.MAX_VALUE);
					lines++;
				}
			}
		}catch(IOException ex){
			System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
		}finally{
			close(r);
		}
		return toSessions(sessions, Long.MAX_VALUE);
	}

	/** as parseFileSess(file, ssoid, max), from the session table */
	public static ArrayList parseRemoteSess(Connection con, String ssoid, int max, long day){
		ArrayList values = new ArrayList();
		StringBuffer sql = new StringBuffer(SELECT);
		if(ssoid != null){
			sql.append(" AND identity = ?");
			values.add(ssoid);
		}
		LinkedHashMap sessions = new LinkedHashMap();
		try{
			// max goes to setMaxRows here, capping rows the way the file version caps lines.
			// Errors are printed and the sessions read before the failure are returned.
			select(con, sql, values, day, max, sessions, Integer.MAX_VALUE);
		}catch(Exception ex){
			System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
		}
		return toSessions(sessions, Long.MAX_VALUE);
	}

	/**
	 * day may be any instant of the wanted day. For example, 15:00 on the 3rd gives the range from
	 * midnight of the 3rd to midnight of the 4th, in the default time zone. ORDER BY is appended
	 * to the caller's buffer after all its conditions.
	 */
	private static void select(Connection con, StringBuffer sql, ArrayList values, long day, int maxRows, LinkedHashMap sessions, int max) throws Exception{
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(day);
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
		PreparedStatement ps = con.prepareStatement(sql.append(" ORDER BY log_time DESC").toString());
		try{
			ps.setTimestamp(1, JDBCLogger.start(y, m, d));
			ps.setTimestamp(2, JDBCLogger.start(y, m, d + 1));
			for(int i = 0; i < values.size(); i++)
				ps.setString(i + 3, (String)values.get(i));
			ps.setMaxRows(maxRows);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				String[] f = new String[8];
				for(int i = 0; i < 8; i++)
					f[i] = i == 3 ? rs.getTimestamp(4).toString() : rs.getString(i + 1);
				keep(sessions, f, max);
			}
		}finally{
			ps.close();
		}
	}

	/**
	 * A null or blank list adds no condition. For example, "alice, bob" appends column IN (?,?)
	 * and binds alice and bob, trimmed.
	 */
	private static void condition(StringBuffer sql, ArrayList values, String column, String list){
		if(empty(list))
			return;
		String[] items = list.split(",");
		sql.append(" AND ").append(column).append(" IN (");
		for(int i = 0; i < items.length; i++){
			sql.append(i == 0 ? "?" : ",?");
			values.add(items[i].trim());
		}
		sql.append(")");
	}

	/** a line read newest first: kept in time order under its sid when the sid is kept or fewer than max sids are */
	private static void keep(LinkedHashMap sessions, String[] f, int max){
		// Inserting at index 0 reverses the newest-first input, so each sid's list ends up oldest
		// first. The sids themselves stay in the order of their newest line, newest first.
		ArrayList lines = (ArrayList)sessions.get(f[0]);
		if(lines == null){
			// A new sid is turned away once max sids are held, but lines of sids already held
			// still go in.
			if(sessions.size() >= max)
				return;
			sessions.put(f[0], lines = new ArrayList());
		}
		lines.add(0, f);
	}

	private static ArrayList toSessions(LinkedHashMap sessions, long timeout){
		ArrayList list = new ArrayList();
		Iterator itr = sessions.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry e = (Map.Entry)itr.next();
			SessionLog.SSOSession s = new SessionLog.SSOSession((String)e.getKey());
			Iterator lines = ((ArrayList)e.getValue()).iterator();
			while(lines.hasNext()){
				String[] f = (String[])lines.next();
				// Operations other than logout, delete, login, regist and distribute are skipped,
				// yet their sid still yields a session, possibly empty.
				byte oper = Byte.parseByte(f[2]);
				long time = Timestamp.valueOf(f[3]).getTime();
				if(oper == Logger.LOGOUT || oper == Logger.DELETE)
					s.addLogout(timeout, time, f[1], f[4], f[5], f[6], f[7]);
				else if(oper == Logger.LOGIN || oper == Logger.REGIST || oper == Logger.DISTRIBUTE)
					s.addLogin(timeout, time, f[1], f[4], f[5], f[6], f[7]);
			}
			list.add(s);
		}
		return list;
	}

	/** the eight fields of a session line, or null for a line that is not one */
	private static String[] split(String line){
		// The -1 limit keeps trailing empty fields, so a line with an empty client still has eight
		// fields. A line with a comma inside a field has more than eight and is rejected.
		String[] f = line.split(",", -1);
		if(f.length != 8)
			return null;
		try{
			// Both fields are parsed only as a test. NumberFormatException is an
			// IllegalArgumentException, so a bad operation, like a bad timestamp, marks the line
			// as not a session line.
			Byte.parseByte(f[2]);
			Timestamp.valueOf(f[3]);
		}catch(IllegalArgumentException ex){
			return null;
		}
		return f;
	}

	/**
	 * A null or blank list matches every value; otherwise items are trimmed and compared exactly,
	 * so case matters.
	 */
	private static boolean in(String list, String value){
		if(empty(list))
			return true;
		String[] items = list.split(",");
		for(int i = 0; i < items.length; i++)
			if(items[i].trim().equals(value))
				return true;
		return false;
	}

	private static boolean empty(String s){
		return s == null || s.trim().length() == 0;
	}

	/**
	 * An error on close is ignored so that it cannot hide the sessions already read.
	 */
	private static void close(ReverseFileReader r){
		try{
			if(r != null)
				r.close();
		}catch(IOException ex){}
	}
}
