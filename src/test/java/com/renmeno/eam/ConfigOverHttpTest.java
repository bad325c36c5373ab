/*
 * Drives the configuration pages through a running WebApp and browser sessions. One is the API
 * page at __tmax_eam_api_config__; the other is the agent page, both as a servlet and behind the
 * filter under app/. The tests log in as admin, read the shown settings, and post either whole
 * texts or single-entry changes. They then check the answer message, the file written in the
 * application's conf directory, the live configuration classes and which pages the filter sends to
 * the login. Before the login every page must refuse access and leave the files unchanged.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/** Configuration of the API and the agent over HTTP (APIConfigServlet, AgentConfigServlet and the filter). */
public class ConfigOverHttpTest {

	/**
	 * Reads the file saved in the app's conf directory, not the in-memory settings.
	 */
	static Properties file(WebApp app, String name) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new java.io.File(app.conf, name))) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void theApiConfigurationIsShownAndReplacedAfterTheLogin() throws Exception {
		WebApp app = new WebApp().start();
		try {
			com.renmeno.eam.sso.server.LicencePassed.run(); // the server behind the licence, for the login
			SSOTokenManager.reload(); // the login form's API reads this application's settings, not an earlier test's
			WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", "admin").get(app.base + "__tmax_eam_api_config__");
			// An empty msg= line first means the page carries no message yet.
			assertTrue(b.body, b.body.startsWith("msg=\n"));
			assertTrue(b.body, b.body.contains("com.renmeno.sso.api.thishost="));
			assertTrue(b.body, b.body.contains("com.renmeno.sso.session.timeout="));
			// The page has two lines beyond the settings held in app.api, the msg= line among
			// them.
			assertEquals(app.api.size() + 2, b.body.split("\n").length);
			String conf = "com.renmeno.sso.api.thishost=api2\ncom.renmeno.sso.api.server.path.master=" + app.base
					+ "\ncom.renmeno.sso.api.security.key.mode=fixed\n";
			// The whole text, encoded with Common.encode, replaces the configuration.
			b.post(app.base + "__tmax_eam_api_config__", "f_config", Common.encode(conf));
			assertTrue(b.body, b.body.startsWith("msg=<font color=blue>(" + Common.format(1100077, null, false) + ")"));
			assertTrue(b.body, b.body.contains("com.renmeno.sso.api.thishost=api2\n"));
			// Both the file and the live SSOAPIConf carry the new values, so one post both saves
			// and applies them.
			assertEquals("api2", file(app, "tmaxeamapi.conf").getProperty("com.renmeno.sso.api.thishost"));
			assertEquals("api2", SSOAPIConf.thisHost);
			assertTrue(SSOAPIConf.fixed);
		} finally {
			app.stop();
		}
	}

	/** posts to the agent's configuration page a change of the entry list key (f_target, f_ipres or f_idres) */
	static String change(WebApp.Browser b, String url, String key, String current, String op, String item) throws Exception {
		// current is the list as the page last showed it, and item is the entry. op names the
		// action, f_add or f_delete, and both values are sent encoded with Common.encode.
		return b.post(url, key, Common.encode(current), op, Common.encode(item)).body;
	}

	@Test
	public void theAgentConfigurationIsShownReplacedAndItsEntriesAddedAndDeleted() throws Exception {
		WebApp app = new WebApp();
		app.agent.setProperty("com.renmeno.eam.filter.target", "/app/logout.jsp");
		app.start().behindLicence();
		String servlet = app.base + "__tmax_eam_agent_config__", filter = app.base + "app/__tmax_eam_agent_config__";
		String saved = "msg=<font color=blue>(" + Common.format(1100077, null, false) + ")";
		try {
			// the configuration is neither shown nor changed before the SSO login: the filter sends the browser to the
			// login, the servlets answer 403
			for (String page : new String[] {filter, app.base + "app/__tmax_eam_api_config__", servlet, app.base + "__tmax_eam_api_config__"}) {
				WebApp.Browser anonymous = new WebApp.Browser().get(page);
				// Pages under /app/ pass through the agent filter, which redirects to the login;
				// the others are the servlets themselves, which answer 403.
				boolean viaFilter = page.contains("/app/");
				assertTrue(anonymous.url, (viaFilter ? anonymous.url.startsWith(app.base + "login.jsp") : anonymous.status == 403)
						&& !anonymous.body.contains("thishost="));
				// The post carries a target change, a delete and a new configuration at once, and
				// none of them may take effect.
				anonymous.post(page, "f_target", Common.encode("/app/logout.jsp"), "f_delete", Common.encode("/app/logout.jsp"),
						"f_config", Common.encode("com.renmeno.sso.api.thishost=api2\n"));
				assertTrue(anonymous.url, (viaFilter ? anonymous.url.startsWith(app.base + "login.jsp") : anonymous.status == 403)
						&& !anonymous.body.contains("thishost="));
			}
			// After all the anonymous attempts, both files still hold their first values.
			assertEquals("/app/logout.jsp", file(app, "tmaxeamagent.conf").getProperty("com.renmeno.eam.filter.target"));
			assertEquals("api1", file(app, "tmaxeamapi.conf").getProperty("com.renmeno.sso.api.thishost"));

			SSOTokenManager.reload(); // the login form's API reads this application's settings, not an earlier test's
			WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", "admin").get(servlet);
			assertTrue(b.body, b.body.trim().startsWith("msg=\n") && b.body.contains("com.renmeno.eam.filter.target=/app/logout.jsp\n"));
			// Behind the filter, the same agent page shows this host's agent settings.
			assertTrue(b.get(filter).body.contains("com.renmeno.eam.filter.thishost=agent1\n"));
			assertTrue(b.get(app.base + "app/__tmax_eam_api_config__").body.contains("com.renmeno.sso.api.thishost="));

			// a text of one changed entry: the others, and the target, stay
			b.post(filter, "f_config", Common.encode("com.renmeno.eam.filter.log.level=debug\n"));
			assertTrue(b.body, b.body.contains(saved));
			Properties conf = file(app, "tmaxeamagent.conf");
			assertEquals("/app/logout.jsp", conf.getProperty("com.renmeno.eam.filter.target"));
			assertEquals("agent1", conf.getProperty("com.renmeno.eam.filter.thishost"));
			// log.level=debug reads back as level 7, as in ConfTest.
			assertEquals(7, EAMAgentConf.level);

			String page = app.base + "app/index.jsp", login = app.base + "login.jsp?next=";
			// index.jsp is not a target yet, so a fresh browser opens it without a login.
			assertEquals(page, new WebApp.Browser().get(page).url);
			// Adding it through the servlet makes the filter send a fresh browser to the login at
			// once.
			assertTrue(change(b, servlet, "f_target", "/app/logout.jsp", "f_add", "/app/index.jsp").contains(saved));
			assertTrue(new WebApp.Browser().get(page).url.startsWith(login));
			String both = "/app/logout.jsp,/app/index.jsp";
			// Adding an entry already in the list, or its negation with !, each gives its own
			// message instead of saved. The delete that follows opens the page again.
			assertTrue(change(b, filter, "f_target", both, "f_add", "/app/index.jsp").contains(Common.format(1100079, null, false)));
			assertTrue(change(b, filter, "f_target", both, "f_add", "!/app/index.jsp").contains(Common.format(1100080, null, false)));
			assertTrue(change(b, filter, "f_target", both, "f_delete", "/app/index.jsp").contains(saved));
			assertEquals(page, new WebApp.Browser().get(page).url);

			// Restriction entries carry a leading ! and slash-separated parts. Adding the same
			// entry again gives the same message as a duplicate target, and adding the plain form
			// of a negated entry gives the same message as a negated target.
			String ip = "!(127.0.0.9/*/*)", id = "!(alice/*/*)";
			assertTrue(change(b, servlet, "f_ipres", "", "f_add", ip).contains(saved));
			assertTrue(change(b, servlet, "f_ipres", ip, "f_add", ip).contains(Common.format(1100079, null, false)));
			assertTrue(change(b, filter, "f_idres", "", "f_add", id).contains(saved));
			assertTrue(change(b, filter, "f_idres", id, "f_add", "alice/*/*").contains(Common.format(1100080, null, false)));
			// Each list went to its own key, and the earlier target stays unchanged.
			conf = file(app, "tmaxeamagent.conf");
			assertEquals(ip, conf.getProperty("com.renmeno.eam.filter.restriction.ip"));
			assertEquals(id, conf.getProperty("com.renmeno.eam.filter.restriction.id"));
			assertEquals("/app/logout.jsp", conf.getProperty("com.renmeno.eam.filter.target"));
		} finally {
			app.stop();
		}
	}
}
