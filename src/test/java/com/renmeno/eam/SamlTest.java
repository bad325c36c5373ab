package com.renmeno.eam;

import static org.junit.Assert.*;

import com.renmeno.eam.saml.WebBrowserSSO;
import com.renmeno.eam.sso.server.ServerCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SAML 2.0 mode: server support.saml2=yes, agent base.spec=saml2, JCEKS key and trust stores of their own made by keytool. */
public class SamlTest {

	/**
	 * The store passwords go into the configuration in the form ServerCommon.encrypt gives.
	 */
	static final String PASS = ServerCommon.encrypt("secret".getBytes());
	static final String SIG = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	static WebApp app;
	static PrivateKey serverKey;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
		for (String side : new String[] {"server", "agent"}) {
			keytool("-genkeypair", "-keystore", side + ".jks", "-alias", side, "-keyalg", "RSA", "-keysize", side.equals("server") ? "3072" : "2048",
					"-keypass", "secret", "-dname", "CN=" + side);
			keytool("-exportcert", "-keystore", side + ".jks", "-alias", side, "-file", side + ".cer");
		}
		// Each side trusts only the other side's certificate, never its own.
		keytool("-importcert", "-noprompt", "-keystore", "server-trust.jks", "-alias", "agent", "-file", "agent.cer");
		keytool("-importcert", "-noprompt", "-keystore", "agent-trust.jks", "-alias", "server", "-file", "server.cer");
		stores(app.server, "com.renmeno.sso.server.", "server", SIG);
		app.server.setProperty("com.renmeno.sso.server.support.saml2", "yes");
		// The agent signs with rsa-sha512 and a 2048-bit key, the server with rsa-sha256 and 3072
		// bits. So each side verifies signatures not made with its own settings.
		stores(app.agent, "com.renmeno.eam.filter.", "agent", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		app.agent.setProperty("com.renmeno.eam.filter.base.spec", "saml2");
		app.start().behindLicence();
		KeyStore server = KeyStore.getInstance("jceks");
		try (FileInputStream in = new FileInputStream(new File(app.conf, "server.jks"))) {
			server.load(in, "secret".toCharArray());
		}
		serverKey = (PrivateKey) server.getKey("server", "secret".toCharArray());
		// The embedded server is private to WebApp; its context takes the extra servlets and the
		// filter after start.
		Field jetty = WebApp.class.getDeclaredField("jetty");
		jetty.setAccessible(true);
		WebAppContext context = (WebAppContext) ((Server) jetty.get(app)).getHandler();
		context.addServlet(HostLogout.class, "/samllogout");
		context.addServlet(HostRedirect.class, "/samlredirect");
		context.addFilter(Capture.class, "/app/tokenlogin.jsp", EnumSet.of(DispatcherType.REQUEST));
	}

	/** when on, keeps what the server posts to the token-login page instead of passing it on */
	public static class Capture implements Filter {
		static boolean on;
		static String response, relayState;

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			if (!on) {
				chain.doFilter(req, resp);
				return;
			}
			// The chain is not called, so the captured response stays unused for the test to post
			// itself.
			response = req.getParameter("SAMLResponse");
			relayState = req.getParameter("RelayState");
			// One capture only: the next post to the page goes through to the token login.
			on = false;
		}

		public void init(FilterConfig config) {
		}

