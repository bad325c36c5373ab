/*
 * Checks that a day's session log read from a CSV file and read from a database table give the
 * same sessions, statuses and filter results. The fixed table LOG, timed relative to NOW, is
 * written once as CSV lines and once as rows, and check() runs one set of assertions against
 * either reader through Source. Other tests cover missing or unreadable day files, the reverse
 * line reader, decoding an encoded SessionLog one byte at a time, and merging a local log with a
 * remote one.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.*;

import org.junit.Test;

/** Reading a day's session log back from the file and from the database: status, filters, max. */
public class LogAnalyzerTest {

	/**
	 * NOW is fixed once, so file times, rows and the day passed to parseRemoteSess agree. With
	 * TIMEOUT at 60 s, carol (last seen 120 s ago) has timed out and the others have not.
	 */
	static final long NOW = System.currentTimeMillis(), TIMEOUT = 60000;

	/** sid, seconds ago, oper, service, ip; session index = sid's initial, identity = sid */
	static final Object[][] LOG = {
		{"carol", 120, 7, "api1", "10.0.0.3"},
		{"dave", 50, 7, "api1", "10.0.0.4"},
		{"dave", 40, 9, "api1", "10.0.0.4"},
		{"alice", 30, 7, "api1", "10.0.0.1"},
		{"alice", 20, 8, "agent1", "10.0.0.1"},
		{"bob", 10, 7, "api1", "10.0.0.2"},
		{"dave", 5, 7, "api1", "10.0.0.4"}, // login again after the logout
		{"alice", 1, 9, "agent1", "10.0.0.1"},
	};

	/**
	 * sessions() takes a status, service, ids and ips filters and a maximum; user() takes one SSO
	 * id, or null, and a maximum.
	 */
	interface Source {
		SessionLog sessions(byte status, String service, String ids, String ips, int max) throws Exception;
		List<?> user(String ssoid, int max);
	}

	/**
	 * Casts each element to SSOSession, so a list of any other type fails with ClassCastException.
	 */
	static List<String> sids(List<?> sessions) {
		List<String> sids = new ArrayList<String>();
		for (Object s : sessions)
			sids.add(((SessionLog.SSOSession) s).sid);
		return sids;
	}

	static void check(Source s) throws Exception {
		// Status -2 returns every session, newest last action first: alice 1 s ago, dave 5 s, bob
		// 10 s, carol 120 s.
		assertEquals(Arrays.asList("alice", "dave", "bob", "carol"), sids(s.sessions((byte) -2, null, null, null, 100).list));
		assertEquals(Arrays.asList("dave", "bob"), sids(s.sessions(SessionLog.ACTIVE, null, null, null, 100).list));
		// dave's newest oper 7 comes after his oper 9, and his first sub-session must report
		// RELOGIN.
		assertEquals(SessionLog.RELOGIN, ((SessionLog.SubSession) ((SessionLog.SSOSession) s.sessions(SessionLog.ACTIVE, null, null, null, 100).list.get(0)).list.get(0)).getStatus());
		// Only carol's last action is older than TIMEOUT.
		assertEquals(Arrays.asList("carol"), sids(s.sessions(SessionLog.TIMEOUT, null, null, null, 100).list));
		assertEquals(Arrays.asList("alice"), sids(s.sessions(SessionLog.LOGOUT, null, null, null, 100).list));
		// An empty ids string acts as no filter; only alice has an agent1 line.
		assertEquals(Arrays.asList("alice"), sids(s.sessions((byte) -2, "agent1", "", null, 100).list));
		// An empty service acts as no filter, and the ids list is split at the comma with the
		// space ignored.
		assertEquals(Arrays.asList("bob", "carol"), sids(s.sessions((byte) -2, "", "bob, carol", null, 100).list));
		assertEquals(Arrays.asList("bob"), sids(s.sessions((byte) -2, null, null, "10.0.0.2", 100).list));
		// max 2 keeps the two newest sessions.
		assertEquals(Arrays.asList("alice", "dave"), sids(s.sessions((byte) -2, null, null, null, 2).list));
		assertEquals(Arrays.asList("dave"), sids(s.user("dave", 100)));
		// The newest two lines are alice at 1 s and dave at 5 s.
		assertEquals(Arrays.asList("alice", "dave"), sids(s.user(null, 2))); // the newest two lines
	}

	@Test
	public void fileSessions() throws Exception {
		File file = File.createTempFile("tmaxeamserver_sess", ".csv");
		StringBuilder sb = new StringBuilder();
		for (Object[] l : LOG) {
			String sid = (String) l[0];
			// Same column order as the row insert in databaseSessions, with Timestamp.toString as
			// the time.
			sb.append(sid + "," + sid.charAt(0) + "," + l[2] + "," + new Timestamp(NOW - (Integer) l[1] * 1000L) + "," + l[3] + "," + sid + ",(C)," + l[4] + "\n");
			// One line that is not a session record, placed after alice's agent1 action, must
			// leave every result unchanged.
			if (l[1].equals(20)) sb.append("not a line of the session log\n");
		}
		Files.write(file.toPath(), sb.toString().getBytes());
		check(new Source() {
			public SessionLog sessions(byte status, String service, String ids, String ips, int max) {
				SessionLog log = LogAnalyzer.parseFileSess(status, TIMEOUT, file, service, ids, ips, max);
				// The file reader must mark its result local; the database reader marks its result
				// remote.
				assertFalse(log.remote);
				return log;
			}
			public List<?> user(String ssoid, int max) {
				return LogAnalyzer.parseFileSess(file, ssoid, max);
			}
		});
		SessionLog all = LogAnalyzer.parseFileSess((byte) -2, TIMEOUT, file, null, null, null, 100);
		// Returns at most one byte per read, so getInstance must keep reading until it has the
		// whole encoding.
		InputStream byteByByte = new FilterInputStream(new ByteArrayInputStream(all.encode())) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertEquals(sids(all.list), sids(SessionLog.getInstance(byteByByte).list));
	}

