/*
 * Decides for each HTTP request whether to let it through, answer it directly, or send the browser
 * to an SSO server to log in. Static state shared by every instance holds the parsed agent
 * configuration, the access list, optional IP and ID restrictions, the server checker, the key
 * manager and the logger. The public init must set licenseVerified before doFilter does more than
 * log and pass the request on. The private init(boolean, boolean) rebuilds that state from
 * tmaxeamagent.conf and is rerun through reload, both on every request when the reload flag is set
 * and after edits posted to the configuration URLs. doFilter sorts the URL, applies RBAC or IP
 * checks, and hands protected paths to processSSO, which accepts an existing session token or
 * redirects (or posts a SAML request) to the active SSO server.
 */
package com.renmeno.eam;

import com.renmeno.eam.saml.WebBrowserSSO;
import com.renmeno.tmaxrbac.DefaultSetObject;
import com.renmeno.tmaxrbac.TmaxRBACInstanceFactory;
import com.renmeno.tmaxrbac.interfaces.GroupAdminCommand;
import com.renmeno.tmaxrbac.interfaces.GroupAdvReviewFunction;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;
import com.renmeno.util.etc.JConnectionPool;
import org.apache.xml.security.Init;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In the static doFilter and in processSSO, a true result means the response has already been
 * written (redirect, deny page, error or config output) and the chain must not run; false means
 * the request may continue.
 */
public class EAMFilter implements Filter {
	/**
	 * Tried first against the license file; if it fails, NAME2 is tried. Whichever verifies is
	 * stored in name, and processSSO later refuses every token holder under access control unless
	 * name is NAME2.
	 */
	private static final String NAME = "tmaxssoagent";	
	private static final String NAME2 = "tmaxeamagent";	
	/**
	 * URL suffix of the agent's configuration page; doFilter serves it through setConfig only
	 * after processSSO lets the caller through.
	 */
	private static final String CONFIG = "__tmax_eam_agent_config__";
	private static final String GETLOG = "__tmax_eam_agent_get_log__";
	private static final String GETSESSION = "__tmax_eam_agent_get_sess__";
	private static final String GETACCESS = "__tmax_eam_agent_get_access__";
	private static final String VER = "3.0";

	static {
		// Runs once when the class loads, so the Apache XML Security library is set up before any
		// request can reach the SAML code in WebBrowserSSO.
		Init.init();
	}

	/**
	 * Stopped, reinitialized and restarted by each private init; processSSO asks it for the active
	 * server URL and whether a key handshake is still owed.
	 */
	static SSOServerChecker checker = new SSOServerChecker();
	static CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
	public static Logger logger = new Logger();
	private static SSOTargetControl access = new SSOTargetControl();
	private static CompositeRestriction_IP compositeRestriction_ip;
	private static CompositeRestriction_ID compositeRestriction_id;
	private static String confpath;	
	/**
	 * Set only by the public init. Once true, later calls to that init skip all work and return
	 * true, while doFilter and the private init do nothing useful until it is true.
	 */
	private static boolean licenseVerified = false;
	private static JConnectionPool dataSourceInfo;
	/**
	 * When true, doFilter reruns the private init through reload before handling every request, so
	 * configuration file changes take effect without a restart.
	 */
	private static boolean reload;
	private static String name;
	public static WebBrowserSSO webBrowserSSO = new WebBrowserSSO();
	// RBAC
	private static GroupSupportFunction supportFunction;
	private static GroupAdvReviewFunction advFunction;
	/**
	 * Assigned only when accessControlRbac is on during init. doFilter's RBAC branch uses it and
	 * advFunction without a null check, so that branch relies on init having run with the same
	 * setting.
	 */
	private static TmaxRBACInstanceFactory tmaxRBACInstanceFactory;
	