		public void destroy() {
		}
	}

	/** the host application's part of a SAML single logout */
	public static class HostLogout extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(TmaxSSOSession.singleLogoutSaml(req));
		}
	}

	/**
	 * the host application's pages that send redirected messages: an AuthnRequest (signed with the server's key
	 * when key=server) and a LogoutRequest of the agent's side, and the server's side's answer to a RelayState
	 * (success), which the agent's side reads (read)
	 */
	public static class HostRedirect extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Cutting the servlet's name off its URL leaves the application's root.
			String what = req.getParameter("do"), base = req.getRequestURL().toString().replaceAll("samlredirect$", "");
			HttpSession s = req.getSession();
			if (what.equals("authn"))
				EAMFilter.webBrowserSSO.sendRedirectAuthnRequest(resp, EAMFilter.checker.getDistributor(), "agent1", 1, base + "app/logout.jsp",
						false, base + "app/tokenlogin.jsp", base + "app/index.jsp", null, "dynamic", EAMAgentConf.algorithm,
						EAMAgentConf.keysize, "server".equals(req.getParameter("key")) ? serverKey : EAMAgentConf.privateKey, EAMAgentConf.sigAlgorithm);
			else if (what.equals("logout"))
				EAMFilter.webBrowserSSO.sendRedirectLogoutRequest(resp, "agent1", Common.getTmaxSSOToken(s).getIdentity(),
						(String) s.getAttribute(Common.SESSION_INDEX), EAMFilter.checker.getDisposer(), EAMAgentConf.privateKey, EAMAgentConf.sigAlgorithm);
			else if (what.equals("success"))
				new WebBrowserSSO().sendRedirectSuccess(resp, req.getParameter("RelayState"), base + "samlredirect?do=read", serverKey, SIG);
			else
				resp.getWriter().print(EAMFilter.webBrowserSSO.parseLogoutResponse(req, EAMAgentConf.trustedCerts, null));
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	private static void stores(Properties p, String prefix, String side, String sig) {
		p.setProperty(prefix + "keystore", side + ".jks");
		p.setProperty(prefix + "keystore.password", PASS);
		p.setProperty(prefix + "truststore", side + "-trust.jks");
		p.setProperty(prefix + "truststore.password", PASS);
		p.setProperty(prefix + "signature.algorithm", sig);
	}

	private static void keytool(String... args) throws Exception {
		// Room for the keytool path, the arguments and the four store options; 10 arguments make
		// 15 entries.
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		System.arraycopy(new String[] {"-storetype", "jceks", "-storepass", "secret"}, 0, cmd, args.length + 1, 4);
		Process p = new ProcessBuilder(cmd).directory(app.conf).redirectErrorStream(true).start();
		// keytool's merged output is read off so a full pipe cannot stall it before it exits.
		p.getInputStream().skip(Long.MAX_VALUE);
		assertEquals(0, p.waitFor());
	}

	/** logs the browser in at the server through the host's login page, then leaves the agent's session */
	private static WebApp.Browser login(String id) throws IOException {
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", id);
		b.cookies.remove("JSESSIONID");
		return b;
	}

	@Test
	public void aProtectedPageLogsInThroughSignedAuthnRequestAndResponse() throws Exception {
		WebApp.Browser b = login("alice").get(app.base + "app/index.jsp?x=1");
		assertEquals(app.base + "app/index.jsp?x=1", b.url);
		assertTrue(b.body, b.body.contains("Logged in as <b>alice</b>"));
	}

	@Test
	public void singleLogoutSendsASignedLogoutRequestAndTheServerEndsTheSession() throws Exception {
		WebApp.Browser b = login("bob").get(app.base + "app/index.jsp");
		assertTrue(b.body, b.body.contains("Logged in as <b>bob</b>"));
		assertEquals("true", b.get(app.base + "samllogout").body);
		b.cookies.remove("JSESSIONID");
		assertTrue(b.url, b.get(app.base + "app/index.jsp").url.startsWith(app.base + "login.jsp"));
	}

	@Test
	public void aResponseChangedUntrustedOrForAnotherRequestIsRefusedAndWithSamlOffTheServerAnswers400() throws Exception {
		WebApp.Browser b = login("carol");
		Capture.on = true;
		b.get(app.base + "app/index.jsp");
		String login = app.base + "app/tokenlogin.jsp", response = Capture.response, relayState = Capture.relayState;
		String xml = new String(Base64.getDecoder().decode(response), "utf-8");
		// A digit added to SessionIndex breaks the signature, so the post gets 500.
		String changed = Base64.getEncoder().encodeToString(xml.replace("SessionIndex=\"", "SessionIndex=\"9").getBytes("utf-8"));
		assertEquals(500, b.post(login, "SAMLResponse", changed, "RelayState", relayState).status);
		KeyStore trusted = EAMAgentConf.trustedCerts;
		// An empty trust store trusts no signer, so even the untouched response gets 500. The real
		// store is put back right after.
		EAMAgentConf.trustedCerts = KeyStore.getInstance("jceks");
		EAMAgentConf.trustedCerts.load(null, null);
		assertEquals(500, b.post(login, "SAMLResponse", response, "RelayState", relayState).status);
		EAMAgentConf.trustedCerts = trusted;
		// A new capture gives a new RelayState. The old response paired with it belongs to another
		// request and is sent to the login page.
		Capture.on = true;
		b.get(app.base + "app/index.jsp");
		assertTrue(b.post(login, "SAMLResponse", response, "RelayState", Capture.relayState).url.startsWith(app.base + "login.jsp"));
		// The old response with its own RelayState is still taken, so the refusals above did not
		// use it up.
		b.post(login, "SAMLResponse", response, "RelayState", relayState);
		assertTrue(b.body, b.body.contains("Logged in as <b>carol</b>"));

		Field saml2 = Class.forName("com.renmeno.eam.sso.server.SSOServerConf").getDeclaredField("saml2");
		saml2.setAccessible(true);
		// With SAML off at the server, the agent's request gets 400. It is turned back on at the
		// end.
		saml2.set(null, false);
		b.cookies.remove("JSESSIONID");
		assertEquals(400, b.get(app.base + "app/index.jsp").status);
		saml2.set(null, true);
	}

	/** the Location that a page answers */
	private static String location(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		return c.getHeaderField("Location");
	}

	@Test
	public void redirectedAuthnAndLogoutRequestsAndTheAnswerAreTakenBetweenTwoKeys() throws Exception {
		String host = app.base + "samlredirect?do=";
		WebApp.Browser b = login("dave").get(host + "authn");
		assertTrue(b.body, b.body.contains("Logged in as <b>dave</b>"));
		String query = location(host + "authn");
		// 12 is the length of "RelayState=_", so i points at the first character after the
		// underscore. Flipping it between 0 and 1 changes the signed query, and the server answers
		// 400.
		int i = query.indexOf("RelayState=_") + 12;
		String changed = query.substring(0, i) + (query.charAt(i) == '0' ? '1' : '0') + query.substring(i + 1);
		assertEquals(400, login("erin").get(changed).status);
		// Signed with the server's own key, which the server's trust store does not hold; it holds
		// only the agent's certificate.
		assertEquals(400, login("erin").get(host + "authn&key=server").status);

		b.get(host + "logout");
		// The MIME decoder allows line breaks in the encoded body.
		assertTrue(b.body, new String(Base64.getMimeDecoder().decode(b.body), "utf-8").contains("status:Success"));
		String relayState = b.url.replaceAll(".*RelayState=([^&]*).*", "$1");
		b.cookies.remove("JSESSIONID");
		assertTrue(b.url, b.get(app.base + "app/index.jsp").url.startsWith(app.base + "login.jsp"));
		// The success answer is signed with the server's key and read on the agent's side against
		// its trusted certificates.
		assertEquals("true", b.get(host + "success&RelayState=" + relayState).body);
	}

	/** runs the tasks at once, one thread each */
	private static <T> List<T> atOnce(List<Callable<T>> tasks) throws Exception {
		// One thread per task, so all start together. invokeAll waits for every task and keeps the
		// tasks' order. An empty list fails here, because a pool needs at least one thread.
		ExecutorService threads = Executors.newFixedThreadPool(tasks.size());
		try {
			List<T> results = new ArrayList<T>();
			for (Future<T> f : threads.invokeAll(tasks))
				results.add(f.get());
			return results;
		} finally {
			threads.shutdown();
		}
	}

	@Test
	public void eightUsersLogInAtOnceEachToHisOwnPageAndLogOutAlone() throws Exception {
		for (int round = 0; round < 4; round++) {
			List<Callable<WebApp.Browser>> logins = new ArrayList<Callable<WebApp.Browser>>();
			for (int u = 0; u < 8; u++) {
				// Identities differ across rounds, e.g. "user31", so no round meets a server
				// session from another round.
				String id = "user" + round + u;
				logins.add(() -> login(id).get(app.base + "app/index.jsp"));
			}
			List<WebApp.Browser> users = atOnce(logins);
			for (int u = 0; u < 8; u++)
				assertTrue(users.get(u).body, users.get(u).body.contains("Logged in as <b>user" + round + u + "</b>"));
			for (int half = 0; half < 2; half++) { // the first half's logouts leave the second half's server sessions
				List<Callable<String>> logouts = new ArrayList<Callable<String>>();
				for (int u = half; u < 8; u += 2) {
					WebApp.Browser user = users.get(u);
					logouts.add(() -> user.get(app.base + "samllogout").body);
				}
				assertEquals("[true, true, true, true]", atOnce(logouts).toString());
			}
			for (WebApp.Browser user : users) { // a new session at the agent finds no server session
				user.cookies.remove("JSESSIONID");
				assertTrue(user.url, user.get(app.base + "app/index.jsp").url.startsWith(app.base + "login.jsp"));
			}
		}
	}
}
