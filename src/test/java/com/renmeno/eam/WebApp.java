/*
 * Runs the web application in an embedded Jetty on a local port, with its three configuration
 * files in a temporary folder of its own, and drives it with a Browser that keeps cookies. The
 * constructor loads the configurations from the classpath and points their URLs and log paths at
 * this instance; a test may then edit the Properties and add servlets before start() writes the
 * files and an override descriptor that names the folder, and then starts Jetty. behindLicence()
 * runs the initialisation that a passed licence check would run, and configureAgent() posts the
 * agent settings through the running application.
 */
package com.renmeno.eam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty with its real web.xml, its configuration files in a folder of the
 * test's own (named by the config.path init parameters), and a browser for it.
 */
public class WebApp {

	public final int port;
	public final String base;
	/**
	 * The folder holds the three .conf files, logs, the override descriptor and the compiled JSPs.
	 */
	public final File conf;
	/**
	 * Edits take effect only when start() or store() writes them to conf.
	 */
	public final Properties server = new Properties(), agent = new Properties(), api = new Properties();
	/** servlets of a test's own (the host application's part), by path, added before start() */
	public final Map<String, Class<? extends javax.servlet.Servlet>> servlets = new LinkedHashMap<String, Class<? extends javax.servlet.Servlet>>();
	/**
	 * Null until start(), so stop() needs start() first.
	 */
	private Server jetty;

	/** The default configuration of the web application, pointed at a free port and a folder of its own. */
	public WebApp() throws IOException {
		this(freePort());
	}

	/** the same on the given port */
	public WebApp(int port) throws IOException {
		this.port = port;
		base = "http://localhost:" + port + "/";
		conf = Files.createTempDirectory("eamconf").toFile();
		load(server, "tmaxeamserver.conf");
		load(agent, "tmaxeamagent.conf");
		load(api, "tmaxeamapi.conf");
		// Points the agent and the API at this instance's base URL before the general rewrite
		// below.
		agent.setProperty("com.renmeno.eam.filter.server.path.master", base);
		api.setProperty("com.renmeno.sso.api.server.path.master", base);
		for (Properties p : new Properties[] {server, agent, api})
			for (String k : p.stringPropertyNames())
				p.setProperty(k, p.getProperty(k).replace("http://localhost:8080/", base)
						.replace("target/logs", new File(conf, "logs").getPath()));
	}

