package com.renmeno.eam;

import static org.junit.Assert.*;

import com.renmeno.eam.saml.WebBrowserSSO;
import com.renmeno.eam.sso.server.ServerCommon;
import com.renmeno.saml2.exception.ResponderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Properties;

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

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SAML 2.0 mode: server support.saml2=yes, agent base.spec=saml2, JCEKS key and trust stores made by keytool. */
public class SamlTest {

	static final String PASS = ServerCommon.encrypt("secret".getBytes());
	static final String SIG = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
		for (String side : new String[] {"server", "agent"}) {
			keytool("-genkeypair", "-keystore", side + ".jks", "-alias", side, "-keyalg", "RSA", "-keypass", "secret", "-dname", "CN=" + side);
			keytool("-exportcert", "-keystore", side + ".jks", "-alias", side, "-file", side + ".cer");
		}
		keytool("-importcert", "-noprompt", "-keystore", "server-trust.jks", "-alias", "agent", "-file", "agent.cer");
		keytool("-importcert", "-noprompt", "-keystore", "agent-trust.jks", "-alias", "server", "-file", "server.cer");
		stores(app.server, "com.renmeno.sso.server.", "server");
		app.server.setProperty("com.renmeno.sso.server.support.saml2", "yes");
		stores(app.agent, "com.renmeno.eam.filter.", "agent");
		app.agent.setProperty("com.renmeno.eam.filter.base.spec", "saml2");
		app.start().behindLicence();
		Field jetty = WebApp.class.getDeclaredField("jetty");
		jetty.setAccessible(true);
		WebAppContext context = (WebAppContext) ((Server) jetty.get(app)).getHandler();
		context.addServlet(HostLogout.class, "/samllogout");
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
			response = req.getParameter("SAMLResponse");
			relayState = req.getParameter("RelayState");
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

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	private static void stores(Properties p, String prefix, String side) {
		p.setProperty(prefix + "keystore", side + ".jks");
		p.setProperty(prefix + "keystore.password", PASS);
		p.setProperty(prefix + "truststore", side + "-trust.jks");
		p.setProperty(prefix + "truststore.password", PASS);
		p.setProperty(prefix + "signature.algorithm", SIG);
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		System.arraycopy(new String[] {"-storetype", "jceks", "-storepass", "secret"}, 0, cmd, args.length + 1, 4);
		Process p = new ProcessBuilder(cmd).directory(app.conf).redirectErrorStream(true).start();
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
		String changed = Base64.getEncoder().encodeToString(xml.replace("SessionIndex=\"", "SessionIndex=\"9").getBytes("utf-8"));
		assertEquals(500, b.post(login, "SAMLResponse", changed, "RelayState", relayState).status);
		KeyStore trusted = EAMAgentConf.trustedCerts;
		EAMAgentConf.trustedCerts = KeyStore.getInstance("jceks");
		EAMAgentConf.trustedCerts.load(null, null);
		assertEquals(500, b.post(login, "SAMLResponse", response, "RelayState", relayState).status);
		EAMAgentConf.trustedCerts = trusted;
		Capture.on = true;
		b.get(app.base + "app/index.jsp");
		assertTrue(b.post(login, "SAMLResponse", response, "RelayState", Capture.relayState).url.startsWith(app.base + "login.jsp"));
		b.post(login, "SAMLResponse", response, "RelayState", relayState);
		assertTrue(b.body, b.body.contains("Logged in as <b>carol</b>"));

		Field saml2 = Class.forName("com.renmeno.eam.sso.server.SSOServerConf").getDeclaredField("saml2");
		saml2.setAccessible(true);
		saml2.set(null, false);
		b.cookies.remove("JSESSIONID");
		assertEquals(400, b.get(app.base + "app/index.jsp").status);
		saml2.set(null, true);
	}

	@Test
	public void theRedirectBindingSignsTheQueryAndRefusesAChangedByte() throws Exception {
		WebBrowserSSO sso = new WebBrowserSSO();
		String[] location = new String[1];
		sso.sendRedirectAuthnRequest((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {HttpServletResponse.class}, (p, m, a) -> location[0] = (String) a[0]),
				app.base + "__tmax_eam_server__", "agent1", 1, app.base + "app/logout.jsp", false, app.base + "app/tokenlogin.jsp",
				app.base + "app/index.jsp", null, "dynamic", "SEED", 128, EAMAgentConf.privateKey, SIG);
		String query = location[0].substring(location[0].indexOf('?') + 1);
		assertEquals(app.base + "app/index.jsp", sso.parseAuthnRequest(get(query), null, EAMAgentConf.cert[0]).getNextURL());
		int i = query.indexOf("RelayState=_") + 12;
		String changed = query.substring(0, i) + (query.charAt(i) == '0' ? '1' : '0') + query.substring(i + 1);
		try {
			sso.parseAuthnRequest(get(changed), null, EAMAgentConf.cert[0]);
			fail();
		} catch (ResponderException expected) {
		}
	}

	private HttpServletRequest get(String query) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getQueryString") ? query : null);
	}
}