	/**
	 * The reload parameter counts as true only for the exact strings "yes" or "true"; any other
	 * value, or none, gives false. The boolean result of the static init is not used here.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		boolean reload = false;
		String _reload = filterConfig.getInitParameter("com.renmeno.eam.filter.reload");
		if(_reload != null) {
			if(_reload.equals("yes") || _reload.equals("true")) reload = true;
		}	
		
		init(reload, filterConfig.getInitParameter("com.renmeno.eam.filter.config.path"));
	}
	
	/**
	 * On success the license name is chosen, tokens and configuration are initialized, and true is
	 * returned. If neither name verifies, false is returned and licenseVerified stays false, so
	 * the next call tries everything again. A config path that does not exist throws a
	 * RuntimeException before anything is initialized.
	 */
	public static boolean init(boolean _reload, String _confpath) {
		debug("(TMAXEAM) (init) 설정파일 위치  confpath : " + _confpath );
		if(! licenseVerified) {
			System.out.println("[TMAXEAM]" + Common.format(1100019, new Object[] {VER}));
			
			confpath = _confpath;
			if(confpath != null) {
				if(! new File(confpath).exists()) throw new RuntimeException(Common.format(1200026, null));
				// For example "/opt/eam" becomes "/opt/eam/" on a system whose separator is '/',
				// so the file names appended below form valid paths.
				if(! confpath.endsWith(File.separator)) confpath = confpath + File.separator;
			}			
			reload = _reload;
			
			// Called before the license check, so the token manager is set up even on a run where
			// the license later fails.
			SSOTokenManager.init(reload, confpath);
			
			if(confpath != null) licenseVerified = Common.license(NAME, VER, new File(confpath + "tmaxeamagent.lic"));
			else licenseVerified = Common.license(NAME, VER, "tmaxeamagent.lic");
			
			if(! licenseVerified) {
				if(confpath != null) licenseVerified = Common.license(NAME2, VER, new File(confpath + "tmaxeamagent.lic"));
				else licenseVerified = Common.license(NAME2, VER, "tmaxeamagent.lic");
				if(! licenseVerified) {
					System.out.println("[TMAXEAM]" + Common.format(1200027, new Object[] {VER}));
					return false;
				} else {
					name = NAME2;
					System.out.println("[TMAXEAM]" + Common.format(1100020, new Object[] {VER}));
				}
			} else {
				name = NAME;
				System.out.println("[TMAXEAM]" + Common.format(1100021, new Object[] {VER}));
			}
			
			// Must come after licenseVerified is set, because the private init returns at once
			// while it is false. Both flags are true here, so the first load attempts a key
			// handshake.
			init(true, true);
			
			// Placed after init(true, true), which loads EAMAgentConf from the conf file, so the
			// configured log language is the one applied.
			Common.setLanguage(EAMAgentConf.logLanguage);
			
			Common.initialize();
			System.out.println("[TMAXEAM]" + Common.format(1100022, new Object[] {VER}));
		}
		
		return true;
	}
	
	/**
	 * Any exception from the private init, which wraps failures in a RuntimeException, is printed
	 * and turned into false, so callers can answer with an error instead of propagating it.
	 */
	static boolean reload(boolean handshake, boolean initRBAC) {
		System.out.println("[TMAXEAM]" + Common.format(1100023, new Object[] {VER}));
		
		try {
			init(handshake, initRBAC);
			return true;
		} catch(Exception ex) {
			System.out.println("[TMAXEAM]" +Common.format(1000000, new Object[] {Common.toString(ex)}));
			return false;
		}
	}
	
	/**
	 * debug and info pass true as the third logger argument while fatal and warn pass false; all
	 * four tag the entry with EAMAgentConf.thisHost and Logger.RUNTIME.
	 */
	public static void debug(String msg) {
		logger.log(Logger.DEBUG, EAMAgentConf.thisHost, true, Logger.RUNTIME, msg);
	}	
	public static void info(String msg) {
		logger.log(Logger.INFO, EAMAgentConf.thisHost, true, Logger.RUNTIME, msg);
	}	
	public static void fatal(String msg) {
		logger.log(Logger.FATAL, EAMAgentConf.thisHost, false, Logger.RUNTIME, msg);
	}
	public static void warn(String msg) {
		logger.log(Logger.WARN, EAMAgentConf.thisHost, false, Logger.RUNTIME, msg);
	}
	
