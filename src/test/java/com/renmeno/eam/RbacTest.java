package com.renmeno.eam;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The filter's RBAC permission check over the JNDI data source jdbc/rbac, bound in the embedded Jetty to H2. */
public class RbacTest {

	static WebApp app;
	static JdbcDataSource db = new JdbcDataSource();

	@BeforeClass
	public static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes. Without
		// it, each sql call closes its connection and would drop the tables.
		db.setURL("jdbc:h2:mem:rbac;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
		sql("runscript from 'stubs/com/renmeno/tmaxrbac/rbac.sql'");
		sql("insert into rbac_permission values (?, ?, ?, ?)", "alice", "url", "index.jsp", "access");
		// Bound before the application starts, so the data source is there when RBAC is switched
		// on.
		new Resource("jdbc/rbac", db);
		app = new WebApp().start().behindLicence();
		// RBAC off at the start, turned on over the agent's configuration page
		app.agent.setProperty("com.renmeno.eam.filter.check.permission.method.rbac", "yes");
		app.agent.setProperty("com.renmeno.eam.filter.check.permission.rbac.log", "yes");
		app.agent.setProperty("com.renmeno.eam.filter.check.permission.rbac.datasource", "jdbc/rbac");
		app.configureAgent();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/** runs one statement; the first column of the rows of a query */
	static List<Object> sql(String sql, Object... params) throws Exception {
		List<Object> rows = new ArrayList<Object>();
		try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// execute answers true only for a result set; any other statement gives an empty list.
			if (ps.execute())
				for (ResultSet rs = ps.getResultSet(); rs.next();)
					rows.add(rs.getObject(1));
		}
		return rows;
	}

	static List<Object> logged(String user) throws Exception {
		return sql("select result from rbac_access_log where user_id = ? and host = 'agent1' and object_value = 'index.jsp'"
				+ " and operation = 'access'", user);
	}

	@Test
	public void aUserWhoHoldsAccessSeesThePageAndASuccessIsLogged() throws Exception {
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", "alice");
		assertEquals(app.base + "app/index.jsp", b.url);
		assertTrue(b.body, b.body.contains("Logged in as <b>alice</b>"));
		// Expects exactly one log row with result 1, so this identity must log in only once in the
		// class.
		assertEquals("[1]", logged("alice").toString());
	}

	@Test
	public void aUserWhoDoesNotGetsTheDenyPageAndAFailureIsLogged() throws Exception {
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", "bob");
		assertTrue(b.body, b.body.contains("Access denied") && b.body.contains("Access is denied by the RBAC policy."));
		assertFalse(b.body.contains("Logged in as"));
		assertEquals("[0]", logged("bob").toString());
	}

	@Test
	public void theRequestedPageIsCheckedNotAPathInItsQuery() throws Exception {
		sql("insert into rbac_permission values (?, ?, ?, ?)", "carol", "url", "index.jsp", "access");
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", "carol");
		// report.jsp is not granted, even though its query names the granted index.jsp.
		b.get(app.base + "app/report.jsp?back=/app/index.jsp");
		assertTrue(b.status + " " + b.body, b.body.contains("Access is denied by the RBAC policy."));
	}

	@Test
	public void eachConnectionOfThePoolIsReleasedOnItsOwn() throws Exception {
		TmaxSsoConnectionPool pool = new TmaxSsoConnectionPool("jdbc/rbac");
		Connection first = pool.acquire(), second = pool.acquire();
		// Releasing one connection must close only that one; the second still runs a statement.
		pool.release(first);
		assertTrue(first.isClosed());
		assertTrue(second.prepareStatement("select 1").execute());
		pool.release(second);
		assertTrue(second.isClosed());
	}

	@Test
	public void withoutATokenTheFilterStartsSSO() throws Exception {
		WebApp.Browser b = new WebApp.Browser().get(app.base + "app/index.jsp");
		assertTrue(b.url, b.url.startsWith(app.base + "login.jsp"));
		assertFalse(b.body.contains("Logged in as"));
	}
}
