/*
 * Turns the logger's calls into JDBC statements on a pooled connection. Every insert and delete
 * goes through update: it prepares the statement once, adds one batch entry per row of values and
 * runs them together. The statistics methods go through count: it binds the login operation code
 * when asked, then a half-open [from, to) range built by start, and turns each result row into an
 * EAMLog of a label and a number. init must set the pool before any other call, because both paths
 * take their connection from it. Errors inside the statement are printed and swallowed, so count
 * returns whatever rows it had already read.
 */
package com.renmeno.eam;

import com.renmeno.util.etc.JConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Writes runtime, session and access records to the tables of tmaxeamlog.sql through the pool, deletes old rows
 * and counts the month's logins and accesses.
 */
class JDBCLogger{

	/**
	 * Set by init and cleared by destroy; each statement borrows a connection from it and returns
	 * it in a finally block.
	 */
	private JConnectionPool pool;

	void init(JConnectionPool pool){
		this.pool = pool;
	}

	void destroy(){
		pool = null;
	}

	/**
	 * The byte level and action are widened to Short for setObject, and the epoch-millisecond time
	 * becomes a Timestamp.
	 */
	void log(String source, byte level, int code, long time, boolean suc, byte action, String desc){
		update("INSERT INTO tmaxeam_runtime_log (source, log_level, code, log_time, suc, action, description) VALUES (?,?,?,?,?,?,?)",
				new Object[]{source, Short.valueOf(level), Integer.valueOf(code), new Timestamp(time), Boolean.valueOf(suc), Short.valueOf(action), desc});
	}

	void logSession(String sid, String session, byte oper, long time, String service, String id, String idtype, String client){
		update("INSERT INTO tmaxeam_session_log (sid, session_index, oper, log_time, service, identity, idtype, client) VALUES (?,?,?,?,?,?,?,?)",
				new Object[]{sid, session, Short.valueOf(oper), new Timestamp(time), service, id, idtype, client});
	}

	/**
	 * count lands in access_count, which getResourceStatistics sums rather than counts.
	 */
	void logAccess(String service, long time, boolean suc, String identity, String ip, String resource, int count){
		update(ACCESS, new Object[]{service, new Timestamp(time), Boolean.valueOf(suc), identity, ip, resource, Integer.valueOf(count)});
	}

	/**
	 * Shared by logAccess and logAccessSuccess, so both fill the same seven columns in the same
	 * order.
	 */
	private static final String ACCESS = "INSERT INTO tmaxeam_access_log (service, log_time, suc, identity, ip, resource, access_count) VALUES (?,?,?,?,?,?,?)";

	/**
	 * All entries share one timestamp, taken once, and a success flag of true, and they go to the
	 * database as one batch; each element must be a Logger.AccessEntry or the cast fails.
	 */
	void logAccessSuccess(List entries){
		Timestamp now = new Timestamp(Common.getTime());
		Object[][] rows = new Object[entries.size()][];
		for(int i = 0; i < rows.length; i++){
			Logger.AccessEntry ae = (Logger.AccessEntry)entries.get(i);
			rows[i] = new Object[]{ae.service, now, Boolean.TRUE, ae.identity, ae.clientIp, ae.resource, Integer.valueOf(ae.count)};
		}
		update(ACCESS, rows);
	}

