package com.renmeno.eam;

import static org.junit.Assert.*;

import com.renmeno.eam.sso.server.ServerCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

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
		((WebAppContext) ((Server) jetty.get(app)).getHandler()).addServlet(HostLogout.class, "/samllogout");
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
}
