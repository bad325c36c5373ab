/*
 * Runs two SSO servers that share their sessions. Server A runs in this JVM, and server B runs in
 * a child JVM that startB launches through main; each server names the other's cluster port as its
 * partner. A's agent and A's API use B's base URL, so SSOTokenManager lookups are answered from
 * B's state, while SSOServer's static calls read A's own state. The tests run in name order and
 * depend on that order: c stops B and d starts it again, all through the shared static fields.
 */
package com.renmeno.eam.sso.server;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renmeno.eam.SSOTokenManager;
import com.renmeno.eam.SessionInfo;
import com.renmeno.eam.WebApp;

/**
 * Server A in this JVM (odd), server B in a child JVM (the product keeps its state in static fields). The agent
 * and the API of A's web application use server B, so that what B holds shows here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusteringTest {

	/**
	 * These ports are picked before either server starts, because each server's partner string
	 * needs the other server's port. They are B's HTTP port and the cluster ports of A and B.
	 */
	private static int httpB, listenA, listenB;
	private static String baseB;
	private static WebApp a;
	private static Process b;

	/** server B: its HTTP port and its share.partner */
	public static void main(String[] args) throws Exception {
		// This runs in the child JVM. args[0] is B's HTTP port and args[1] is its partner string.
		WebApp b = share(new WebApp(Integer.parseInt(args[0])), args[1]);
		b.start().behindLicence();
		System.out.println("server B is up");
		// The printed line is what startB waits for; this read then holds B up until the parent
		// destroys the process.
		System.in.read();
		System.exit(0);
	}

	/**
	 * The partner string reads as: odd flag (1 for A, 0 for B), own cluster port, partner host,
	 * partner's cluster port, partner's base URL.
	 */
	private static WebApp share(WebApp app, String partner) {
		app.server.setProperty("com.renmeno.sso.server.share", "yes");
		app.server.setProperty("com.renmeno.sso.server.share.partner", partner);
		return app;
	}

	private static Process startB() throws Exception {
		File log = File.createTempFile("serverB", ".log");
		// The child is started with the running JVM's java and the same classpath, and stdout and
		// stderr are merged into a temp log.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx256m",
				"-cp", System.getProperty("java.class.path"), ClusteringTest.class.getName(), String.valueOf(httpB),
				"0," + listenB + ",localhost," + listenA + "," + a.base).redirectErrorStream(true).redirectOutput(log).start();
		// Polls the log every 100 ms, up to 600 times, which is about 60 seconds.
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			if (new String(Files.readAllBytes(log.toPath())).contains("server B is up")) return p;
		p.destroy();
		throw new AssertionError("server B did not start, see " + log);
	}

	private static void stopB() throws Exception {
		// waitFor makes sure B has exited before a test goes on, for example before d starts B
		// again on the same ports.
		b.destroy();
		b.waitFor();
	}

	@BeforeClass
	public static void start() throws Exception {
		httpB = WebApp.freePort();
		listenA = WebApp.freePort();
		listenB = WebApp.freePort();
		baseB = "http://localhost:" + httpB + "/";
		a = share(new WebApp(), "1," + listenA + ",localhost," + listenB + "," + baseB);
		// B must be up before A starts, since A's agent and API send their checks to B.
		b = startB();
		a.agent.setProperty("com.renmeno.eam.filter.server.path.master", baseB);
		a.api.setProperty("com.renmeno.sso.api.server.path.master", baseB);
		a.api.setProperty("com.renmeno.sso.api.alivecheck.interval", "1");
		a.agent.setProperty("com.renmeno.eam.filter.token.validity.time", "120");
		a.start().behindLicence();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopB();
		a.stop();
	}

	private static String login(String id) {
		// Registers a token for the id directly on A with id type 1 and returns its session index;
		// nothing goes over HTTP.
		return SSOServer.regist(SSOServer.generateToken(id, 1), true, false);
	}

	/** the registration check of the API, answered by server B, within 20 seconds */
	private static SessionInfo registeredAtB(String id) throws Exception {
		SessionInfo info = null;
		// Polls through A's API, which asks B, up to 200 times at 100 ms. The first non-null
		// answer ends the loop, and the result is null if B never knows the id.
		for (int i = 0; i < 200 && info == null; i++, Thread.sleep(100))
			info = SSOTokenManager.getSSOServerSessionInfo(id, 1);
		return info;
	}

	/** step 1 */
	@Test
	public void a_aSessionOfAIsFoundThroughB() throws Exception {
		// The session is created on A and must show at B. The browser then reaches A's page with
		// only the session-index cookie, and the agent gets that session from B.
		String index = login("alice");
		assertEquals(index, registeredAtB("alice").sessionIndex);
		WebApp.Browser browser = new WebApp.Browser();
		browser.cookies.put("tmaxsso_sessionindex", SessionContextManager.encodeSessionIndex(index));
		assertTrue(browser.get(a.base + "app/index.jsp").body.contains("Logged in as <b>alice</b>"));
	}

	/** step 2 */
	@Test
	public void b_logoutOfAllThroughBEndsTheSessionOnA() throws Exception {
		String index = login("carol");
		assertNotNull(registeredAtB("carol"));
		WebApp.Browser browser = new WebApp.Browser();
		browser.cookies.put("tmaxsso_sessionindex", SessionContextManager.encodeSessionIndex(index));
		// The logout of all sessions is sent to B with A's session cookie, so the session on A can
		// end only through the cluster link.
		browser.get(baseB + "__tmax_eam_server__?tmaxsso_action=token_deletion&tmaxsso_allout=yes&tmaxsso_directwrite=yes");
		assertEquals(200, browser.status);
		// Allows up to 5 seconds for the deletion to travel from B to A.
		for (int i = 0; i < 50 && SSOServer.getRegistered("carol", 1, null) != null; i++)
			Thread.sleep(100);
		assertNull(SSOServer.getRegistered("carol", 1, null));
		assertNull(SSOServer.sessionContextManager.getToken(index));
	}

	/** step 4: a partner that refuses, and one that takes the connection but never answers */
	@Test
	public void c_withThePartnerDownAWorksAloneAndSendSaysFalseSoon() throws Exception {
		stopB();
		long start = System.currentTimeMillis();
		String index = login("dave");
		assertEquals(index, SSOServer.getRegistered("dave", 1, null).sessionIndex);
		// With B's port closed, the connection is refused, and send must return false within one
		// TIMEOUT. Login on A must still work alone.
		assertFalse(SSOServer.sessionContextManager.clusteringSender.send(new byte[1]));
		assertTrue(System.currentTimeMillis() - start < ClusteringSender.TIMEOUT);
		try (ServerSocket silent = new ServerSocket(0)) {
			start = System.currentTimeMillis();
			// The OS accepts the connection on the socket's backlog but nothing ever answers, so
			// send must give up on its own timeout, within two TIMEOUTs.
			assertFalse(new ClusteringSender("localhost", silent.getLocalPort(), null).send(new byte[1]));
			assertTrue(System.currentTimeMillis() - start < 2 * ClusteringSender.TIMEOUT);
		}
	}

	/** step 3 */
	@Test
	public void d_bStartedAgainGetsAllThatAHolds() throws Exception {
		// B is already down after c; destroying an exited process does nothing. Erin is registered
		// while B is away, and the restarted B must receive her from A.
		stopB();
		String index = login("erin");
		b = startB();
		assertEquals(index, registeredAtB("erin").sessionIndex);
	}

	/** two servers, ids 12 and 1, at counters 3 and 23: their session indexes differ */
	@Test
	public void e_twoServersNeverGiveTheSameSessionIndex() {
		// With ids 12 and 1 at counters 3 and 23, both pairs would read 123 if written as plain
		// digits; the encodings must still differ.
		com.renmeno.eam.SessionIndex twelve = new com.renmeno.eam.SessionIndex(12), one = new com.renmeno.eam.SessionIndex(1);
		twelve.setSessionIndex(3);
		one.setSessionIndex(23);
		assertNotEquals(twelve.encoding(), one.encoding());
	}
}