	@Test
	public void databaseSessions() throws Exception {
		// A named in-memory database with DB_CLOSE_DELAY=-1 stays open while the JVM runs.
		Connection db = LogTest.database("jdbc:h2:mem:analyzer;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
		// Seven parameters plus the fixed '(C)' fill the row in the CSV's column order.
		PreparedStatement ps = db.prepareStatement("INSERT INTO tmaxeam_session_log VALUES (?,?,?,?,?,?,'(C)',?)");
		for (Object[] l : LOG) {
			String sid = (String) l[0];
			Object[] row = {sid, sid.substring(0, 1), l[2], new Timestamp(NOW - (Integer) l[1] * 1000L), l[3], sid, l[4]};
			for (int i = 0; i < row.length; i++)
				ps.setObject(i + 1, row[i]);
			ps.execute();
		}
		check(new Source() {
			public SessionLog sessions(byte status, String service, String ids, String ips, int max) throws Exception {
				// NOW selects the day to read.
				SessionLog log = LogAnalyzer.parseRemoteSess(status, TIMEOUT, db, service, ids, ips, max, NOW, false);
				assertTrue(log.remote);
				return log;
			}
			public List<?> user(String ssoid, int max) {
				return LogAnalyzer.parseRemoteSess(db, ssoid, max, NOW);
			}
		});
		// A time one day earlier, 86400000 ms back, must find none of today's rows.
		assertTrue(LogAnalyzer.parseRemoteSess((byte) -2, TIMEOUT, db, null, null, null, 100, NOW - 86400000L, false).list.isEmpty()); // another day
	}

	@Test
	public void aMissingOrUnreadableDayFileGivesNoSessions() throws Exception {
		File dir = Files.createTempDirectory("eamlog").toFile();
		// A day file that does not exist and a directory given as the file must both give empty
		// results, not exceptions.
		for (File f : new File[] {new File(dir, "tmaxeamserver_sess_2001_1_1.csv"), dir}) {
			assertTrue(LogAnalyzer.parseFileSess((byte) -2, TIMEOUT, f, null, null, null, 100).list.isEmpty());
			assertTrue(LogAnalyzer.parseFileSess(f, null, 100).isEmpty());
		}
	}

	/** the reader gives a file's lines last first, the first one too when an empty line comes before it */
	@Test
	public void theReaderGivesEveryLineLastFirst() throws Exception {
		// Each case is the file content followed by the expected lines, last first: empty content
		// gives none, and the empty CRLF line in the middle is kept.
		String[][] cases = {{""}, {"a\nb\n", "b", "a"}, {"a\r\n\r\nb\r\n", "b", "", "a"}};
		for (String[] c : cases) {
			File file = File.createTempFile("reverse", ".csv");
			Files.write(file.toPath(), c[0].getBytes());
			ReverseFileReader r = new ReverseFileReader(file);
			List<String> lines = new ArrayList<String>();
			for (String line = r.readLine(); line != null; line = r.readLine())
				lines.add(line);
			r.close();
			assertEquals(Arrays.asList(c).subList(1, c.length), lines);
		}
		File file = File.createTempFile("tmaxeamserver_sess", ".csv");
		// The leading empty line puts carol's record on the file's second line, and the parser
		// must still return her.
		Files.write(file.toPath(), ("\ncarol,c,7," + new Timestamp(NOW) + ",api1,carol,(C),10.0.0.3\n").getBytes());
		assertEquals(Arrays.asList("carol"), sids(LogAnalyzer.parseFileSess((byte) -2, TIMEOUT, file, null, null, null, 100).list));
	}

	/** merging two logs keeps the sessions whose last actions are at the same time, and those without sub-sessions */
	@Test
	public void mergeKeepsEverySession() {
		SessionLog.SSOSession a = new SessionLog.SSOSession("a"), b = new SessionLog.SSOSession("b");
		// a and b both log in at NOW; c and d have no sub-sessions.
		a.addLogin(TIMEOUT, NOW, "1", "api1", "alice", "(C)", "10.0.0.1");
		b.addLogin(TIMEOUT, NOW, "2", "api1", "bob", "(C)", "10.0.0.2");
		SessionLog local = new SessionLog(false, new ArrayList(Arrays.asList(a, b)));
		SessionLog remote = new SessionLog(true, new ArrayList(Arrays.asList(new SessionLog.SSOSession("c"), new SessionLog.SSOSession("d"))));
		// All four sessions must be kept, and the two with logins must count as active.
		SessionLog.AnalyzedData merged = SessionLog.merge(local, remote, -1, 0);
		assertEquals(Arrays.asList("a", "b", "c", "d"), sids(merged.session.list));
		assertEquals(2, merged.active);
	}
}
