/*
 * Runs a web app whose server, agent and API components each log both to files and to one
 * in-memory H2 database in PostgreSQL mode, then compares the two stores. twoUsers() builds the
 * shared state once: it creates the schema, turns on the three JDBC logs, logs alice and bob in,
 * logs alice out of every service and waits for the rows. Three tests read that state, comparing
 * rows with the day's files, sessions from either store and the month's statistics; a fourth adds
 * old rows and an old file, then deletes them. The remaining tests build standalone Logger and
 * FileLogger instances in temporary directories to check targets, levels, per-user counting of
 * successes and logging while other threads delete and name files.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renmeno.eam.sso.server.ServerCommon;
import com.renmeno.util.etc.JConnectionPool;
import com.renmeno.util.etc.JDataSource;

/** Jobs 11-13: server and agent log to files and to a database (H2 in PostgreSQL mode, tmaxeamlog.sql). */
public class LogTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database open for the JVM's life, so the app's
	 * JDBC loggers and the test's connection see the same data.
	 */
	static final String DB = "jdbc:h2:mem:eamlog;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
	static Connection db;
	static WebApp app;
	static File logs;

	/**
	 * Connects as eam/eam and runs the schema script from the classpath; LogAnalyzerTest uses it
	 * too.
	 */
	static Connection database(String url) throws Exception {
		Connection c = DriverManager.getConnection(url, "eam", "eam");
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:/tmaxeamlog.sql'");
		return c;
	}

	/**
	 * Turns on a JDBC log under the key prefix, with the user id and password given in the form
	 * ServerCommon.encrypt produces.
	 */
	static void jdbc(Properties p, String key) {
		p.setProperty(key, "yes");
		p.setProperty(key + ".driver", "org.h2.Driver");
		p.setProperty(key + ".url", DB);
		p.setProperty(key + ".userid", ServerCommon.encrypt("eam".getBytes()));
		p.setProperty(key + ".passwd", ServerCommon.encrypt("eam".getBytes()));
	}

	/** alice and bob log in (SSO into the agent's page), alice logs out of all services */
	@BeforeClass
	public static void twoUsers() throws Exception {
		db = database(DB);
		app = new WebApp();
		jdbc(app.server, "com.renmeno.sso.server.log.jdbc");
		jdbc(app.agent, "com.renmeno.eam.filter.log.jdbc");
		jdbc(app.api, "com.renmeno.sso.api.log.jdbc");
		// The API runtime log at debug level is what the rows test's [DEBUG] assertion looks for.
		app.api.setProperty("com.renmeno.sso.api.log.level", "debug");
		app.start().behindLicence();
		logs = new File(app.conf, "logs");
		WebApp.Browser alice = login("alice");
		login("bob");
		// alice asks the server, through agent1, to delete her token for all services, then return
		// to login.jsp.
		alice.post(app.base + "__tmax_eam_server__?tmaxsso_action=token_deletion", "tmaxsso_allout", "yes",
				"tmaxsso_serv", "agent1", "tmaxsso_rtrn", Common.encode(app.base + "login.jsp"));
		// the server's Logouter calls the agent's logout page in the background
		for (int i = 0; i < 50 && lines("tmaxeam_session_log WHERE oper = 2").size() < 2; i++)
			Thread.sleep(100);
		// The loop above waits up to 50 × 100 ms for two oper 2 rows. The agent's successes are
		// counted and only written on a flush, which this call forces.
		EAMFilter.logger.flushAccessSuccess();
		Thread.sleep(300); // a flush the loggers' timers began writes its rows
	}

	static WebApp.Browser login(String id) throws Exception {
		// Logs in, then drops the agent's session cookie before loading the protected page, which
		// must name the user.
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", id);
		b.cookies.remove("JSESSIONID"); // a fresh agent session: the server distributes the token
		b.get(app.base + "app/index.jsp");
		assertTrue(b.body.contains("Logged in as <b>" + id + "</b>"));
		return b;
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/** rows as the lines of the files */
	static List<String> lines(String from) throws Exception {
		// from goes straight into the SQL, so callers can add a WHERE clause. Each row's values
		// are joined with commas through toString, so a row reads like a file line.
		ResultSet rs = db.createStatement().executeQuery("SELECT * FROM " + from);
		List<String> lines = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append(i > 1 ? "," : "").append(rs.getObject(i));
			lines.add(sb.toString());
		}
		return lines;
	}

	static List<String> file(String... names) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String name : names)
			lines.addAll(Files.readAllLines(new File(FileLogger.format(logs.getPath(), name, System.currentTimeMillis())).toPath()));
		return lines;
	}

	/**
	 * Removes the first comma and the field after it; for example, 'a,b,c' becomes 'a,c'.
	 */
	static List<String> untimed(List<String> access) {
		List<String> lines = new ArrayList<String>();
		for (String l : access)
			lines.add(l.replaceFirst(",[^,]*", ""));
		return lines;
	}

	/**
	 * Sorts both lists in place, so order is ignored but duplicate counts still matter. This
	 * method hides the statically imported Assert.assertSame.
	 */
	static void assertSame(List<String> expected, List<String> actual) {
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(expected, actual);
	}

	@Test
	public void rowsInTheDatabaseAreTheLinesOfTheDaysFiles() throws Exception {
		// alice: 2 logins at the agent, regist, distribute, delete, 2 logouts at the agent; bob: 2 logins, regist, distribute
		assertEquals(11, lines("tmaxeam_session_log").size());
		// Session rows must equal the lines of the three components' session files, in any order.
		assertSame(file("tmaxeamserver_sess", "tmaxeamagent_sess", "tmaxeamapi_sess"), lines("tmaxeam_session_log"));
		// file and row take the time apart
		assertSame(untimed(file("tmaxeamserver_access", "tmaxeamagent_access", "tmaxeamapi_access")), untimed(lines("tmaxeam_access_log")));
		// Each runtime row 'A,n,B,C' is rebuilt as '[L][B]A,C', where L is Logger.toLevel(n), to
		// match the file lines.
		List<String> runtime = new ArrayList<String>();
		for (String l : lines("tmaxeam_runtime_log WHERE source <> 'elsewhere'")) { // 'elsewhere': the row that the deletion test keeps
			String[] f = l.split(",", 3);
			runtime.add("[" + Logger.toLevel(Integer.parseInt(f[1])) + "][" + f[2].replaceFirst(",", "]" + f[0] + ","));
		}
		assertFalse(runtime.isEmpty());
		assertSame(file("tmaxeamserver_log", "tmaxeamagent_log", "tmaxeamapi_log"), runtime);
		// Shows that the API's debug level reached its file.
		assertTrue(file("tmaxeamapi_log").toString().contains("[DEBUG]"));
	}

	static String sid(String id) throws Exception {
		// There is one sid per user in this data, so the first row from DISTINCT is that sid.
		ResultSet rs = db.createStatement().executeQuery("SELECT DISTINCT sid FROM tmaxeam_session_log WHERE identity = '" + id + "'");
		rs.next();
		return rs.getString(1);
	}

	static List<String> sids(List<?> sessions) {
		List<String> sids = new ArrayList<String>();
		for (Object s : sessions)
			sids.add(((SessionLog.SSOSession) s).sid);
		return sids;
	}

	@Test
	public void fileAndDatabaseGiveTheSameSessionsWithTheirStatus() throws Exception {
		long now = System.currentTimeMillis();
		String alice = sid("alice"), bob = sid("bob");
		// With a 600000 ms timeout neither session has timed out; only bob is still active and
		// only alice logged out, in the file and the database alike.
		assertEquals(Arrays.asList(bob), sids(ServerCommon.parseFileSess(SessionLog.ACTIVE, 600000, null, null, null, 100, null).list));
		assertEquals(Arrays.asList(bob), sids(ServerCommon.parseRemoteSess(SessionLog.ACTIVE, 600000, null, null, null, 100, now).list));
		assertEquals(Arrays.asList(alice), sids(ServerCommon.parseFileSess(SessionLog.LOGOUT, 600000, null, null, null, 100, null).list));
		assertEquals(Arrays.asList(alice), sids(ServerCommon.parseRemoteSess(SessionLog.LOGOUT, 600000, null, null, null, 100, now).list));
		// newest first: alice logged out last
		assertEquals(Arrays.asList(alice, bob), sids(ServerCommon.parseRemoteSess((byte) -2, 600000, null, null, null, 100, now).list));
		// Looking up by identity gathers alice's server and agent sub-sessions into her one
		// session.
		ArrayList remote = ServerCommon.parseSessionInfo("alice", null);
		assertEquals(Arrays.asList(alice), sids(remote));
		List<?> subs = ((SessionLog.SSOSession) remote.get(0)).list; // the server's session and the agent's two
		assertEquals(3, subs.size());
		for (Object sub : subs)
			assertEquals("alice", ((SessionLog.SubSession) sub).identity);
		assertEquals(Arrays.asList(alice), sids(ServerCommon.parseSessionInfo(null, "alice", null, false)));
		// With no filter, both users are returned, alice first.
		assertEquals(Arrays.asList(alice, bob), sids(ServerCommon.parseSessionInfo(null, null, null, false)));
	}

	static Map<String, Long> statistics(Collection<?> c) {
		Map<String, Long> m = new TreeMap<String, Long>();
		for (Object o : c)
			m.put(((EAMLog) o).name, ((EAMLog) o).total);
		return m;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void statisticsCountTheMonthsLoginsAndAccesses() throws Exception {
		Map<String, Long> users = new TreeMap<String, Long>(), days = new TreeMap<String, Long>(), hours = new TreeMap<String, Long>();
		// Counts today's oper 7 server lines per identity (column 5), day of month and hour of the
		// time (column 3); the deprecated getters need the SuppressWarnings.
		for (String l : file("tmaxeamserver_sess")) {
			String[] f = l.split(",");
			if (!f[2].equals("7")) continue;
			Timestamp t = Timestamp.valueOf(f[3]);
			users.merge(f[5], 1L, Long::sum);
			days.merge("" + t.getDate(), 1L, Long::sum);
			hours.merge("" + t.getHours(), 1L, Long::sum);
		}
		assertEquals(2, users.size());
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1.
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1;
		assertEquals(users, statistics(ServerCommon.getUserStatistics(y, m)));
		assertEquals(days, statistics(ServerCommon.getDayStatistics(y, m)));
		assertEquals(hours, statistics(ServerCommon.getHourStatistics(y, m)));
		// All lines are from today, so today's hourly statistics equal the month's.
		assertEquals(hours, statistics(ServerCommon.getHourStatistics(y, m, c.get(Calendar.DAY_OF_MONTH))));
		long accesses = 0;
		// The last column of each access row is a count; these sums must all belong to
		// /app/index.jsp.
		for (String l : lines("tmaxeam_access_log"))
			accesses += Long.parseLong(l.substring(l.lastIndexOf(',') + 1));
		assertEquals(Collections.singletonMap("/app/index.jsp", accesses), statistics(ServerCommon.getResourceStatistics(y, m)));
		// A year earlier there is no data.
		assertTrue(statistics(ServerCommon.getUserStatistics(y - 1, m)).isEmpty());
	}

	static int count(String where) throws Exception {
		ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + where);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void deleteOldLogRemovesRowsAndFilesOlderThanThePeriod() throws Exception {
		long now = System.currentTimeMillis();
		// 31 × 24 × 3600 = 2678400, and × 1000L turns it into a long of 2678400000 ms, beyond int
		// range.
		Timestamp old = new Timestamp(now - 31 * 24 * 3600 * 1000L); // the period is 30 days
		// One old runtime row from this server's register source and one from another source; only
		// the first may be deleted.
		for (String source : new String[] {"tmaxeamserver(register)", "elsewhere"})
			db.createStatement().execute("INSERT INTO tmaxeam_runtime_log (source, log_time) VALUES ('" + source + "', '" + old + "')");
		db.createStatement().execute("INSERT INTO tmaxeam_session_log (sid, log_time) VALUES ('old', '" + old + "')");
		db.createStatement().execute("INSERT INTO tmaxeam_access_log (service, log_time) VALUES ('old', '" + old + "')");
		// The name FileLogger gives the old day's session file.
		File oldFile = new File(FileLogger.format(logs.getPath(), "tmaxeamserver_sess", old.getTime()));
		Files.write(oldFile.toPath(), "old".getBytes());
		int sessions = count("tmaxeam_session_log"), accesses = count("tmaxeam_access_log"), runtime = count("tmaxeam_runtime_log");

		ServerCommon.logger.deleteOldLog();

		assertEquals(sessions - 1, count("tmaxeam_session_log"));
		assertEquals(accesses - 1, count("tmaxeam_access_log"));
		assertEquals(runtime - 1, count("tmaxeam_runtime_log"));
		assertEquals(1, count("tmaxeam_runtime_log WHERE source = 'elsewhere'")); // not one of this server's
		assertFalse(oldFile.exists());
		// Today's session file must survive the deletion.
		assertFalse(file("tmaxeamserver_sess").isEmpty());
	}

	static Logger logger(File dir, String name, String target, JConnectionPool pool, String remoteTarget) throws Exception {
		// Passes target and remoteTarget through LogTarget.getInstance, null included, with level
		// INFO and no directory when dir is null.
		Logger logger = new Logger();
		logger.init(name, dir == null ? null : dir.getPath(), name, LogTarget.getInstance(target), pool, LogTarget.getInstance(remoteTarget), Logger.INFO);
		return logger;
	}

	static List<String> accessFile(File dir, String name) throws Exception {
		// Today's access file for name, with the time field removed.
		return untimed(Files.readAllLines(new File(FileLogger.format(dir.getPath(), name + "_access", System.currentTimeMillis())).toPath()));
	}

	@Test
	public void aSuccessIsKeptWhereAFailureIsWritten() throws Exception {
		File dir = Files.createTempDirectory("eamlog").toFile();
		String url = "jdbc:h2:mem:conditions;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
		Connection c = database(url);
		JConnectionPool pool = new JConnectionPool(new JDataSource("org.h2.Driver", url, "eam", "eam"), 1);
		// the database log only, and an access file beside a database log of sessions
		for (Logger logger : new Logger[] { logger(null, "db", null, pool, null), logger(dir, "file", "access", pool, "session") }) {
			// One failure and one success per logger; destroy() is called before the rows are
			// read.
			logger.logAccessFailure("agent1", "bob", "10.0.0.3", "/app/index.jsp");
			logger.logAccessSuccess("agent1", "alice", "10.0.0.2", "/app/index.jsp");
			logger.destroy();
		}
		ResultSet rs = c.createStatement().executeQuery("SELECT suc, COUNT(*) FROM tmaxeam_access_log GROUP BY suc ORDER BY suc");
		// Both loggers wrote to the database, giving two false rows and two true rows.
		assertTrue(rs.next() && !rs.getBoolean(1) && rs.getInt(2) == 2 && rs.next() && rs.getBoolean(1) && rs.getInt(2) == 2);
		// Only the second logger has a file, with one line each and count 1.
		assertEquals(Arrays.asList("agent1,false,bob,10.0.0.3,/app/index.jsp,1", "agent1,true,alice,10.0.0.2,/app/index.jsp,1"), accessFile(dir, "file"));
	}

	@Test
	public void eachLoggerWritesItsOwnSuccessesOneLinePerUserAndAddress() throws Exception {
		File dir = Files.createTempDirectory("eamlog").toFile();
		Logger agent = logger(dir, "agent", "access", null, null), server = logger(dir, "server", "access", null, null);
		// Only agent logs; alice's two successes from one address merge into one line with count
		// 2, and server's file stays empty.
		for (String[] a : new String[][] { { "alice", "10.0.0.2" }, { "bob", "10.0.0.3" }, { "alice", "10.0.0.2" } })
			agent.logAccessSuccess("agent1", a[0], a[1], "/app/index.jsp");
		server.destroy();
		agent.destroy();
		assertTrue(accessFile(dir, "server").isEmpty());
		assertSame(Arrays.asList("agent1,true,alice,10.0.0.2,/app/index.jsp,2", "agent1,true,bob,10.0.0.3,/app/index.jsp,1"), accessFile(dir, "agent"));
	}

	@Test
	public void levelFatalWritesNoDebugAndTargetSessionNoRuntimeFile() throws Exception {
		File dir = Files.createTempDirectory("eamlog").toFile();
		String url = "jdbc:h2:mem:fatal;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
		Connection c = database(url);
		Logger logger = new Logger();
		// Target 'session' with level FATAL: the DEBUG line must not be written, the FATAL
		// description reaches the database without its bracketed prefix, and the directory holds
		// only the session file.
		logger.init("probe", dir.getPath(), "probe", LogTarget.getInstance("session"), new JConnectionPool(new JDataSource("org.h2.Driver", url, "eam", "eam"), 1),
				LogTarget.getInstance(null), Logger.FATAL);
		logger.log(Logger.DEBUG, "probe", true, Logger.RUNTIME, "[1000000]debug");
		logger.log(Logger.FATAL, "probe", false, Logger.RUNTIME, "[1000000]fatal");
		logger.destroy();
		ResultSet rs = c.createStatement().executeQuery("SELECT description FROM tmaxeam_runtime_log");
		assertTrue(rs.next());
		assertEquals("fatal", rs.getString(1));
		assertFalse(rs.next());
		// Drops the first two characters of format's result for an empty directory and name, and
		// appends what is left to 'probe_sess_'.
		assertEquals(Arrays.asList("probe_sess_" + FileLogger.format("", "", System.currentTimeMillis()).substring(2)), Arrays.asList(dir.list()));
	}

	/** a file logger writes every line into today's file while old files are deleted and another day's file is named */
	@Test
	public void everyLineGoesToTodaysFileWhileOldOnesAreDeleted() throws Exception {
		File dir = Files.createTempDirectory("eamlog").toFile();
		FileLogger file = new FileLogger();
		file.init(dir.getPath(), "agent_access");
		// 40 days back, past the 30 that delete(30) is given.
		long past = System.currentTimeMillis() - 40 * 86400000L;
		// An array, because a lambda can only capture effectively final locals.
		boolean[] done = {false};
		Thread deletion = new Thread(() -> {
			while (!done[0])
				file.delete(30);
		}), naming = new Thread(() -> {
			while (!done[0])
				FileLogger.format(dir.getPath(), "agent_access", past);
		});
		deletion.start();
		naming.start();
		try {
			// All 5000 lines, written while files are being deleted and named, must land in
			// today's file.
			for (int i = 0; i < 5000; i++)
				file.log("line " + i);
		} finally {
			done[0] = true;
			deletion.join();
			naming.join();
		}
		file.destroy();
		assertEquals(5000, Files.readAllLines(new File(FileLogger.format(dir.getPath(), "agent_access", System.currentTimeMillis())).toPath()).size());
	}
}