	/**
	 * Rows dated before the day that lies days days back go; runtime rows only of the given sources when names is
	 * given.
	 */
	void delete(int days, String[] names){
		Calendar c = new GregorianCalendar();
		// The 24L factor makes the product long before it grows. For example, 30 days is
		// 2,592,000,000 ms, which is more than an int can hold.
		c.setTimeInMillis(Common.getTime() - days * 24L * 60 * 60 * 1000);
		// The cut is midnight at the start of that day in the default time zone, so rows of that
		// whole day stay; days 0 deletes everything before today.
		Timestamp before = start(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		StringBuffer sql = new StringBuffer("DELETE FROM tmaxeam_runtime_log WHERE log_time < ?");
		// values has one slot for the cut plus one per source name, filled in the same order as
		// the placeholders appended below.
		Object[] values = new Object[names == null ? 1 : names.length + 1];
		values[0] = before;
		// With names null, the filter is skipped and every runtime row before the cut goes.
		if(names != null){
			sql.append(" AND source IN (");
			for(int i = 0; i < names.length; i++){
				sql.append(i == 0 ? "?" : ",?");
				values[i + 1] = names[i];
			}
			sql.append(")");
		}
		update(sql.toString(), values);
		// The session and access tables are cut at the same time, with no source filter. Each
		// delete runs as its own update, whose own catch keeps one failure from stopping the next.
		update("DELETE FROM tmaxeam_session_log WHERE log_time < ?", new Object[]{before});
		update("DELETE FROM tmaxeam_access_log WHERE log_time < ?", new Object[]{before});
	}

	/**
	 * Shared tail of the login queries. The first placeholder is the operation code, which count
	 * binds to Logger.REGIST, and the next two are the range; the caller appends the GROUP BY
	 * column.
	 */
	private static final String LOGINS = " FROM tmaxeam_session_log WHERE oper = ? AND log_time >= ? AND log_time < ? GROUP BY ";

	/** logins (registrations at the server) per user */
	Collection getUserStatistics(int year, int month){
		// The range runs from the 1st of month to the 1st of the next. GregorianCalendar is
		// lenient by default, so month 12 rolls to January of the next year.
		return count("SELECT identity, COUNT(*)" + LOGINS + "identity ORDER BY identity", false, true, start(year, month, 1), start(year, month + 1, 1));
	}

	/** accesses per resource */
	Collection getResourceStatistics(int year, int month){
		// Sums access_count instead of counting rows, so one entry with count 3 adds 3. There is
		// no operation filter, so logins is false and only the two timestamps are bound.
		return count("SELECT resource, SUM(access_count) FROM tmaxeam_access_log WHERE log_time >= ? AND log_time < ? GROUP BY resource ORDER BY resource",
				false, false, start(year, month, 1), start(year, month + 1, 1));
	}

	/** logins per day of the month */
	Collection getDayStatistics(int year, int month){
		// number is true because the extracted day is read with getInt and turned into a label,
		// for example "7" for the 7th.
		return count("SELECT EXTRACT(DAY FROM log_time), COUNT(*)" + LOGINS + "EXTRACT(DAY FROM log_time) ORDER BY 1", true, true,
				start(year, month, 1), start(year, month + 1, 1));
	}

	/** logins per hour of the day */
	Collection getHourStatistics(int year, int month, int day){
		// The lenient calendar rolls day + 1, so the last day of a month ends at the 1st of the
		// next.
		return getHourStatistics(start(year, month, day), start(year, month, day + 1));
	}

	/** logins per hour of the day over the month */
	Collection getHourStatistics(int year, int month){
		return getHourStatistics(start(year, month, 1), start(year, month + 1, 1));
	}

	private Collection getHourStatistics(Timestamp from, Timestamp to){
		return count("SELECT EXTRACT(HOUR FROM log_time), COUNT(*)" + LOGINS + "EXTRACT(HOUR FROM log_time) ORDER BY 1", true, true, from, to);
	}

	/**
	 * Returns midnight of the given day in the default time zone. month is 1-based as the callers
	 * pass it and is turned into Calendar's 0-based month; out-of-range days and months roll over.
	 */
	static Timestamp start(int year, int month, int day){
		return new Timestamp(new GregorianCalendar(year, month - 1, day).getTimeInMillis());
	}

	/**
	 * Parameters are numbered from 1. With logins, the operation code takes 1 and the range takes
	 * 2 and 3; without it, the range takes 1 and 2, which must match the placeholders of sql. Each
	 * row becomes an EAMLog of a label, the value read as long, and an empty list.
	 */
	private Collection count(String sql, boolean number, boolean logins, Timestamp from, Timestamp to){
		ArrayList list = new ArrayList();
		Connection con = pool.getConnection();
		try{
			PreparedStatement ps = con.prepareStatement(sql);
			try{
				int i = 1;
				if(logins)
					ps.setShort(i++, Logger.REGIST);
				ps.setTimestamp(i++, from);
				ps.setTimestamp(i, to);
				ResultSet rs = ps.executeQuery();
				while(rs.next())
					list.add(new EAMLog(number ? String.valueOf(rs.getInt(1)) : rs.getString(1), rs.getLong(2), new ArrayList()));
			}finally{
				// The statement is closed before the connection goes back to the pool, also when
				// the query throws.
				ps.close();
			}
		}catch(Exception ex){
			System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
		}finally{
			pool.releaseConnection(con);
		}
		return list;
	}

	private void update(String sql, Object[] values){
		update(sql, new Object[][]{values});
	}

	/**
	 * Every row is bound to the same statement and added to one batch, so a list of entries costs
	 * a single executeBatch. Each row must hold as many values as sql has placeholders.
	 */
	private void update(String sql, Object[][] rows){
		Connection con = pool.getConnection();
		try{
			PreparedStatement ps = con.prepareStatement(sql);
			try{
				for(int r = 0; r < rows.length; r++){
					for(int i = 0; i < rows[r].length; i++)
						ps.setObject(i + 1, rows[r][i]);
					ps.addBatch();
				}
				ps.executeBatch();
			}finally{
				ps.close();
			}
		}catch(Exception ex){
			System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
		}finally{
			pool.releaseConnection(con);
		}
	}
}
