package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renmeno.eam.WebApp.Browser;
import com.renmeno.eam.sso.server.SSOServer;
import com.renmeno.eam.sso.server.SSOServerConf;
import com.renmeno.util.Hex;

/** Login through the API, SSO into the agent's pages, registration check, update and logouts, in the web application. */
public class SingleSignOnTest {

	/** The host application's part: the API and session calls a host makes, one per "do". */
	public static class Host extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String what = req.getParameter("do"), id = req.getParameter("id");
			String root = req.getRequestURL().toString().replaceAll("host$", "");
			String page = root + "app/index.jsp", login = root + "login.jsp";
			TmaxSSOToken token = Common.getTmaxSSOToken(req.getSession());
			Object out;
			if (what.equals("one"))
				out = SSOTokenManager.issueTokenWithOneSession(req, resp, id, 1, page, "yes".equals(req.getParameter("reject")));
			else if (what.equals("wos")) // the host submits the form that it is given
				out = SSOTokenManager.getIssueTokenWOSMsg(req, id, 1, page) + "<script>document.tmaxeamfm.submit();</script>";
			else if (what.equals("info")) {
				SessionInfo i = SSOTokenManager.getSSOServerSessionInfo(id, 1);
				out = i == null ? "none" : i.sessionIndex + " " + i.sessionId + " " + i.clientIp;
			} else if (what.equals("allout")) out = TmaxSSOSession.allLogout(req, resp, login);
			else if (what.equals("apiallout")) out = SSOTokenManager.allLogout(req, resp, login);
			else if (what.equals("singleout")) out = "single " + TmaxSSOSession.singleLogout(req, resp);
			else if (what.equals("dispose")) out = "dispose " + SSOTokenManager.disposeToken(req, resp, login);
			else if (what.equals("notoken")) out = "login " + TmaxSSOSession.login(req, SSOTokenManager.generateToken(id, 3));
			else if (what.equals("update"))
				out = SSOTokenManager.updateToken(req, resp, null,
						SSOTokenManager.generateToken(token.getIdentity(), 1, req.getParameter("etc")), page);
			else if (what.equals("expire")) {
				req.getSession().setMaxInactiveInterval(1);
				out = "expire";
			} else out = token.getIdentity() + "/" + token.getETC();
			// TRUE is never printed; every other result becomes the body the tests compare.
			if (!Boolean.TRUE.equals(out)) resp.getWriter().print(out);
		}
	}

	static WebApp app;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
		app.servlets.put("/host", Host.class);
		app.start().behindLicence();
		base = app.base;
		new Browser().get(base + "app/tokenlogin.jsp"); // compiles the page before the first token, which lives 10 s
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	static Browser login(String id) throws IOException {
		return new Browser().post(base + "login.jsp", "id", id);
	}

	/** a fresh HTTP session asks for the protected page: the filter and the server log it in by SSO */
	static Browser sso(Browser b) throws IOException {
		b.cookies.remove("JSESSIONID");
		return b.get(base + "app/index.jsp");
	}

	static boolean shows(Browser b, String id) {
		return b.url.startsWith(base + "app/index.jsp") && b.body.contains("Logged in as <b>" + id + "</b>");
	}

	static String host(Browser b, String... params) throws IOException {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			q.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(params[i + 1]);
		return b.get(base + "host" + q).body;
	}

	/** the logout URLs are called in the background: wait until the protected page asks for a login again */
	static void awaitLoggedOut(Browser b) throws Exception {
		// At most 50 tries 100 ms apart, about 5 s in all.
		for (int i = 0; i < 50 && !b.get(base + "app/index.jsp").url.startsWith(base + "login.jsp"); i++)
			Thread.sleep(100);
		assertTrue(b.url, b.url.startsWith(base + "login.jsp"));
	}

	static void reloadAgentAndApi() throws Exception {
		// reload reads the stored files, so both are written first.
		app.store(app.agent, "tmaxeamagent.conf");
		app.store(app.api, "tmaxeamapi.conf");
		assertTrue(EAMFilter.reload(true, false));
		SSOTokenManager.reload();
	}

	@Test
	public void loginThenSsoIntoTheAgentsPages() throws Exception {
		HttpConnection alive = HttpConnection.getContent(base + "__tmax_eam_server__", false);
		assertTrue(alive.getCode() == 200 && alive.isMacVerified() && alive.getServerUID() != null);

		Browser alice = new Browser().get(base + "app/index.jsp");
		assertTrue(alice.url, alice.url.startsWith(base + "login.jsp?next="));
		assertFalse(alice.body.contains("Logged in"));
		// A blank id is refused on the login page.
		alice.post(base + "login.jsp", "id", " ");
		assertTrue(alice.body.contains("Enter an id."));
		alice.post(base + "login.jsp", "id", "alice");
		assertNotNull(alice.cookies.get("tmaxsso_sessionindex"));
		assertTrue(alice.body, shows(sso(alice), "alice"));

		Browser bob = sso(login("bob"));
		assertTrue(shows(bob, "bob"));
		// Logging another identity in leaves the first browser's session as it was.
		assertTrue(shows(alice.get(base + "app/index.jsp"), "alice"));
	}

	@Test
	public void oneSessionLoginRegistrationCheckAndKeepSingleAnswers() throws Exception {
		Browser first = new Browser();
		host(first, "do", "one", "id", "carol", "reject", "no");
		assertTrue(shows(first, "carol"));
		SessionInfo s = SSOServer.getRegistered("carol", 1, null);
		assertEquals(s.sessionIndex + " " + s.sessionId + " " + s.clientIp, host(new Browser(), "do", "info", "id", "carol"));
		assertEquals("none", host(new Browser(), "do", "info", "id", "nobody"));

		Browser second = new Browser();
		// With reject=no, a second login of the same identity is turned down. No session index
		// cookie is set, and the registered session stays the first one.
		host(second, "do", "one", "id", "carol", "reject", "no");
		assertNull(second.cookies.get("tmaxsso_sessionindex"));
		assertEquals(s.sessionIndex, SSOServer.getRegistered("carol", 1, null).sessionIndex);

		// With reject=yes, the new login replaces the registered session, and the first browser is
		// logged out in the background.
		host(second, "do", "one", "id", "carol", "reject", "yes");
		assertNotNull(second.cookies.get("tmaxsso_sessionindex"));
		String secondIndex = SSOServer.getRegistered("carol", 1, null).sessionIndex;
		assertNotEquals(s.sessionIndex, secondIndex);
		awaitLoggedOut(first);

		Browser third = new Browser();
		host(third, "do", "wos", "id", "carol");
		assertTrue(shows(third, "carol"));
		// The form login also takes over the registration, which ends the second browser's
		// session.
		assertNotEquals(secondIndex, SSOServer.getRegistered("carol", 1, null).sessionIndex);
		awaitLoggedOut(second);
	}

	@Test
	public void allLogoutSingleLogoutAndDisposeToken() throws Exception {
		Browser dave = sso(login("dave"));
		assertTrue(shows(dave, "dave"));
		host(dave, "do", "allout");
		assertTrue(dave.url.startsWith(base + "login.jsp"));
		awaitLoggedOut(dave);

		Browser dora = sso(login("dora"));
		host(dora, "do", "apiallout");
		awaitLoggedOut(dora);

		Browser erin = sso(login("erin"));
		assertEquals("single true", host(erin, "do", "singleout"));
		awaitLoggedOut(erin);

		Browser frank = login("frank");
		// This browser has not been into the agent's pages yet. Disposing answers false, and the
		// server login still brings up the page.
		assertEquals("dispose false", host(frank, "do", "dispose"));
		assertTrue(shows(frank.get(base + "app/index.jsp"), "frank"));
	}

	@Test
	public void fixedKeys() throws Exception {
		try {
			for (String alg : new String[] {"SEED", "ARIA256", "AES128"}) {
				app.agent.setProperty("com.renmeno.eam.filter.security.key.mode", "fixed");
				app.agent.setProperty("com.renmeno.eam.filter.security.algorithm", alg);
				app.api.setProperty("com.renmeno.sso.api.security.key.mode", "fixed");
				app.api.setProperty("com.renmeno.sso.api.security.algorithm", alg);
				reloadAgentAndApi();
				Browser g = sso(login("g" + alg));
				assertTrue(alg, shows(g, "g" + alg));
				// Encoded with an algorithm other than the fixed one: SEED when the fixed one is
				// AES128, AES otherwise. The agent answers 500.
				String other = new TmaxSSOToken("agent1", null, null, "g", EAMFilter.logger).getEncoded(alg.equals("AES128") ? "SEED" : "AES", 128);
				assertEquals(alg, 500, new Browser().post(base + "app/tokenlogin.jsp", "tmaxsso_tokn", other, "tmaxsso_next", "").status);
				assertEquals("single true", host(g, "do", "singleout"));
				awaitLoggedOut(g);
			}
		} finally {
			// Back to dynamic keys even when a round fails, so later tests can still log in.
			app.agent.setProperty("com.renmeno.eam.filter.security.key.mode", "dynamic");
			app.api.setProperty("com.renmeno.sso.api.security.key.mode", "dynamic");
			reloadAgentAndApi();
		}
	}

	@Test
	public void updateTokenReplacesTheServersToken() throws Exception {
		Browser henry = sso(login("henry"));
		// A fresh token has an empty ETC, hence nothing after the slash.
		assertEquals("henry/", host(henry, "do", "whoami"));
		host(henry, "do", "update", "etc", "level2");
		assertEquals("henry/level2", host(sso(henry), "do", "whoami"));
	}

	@Test
	public void tokenLoginRefusesOldAndReplayedTokens() throws Exception {
		String next = Common.encode(base + "app/index.jsp");
		Key key = EAMFilter.cryptoKeyManager.getClientKey("agent1");
		String fresh = new TmaxSSOToken("agent1", null, null, "ivan", EAMFilter.logger).getEncoded(key);
		assertTrue(shows(new Browser().post(base + "app/tokenlogin.jsp", "tmaxsso_tokn", fresh, "tmaxsso_next", next), "ivan"));
		// The same token a second time is a replay and gets 403.
		assertEquals(403, new Browser().post(base + "app/tokenlogin.jsp", "tmaxsso_tokn", fresh, "tmaxsso_next", next).status);
		// The offset of Common's clock from the system clock, set back after the old token is
		// made.
		long diff = Common.getTime() - System.currentTimeMillis();
		Common.initTime(diff - 11000); // a token made 11 s ago, past the default validity of 10 s
		String old = new TmaxSSOToken("agent1", null, null, "ivan", EAMFilter.logger).getEncoded(key);
		Common.initTime(diff);
		assertEquals(403, new Browser().post(base + "app/tokenlogin.jsp", "tmaxsso_tokn", old, "tmaxsso_next", next).status);
		// a built-in key, which the agent's dynamic key mode does not take
		String builtIn = new TmaxSSOToken("agent1", null, null, "ivan", EAMFilter.logger).getEncoded("SEED", 128);
		assertEquals(500, new Browser().post(base + "app/tokenlogin.jsp", "tmaxsso_tokn", builtIn, "tmaxsso_next", next).status);
	}

	@Test
	public void theAgentUsesTheSlaveWhenTheMasterDoesNotAnswer() throws Exception {
		// The port is bound and closed at once, so nothing listens there and the master refuses
		// connections.
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		app.agent.setProperty("com.renmeno.eam.filter.server.path.master", "http://localhost:" + dead + "/");
		app.agent.setProperty("com.renmeno.eam.filter.server.path.slave", base);
		reloadAgentAndApi();
		try {
			// The checker found no master and picked the slave.
			assertTrue(EAMFilter.checker.getDistributor().startsWith(base));
			assertTrue(shows(sso(login("judy")), "judy"));
		} finally {
			app.agent.setProperty("com.renmeno.eam.filter.server.path.master", base);
			app.agent.remove("com.renmeno.eam.filter.server.path.slave");
			reloadAgentAndApi();
		}
	}

	@Test
	public void aFailedKeyExchangeEncodingOrReloadDoesNotServeTheProtectedPage() throws Exception {
		java.lang.reflect.Field eachRequest = EAMFilter.class.getDeclaredField("reload"); // init parameter filter.reload
		eachRequest.setAccessible(true);
		@SuppressWarnings("unchecked")
		Hashtable<Object, Object> serverKeys = (Hashtable<Object, Object>) field(CryptoKeyManager.class, "serverkeys",
				field(SSOServer.class, "cryptoKeyManager", null));
		try {
			// the key exchange that the filter retries before it sends the browser to the server fails: the server's
			// table of keys is full
			serverKeys.remove("agent1");
			for (int i = 0; i < 257; i++)
				serverKeys.put("full" + i, new SecretKeySpec(new byte[16], "AES"));
			EAMFilter.checker.needHandshake(true);
			Browser b = new Browser().get(base + "app/index.jsp");
			assertFalse(b.body, b.body.contains("Logged in as"));
			assertTrue(b.body, b.body.contains(Common.format(1200020, null)));
			for (int i = 0; i < 257; i++)
				serverKeys.remove("full" + i);

			// An unknown charset name makes the request for the protected page fail with 500.
			app.agent.setProperty("com.renmeno.eam.filter.encoding", "no-such-charset");
			reloadAgentAndApi();
			b = new Browser().get(base + "app/index.jsp");
			assertFalse(b.body, b.body.contains("Logged in as"));
			assertEquals(500, b.status);

			app.agent.remove("com.renmeno.eam.filter.encoding");
			reloadAgentAndApi();
			app.agent.setProperty("com.renmeno.eam.filter.security.key.mode", "none");
			app.store(app.agent, "tmaxeamagent.conf");
			// With reload on, the filter reads the stored key.mode none at the request itself,
			// without a call to reloadAgentAndApi.
			eachRequest.set(null, true);
			b = new Browser().get(base + "app/index.jsp");
			assertFalse(b.body, b.body.contains("Logged in as"));
			assertEquals(500, b.status);
		} finally {
			// Removed again in case an assertion failed before the first removal.
			for (int i = 0; i < 257; i++)
				serverKeys.remove("full" + i);
			eachRequest.set(null, false);
			app.agent.remove("com.renmeno.eam.filter.encoding");
			app.agent.setProperty("com.renmeno.eam.filter.security.key.mode", "dynamic");
			reloadAgentAndApi();
		}
	}

	@Test
	public void anExpiredHttpSessionRemovesTheToken() throws Exception {
		Properties p = new Properties();
		// A copy, so app.server stays as it was for the restore in finally.
		p.putAll(app.server);
		p.setProperty("com.renmeno.sso.server.expire.token.byhttpsession", "yes");
		assertTrue(SSOServerConf.setProperties(p, false, true));
		try {
			Browser kim = login("kim");
			host(kim, "do", "expire");
			// Two seconds is past the one-second inactive interval that the host set.
			Thread.sleep(2000);
			kim.get(base + "login.jsp");
			assertTrue(sso(kim).url.startsWith(base + "login.jsp"));
		} finally {
			SSOServerConf.setProperties(app.server, false, true);
		}
	}

	/**
	 * the server posts a token or sends the browser only to its own host and to the hosts of the session's logout
	 * URLs: here 127.0.0.1 stands for another host, first unknown, then the server's while the services stay at localhost
	 */
	@Test
	public void returnAddressesOnlyToKnownHosts() throws Exception {
		String other = "http://127.0.0.1:" + app.port + "/", s = base + "__tmax_eam_server__?tmaxsso_action=";
		Browser lara = login("lara");
		for (String q : new String[] {"token_distribution&tmaxsso_serv=agent1&tmaxsso_rtrn=" + Common.encode(other + "app/tokenlogin.jsp"),
				"token_registration&tmaxsso_next=" + Common.encode(other + "app/index.jsp"),
				"token_deletion&tmaxsso_rtrn=" + Common.encode(other + "login.jsp")})
			assertEquals(q, 400, lara.get(s + q).status);
		// The refused return addresses leave the login usable: SSO to the agent's page still
		// works.
		assertTrue(shows(sso(lara), "lara"));

		app.agent.setProperty("com.renmeno.eam.filter.server.path.master", other);
		app.api.setProperty("com.renmeno.sso.api.server.path.master", other);
		reloadAgentAndApi();
		try {
			Browser mia = sso(login("mia"));
			assertTrue(shows(mia, "mia"));
			host(mia, "do", "allout");
			assertTrue(mia.url, mia.url.startsWith(base + "login.jsp"));
		} finally {
			app.agent.setProperty("com.renmeno.eam.filter.server.path.master", base);
			app.api.setProperty("com.renmeno.sso.api.server.path.master", base);
			reloadAgentAndApi();
		}
	}

	@Test
	public void aLoginWithoutATokenFails() throws Exception {
		assertEquals("login false", host(new Browser(), "do", "notoken", "id", "lee"));
	}

	/**
	 * of is null for a static field.
	 */
	static Object field(Class<?> c, String name, Object of) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	@Test
	public void handshakesOfSeveralServicesAtOnceAgreeAndAKeyOfASmallGroupIsRefused() throws Exception {
		CryptoKeyManager server = (CryptoKeyManager) field(SSOServer.class, "cryptoKeyManager", null);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> agreed = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 8; t++) {
			String service = "service" + t;
			agreed.add(threads.submit(() -> {
				// Each thread has its own client and service name, so eight handshakes run against
				// the server's single table at once.
				CryptoKeyManager client = new CryptoKeyManager();
				client.initClient(service, base + SSOServerChecker.HANDSHAKE, "AES", 128);
				for (int i = 0; i < 40; i++) {
					client.clientHandshake(EAMFilter.logger);
					// After each of the 40 handshakes, the client's key must equal the server's
					// key for that service.
					if (!Arrays.equals(client.getClientKey(service).getEncoded(), server.getServerKey(service).getEncoded())) return false;
				}
				return true;
			}));
		}
		threads.shutdown();
		for (Future<Boolean> f : agreed)
			assertTrue(f.get());

		// A 512-bit Diffie-Hellman key is too small for the server, which answers 406.
		KeyPairGenerator small = KeyPairGenerator.getInstance("DH");
		small.initialize(512);
		assertEquals(406, new Browser().post(base + "__tmax_eam_server__?tmaxsso_action=handshake", "service", "small", "algorithm", "AES",
				"keysize", "128", "publickey", Hex.encode(small.generateKeyPair().getPublic().getEncoded())).status);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void afterAnOutageTheAgentAgreesAKeyAgainWithTheServer() throws Exception {
		// run is invoked directly to do one checker round at once instead of waiting for its
		// schedule.
		Field master = SSOServerChecker.class.getDeclaredField("masterParentPath");
		Method run = SSOServerChecker.class.getDeclaredMethod("run");
		master.setAccessible(true);
		run.setAccessible(true);
		Hashtable<Object, Object> serverKeys = (Hashtable<Object, Object>) field(CryptoKeyManager.class, "serverkeys",
				field(SSOServer.class, "cryptoKeyManager", null));
		try {
			for (int refused = 0; refused < 2; refused++) {
				try (ServerSocket s = new ServerSocket(0)) {
					master.set(EAMFilter.checker, "http://localhost:" + s.getLocalPort() + "/");
				}
				run.invoke(EAMFilter.checker); // the server does not answer
				assertNull(EAMFilter.checker.getDistributor());
				serverKeys.remove("agent1"); // then answers again, without the agent's key
				master.set(EAMFilter.checker, base);
				// Filling the table makes the first handshake after the outage fail; the next run
				// must still agree a key.
				if (refused == 1) { // and refuses the first handshake: its table of keys is full
					for (int i = 0; i < 257; i++)
						serverKeys.put("full" + i, new SecretKeySpec(new byte[16], "AES"));
					run.invoke(EAMFilter.checker);
					for (int i = 0; i < 257; i++)
						serverKeys.remove("full" + i);
				}
				run.invoke(EAMFilter.checker);
				assertTrue("refused " + refused, shows(sso(login("lena" + refused)), "lena" + refused));
			}
			// the agent started while the server was down, so it has no handshake address of its own: the handshake
			// that a request needs goes to the server the checker found
			EAMFilter.cryptoKeyManager.initClient("agent1", null, EAMAgentConf.algorithm, EAMAgentConf.keysize);
			serverKeys.remove("agent1");
			EAMFilter.checker.needHandshake(true);
			assertTrue("at a request", shows(sso(login("lena2")), "lena2"));
		} finally {
			// The real master is set back and everything reloaded, whatever failed.
			master.set(EAMFilter.checker, base);
			reloadAgentAndApi();
		}
	}

	@Test
	public void badOrMissingParametersAnswer400() throws Exception {
		String s = base + "__tmax_eam_server__?tmaxsso_action=";
		// Each query lacks a parameter or carries one the server cannot use; all must answer 400.
		for (String q : new String[] {"unknown", "handshake&publickey=00&algorithm=SEED&keysize=128",
				"handshake&publickey=00&algorithm=SEED&keysize=x&service=a", "check_registration&tmaxsso_idtype=1",
				"check_registration&tmaxsso_idtype=3&tmaxsso_identity=61", "check_registration&tmaxsso_idtype=2&tmaxsso_identity=61",
				"token_registration&tmaxsso_serv=api1", "token_distribution&tmaxsso_serv=agent1", "token_deletion",
				"token_deletion&tmaxsso_directwrite=yes", "token_updation&tmaxsso_serv=api1"})
			assertEquals(q, 400, new Browser().get(s + q).status);
	}
}