	public static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; the socket is closed on return so Jetty can
		// bind to it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void load(Properties p, String name) throws IOException {
		// A resource missing from the classpath yields a null stream, and Properties.load then
		// throws.
		try (InputStream in = WebApp.class.getClassLoader().getResourceAsStream(name)) {
			p.load(in);
		}
	}

	public WebApp start() throws Exception {
		// Written before Jetty starts, so the servlets read the current values when they
		// initialise.
		store(server, "tmaxeamserver.conf");
		store(agent, "tmaxeamagent.conf");
		store(api, "tmaxeamapi.conf");
		String path = conf.getPath();
		// The override descriptor gives the four components named in web.xml the init parameter
		// that points their configuration at conf.
		String override = "<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'>"
				+ initParam("servlet", "SSOServer", "com.renmeno.sso.server.config.path", path)
				+ initParam("servlet", "APIConfigServlet", "com.renmeno.eam.filter.config.path", path)
				+ initParam("servlet", "AgentConfigServlet", "com.renmeno.eam.filter.config.path", path)
				+ initParam("filter", "EAMFilter", "com.renmeno.eam.filter.config.path", path) + "</web-app>";
		File overrideXml = new File(conf, "override-web.xml");
		Files.write(overrideXml.toPath(), override.getBytes("utf-8"));

		jetty = new Server(port);
		// Adds annotation scanning before jetty-web.xml processing so annotated classes and
		// container initialisers in the webapp are found.
		Configuration.ClassList.setServerDefault(jetty).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setOverrideDescriptor(overrideXml.getPath());
		// Classes load from the test's own classpath first, so the static state that
		// behindLicence() sets on EAMFilter is the state the running filter sees.
		context.setParentLoaderPriority(true);
		// Limits scanning of container jars to the apache-jsp jar, which provides JSP support.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		context.setTempDirectory(new File(conf, "jsp"));
		// Servlets must be added to the map before this point; later additions have no effect.
		for (Map.Entry<String, Class<? extends javax.servlet.Servlet>> e : servlets.entrySet())
			context.addServlet(e.getValue(), e.getKey());
		jetty.setHandler(context);
		jetty.start();
		return this;
	}

	/** the agent's settings saved and applied over the agent's configuration page, after an SSO login; asserts that it says so */
	public void configureAgent() throws Exception {
		// A StringWriter local to this method; it shadows the conf field.
		java.io.StringWriter conf = new java.io.StringWriter();
		agent.store(conf, null);
		// The admin login sets a session cookie in the same Browser, which the configuration post
		// then sends along.
		String saved = new Browser().post(base + "login.jsp", "id", "admin")
				.post(base + "__tmax_eam_agent_config__", "f_config", Common.encode(conf.toString())).body;
		// Fails with the page's body if message 1100077 is not in it.
		org.junit.Assert.assertTrue(saved, saved.contains(Common.format(1100077, null, false)));
	}

	/**
	 * e.g. initParam("filter", "EAMFilter", "k", "v") gives a filter element named EAMFilter
	 * carrying the init parameter k = v.
	 */
	private static String initParam(String kind, String name, String key, String value) {
		return "<" + kind + "><" + kind + "-name>" + name + "</" + kind + "-name><init-param><param-name>" + key
				+ "</param-name><param-value>" + value + "</param-value></init-param></" + kind + ">";
	}

	/**
	 * Public, so a test can rewrite a file after start().
	 */
	public void store(Properties p, String name) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(conf, name))) {
			p.store(out, null);
		}
	}

	public void stop() throws Exception {
		jetty.stop();
	}

	/**
	 * What a passed licence check sets and runs, in the test's own code: for the server what
	 * SSOServer.init(boolean, String) does after Common.license, then for the filter EAMFilter.init(true, true)
	 * and what follows it.
	 */
	public WebApp behindLicence() throws Exception {
		return behindLicence("tmaxeamagent");
	}

	/** as above, the agent licensed under the given product name */
	public WebApp behindLicence(String agentName) throws Exception {
		// Looks the class up by name and invokes its static run() with no arguments.
		Class.forName("com.renmeno.eam.sso.server.LicencePassed").getMethod("run").invoke(null);
		set("licenseVerified", true);
		set("name", agentName);
		// The private static init(boolean, boolean) is reached by reflection and invoked with a
		// null target.
		Method init = EAMFilter.class.getDeclaredMethod("init", boolean.class, boolean.class);
		init.setAccessible(true);
		init.invoke(null, true, true);
		// The language is set before Common.initialize(), and both run before the filter reads its
		// configuration from conf.
		Common.setLanguage(EAMAgentConf.logLanguage);
		Common.initialize();
		EAMFilter.init(false, conf.getPath());
		return this;
	}

	private static void set(String field, Object value) throws Exception {
		Field f = EAMFilter.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A browser: keeps its cookies, follows redirects and submits the forms that post themselves. */
	public static class Browser {
		/**
		 * Kept in insertion order and sent with every request; a server deletion removes the
		 * entry.
		 */
		public final Map<String, String> cookies = new LinkedHashMap<String, String>();
		/** what a confirm() dialog of a page answers */
		public boolean confirm;
		/**
		 * status, url and body describe the last request of the last hop.
		 */
		public int status;
		public String url, body;
		/** the fields of the last form the browser submitted by itself */
		public Map<String, String> form;

		public Browser get(String url) throws IOException {
			return open(url, "GET", null);
		}

		/**
		 * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
		 */
		public Browser post(String url, String... params) throws IOException {
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (int i = 0; i < params.length; i += 2)
				form.put(params[i], params[i + 1]);
			return open(url, "POST", form);
		}

		/**
		 * Makes up to 20 requests: a 3xx is followed as a GET without a body, and a 200 page that
		 * holds a form and a ".submit()" call has that form submitted by its method and action;
		 * any other answer ends the loop. More than 20 hops throws IOException.
		 */
		private Browser open(String url, String method, Map<String, String> form) throws IOException {
			for (int hops = 0; hops < 20; hops++) {
				request(url, method, form);
				String location = null;
				if (status / 100 == 3) {
					location = connection.getHeaderField("Location");
					method = "GET";
					form = null;
				} else if (status == 200 && body.contains("<form") && body.contains(".submit()")) {
					form = this.form = formFields();
					// The first form on the page must carry a method attribute, since attr returns
					// null without one.
					method = attr(body.substring(body.indexOf("<form")), "method").toUpperCase();
					location = unescape(attr(body.substring(body.indexOf("<form")), "action"));
					if (method.equals("GET")) {
						// A GET form moves its fields into the query, e.g. action "x?a=1" with
						// field b=2 becomes "x?a=1&b=2".
						location += (location.contains("?") ? "&" : "?") + query(form);
						form = null;
					}
				}
				if (location == null) return this;
				url = new URL(new URL(url), location).toString();
			}
			throw new IOException("too many hops: " + url);
		}

		/**
		 * Kept so open() can read the Location header of the last response.
		 */
		private HttpURLConnection connection;

		private void request(String url, String method, Map<String, String> form) throws IOException {
			this.url = url;
			HttpURLConnection c = connection = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are handled in open(), so each hop's cookies and status are seen here.
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet())
				cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
			if (cookie.length() > 0) c.setRequestProperty("Cookie", cookie.toString());
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(query(form).getBytes("utf-8"));
			}
			// Sends the request and waits for the status.
			status = c.getResponseCode();
			List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
			if (setCookies != null)
				for (String s : setCookies) {
					// Only the name=value before the first ";" is kept; the attributes are read
					// only to detect deletion.
					String nv = s.split(";")[0];
					String name = nv.substring(0, nv.indexOf('=')).trim();
					// A cookie with Max-Age=0 or the 1970 expiry date is taken as a deletion.
					if (s.toLowerCase().contains("max-age=0") || s.contains("Expires=Thu, 01-Jan-1970")) cookies.remove(name);
					else cookies.put(name, nv.substring(nv.indexOf('=') + 1).trim());
				}
			// Statuses of 400 and up come through the error stream, which may be null; the body is
			// then empty.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				in.close();
			}
			// Decoded as UTF-8 whatever charset the response declares.
			body = out.toString("utf-8");
		}

		private Map<String, String> formFields() {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			// Scans every input tag in the whole body, not only the form being submitted.
			Matcher m = Pattern.compile("<input[^>]*>", Pattern.CASE_INSENSITIVE).matcher(body);
			while (m.find()) {
				String name = attr(m.group(), "name");
				// An input without a value attribute is sent with an empty value.
				if (name != null) fields.put(unescape(name), unescape(attr(m.group(), "value")));
			}
			// When confirm is set, the field that the page's script would set to 'yes' is sent as
			// "yes"; otherwise it keeps its input value.
			Matcher answer = Pattern.compile("document\\.fm\\.(\\w+)\\.value='yes'").matcher(body);
			if (answer.find() && confirm) fields.put(answer.group(1), "yes");
			return fields;
		}

		private static String attr(String tag, String name) {
			// Takes the first occurrence of the attribute, whether single-quoted, double-quoted or
			// unquoted.
			Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s>]+))").matcher(tag);
			if (!m.find()) return null;
			return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
		}

		private static String unescape(String s) {
			// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
			return s == null ? "" : s.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<")
					.replace("&gt;", ">").replace("&amp;", "&");
		}

		/**
		 * URL-encodes each name and value in UTF-8, e.g. a = "x y" and b = "&" give "a=x+y&b=%26".
		 */
		private static String query(Map<String, String> form) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet())
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "utf-8"));
			return sb.toString();
		}
	}
}