	/**
	 * Steps run in a fixed order: load the config, restart the logger, rebuild the access list and
	 * restrictions, stop and reconfigure the checker, handshake if keys are dynamic, restart the
	 * checker, then set up RBAC. On any failure the checker is told a handshake is needed and the
	 * exception is rethrown wrapped.
	 */
	@SuppressWarnings("unchecked")
    private static void init(boolean handshake, boolean initRBAC) throws RuntimeException {
		if(! licenseVerified) return;
		try {	
			String url = null;
			if(confpath != null) {
				// With a configured directory the file must exist there or url stays null and the
				// exception below is thrown; without one, the file name is resolved through
				// Common.toAbsolute.
				if(new File(confpath + "tmaxeamagent.conf").exists()) url = confpath + "tmaxeamagent.conf";
			} else url = Common.toAbsolute("tmaxeamagent.conf");
			if(url == null) throw new Exception(Common.format(1200028, null));
			
			EAMAgentConf.init(url);
	
			// Destroyed before init so that each reload starts the logger again with the host,
			// paths, targets and level just read.
			logger.destroy();
			logger.init(EAMAgentConf.thisHost, EAMAgentConf.logpath, name, EAMAgentConf.localTarget, 
					EAMAgentConf.jConnectionPool, EAMAgentConf.remoteTarget, EAMAgentConf.level);
	
			logger.setDeletion(EAMAgentConf.preserve, null);
			System.out.println("[TMAXEAM]" + Common.format(1100024, new Object[] {VER, Logger.toLevel(EAMAgentConf.level)}));
	
			// Initialize ACL
			if(EAMAgentConf.targets != null) {
				access.initACL(EAMAgentConf.targets);
			} else {
				// An empty string is passed when no targets are configured, so the access list is
				// always reinitialized and never keeps entries from a previous load.
				access.initACL("");
			}
			
			// Rebuilt on every load and set to null when the property is empty; doFilter and
			// processSSO skip the matching check whenever the field is null.
			if(EAMAgentConf.restric_ips != null && EAMAgentConf.restric_ips.length() > 0) {
				compositeRestriction_ip = new CompositeRestriction_IP();
				compositeRestriction_ip.init(EAMAgentConf.restric_ips);
			} else compositeRestriction_ip = null;
			
			if(EAMAgentConf.restric_ids != null && EAMAgentConf.restric_ids.length() > 0) {
				compositeRestriction_id = new CompositeRestriction_ID();
				compositeRestriction_id.init(EAMAgentConf.restric_ids);
			} else compositeRestriction_id = null;
			
			// Stopped before it is reconfigured and started again only after the handshake, so it
			// never runs with a mix of old and new server settings.
			checker.stop();
			checker.init(EAMAgentConf.thisHost, EAMAgentConf.ssoserverMaster, EAMAgentConf.ssoserverSlave, EAMAgentConf.interval, cryptoKeyManager, logger);
			checker.setCheckAgentName(name);
			
			debug("(EAMFilter-init) fixed : " + EAMAgentConf.fixed + " , handshake : " + handshake);
			
			// 동적 키를 쓰는 경우 SSO 서버와 handshake 한다.
			if(! EAMAgentConf.fixed && handshake) {
				debug(Common.format(1000033, null));
				
				// Keys are negotiated with the handshake endpoint that the checker reports. On
				// failure init does not abort: needHandshake(true) makes processSSO retry the
				// exchange on the next request without a token.
				cryptoKeyManager.initClient(EAMAgentConf.thisHost, checker.getHandshake(), EAMAgentConf.algorithm, EAMAgentConf.keysize);
				
				try {
					cryptoKeyManager.clientHandshake(logger);
					checker.needHandshake(false);
					debug(Common.format(1000034, new Object[] {EAMAgentConf.algorithm, String.valueOf(EAMAgentConf.keysize)}));	
				} catch(Exception ex) {
					checker.needHandshake(true);
					fatal(Common.format(1000000, new Object[] {Common.toString(ex)}));	
					fatal(Common.format(1200020, null));
				}
			} else {
				// With fixed keys, or when handshake is false as on a reload triggered by the
				// token-login URL, no exchange happens and the checker's handshake flag is left as
				// it was.
				debug(Common.format(1000035, new Object[] {EAMAgentConf.algorithm, String.valueOf(EAMAgentConf.keysize)}));						
			}

			checker.start();

			//RBAC
			Log _logger = LogFactory.getLog(EAMFilter.class);
			if(EAMAgentConf.accessControlRbac){
				debug("###################### RBAC: Tmaxconnection pool ###################");			
				// A new pool is built from the configured data source on each load and registered
				// with the factory from which the RBAC functions are then fetched.
				TmaxSsoConnectionPool pool = new TmaxSsoConnectionPool(EAMAgentConf.accessControlRbacDatasource);
				tmaxRBACInstanceFactory = TmaxRBACInstanceFactory.getFactory(_logger);			
				tmaxRBACInstanceFactory.registConnectionPool(pool); 
				debug("#################### connection pool complete ###############");
			
				supportFunction = tmaxRBACInstanceFactory.getGroupSupportFunction();
				advFunction = tmaxRBACInstanceFactory.getGroupAdvReviewFunction();
			}		
		} catch(Exception ex) {
			// Marking the handshake as needed means that if the failure came after the key
			// exchange, processSSO will still negotiate keys again before redirecting.
			checker.needHandshake(true);
			
			System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[] {Common.toString(ex)}));		
			debug("file name : EAMFilter.java ");
			debug("function name : init()");
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Splits current on delim, trims each token and drops empty ones, then removes or adds item
	 * and joins the list back with delim and no spaces. Adding rejects an exact duplicate or an
	 * opposite form: for "c" that is "!c" or "!(c)", for "!c" it is "c", and for "!(c)" it is "c".
	 * Example: current "a, b,!c" with item "c" throws because "!c" is present; deleting "b" gives
	 * "a,!c". The thrown messages are HTML and are shown to the user by setConfig.
	 */
	private static String update(String current, String item, char delim, boolean delete) throws Exception {
		StringTokenizer st = new StringTokenizer(current, String.valueOf(delim));
		
		ArrayList list = new ArrayList();
		while(st.hasMoreTokens()) list.add(st.nextToken().trim());
		
		debug(Common.format(1000037, new Object[] {list.toString()}));

		if(delete) debug(Common.format(1000038, new Object[] {item}));
		else debug(Common.format(1000039, new Object[] {item}));
		
		if(delete) {
			// Removes only the first token equal to item; if none matches, the list is rejoined
			// unchanged.
			list.remove(item);
		} else {
			if(list.contains(item)) throw new Exception("<font color=red>(" + Common.format(1100079, null, false) + ")" + "</font>");
			if(list.contains(item.startsWith("!")?item.substring(1):"!" + item)) throw new Exception("<font color=red>(" + Common.format(1100080, null, false) + ")" + "</font>");
			if(list.contains(item.startsWith("!(")?item.substring(2, item.length()-1):"!(" + item + ")")) throw new Exception("<font color=red>(" + Common.format(1100080, null, false) + ")" + "</font>");
		    list.add(item);
		}
		
		StringBuffer sb = new StringBuffer();
		// An empty list yields an empty string rather than a lone delimiter.
		if(list.size() > 0) {
			Iterator itr = list.iterator();
			sb.append(itr.next());
	        
			while (itr.hasNext()) {
				sb.append(delim);
	            sb.append(itr.next());
	        }
		}
		return sb.toString();
	}
	
