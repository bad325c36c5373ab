/*
 * Tests EIM mode, where the server looks up a person's accounts in the identity tables and gives
 * the agent a token built from the account on the agent's own service. load builds the shipped
 * schema and the sample rows in an H2 in-memory database. start configures and starts a WebApp and
 * stores it in the static app field, which EimUserIdTest also sets. login and agentToken drive a
 * browser through the API login to the agent page and read the token posted to it.
 */
package com.renmeno.eam.sso.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renmeno.eam.EAMFilter;
import com.renmeno.eam.SSOTokenManager;
import com.renmeno.eam.TmaxSSOToken;
import com.renmeno.eam.WebApp;
import com.renmeno.util.etc.JConnectionPool;
import com.renmeno.util.etc.JDataSource;

/** EIM mode: the server builds the tokens from the identity tables, here in H2 standing in for PostgreSQL. */
public class EimTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes; without it,
	 * the rows load writes would vanish before the server connects.
	 */
	static final String URL = "jdbc:h2:mem:eim;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
	static WebApp app;

	/** the shipped schema and one person kim (u1, staff) with accounts on api1 and agent1; lee (u2) on api1 only */
	static void load() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "eam", "eam"); Statement s = c.createStatement()) {
			// The path is relative, so the tests must run from the project root.
			String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/syskeeper_eim.sql")), "utf-8");
			// Line comments are stripped and the rest is split on every semicolon, so no statement
			// in the schema may hold a semicolon. Blank pieces are skipped.
			for (String q : sql.replaceAll("--[^\n]*", "").split(";"))
				if (q.trim().length() > 0) s.execute(q);
			// Rows of 3 are (unique id, role, common id), and rows of 5 are (unique id, service,
			// local id, secret, etc). For example, u1 on agent1 gives the token kim.b, pb, etc-b,
			// with role staff and common id kim.
			String[][] rows = { { "u1", "staff", "kim" }, { "u2", "staff", "lee" }, { "u1", "api1", "kim.a", "pa", "etc-a" },
					{ "u1", "agent1", "kim.b", "pb", "etc-b" }, { "u2", "api1", "lee.a", "pl", null } };
			for (String[] r : rows) {
				// The table is chosen by row length; lee's null etc column is written as SQL NULL.
				PreparedStatement p = c.prepareStatement(r.length == 3 ? "insert into syskeeper_eim_ssoid values (?,?,?)"
						: "insert into syskeeper_eim_userid values (?,?,?,?,?)");
				for (int i = 0; i < r.length; i++)
					p.setString(i + 1, r[i]);
				p.execute();
			}
		}
	}

	/**
	 * load runs first so the tables exist before the server opens its pool. The user id and
	 * password are stored in the encrypted form the server reads.
	 */
	static WebApp start(String tokenType) throws Exception {
		load();
		WebApp app = new WebApp();
		app.server.setProperty("com.renmeno.sso.server.need.eim", "yes");
		app.server.setProperty("com.renmeno.sso.server.need.eim.jdbc.driver", "org.h2.Driver");
		app.server.setProperty("com.renmeno.sso.server.need.eim.jdbc.url", URL);
		app.server.setProperty("com.renmeno.sso.server.need.eim.jdbc.userid", ServerCommon.encrypt("eam".getBytes()));
		app.server.setProperty("com.renmeno.sso.server.need.eim.jdbc.passwd", ServerCommon.encrypt("eam".getBytes()));
		app.server.setProperty("com.renmeno.sso.server.need.eim.cache.size", "1");
		app.agent.setProperty("com.renmeno.eam.filter.token.type", tokenType);
		// A 3-second token life is what lets aSecondDistributionIsAnsweredFromTheCache outwait the
		// first token with a 3.5-second sleep.
		app.agent.setProperty("com.renmeno.eam.filter.token.validity.time", "3");
		app.start().behindLicence();
		new WebApp.Browser().get(app.base + "app/index.jsp"); // the pages compiled before short-lived tokens pass them
		return app;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		app = start("common");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		app.stop();
	}

	/** login through the API, then SSO into the agent (API and agent share the HTTP session: drop it) */
	static WebApp.Browser login(String id, String idtype) throws IOException {
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", id, "idtype", idtype);
		b.cookies.remove("JSESSIONID");
		// The returned browser stands on the page reached at the end, with the form the server
		// posted along the way.
		return b.get(app.base + "app/index.jsp");
	}

	/** the token the server posted to the agent's token-login page */
	static TmaxSSOToken agentToken(WebApp.Browser b) {
		return new TmaxSSOToken(b.form.get("tmaxsso_tokn"), EAMFilter.logger);
	}

	@Test
	public void commonIdLoginGivesTheAgentItsOwnAccount() throws Exception {
		// Kim logs in by common id (type 1), and the agent must get the agent1 account kim.b with
		// all of its columns.
		WebApp.Browser b = login("kim", "1");
		assertTrue(b.body, b.body.contains("Logged in as <b>kim.b</b>"));
		TmaxSSOToken t = agentToken(b);
		assertEquals("agent1", t.getServiceName());
		assertEquals("pb", t.getSecret());
		assertEquals("u1", t.getUID());
		assertEquals("staff", t.getRole());
		assertEquals("kim", t.getCommon());
		assertEquals("etc-b", t.getETC());
	}

	@Test
	public void singleSessionLoginIsFoundByTheLocalId() throws Exception {
		// Port 0 lets Jetty pick a free port, which is read back through getURI.
		Server host = new Server(0);
		ServletContextHandler h = new ServletContextHandler(ServletContextHandler.SESSIONS);
		h.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// The single-session token is issued for the common id kim, yet the session must
				// then be found by kim.a, kim's local id on api1 (type 2).
				SSOTokenManager.issueTokenWithOneSession(req, resp, "kim", 1, app.base + "app/index.jsp", false);
			}
		}), "/one");
		host.setHandler(h);
		host.start();
		try {
			assertNull(SSOTokenManager.getSSOServerSessionInfo("kim.a", 2));
			new WebApp.Browser().get("http://localhost:" + host.getURI().getPort() + "/one");
			assertNotNull(SSOTokenManager.getSSOServerSessionInfo("kim.a", 2));
			assertNull(SSOTokenManager.getSSOServerSessionInfo("lee.a", 2));
		} finally {
			host.stop();
		}
	}

	@Test
	public void noAccountOnTheAgentGivesNoTokenAndAnUnknownIdIsRefused() throws Exception {
		// Lee gets a session but has no account on agent1, so he ends at the login page with no
		// token posted.
		WebApp.Browser b = login("lee", "1");
		assertTrue(b.cookies.containsKey("tmaxsso_sessionindex"));
		assertTrue(b.url, b.url.startsWith(app.base + "login.jsp"));
		assertFalse(b.form.containsKey("tmaxsso_tokn"));

		// An unknown id gets no session at all, and the server logs message 1200007.
		b = login("nobody", "1");
		assertFalse(b.cookies.containsKey("tmaxsso_sessionindex"));
		assertTrue(b.url, b.url.startsWith(app.base + "login.jsp"));
		assertTrue(serverLog().contains("[1200007]"));
	}

	static String serverLog() throws IOException {
		StringBuilder sb = new StringBuilder();
		// Joins every file under the app's logs folder; that folder must exist or listFiles gives
		// null.
		for (File f : new File(app.conf, "logs").listFiles())
			if (f.isFile()) sb.append(new String(Files.readAllBytes(f.toPath()), "utf-8"));
		return sb.toString();
	}

	@Test
	public void aSecondDistributionIsAnsweredFromTheCache() throws Exception {
		// The first login fills the cache. Shutting H2 down then drops the in-memory database, so
		// the second distribution can only come from the cache, and finally reloads the data for
		// later tests.
		WebApp.Browser b = login("kim", "1");
		assertTrue(b.body, b.body.contains("Logged in as <b>kim.b</b>"));
		try (Connection c = DriverManager.getConnection(URL, "eam", "eam")) {
			c.createStatement().execute("shutdown");
		}
		try {
			Thread.sleep(3500); // the first token is past token.validity.time: the agent takes only a fresh one
			// Dropping the shared HTTP session makes the agent ask the server for a new token.
			b.cookies.remove("JSESSIONID");
			b.get(app.base + "app/index.jsp");
			assertTrue(b.body, b.body.contains("Logged in as <b>kim.b</b>"));
			assertEquals("etc-b", agentToken(b).getETC());
		} finally {
			load();
		}
	}

	/** several users at once: the pool (2, at most 3) never lends more than 3 and has all 3 again afterwards */
	@Test
	public void severalUsersAtOnceShareTheConnectionPool() throws Exception {
		// Each connect sleeps 5 ms so that threads overlap while the pool grows.
		final JConnectionPool pool = new JConnectionPool(new JDataSource("org.h2.Driver", URL, "eam", "eam") {
			public Connection getConnection() throws java.sql.SQLException {
				try {
					Thread.sleep(5); // as a database over the network takes to connect
				} catch (InterruptedException ex) {
				}
				return super.getConnection();
			}
		}, 2);
		// lent counts the connections out right now, and most keeps the highest count seen.
		final java.util.concurrent.atomic.AtomicInteger lent = new java.util.concurrent.atomic.AtomicInteger(), most = new java.util.concurrent.atomic.AtomicInteger();
		Thread[] users = new Thread[8];
		for (int t = 0; t < users.length; t++)
			(users[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 300; i++) {
						Connection c = pool.getConnection();
						// A null from the pool skips the round without counting it.
						if (c == null) continue;
						// The count rises before use and falls before release, so a connection
						// handed straight on to another thread is never counted twice.
						most.accumulateAndGet(lent.incrementAndGet(), Math::max);
						try (Statement s = c.createStatement()) {
							s.execute("select 1");
						} catch (java.sql.SQLException ex) {
							throw new RuntimeException(ex);
						}
						lent.decrementAndGet();
						pool.releaseConnection(c);
					}
				}
			}).start();
		for (Thread t : users)
			t.join();
		assertTrue(most + " lent at once", most.get() <= 3);
		// After every thread has released its connections, three can be taken again, so none
		// stayed lent.
		for (int i = 0; i < 3; i++)
			assertNotNull(pool.getConnection());
		pool.destroy();
	}
}
