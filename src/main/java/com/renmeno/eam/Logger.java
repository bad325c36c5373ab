/*
 * Logger sends runtime messages, login and logout session records, and access records to a log
 * file for each kind or to a JDBC logger. When neither is set for a kind, the record goes to
 * standard output with a fixed bracketed prefix. init sets the level and the targets and must run
 * before any file or database output; destroy releases them. Access successes are not written at
 * once: they are buffered in bufferAC, merged by key, and flushed by a timer task every three
 * seconds and on destroy. Once setDeletion is called, a second timer task deletes old logs when
 * the calendar day changes.
 */
package com.renmeno.eam;

import com.renmeno.util.etc.JConnectionPool;
import com.renmeno.util.etc.JDataSource;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Logger
{
	/**
	 * Action codes are stored with each record, and toAction maps them to names. Their values
	 * overlap the level constants (LOGIN and FATAL are both 1), so each set only has meaning in
	 * its own field.
	 */
	public static final byte LOGIN		= 1;//login
	public static final byte LOGOUT		= 2;//logout
	public static final byte ACCESS		= 3;//access
	public static final byte RUNTIME	= 4;
	public static final byte REGIST		= 7;
	public static final byte DISTRIBUTE	= 8;
	public static final byte DELETE 	= 9;
	
	/**
	 * Levels are ordered by value, and log writes a message only when its level is at or below the
	 * configured one. With WARN (3) set, FATAL (1) and WARN pass, while INFO (5) and DEBUG (7) are
	 * dropped.
	 */
	public static final byte OFF		= 0;
	public static final byte INFO		= 5;
	public static final byte DEBUG		= 7;
	public static final byte WARN		= 3;
	public static final byte FATAL		= 1;
	
	private LogTarget remoteTarget;
	/**
	 * This is OFF (0) until the byte constructor or init sets it; a -1 from toLevel(String) can
	 * also end up here.
	 */
	private int level;
	/**
	 * This is the retention in days passed to the deletion calls. Only setDeletion sets it, and it
	 * refuses negative values.
	 */
	private int days;
	private FileLogger fileLogger;
	private FileLogger fileSession;
	private FileLogger fileAccess;
	private FileLogger fileStatics;
	private JDBCLogger jdbcLogger;
	private Timer timer;
	/**
	 * Passed unchanged to the JDBC logger's delete; it may be null.
	 */
	private String toDelete[];
	private String name = "";
	/**
	 * Holds pending access successes and is guarded by synchronizing on the list itself. Each key
	 * appears at most once, and its count holds the merged hits.
	 */
	private ArrayList bufferAC = new ArrayList();
	private static ArrayList bufferLogStatistics = new ArrayList();
	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * With no targets and the level at OFF, both log and logInfo return early.
	 */
	public Logger()
	{
	}
	
	public int getLevel()
	{
		return this.level;
	}
	
	/**
	 * Sets only the level; with no targets, all output goes to standard output.
	 */
	public Logger(byte level)
	{
		this.level = level;		
	}
	
	/**
	 * Unknown codes give an empty string.
	 */
	public static String toAction(int action)
	{
		switch(action)
		{
			case LOGIN:
				return "login";
			case LOGOUT:
				return "logout";
			case ACCESS:
				return "access";
			case RUNTIME:
				return "runtime";
			case REGIST:
				return "regist";
			case DISTRIBUTE:
				return "distribute";
			case DELETE:
				return "delete";
		}
		
		return "";
	}
	
	/**
	 * A negative days value changes nothing. When no timer exists, initTimer creates one, which
	 * also starts the three-second flush task. Each call adds another DeletionTask to the same
	 * timer.
	 */
	public void setDeletion(int days, String toDelete[])
	{
		if(days < 0)
			return;
			
		this.days = days;
		this.toDelete = toDelete;
//		init null check		
		if(timer == null) 
		{
			initTimer();
		}
		//checks once a minute whether the day changed, starting 500 ms after scheduling
		timer.schedule(new DeletionTask(this), 500, 60000);
	}
	
	/**
	 * The reverse of toLevel(String); unknown values give an empty string.
	 */
	public static String toLevel(int level)
	{
		switch(level)
		{
			case OFF:
				return "OFF";
			case INFO:
				return "INFO";
			case DEBUG:
				return "DEBUG";
			case WARN:
				return "WARN";
			case FATAL:
				return "FATAL";
		}
		
		return "";
	}
	
	/**
	 * The match ignores case, and any other text, including null, gives -1. If -1 is stored as the
	 * level, log drops every message but logInfo still writes, because logInfo checks only for
	 * OFF.
	 */
	public static byte toLevel(String level)
	{
		if("off".equalsIgnoreCase(level))
			return OFF;
		if("fatal".equalsIgnoreCase(level))
			return FATAL;
		if("warn".equalsIgnoreCase(level))
			return WARN;
		if("info".equalsIgnoreCase(level))
			return INFO;
		if("debug".equalsIgnoreCase(level))
			return DEBUG;
			
		return -1;
	}
	
	/**
	 * Only file loggers whose target flag is set are (re)created, each after the one it replaces
	 * is destroyed; others are destroyed. target is read without a null check whenever dir is
	 * non-null. remoteTarget is kept only when a connection pool is given.
	 */
	public void init(String _name, String dir, String prefix, LogTarget target, JConnectionPool ds, LogTarget remoteTarget, byte level) throws SQLException, IOException
	{
		this.name = _name;
		this.level = level;			
		if(ds != null)
		{
			// A new JDBC logger is created on every init call that is given a pool.
			jdbcLogger = new JDBCLogger();
			jdbcLogger.init(ds);
			this.remoteTarget = remoteTarget;
		}
		else
		{
			jdbcLogger = null;
		}

		if(dir != null)
		{
			// Each file logger is initialized with dir and the prefix plus a suffix for its kind,
			// so prefix app gives app_log, app_sess, app_access and app_statics.
			if(target.runtime)
			{
				if(fileLogger != null)
					fileLogger.destroy();
				fileLogger = new FileLogger();
				fileLogger.init(dir, prefix + "_log");
			}
			else
			{
				if(fileLogger != null)
				{
					fileLogger.destroy();
					fileLogger = null;
				}			
			}
			
			if(target.session)
			{
				if(fileSession != null)
					fileSession.destroy();
				fileSession = new FileLogger();
				fileSession.init(dir, prefix + "_sess");
			}
			else
			{
				if(fileSession != null)
				{
					fileSession.destroy();
					fileSession = null;
				}			
			}
			
			if(target.access)
			{
				if(fileAccess != null)
					fileAccess.destroy();
				fileAccess = new FileLogger();
				fileAccess.init(dir, prefix + "_access");
			}
			else
			{
				if(fileAccess != null)
				{
					fileAccess.destroy();
					fileAccess = null;
				}			
			}
			if(target.statics)
			{
				if(fileStatics != null)
					fileStatics.destroy();
				fileStatics = new FileLogger();
				fileStatics.init(dir, prefix + "_statics");
			}
			else
			{
				if(fileStatics != null)
				{
					fileStatics.destroy();
					fileStatics = null;
				}			
			}				
		}
		else//dir == null
		{
			// Without a directory every file logger is closed, so each kind falls back to the JDBC
			// logger or to standard output.
			if(fileLogger != null)
			{
				fileLogger.destroy();
				fileLogger = null;
			}			

			if(fileSession != null)
			{
				fileSession.destroy();
				fileSession = null;
			}			

			if(fileAccess != null)
			{
				fileAccess.destroy();
				fileAccess = null;
			}			

			if(fileStatics != null)
			{
				fileStatics.destroy();
				fileStatics = null;
			}			
		}					
		
		// The flush timer starts only when a local or remote target wants access records, and
		// initTimer replaces any running timer. this.remoteTarget may still hold a value from an
		// earlier init when ds is null.
		if((target != null && target.access) || 
				(this.remoteTarget != null && this.remoteTarget.access))
		{
			initTimer();
		}		
	}
	
	/**
	 * Cancelling an existing timer also stops any DeletionTask that setDeletion put on it. The new
	 * timer runs the flush task 500 ms after scheduling and then every 3000 ms.
	 */
	private void initTimer()
	{

		if(timer != null)
		{
			timer.cancel();
			timer = null;			
		}	
		
		timer = new Timer();
		timer.schedule(new LoggerTask(this), 500, 3000);
	}
		
	/**
	 * Buffered access successes are flushed before the timer is cancelled and while the file and
	 * JDBC loggers still exist. This flush runs only when a timer exists.
	 */
	public void destroy()
	{
		if(timer != null)
		{
			flushAccessSuccess();
			timer.cancel();
			timer = null;			
		}

		if(fileLogger != null)
		{
			fileLogger.destroy();
			fileLogger = null;
		}

		if(fileSession != null)
		{
			fileSession.destroy();
			fileSession = null;
		}
				
		if(fileAccess != null)
		{
			fileAccess.destroy();
			fileAccess = null;
		}
			
		if(jdbcLogger != null)
		{
			jdbcLogger.destroy();
			jdbcLogger = null;
		}
		
		if(fileStatics != null)
		{
			fileStatics.destroy();
			fileStatics = null;
		}
	}
	
	/**
	 * getSession(true) creates a session when none exists, so the record always has a session id.
	 * A null token logs nothing.
	 */
	public void logLogin(HttpServletRequest req, TmaxSSOToken token)
	{
		if(token != null)
		{
			logInfo(token.getSID(), req.getSession(true).getId(), LOGIN, token.getServiceName(), token.getIdentity(), 
				token.getIdentityType(), req.getRemoteAddr());
		}
	}
	
	/**
	 * The identity type is recorded as the fixed text (I).
	 */
	public void logLogin(HttpServletRequest req, String sid, String service, String identity)
	{
		logInfo(sid, req.getSession(true).getId(), LOGIN, service, identity, "(I)",	req.getRemoteAddr());		
	}
	
	/**
	 * getSession(false) never creates a session, so nothing is logged when the request has none or
	 * when the token is null.
	 */
	public void logLogout(HttpServletRequest req, TmaxSSOToken token)
	{
		HttpSession session = req.getSession(false);
		if(session != null && token != null)
		{
			logInfo(token.getSID(), session.getId(), LOGOUT, token.getServiceName(), token.getIdentity(), 
				token.getIdentityType(), req.getRemoteAddr());
		}
	}
	
	/**
	 * Any level other than OFF lets session records through; unlike log, this method does not
	 * compare levels.
	 */
	public void logInfo(String sid, String session, byte oper, String service, String id, String idtype, String client)
	{
		if(level == OFF)
			return;
	
		long time = Common.getTime();
	
		// Once this branch is taken, the JDBC logger gets the record whenever it exists, even if
		// remoteTarget does not ask for sessions, as long as a session file is open.
		if((jdbcLogger != null && remoteTarget != null && remoteTarget.session) || (fileSession != null))
		{
			if(fileSession != null)
			{
				StringBuffer sb = new StringBuffer();
				// The fields are sid, session id, action code, timestamp, service, identity,
				// identity type and client address, joined by commas with no escaping.
				sb.append(sid).append(",").append(session).append(",").append(oper).append(",");
				sb.append(new Timestamp(time).toString()).append(",");
				sb.append(service).append(",").append(id).append(",").append(idtype).append(",").append(client);
				
				fileSession.log(sb.toString());
			}
			
			if(jdbcLogger != null)
			{
				jdbcLogger.logSession(sid, session, oper, time, service, id, idtype, client);
			}
		}
		else
		{		
			StringBuffer sb = new StringBuffer();
			sb.append("[TMAXEAM][SESSION]").append(sid).append(",").append(session).append(",").append(oper).append(",");
			sb.append(new Timestamp(time).toString()).append(",");
			sb.append(service).append(",").append(id).append(",").append(idtype).append(",").append(client);
			
			System.out.println(sb.toString());			
		}
	}
		
	//msg : [9210024]messsage
	public void log(byte level, String source, boolean suc, byte action, String _desc)
	{
		if(this.level < level)
			return;
			
		long time = Common.getTime();
		// String.valueOf turns a null description into the text null, which then gets code 0.
		String desc = String.valueOf(_desc);
		String code;
		
		// A leading bracketed code is split off, so [42]disk full gives code 42 and description
		// disk full.
		if(desc.startsWith("["))
		{
			int idx = _desc.indexOf(']');
			code = _desc.substring(1, idx);
			desc = _desc.substring(idx + 1);
		}
		else
		{
			code = "0";
		}
		
		if((jdbcLogger != null && remoteTarget != null && remoteTarget.runtime) || (fileLogger != null))
		{
			if(fileLogger != null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("[").append(toLevel(level)).append("][").append(code).append("]");
				sb.append(source).append(",").append(new Timestamp(time).toString()).append(",");
				sb.append(suc).append(",").append(action).append(",").append(desc);
				
				fileLogger.log(sb.toString());
			}

			if(jdbcLogger != null)
			{
				// parseInt needs the code to be decimal digits within int range, or a
				// NumberFormatException is thrown; the file line keeps the code as text.
				jdbcLogger.log(source, level, Integer.parseInt(code), time, suc, action, desc);
			}					
		}
		else
		{				
			StringBuffer sb = new StringBuffer();
			sb.append("[TMAXEAM][").append(toLevel(level)).append("][").append(code).append("]");
			sb.append(source).append(",").append(new Timestamp(time).toString()).append(",");
			sb.append(suc).append(",").append(action).append(",").append(desc);
			
			System.out.println(sb.toString());
		}
	}
	
	/**
	 * Failures are written at once with success false and count 1; unlike successes, they are not
	 * buffered or merged.
	 */
	public void logAccessFailure(String service, String identity, String ipaddr, String resource)
	{
		if(fileAccess != null || 
				(jdbcLogger != null && remoteTarget != null && remoteTarget.access))
		{
			if(fileAccess != null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(service).append(",").append(new Timestamp(Common.getTime()).toString()).append(",");
				sb.append(false).append(",").append(identity).append(",").append(ipaddr).append(",").append(resource).append(",1");
				
				fileAccess.log(sb.toString());
			}
			if(jdbcLogger != null)
			{
				jdbcLogger.logAccess(service, Common.getTime(), false, identity, ipaddr, resource, 1);
			}	
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[TMAXEAM][ACCESS]").append(service).append(",").append(new Timestamp(Common.getTime()).toString()).append(",");
			sb.append(false).append(",").append(identity).append(",").append(ipaddr).append(",").append(resource).append(",1");
			System.out.println(sb.toString());
		}
	}
		
	public void logAccessSuccess(String service, String resource)
	{	
		// Successes are buffered where failures are written: to an access file or to a JDBC logger
		// whose remote target wants access records; otherwise they are dropped.
		if(fileAccess != null || 
				(jdbcLogger != null && remoteTarget != null && remoteTarget.access))
				;
		else
			return;
			
		// Every change to the buffer happens under the lock on bufferAC, which flushAccessSuccess
		// shares.
		synchronized(bufferAC)
		{						
			AccessEntry ae = new AccessEntry(service, resource, 1);
			// Entries match on service, resource, identity and clientIp, and count grows. The
			// matched entry is moved to the end of the list.
			int idx = bufferAC.indexOf(ae);
			AccessEntry _ae = null;

			// For example, two calls for service s and resource r leave one entry with count 2 at
			// the end of the list.
			if(idx >= 0)
			{
				_ae = (AccessEntry)bufferAC.remove(idx);
				_ae.count++;
			}
			else
			{
				_ae = ae;
			}
			bufferAC.add(_ae);
		}
	}
	
	/**
	 * Buffers the same way as the two-argument form, but the key also holds identity and client
	 * address, so hits from different users or addresses stay separate. The two-argument form uses
	 * * for both.
	 */
	public void logAccessSuccess(String service, String identity, String clientIp, String resource)
	{	
		if(fileAccess != null || 
				(jdbcLogger != null && remoteTarget != null && remoteTarget.access))
				;
		else
			return;
			
		synchronized(bufferAC)
		{						
			AccessEntry ae = new AccessEntry(service, resource, 1, identity, clientIp);
			int idx = bufferAC.indexOf(ae);
			AccessEntry _ae = null;

			if(idx >= 0)
			{
				_ae = (AccessEntry)bufferAC.remove(idx);
				_ae.count++;
			}
			else
			{
				_ae = ae;
			}
			bufferAC.add(_ae);
		}
	}
	
	/**
	 * Statistics come only from the JDBC logger; without one, each of these methods returns null.
	 */
	public Collection getUserStatistics(int year, int month)
	{
		if(jdbcLogger == null)
			return null;
		return jdbcLogger.getUserStatistics(year, month);
	}  
	
	public Collection getResourceStatistics(int year, int month)
	{
		if(jdbcLogger == null)
			return null;		
		return jdbcLogger.getResourceStatistics(year, month);
	}	
	
	public Collection getDayStatistics(int year, int month)
	{
		if(jdbcLogger == null)
			return null;		
		return jdbcLogger.getDayStatistics(year, month);
	}
	
	public Collection getHourStatistics(int year, int month, int day)
	{
		if(jdbcLogger == null)
			return null;				
		return jdbcLogger.getHourStatistics(year, month, day);
	}
	
	public Collection getHourStatistics(int year, int month)
	{
		if(jdbcLogger == null)
			return null;
		return jdbcLogger.getHourStatistics(year, month);
	}
	
	/**
	 * The list is copied and cleared under the lock and then written outside it, so callers of
	 * logAccessSuccess wait only for the copy. Entries that arrive meanwhile go to the next flush.
	 */
	public void flushAccessSuccess()
	{
		List tmp = null;
		
		synchronized(bufferAC)
		{
			tmp = (List)bufferAC.clone();
			bufferAC.clear();
		}
		
		if(!tmp.isEmpty())
		{
			if(fileAccess != null || 
					(jdbcLogger != null && remoteTarget != null && remoteTarget.access))
			{
				if(fileAccess != null)
				{	
					AccessEntry ae;					
					Iterator itr = tmp.iterator();

					while(itr.hasNext())
					{	
						ae = (AccessEntry)itr.next();
						
						StringBuffer sb = new StringBuffer();
						// Each line is stamped with the flush time, not the time of the hits, and
						// ends with the merged count.
						sb.append(ae.service).append(",").append(new Timestamp(Common.getTime()).toString()).append(",");
						sb.append("true").append(",").append(ae.identity).append(",").append(ae.clientIp).append(",").append(ae.resource).append(",").append(ae.count);
						fileAccess.log(sb.toString());
					}
				}				
				if(jdbcLogger != null)
				{
					// The JDBC logger receives the whole batch in one call.
					jdbcLogger.logAccessSuccess(tmp);
				}
			}
			else
			{
				// This is reached only when the targets changed after entries were buffered.
				// Identity and address are printed as (*) whatever the entry holds.
				AccessEntry ae;
				Iterator itr = tmp.iterator();

				while(itr.hasNext())
				{	
					ae = (AccessEntry)itr.next();
					StringBuffer sb = new StringBuffer();
					sb.append("[TMAXEAM][ACCESS]").append(ae.service).append(",").append(new Timestamp(Common.getTime()).toString());
					sb.append(",true,(*),(*),").append(ae.resource).append(",").append(ae.count);
					
					System.out.println(sb.toString());
				}
			}	
		}
	}
	
	/**
	 * Runs from DeletionTask when the day changes; each logger that is present removes records
	 * older than days.
	 */
	public void deleteOldLog()
	{
		if(days < 0)
			return;
			
		if(jdbcLogger != null)
		{
			jdbcLogger.delete(days, toDelete);
		}
		
		if(fileLogger != null)
		{
			fileLogger.delete(days);
		}

		if(fileSession != null)
		{
			fileSession.delete(days);
		}

		if(fileAccess != null)
		{
			fileAccess.delete(days);
		}
	}
	
	/**
	 * Flushes buffered access successes on the timer thread.
	 */
	static class LoggerTask extends TimerTask
	{
		private final Logger logger;
		
		LoggerTask(Logger logger)
		{
			this.logger = logger;
		}
		
		public void run()
		{
			logger.flushAccessSuccess();
		}
	}
	
	/**
	 * Stores the day of year and the year when created. Each run compares them with the current
	 * time and calls deleteOldLog only when either differs, so the first deletion comes at the
	 * first check after the date changes, not at scheduling.
	 */
	static class DeletionTask extends TimerTask
	{
		Calendar calendar;
		int year, today;
		private final Logger logger;
		
		DeletionTask(Logger logger)
		{
			this.logger = logger;
			this.calendar = new GregorianCalendar();
			this.calendar.setTimeInMillis(Common.getTime());
			this.today = this.calendar.get(Calendar.DAY_OF_YEAR);			
			this.year = this.calendar.get(Calendar.YEAR);
		}
		
		public void run()
		{
			this.calendar.setTimeInMillis(Common.getTime());
			int _today = this.calendar.get(Calendar.DAY_OF_YEAR);
			int _year = this.calendar.get(Calendar.YEAR);
						
			// The year is compared as well, so reaching the same day number in another year still
			// counts as a change.
			if(_today != this.today || _year != this.year)
			{
				logger.deleteOldLog();
				this.year = _year;
				this.today = _today;
			}
		}
	}
	
	/**
	 * Serves as the buffer key and counter for access successes. equals compares service,
	 * resource, identity and clientIp but not count, which lets indexOf find an entry to merge.
	 */
	public static class AccessEntry implements Serializable
	{
		public String service;
		public String resource;
		public int count;
		public String identity;
		public String clientIp;
		
		public AccessEntry(String service, String resource, int count)
		{
			// * is recorded for both identity and client address.
			this(service, resource, count, "*", "*");			
		}
		
		public AccessEntry(String service, String resource, int count, String identity, String clientIp)
		{
			this.service = service;
			this.resource = resource;
			this.count = count;
			this.identity = identity;
			this.clientIp = clientIp;
		}
		
		public boolean equals(Object o)
		{
			if(o == null || !(o instanceof AccessEntry))
				return false;
			
			AccessEntry ae = (AccessEntry)o;
			return (ae.service.equals(service) && ae.resource.equals(resource) && ae.identity.equals(identity) && ae.clientIp.equals(clientIp));
		}
	}
	
	/**
	 * A plain data holder for one access record with a numeric result.
	 */
	public static class LogStatisticsEntry implements Serializable
	{
		public String sid;
		public String id;
		public String idType;
		public String clientIp;
		public String resource;
		public long time;
		public int result;
		
		public LogStatisticsEntry(String sid, String id, String idType , String clientIp , String resource , long time, int result)
		{
			this.sid = sid;
			this.id = id;
			this.idType = idType;
			this.clientIp = clientIp;
			this.resource = resource;
			this.time = time;
			this.result = result;
		}
	}
	
	/**
	 * Sample setup: local runtime and session files, a pooled database connection that takes
	 * runtime, session and access records, debug level and one-day retention.
	 */
	public static void main(String[] args) throws SQLException, IOException
	{
		Logger logger = new Logger();
		JConnectionPool jConnectionPool = new JConnectionPool(
	            new JDataSource(
	            	"oracle.jdbc.driver.OracleDriver",
	                "jdbc:oracle:thin:@203.0.113.10:1521:ORCL2",
	                "scott",
	                "tiger"),
	            3);
		
		LogTarget remoteTarget = LogTarget.getInstance("runtime,session,access");
		LogTarget localTarget = LogTarget.getInstance("runtime,session");
		logger.destroy();
		// toLevel("debug") gives DEBUG (7), so messages of every level pass.
		logger.init("SSOAgent2", "C:/TmaxSoft/JEUS6.0/logs/sso_api", "tmaxeamapi", localTarget, jConnectionPool, remoteTarget, Logger.toLevel("debug"));

		// Sets one-day retention with no list for the JDBC delete, and adds the day-change task to
		// the flush timer that init started.
		logger.setDeletion(1,null);
	}
}