	/**
	 * f_config replaces the whole local configuration, while f_target, f_ipres and f_idres each
	 * edit one list and are checked in that order, so only the first one present applies. Within a
	 * list edit, f_add takes precedence over f_delete. After a stored change the agent reloads
	 * without RBAC, then the current properties are written back with a status message.
	 */
	private static void setConfig(HttpServletRequest req, HttpServletResponse resp, Writer writer) throws IOException {
		String f_config = req.getParameter("f_config");
		String f_target = req.getParameter("f_target");
		String f_ipres = req.getParameter("f_ipres");
		String f_idres = req.getParameter("f_idres");
		String f_add = req.getParameter("f_add");
		String f_delete = req.getParameter("f_delete");
		String msg = "";
		
		boolean suc = false;
		boolean update = false;
		
		if(f_config != null) {
			String config = Common.decode(f_config);
			Properties ps = new Properties();
			ps.load(new ByteArrayInputStream(config.getBytes()));
			// The three list properties are always taken from the current configuration,
			// overriding any in the posted text, so those lists change only through the
			// list-editing parameters.
			if(EAMAgentConf.targets != null) ps.put("com.renmeno.eam.filter.target", EAMAgentConf.targets);
			if(EAMAgentConf.restric_ids != null) ps.put("com.renmeno.eam.filter.restriction.id", EAMAgentConf.restric_ids);
			if(EAMAgentConf.restric_ips != null) ps.put("com.renmeno.eam.filter.restriction.ip", EAMAgentConf.restric_ips);
			
			suc = EAMAgentConf.setLocalConfig(ps);
			
			update = true;
		}
		
		try {
			if(f_target != null) {
				String target = Common.decode(f_target);

				if(f_add != null && f_add.length() > 0) target = update(target, Common.decode(f_add), ',', false);	
				else if(f_delete != null && f_delete.length() > 0) target = update(target, Common.decode(f_delete), ',', true);											
				target = Common.native2AsciiInJava(target);

				Properties ps = new Properties();
				// The current properties are copied first, so only the edited key changes and all
				// other settings are written back as they were.
				ps.putAll(EAMAgentConf.props);
				ps.put("com.renmeno.eam.filter.target", target);
				
				suc = EAMAgentConf.setLocalConfig(ps);
				
				update = true;
			} else if(f_ipres != null) {
				String ipres = Common.decode(f_ipres);
				
				if(f_add != null && f_add.length() > 0) ipres = update(ipres, Common.decode(f_add), ';', false);	
				else if(f_delete != null && f_delete.length() > 0) ipres = update(ipres, Common.decode(f_delete), ';', true);	
								
				Properties ps = new Properties();
				ps.putAll(EAMAgentConf.props);
				ps.put("com.renmeno.eam.filter.restriction.ip", ipres);

				suc = EAMAgentConf.setLocalConfig(ps);	
								
				update = true;
			} else if(f_idres != null) {
				String idres = Common.decode(f_idres);

				if(f_add != null && f_add.length() > 0) idres = update(idres, Common.decode(f_add), ';', false);	
				else if(f_delete != null && f_delete.length() > 0) idres = update(idres, Common.decode(f_delete), ';', true);											
				idres = Common.native2AsciiInJava(idres);

				Properties ps = new Properties();
				ps.putAll(EAMAgentConf.props);
				ps.put("com.renmeno.eam.filter.restriction.id", idres);
				
				suc = EAMAgentConf.setLocalConfig(ps);					
				
				update = true;
			}	
			
			// update is true only when some change was posted, so a plain view of the page
			// produces an empty msg. suc comes from the last setLocalConfig, which is what decides
			// whether a reload is attempted.
			if(update) {
				if(suc) {
					if(reload(true, false)) msg = "<font color=blue>(" + Common.format(1100077, null, false) + ")" + "</font>";
					else msg = "<font color=red>(" + Common.format(1100081, null, false) + ")" + "</font>";
				} else {
					msg = "<font color=red>(" + Common.format(1100078, null, false) + ")" + "</font>";
				}
			}
		} catch(Exception e) {
			// Reached when update rejects an item; its HTML message is shown and nothing is stored
			// or reloaded.
			msg = e.getMessage();
		}
		
		if(EAMAgentConf.props != null) {
			Hashtable ht = new Hashtable(EAMAgentConf.props);
			// The timeout is added only to this copy for display, not to EAMAgentConf.props;
			// getSession() creates a session if the request has none.
			ht.put("com.renmeno.eam.session.timeout", String.valueOf(req.getSession().getMaxInactiveInterval()));

			// Without a writer the reply goes to the servlet output stream as UTF-8 bytes; with
			// one, the same blank line, msg line and property table are written through it.
			if(writer == null) {
				resp.setContentType("text/plain; utf-8");
				ServletOutputStream out = resp.getOutputStream();
				out.println("");
				out.write(("msg=" + msg + "\n").getBytes("utf-8"));
					
				out.write(Common.toBytes(ht));
				out.flush();
			} else {
				writer.write('\n');
				writer.write("msg=" + msg + "\n");
				
				writer.write(Common.toString(ht));
				writer.flush();
			}
		} else resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}

	/**
	 * A posted f_config is handed to SSOAPIConf, and only a successful update reloads the token
	 * manager. Unlike setConfig, output always goes to the response stream and the writer is not
	 * used.
	 */
	private static void setAPIConfig(HttpServletRequest req, HttpServletResponse resp, Writer writer) throws IOException {
		Properties props = null;
		String f_config = req.getParameter("f_config");
		String msg = "";
		
		if(f_config != null) {
			String config = Common.decode(f_config);
			Properties ps = new Properties();
			ps.load(new ByteArrayInputStream(config.getBytes()));

			if(SSOAPIConf.setProperties(ps, false)) {
				msg = "<font color=blue>(" + Common.format(1100077, null, false) + ")" + "</font>";
				
				SSOTokenManager.reload();
			} else msg = "<font color=red>(" + Common.format(1100078, null, false) + ")" + "</font>";
		}
		
		props = SSOAPIConf.getProperties();
		
		if(props != null) {
			Hashtable ht = new Hashtable(props);

			ht.put("com.renmeno.sso.session.timeout", String.valueOf(req.getSession().getMaxInactiveInterval()));

			resp.setContentType("text/plain; utf-8");
			ServletOutputStream out = resp.getOutputStream();
			out.write(("msg=" + msg + "\n").getBytes("utf-8"));
				
			out.write(Common.toBytes(ht));
			out.flush();
		} else resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);		
	}
	
	/**
	 * The static doFilter does all the work; the chain runs only when it returns false, and a null
	 * chain is tolerated.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		if(! doFilter(servletRequest, servletResponse, (Writer) null)) {
			if(filterChain != null) filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
	}
	
	/**
	 * Order matters: license check, request encoding, optional reload, then the two configuration
	 * URLs, which are handled before any RBAC or restriction rule. After that either the RBAC
	 * branch or the IP/ACL branch decides, and unprotected requests fall through to false.
	 */
	public static boolean doFilter(ServletRequest servletRequest, ServletResponse servletResponse, Writer w) throws IOException {
		if(! licenseVerified) {
			fatal(Common.format(1200003, null));
			return false;
		}
		

		HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;
		
		// 요청 파라미터 한글 인코딩 설정
		try {
			// A failure here, such as an unset encoding, ends the request with a 500 and true so
			// nothing further runs.
			httpRequest.setCharacterEncoding(EAMAgentConf.encoding);
		}
		catch(Exception e) {
			fatal("해당 설정파일에 누락된 설정이 있습니다.");
			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return true;
		}
		
		StringBuffer _url = httpRequest.getRequestURL();		
		String urlNoQuery = _url.toString();		
		String wholeURL = Common.toURLString(_url, httpRequest.getQueryString());
		
		EAMURL url = new EAMURL(wholeURL);
				
		// The handshake is requested unless this request is the token-login URL itself; if the
		// reload fails the request gets a 500 and true.
		if(reload && ! reload(! url.equals(EAMAgentConf.tokenLogin), true)) {
			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return true;
		}
		
		debug("(EAMFilter) wholeURL : " + wholeURL );
		debug(Common.format(1000040, new Object[] {wholeURL}));
		
		String path = wholeURL;
		
		int idx = path.indexOf("//");
		if(idx > 0) path = path.substring(path.indexOf('/',idx + 2));
		
		// the configuration is shown and changed only to a user that the filter has logged in
		if(urlNoQuery.endsWith(CONFIG)) {
			// processSSO returns false only when the caller may proceed, so the config is shown
			// only then; either way true is returned and the chain never serves this URL.
			if(! processSSO(httpRequest, httpResponse, w, wholeURL, path)) setConfig(httpRequest, httpResponse, w);
			return true;
		}
		else if(urlNoQuery.endsWith("__tmax_eam_api_config__")) {
			if(! processSSO(httpRequest, httpResponse, w, wholeURL, path)) setAPIConfig(httpRequest, httpResponse, w);
			return true;
		}
		
		// With a token, the RBAC check alone decides and a pass returns false straight away,
		// skipping the ACL and restriction checks. Without a token, the same exempt URLs apply as
		// in the other branch, but there is no IP restriction step.
		if(EAMAgentConf.accessControlRbac){
			debug("############### RBAC 사용 ##############");
			HttpSession session = httpRequest.getSession();
			TmaxSSOToken token = Common.getTmaxSSOToken(session);
			
			String clientIp = httpRequest.getRemoteAddr();
			String sid = null;
			String id = null;
			String destPage = "";
			
			int _idx = urlNoQuery.lastIndexOf("/");
			destPage = urlNoQuery.substring(_idx+1);
			
			debug("RBAC Token : " + token);
			// 토큰이 있는경우
			if(token != null){			
				// 사용자의 접근 권한 확인
				String operation="access";
				sid=token.getSID();
				id = token.getIdentity();			
				Map hm = new HashMap();
				hm.put("singleip", clientIp);
				DefaultSetObject dsObject = new DefaultSetObject("url", destPage);					
				GroupAdminCommand ac = tmaxRBACInstanceFactory.getGroupAdminCommand(); 	
				GroupSupportFunction gsf = tmaxRBACInstanceFactory.getGroupSupportFunction();
				debug("접근 제어할 url : " + wholeURL);
				
				debug("id : " + id);				
				debug("resource : " + destPage);	
				debug("UserPermission = " + advFunction.userPermissions(id));

				// 접근 여부 확인 
				if(gsf.checkAcces(id, System.currentTimeMillis(), hm, dsObject, operation)){		
					if(EAMAgentConf.level != Logger.OFF) {
						EAMURL.parseAccessUrl(wholeURL);			
						logger.logAccessSuccess(EAMAgentConf.thisHost, token.getIdentity(), clientIp, wholeURL);
					}
					// 접근 로그 저장
					if(EAMAgentConf.accessControlRbacLog){					
						com.renmeno.ansirbac.AccessLog al = new com.renmeno.ansirbac.AccessLog();
						al.save(id,
								destPage,
								operation,
								1); // 1은 성공
						ac.saveAccessLog(EAMAgentConf.thisHost, System.currentTimeMillis(), al);
					}				
					debug("접근 권한 성공!!");
					return false;
				}else{ // 접근 권한이 없는경우
					if(EAMAgentConf.level != Logger.OFF) {
						EAMURL.parseAccessUrl(wholeURL);			
						logger.logAccessFailure(EAMAgentConf.thisHost, token.getIdentity(), clientIp, wholeURL);
					}
					// The mail is sent before the deny page, and any mail failure is only logged,
					// so the denial always follows.
					notifyFailure(token.getIdentity(), clientIp, wholeURL, Common.format(1180005, null));
					// 접근 로그 저장
					if(EAMAgentConf.accessControlRbacLog){				
						com.renmeno.ansirbac.AccessLog al = new com.renmeno.ansirbac.AccessLog();
						al.save(id,
								destPage,
								operation,
								0); // 0은 실패
						ac.saveAccessLog(EAMAgentConf.thisHost, System.currentTimeMillis(), al);
					}				
					
					debug("접근 실패 !!");
					// deny page로 이동
					Common.deny(httpResponse, w, EAMAgentConf.deny, Common.format(1180005, null));
					return true;
				}
			}
			// 토큰이 없는경우 
			else{
				// The agent's own endpoints, token login, logout, deny, login input and the API
				// config URL are exempt, or reaching them would itself start another SSO round.
				if(! (urlNoQuery.endsWith("__tmax_eam_server__") || url.equals(EAMAgentConf.tokenLogin) || url.equals(EAMAgentConf.logout) ||
						url.equals(EAMAgentConf.deny) || url.equals(EAMAgentConf.loginInput) || wholeURL.endsWith("__tmax_eam_api_config__"))) {					
					if(access.needAuthentication(path)) {
						debug(wholeURL +
								" 해당 페이지에 대해 SSO를 사용하여 Login 합니다.");
						return processSSO(httpRequest, httpResponse, w, wholeURL, path);
					}
					else debug(Common.format(1000050, new Object[] {wholeURL}));		
				} 
				else {
					// accept all resources
					debug(Common.format(1000051, new Object[] {wholeURL}));				
				}
			}
		} else {
			if(! (urlNoQuery.endsWith("__tmax_eam_server__") || url.equals(EAMAgentConf.tokenLogin) || url.equals(EAMAgentConf.logout) ||
					url.equals(EAMAgentConf.deny) || url.equals(EAMAgentConf.loginInput) || wholeURL.endsWith("__tmax_eam_api_config__"))) {
				
				// IP 접근 제한 (com.renmeno.eam.filter.restriction.ip)
				if(EAMAgentConf.accesscontrol && compositeRestriction_ip != null) {
					if(compositeRestriction_ip.isAccessible(httpRequest.getRemoteAddr()) != Restriction.ACCEPT) {
						warn(compositeRestriction_ip.getReason());
						Common.deny(httpResponse, w, EAMAgentConf.deny, compositeRestriction_ip.getReason());
						return true;
					}
				}
				
				// processSSO's result is returned directly: true when it redirected or denied,
				// false when an existing session lets the request through.
				if(access.needAuthentication(path)) return processSSO(httpRequest, httpResponse, w, wholeURL, path);
				else debug(Common.format(1000050, new Object[] {wholeURL}));		
			} else {
				// accept all resources
				debug(Common.format(1000051, new Object[] {wholeURL}));
			}
		}		
		
		// Reached for exempt URLs, paths the access list does not protect and requests that passed
		// their checks, all of which continue down the chain.
		return false;
	}
	
	/**
	 * Returns false when the request may proceed: the session's auth type is "single", or a token
	 * exists and passes the ID and license checks. Without a token it needs an active server from
	 * the checker, redoes the key handshake if one is owed, and sends the browser to log in. Every
	 * other outcome writes a deny page or redirect and returns true.
	 */
	private static boolean processSSO(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Writer w,
			String destURL, String resourcePage) throws IOException {
		
		HttpSession session = httpRequest.getSession();
		String clientIp = httpRequest.getRemoteAddr();
		EAMURL url = new EAMURL(destURL);
		
		debug(Common.format(1000041, new Object[] {destURL}));
		
		Object nosso = session.getAttribute("__tmax_eam_auth_type__");
		// Compared case-insensitively; a session marked "single" skips the token and all access
		// checks.
		if(nosso != null && "single".equalsIgnoreCase(String.valueOf(nosso))) {
			debug(Common.format(1000049, null));
		} else {
			debug(Common.format(1000042, null));
			
			debug("(EAMFilter) session id : " + session.getId() );
			
			TmaxSSOToken token = Common.getTmaxSSOToken(session);
			
			debug("do sso, token is " + token );
			
			if(token == null) {
				// Null means the checker currently knows no reachable SSO server, which leads to
				// the login input page or a deny page below.
				String activeURL = checker.getDistributor();
				if(activeURL != null) {
					debug(Common.format(1000043, new Object[] {activeURL}));
					boolean canAccessSSOServer = true;
					
					if(! EAMAgentConf.fixed && checker.isNeedHandshake()) {
						debug(Common.format(1000044, null));
						
						try {
							// with the server that the checker found, which may not be the one of the last init
							cryptoKeyManager.initClient(EAMAgentConf.thisHost, checker.getHandshake(), EAMAgentConf.algorithm, EAMAgentConf.keysize);
							cryptoKeyManager.clientHandshake(logger);
							canAccessSSOServer = true;
						} catch(Exception ex) {
							fatal(Common.format(1000000, new Object[] {Common.toString(ex)}));	
							fatal(Common.format(1200020, null));
							canAccessSSOServer = false;
						}
						
						checker.needHandshake(! canAccessSSOServer);						
						
						if(canAccessSSOServer) {
							checker.needHandshake(false);
							debug(Common.format(1000034, new Object[] {EAMAgentConf.algorithm, String.valueOf(EAMAgentConf.keysize)}));		
						}
					} 
					
					if(canAccessSSOServer) {
						Hashtable params = Common.encodeParams(httpRequest, url.getQueryParams());
						
						String logout;
						
						if(!EAMAgentConf.saml2) {
							Hashtable list = new Hashtable();
							debug("(EAMFilter) RETURNURL : " + EAMAgentConf.tokenLogin.toString());
							debug("NEXTURL : " + destURL);
							// The encoded token-login URL goes under tmaxsso_rtrn and the
							// requested URL under tmaxsso_next; with fixed keys the key type,
							// algorithm and size are sent too.
							list.put("tmaxsso_rtrn", Common.encode(EAMAgentConf.tokenLogin.toString()));
							list.put("tmaxsso_next", Common.encode(destURL));
							list.put("tmaxsso_serv", EAMAgentConf.thisHost);
							list.put("tmaxsso_ttype", String.valueOf(EAMAgentConf.tokenType));
							if(EAMAgentConf.fixed) {
								// 고정 키 사용 시 키 정보를 함께 보낸다.
								list.put("tmaxsso_keytype", "fixed");
								list.put("tmaxsso_algorithm", EAMAgentConf.algorithm);
								list.put("tmaxsso_keysize", String.valueOf(EAMAgentConf.keysize));
							}
							
							if(EAMAgentConf.logout != null){
								// The logout URL carries the session id via Common.encodeURL
								// before being encoded again as a parameter value.
								logout = Common.encodeURL(EAMAgentConf.logout.url, session.getId());
								list.put("tmaxsso_logout", Common.encode(logout));
							}
							list.putAll(params);
							if(EAMAgentConf.keepsingle) list.put("tmaxsso_checksingle", "yes");

							debug(Common.format(1000045, new Object[] {EAMAgentConf.tokenLogin}));
							debug(Common.format(1000046, new Object[] {destURL}));
							
							// Without a writer the redirect is set on the response; with one it is
							// written through the writer instead.
							if(w == null) Common.sendRedirect(httpResponse, activeURL, list);
							else Common.sendRedirect(w, activeURL, list);
						} else {
							debug("(EAMFilter) RETURNURL : " + EAMAgentConf.tokenLogin.toString());
							debug("NEXTURL : " + destURL);
							
							logout = null;
							if(EAMAgentConf.logout != null){
								logout = Common.encodeURL(EAMAgentConf.logout.url, session.getId());
							}
							
							// The SAML path sends the same return URL, destination, logout URL and
							// request parameters, plus "fixed" or "dynamic" as the key type and
							// the private key with the first configured certificate.
							webBrowserSSO.postAuthnRequest(httpResponse, w, activeURL, EAMAgentConf.thisHost, EAMAgentConf.tokenType, 
									logout, EAMAgentConf.keepsingle, EAMAgentConf.tokenLogin.toString(), destURL, params, 
									EAMAgentConf.fixed ? "fixed" : "dynamic", 
									EAMAgentConf.algorithm, EAMAgentConf.keysize, EAMAgentConf.privateKey, 
									EAMAgentConf.cert[0], EAMAgentConf.sigAlgorithm);
						}
						return true;
					}
					// Reached only when the handshake just attempted failed, so no redirect is
					// sent to a server that has no shared key.
					Common.deny(httpResponse, w, EAMAgentConf.deny, Common.format(1200020, null));
					return true;
				} else {
					fatal(Common.format(1200021, null));	
					// When configured, the login input page replaces the deny page while no SSO
					// server is available.
					if(EAMAgentConf.loginInput != null) {
						httpResponse.sendRedirect(EAMAgentConf.loginInput.toString());
						return true;
					}
					Common.deny(httpResponse, w, EAMAgentConf.deny, Common.format(1200021, null));
					return true;
				}
			} else {			
				debug(Common.format(1000047, null));
				if(EAMAgentConf.accesscontrol) {
					if(compositeRestriction_id != null) {
						// Failed ID checks write the deny page first and then log and mail the
						// refusal, so the response is already set when logging runs.
						if(compositeRestriction_id.isAccessible(token.getIdentity()) != Restriction.ACCEPT) {
							warn(compositeRestriction_id.getReason());
							Common.deny(httpResponse, w, EAMAgentConf.deny, compositeRestriction_id.getReason());
							if(EAMAgentConf.level != Logger.OFF) {
								EAMURL.parseAccessUrl(destURL);
								logger.logAccessFailure(EAMAgentConf.thisHost, token.getIdentity(), clientIp, resourcePage);
							}
							notifyFailure(token.getIdentity(), clientIp, resourcePage, compositeRestriction_id.getReason());
							return true;
						}
					}	
					
					// Under access control only the NAME2 license lets a token holder through;
					// with the NAME license every such request is denied.
					if(! name.equals(NAME2)) {
						Common.deny(httpResponse, w, EAMAgentConf.deny, Common.format(1200022, null));
						if(EAMAgentConf.level != Logger.OFF) {
							EAMURL.parseAccessUrl(destURL);
							logger.logAccessFailure(EAMAgentConf.thisHost, token.getIdentity(), clientIp, resourcePage);
						}
						notifyFailure(token.getIdentity(), clientIp, resourcePage, Common.format(1200022, null));
						return true;
					}
					
					token.getUID();
					httpRequest.getRemoteAddr();
					if(EAMAgentConf.level != Logger.OFF) {
						EAMURL.parseAccessUrl(destURL);
						logger.logAccessSuccess(EAMAgentConf.thisHost, token.getIdentity(), clientIp, resourcePage);
					}
				} else {
					// Without access control, any holder of a session token is allowed and logged
					// as a success when logging is on.
					if(EAMAgentConf.level != Logger.OFF) {
						EAMURL.parseAccessUrl(destURL);
						logger.logAccessSuccess(EAMAgentConf.thisHost, token.getIdentity(), clientIp, resourcePage);
					}		
					debug(Common.format(1000048, null));
				}
			}
		}
					
		// Also reached for "single" sessions, so the request continues down the chain.
		return false;
	}
	
	// Mails a refused access to the admin (access.failure.notify), as often as AccessFailure lets it through.
	private static void notifyFailure(String identity, String clientIp, String resource, String reason) {
		// Nothing is sent unless notification is enabled and AccessFailure.check accepts this
		// identity, address and resource.
		if(! EAMAgentConf.notifyAccessFailure || ! AccessFailure.check(identity, clientIp, resource)) return;
		try {
			// adminmail is passed as both of the first two arguments; a send failure is only
			// logged as a warning and never affects the denial.
			MailSender.sendMail(EAMAgentConf.adminmail, EAMAgentConf.adminmail, Common.format(1180022, new Object[] {identity, clientIp, resource}, false),
					reason, EAMAgentConf.mailserver, EAMAgentConf.mailid, EAMAgentConf.mailpass);
		} catch(Exception ex) {
			warn(Common.format(1000000, new Object[] {Common.toString(ex)}));
		}
	}
	
	/**
	 * The checker, logger and key manager are static, so destroying one filter instance stops them
	 * for every other user of the static doFilter as well.
	 */
	public void destroy() {
		checker.stop();
		logger.destroy();
		
		if(cryptoKeyManager != null) cryptoKeyManager.destroy();
	}
	
	/**
	 * Returns NAME even when the license was verified under NAME2.
	 */
	static String getEAMFilterName() {
		return NAME;
	}
	
	static String getEAMFilterName2() {
		return NAME2;
	}	
}
