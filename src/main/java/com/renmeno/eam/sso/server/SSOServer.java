/*
 * Runs a single sign-on server as a servlet that picks its work from the tmaxsso_action request
 * parameter. Registration stores a token that a service sends, under a session index that is
 * returned to the browser in a cookie. Distribution turns the stored token into a per-service
 * token and posts it back, either in plain form or as a SAML response. Deletion and update change
 * or remove the stored token, handshake exchanges keys, and check_registration reports login
 * state. All handlers share the static session, key and logout managers, and a request is refused
 * until init has passed its license check.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;
import com.renmeno.eam.CryptoKeyManager;
import com.renmeno.eam.Logger;
import com.renmeno.eam.SessionInfo;
import com.renmeno.eam.TmaxSSOToken;
import com.renmeno.eam.URLInfo;
import com.renmeno.eam.saml.AuthnRequestInfo;
import com.renmeno.eam.saml.LogoutRequestInfo;
import com.renmeno.eam.saml.WebBrowserSSO;
import com.renmeno.saml2.exception.Samlv2Exception;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.util.Hex;
import com.renmeno.util.SunBase64;
import org.apache.xml.security.Init;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOServer extends HttpServlet {
    /**
     * Besides naming the server, this value forms the license file name by appending ".lic", and
     * it is passed to the license check.
     */
    final static String NAME = "tmaxeamserver";
    final static String VER = "3.0";
    /**
     * After init this is either null, in which case the license file is looked up by its bare
     * name, or a directory path that ends with the platform separator.
     */
    static String confpath;
    /**
     * Becomes true only when the license check in init succeeds. While it is false, doPost answers
     * every request with 406. destroy sets it back to false, so a later init runs the whole
     * startup again.
     */
    static boolean initialized = false;
    /**
     * When true, each request that carries an action re-runs ServerCommon.init before it is
     * handled.
     */
    static boolean reload;

    // add saml2 handler
    private WebBrowserSSO webBrowserSSO = new WebBrowserSSO();

    static {
        // Initialises the Apache XML Security library once, when the class loads, before any SAML
        // message is parsed or signed.
        Init.init();
    }

    /**
     * Holds the sessions, tokens and logout URLs, keyed by session index and by user. It also
     * receives the batched sync messages that each mutating handler collects.
     */
    static SessionContextManager sessionContextManager = new SessionContextManager();
    /**
     * Holds the per-service keys set up by handshake, which are used to open tokens from a service
     * and to encrypt tokens sent to it.
     */
    static CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
    /**
     * Calls the logout URLs registered by services when a full logout runs. It is started in init
     * and stopped in destroy.
     */
    static Logouter logouter = new Logouter();

    /**
     * A random value in the range 0 to 65499, set only when init succeeds. Until then it is 0.
     */
    private static long serverId;
    /**
     * Built once at class load from the loading thread's name followed by the current millisecond
     * time. It is returned unchanged in every response to a request that has no action.
     */
    final static String serverUid = new StringBuffer().append(Thread.currentThread().getName()).append(System.currentTimeMillis()).toString();

    public static boolean isInit() {
        return initialized;
    }

    /**
     * Re-reads the server configuration through ServerCommon.init. A failure is logged as fatal
     * and not thrown, so the caller carries on with whatever state ServerCommon was left in.
     */
    static void reload() {
        System.out.println(new StringBuffer().append("[TMAXEAM]")
                                             .append(Common.format(1100001, new Object[] { VER }))
                                             .toString());
        try {
            ServerCommon.init();
        } catch(Exception ex) {
            ServerCommon.fatal(Common.format(1000000, new Object[] { Common.toString(ex) }));
        }
    }

    /**
     * Reads the reload flag and the configuration path from the servlet's init parameters. Only
     * "yes" or "true" turn reload on. Any failure is wrapped in a ServletException, so the
     * container treats the servlet as failed to start.
     */
    public void init(ServletConfig config)
    throws ServletException {
        String _reload = config.getInitParameter("com.renmeno.sso.server.reload");
        try {
            init("yes".equals(_reload) || "true".equals(_reload), config.getInitParameter("com.renmeno.sso.server.config.path"));
        } catch(Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Does its work only while initialized is false, so repeated calls after a successful start do
     * nothing, and calls after a failed license check try again. The order matters:
     * ServerCommon.init runs first, then the logouter is started, then the server id is drawn, and
     * sessionContextManager.init comes last with the cluster settings read from SSOServerConf.
     */
    public static void init(boolean _reload, String path)
    throws Exception
    {
        if(!initialized) {
            System.out.println(new StringBuffer().append("[TMAXEAM]")
                                                 .append(Common.format(1100002, new Object[] { VER }))
                                                 .toString());
            confpath = path;
            if(confpath != null) {
                // A configuration path that does not exist stops startup with an exception, and
                // initialized stays false.
                if(!(new File(confpath).exists()))
                    throw new Exception(Common.format(1200001, new Object[] { VER }));
                // The separator is appended so that plain concatenation builds the license path.
                // For example, "/conf" becomes "/conf/", and the license file is then
                // "/conf/tmaxeamserver.lic".
                if(!confpath.endsWith(File.separator)) confpath = new StringBuffer().append(confpath).append(File.separator).toString();
            }
            reload = _reload;
            if(confpath != null) {
                // The result of the license check alone decides whether the rest of startup runs.
                initialized = Common.license(NAME, VER, new File(new StringBuffer().append(confpath).append(NAME).append(".lic").toString()));
            } else {
                initialized = Common.license(NAME, VER, NAME+".lic");
            }
            if(!initialized) {
                System.out.println(new StringBuffer().append("[TMAXEAM]").append(Common.format(1200002, new Object[] { VER })).toString());
            } else {
                System.out.println(new StringBuffer().append("[TMAXEAM]").append(Common.format(1100003, new Object[] { VER })).toString());
                // Loads the server configuration into ServerCommon and SSOServerConf. Only after
                // this is the logouter started and the session manager set up.
                ServerCommon.init();
                System.out.println(new StringBuffer().append("[TMAXEAM]").append(Common.format(1100004, new Object[] { VER })).toString());
                ServerCommon.debug(Common.format(1000084, null));
                logouter.start();
                ServerCommon.debug(Common.format(1000085, null));

                // 서버 구분용 임의 id 설정
                SecureRandom rand = new SecureRandom();
                // nextInt(65500) returns a value from 0 to 65499 inclusive.
                serverId = rand.nextInt(65500);

                // The session manager receives the clustering switch, the odd flag, its own
                // cluster port and the partner's host, port and base, all taken from
                // SSOServerConf.
                sessionContextManager.init(
                        SSOServerConf.clustering,
                        SSOServerConf.odd,
                        SSOServerConf.clusterPort,
                        SSOServerConf.clusterPartnerHost,
                        SSOServerConf.clusterPartnerPort,
                        SSOServerConf.clusterPartnerBase);
            }
        }
    }

    /**
     * GET is handled exactly like POST, so every action accepts its parameters from either the
     * query string or the form body.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
    {
        doPost(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
    {
        // Until a license-checked init has succeeded, every request is answered with 406 and
        // nothing else is done.
        if(!initialized) {
            ServerCommon.fatal(Common.format(1200003, null));
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return;
        }
        String action = req.getParameter("tmaxsso_action");
        // A request without an action gets the server's current time, an HMAC over that time's
        // UTF-8 bytes, and serverUid. If the HMAC fails, the error is logged and the reply is
        // still sent, with a null mac.
        if(action == null) {
            String time = String.valueOf(Common.getTime());
            String mac = null;
            try {
                mac = Common.generateHmac(time.getBytes("utf-8"));
            } catch (Exception ex) {
                ServerCommon.fatal(Common.format(1000000, new Object[] { Common.toString(ex) }));
            }
            Common.response(resp, time, mac, serverUid);
        } else {
            // With reload on, the configuration is re-read before each action. A failure here
            // aborts the request with a ServletException.
            if(reload) {
                System.out.println(new StringBuffer().append("[TMAXEAM]").append(Common.format(1100005, null)).toString());
                try {
                    ServerCommon.init();
                } catch(Exception ex1) {
                    throw new ServletException(ex1);
                }
            }

            // Runs the session manager's date check before any action touches the session store.
            sessionContextManager.checkDate();

            // Registration, distribution, deletion and update add their changes to this list. The
            // list is flushed to the session manager once the handler returns. Handshake and
            // check_registration change no sessions and are not given the list.
            java.util.List syncMsgs = new java.util.ArrayList();
            if(action.equals("token_registration")) {
                regist(req, resp, syncMsgs);
                sessionContextManager.flushSyncMsg(syncMsgs);
            } else if(action.equals("token_distribution")) {
                distribute(req, resp, syncMsgs);
                sessionContextManager.flushSyncMsg(syncMsgs);
            } else if(action.equals("token_deletion")) {
                delete(req, resp, syncMsgs);
                sessionContextManager.flushSyncMsg(syncMsgs);
            } else if(action.equals("handshake")) {
                handshake(req, resp);
            } else if(action.equals("check_registration")){
                checkRegistration(req, resp);
            } else if (action.equals("token_updation")) {
                update(req, resp, syncMsgs);
                sessionContextManager.flushSyncMsg(syncMsgs);
            } else {
                // An action name that none of the branches above matches is answered with 400.
                ServerCommon.debug("action is invalidate");
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }

    /**
      * check user registration
      */
    public static SessionInfo getRegistered(String identity, int idtype, String service) {
        // For idtype 1, the identity is looked up directly as a common user marked "(C)". For
        // idtype 2, the identity is local to the named service: it is first mapped to a unique id
        // through ServerCommon.tm, and that id is looked up as "(U)". Any other idtype, or a local
        // identity with no mapping, gives null.
        if(idtype ==1) {
            return sessionContextManager.getSession(new SSOUser(identity, "(C)"));
        } else if(idtype ==2) {
            String uniid = ServerCommon.tm.getUniidWithIdentity(service, identity);
            if(uniid != null) {
                return sessionContextManager.getSession(new SSOUser(uniid, "(U)"));
            }
            return null;
        }
        return null;
    }

    /**
     * tmaxsso_haslogin : yes / no
     * tmaxsso_sessinfo : encoded session info (when logged in)
     */
    void checkRegistration(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {

        // Answers whether the given user currently holds a session. It uses the same lookup as
        // getRegistered, but takes its input from request parameters and writes the result as
        // plain text.
        ServerCommon.debug("(check registration)", Common.format(1000017, null));

        String serviceserver = req.getParameter("tmaxsso_serv");
        String idtype = req.getParameter("tmaxsso_idtype"); //(common identity) 1, 2 (local identity)
        String identity = req.getParameter("tmaxsso_identity");

        //정보가 들어오지 않았다는 것은 에러 표현해야 함
        if(idtype == null || identity == null) {
            // If either the idtype or the identity is missing, the reply is 400, because there is
            // nothing to look up.
            ServerCommon.debug("idtype or identity is invalidate");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // The identity is decoded only after the null check above, so Common.decode is never given
        // a missing parameter here.
        identity = Common.decode(identity);
        SessionInfo sessionInfo = null;
        String logerInfo = null; // 에러 메세지에서 사용할 용도
        // The idtype is compared as a string, so only exactly "1" or "2" is accepted. Something
        // like "01" falls through to the 400 branch.
        if(idtype.equals(String.valueOf(1))) { //1
            sessionInfo = sessionContextManager.getSession(new SSOUser(identity, "(C)"));
            logerInfo = identity+"(C)";
            ServerCommon.debug("-----[SSO Server] common id : "+logerInfo);
        } else if(idtype.equals(String.valueOf(2))) { //2
            // A local identity only has meaning inside one service, so idtype 2 also requires
            // tmaxsso_serv.
            if(serviceserver == null) {
                ServerCommon.debug("service server is invalidate");
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // For idtype 2, the log label is formatted from the identity followed by "(I)'". The
            // label is used only in the log lines written below.
            logerInfo = Common.format(1100084, new Object[] {identity+"(I)'"}, false);
            // When no unique id is mapped to the identity, sessionInfo stays null and the reply
            // says the user is not logged in. It does not return an error.
            String uniid = ServerCommon.tm.getUniidWithIdentity(serviceserver, identity);
            ServerCommon.debug("-----[SSO Server] uniid : "+uniid);
            if(uniid != null) {
                sessionInfo = sessionContextManager.getSession(new SSOUser(uniid, "(U)"));
            }
        } else {
            ServerCommon.debug("idtype is invalidate");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The body is two "key=value" lines when a session exists, and the single line
        // "tmaxsso_haslogin=no" when none does.
        resp.setContentType("text/plain; charset=utf-8");
        Writer w = new java.io.BufferedWriter(resp.getWriter());
        if(sessionInfo != null) {
            // The encoded session info is hex-encoded so that it fits on one text line after
            // "tmaxsso_sessinfo=".
            w.write(new StringBuffer().append("tmaxsso_haslogin=").append("yes").append("\n").append("tmaxsso_sessinfo=").append(Hex.encode(sessionInfo.getEncoded())).toString());
            ServerCommon.info("(check registration)", Common.format(1100007, new Object[] {logerInfo}));
        } else {
            w.write("tmaxsso_haslogin=no");
            ServerCommon.info("(check registration)", Common.format(1100006, new Object[] {logerInfo}));
        }
        // The flush pushes the buffered text into the response. Without it, the body could stay in
        // the BufferedWriter and never be sent.
        w.flush();
    }

    void handshake(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
    {
        // The service supplies its public key, the algorithm, the key size and its own name. All
        // four must be present and non-empty.
        String p = req.getParameter("publickey");
        String a = req.getParameter("algorithm");
        String k = req.getParameter("keysize");
        String s = req.getParameter("service");
        ServerCommon.debug("(SSOServer) handshake 호출 ");

        if(p==null || p.length()<=0 || a==null || a.length()<=0 || k==null || k.length()<=0 || s==null || s.length()<=0) {
            ServerCommon.debug("publicKey, algorithm, keysize, service is invalidate");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try {
            // A keysize that is not an integer is caught below and answered with 400.
            int ks = Integer.parseInt(k);
            // The key manager returns the server's public half of the exchange for this service,
            // or null when it refuses the exchange.
            String pub = cryptoKeyManager.serverHandshake(s, p, a, ks);
            if(pub != null) {
                // The returned key text is written as ISO-8859-1 plain text, with nothing else in
                // the body.
                resp.setContentType("text/plain; charset=iso8859-1");
                Writer w = new java.io.BufferedWriter(resp.getWriter());
                w.write(pub);
                w.flush();
            } else {
                // A refused exchange is answered with 406, the same code used when the server is
                // not initialised.
                resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            }
        } catch(NumberFormatException ex) {
            ServerCommon.fatal(Common.format(1000000, new Object[] { Common.toString(ex) }));
            ServerCommon.debug("handshake process is fail");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private static void redirection(HttpServletRequest req, HttpServletResponse resp, String returnURL)
    throws IOException
    {
        // The request parameters picked by extractParams with the flag set to true are copied into
        // a fresh table. That table is forwarded to returnURL with the request's own service
        // method.
        Hashtable table = new Hashtable();
        Hashtable t = Common.extractParams(req, true);
        table.putAll(t);
        // tmaxsso_enco selects the character encoding for the redirect. When it is missing or
        // empty, utf-8 is used.
        String encoding = req.getParameter("tmaxsso_enco");
        if(encoding==null || encoding.length()==0)
            encoding = "utf-8";
        String method = Common.getServiceMethod(req);
        Common.sendRedirect(resp, returnURL, method, table, encoding);
    }

    /** redirection to an address that is known (see known); any other is answered 400 */
    private static void knownRedirection(HttpServletRequest req, HttpServletResponse resp, String returnURL)
    throws IOException
    {
        // Used on error paths where no token is issued. The browser is still sent back to
        // returnURL, but only if known accepts the host. Otherwise the reply is 400 and the URL is
        // logged.
        if(known(req, returnURL)) {
            redirection(req, resp, returnURL);
        } else {
            ServerCommon.fatal(Common.format(1200118, new Object[] { returnURL }));
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * whether an address taken from the request lies on a host the server knows: its own, one within the cookie
     * domain, one named by a URL of tmaxeamadmin-agent.conf or tmaxeamadmin-issuer.conf, or the host of a logout
     * URL registered for the browser's session
     */
    private static boolean known(HttpServletRequest req, String url) {
        String host;
        try {
            // A relative URL is resolved against the URL of the current request. For example,
            // "/home" sent to the server at sso.example.com resolves to host "sso.example.com".
            // The host is lowercased, so the later comparisons ignore case.
            host = new URL(new URL(req.getRequestURL().toString()), url).getHost().toLowerCase();
        } catch(MalformedURLException ex) {
            // A URL that cannot be parsed at all is never accepted.
            return false;
        }
        String domain = SSOServerConf.cookieDomain;
        // A leading dot is added to both the host and the cookie domain, so only whole labels
        // match. With cookie domain "example.com", host "app.example.com" becomes
        // ".app.example.com", which ends with ".example.com" and is accepted. Host
        // "badexample.com" becomes ".badexample.com", which does not end with ".example.com" and
        // is rejected.
        if(host.equals(req.getServerName().toLowerCase())
                || (domain != null && ("." + host).endsWith((domain.startsWith(".") ? domain : "." + domain).toLowerCase())))
            return true;
        // Each row of the agent and issuer lists is read at column 1, which is parsed as an
        // absolute URL. A row whose value is not absolute yields a null host, which never equals
        // the request host.
        String[][][] lists = { ServerCommon.getAgentList(), ServerCommon.getIssuerList() };
        for(int i = 0; i < lists.length; i++)
            for(int j = 0; lists[i] != null && j < lists[i].length; j++)
                if(host.equalsIgnoreCase(hostOf(lists[i][j][1]))) return true;
        // As a last check, the host is accepted if it belongs to a logout URL registered for the
        // session named by the browser's tmaxsso_sessionindex cookie.
        String sessionIndex = SessionContextManager.decodeSessionIndex(ServerCommon.getCookies(req, "tmaxsso_sessionindex"));
        return sessionContextManager.isLogoutHost(sessionIndex, host);
    }

    /** the host of an absolute URL, or null */
    static String hostOf(String url) {
        try {
            // Only absolute URLs parse here. A relative path raises MalformedURLException and
            // gives null.
            return new URL(url).getHost();
        } catch(MalformedURLException ex) {
            return null;
        }
    }

    private static void redirection2(HttpServletRequest req, HttpServletResponse resp, String returnURL, String sessionIdx, String encodedToken, String encodedNextURL)
    throws IOException, ServletException
    {
        // A Hashtable rejects null values, so the token, session index and next URL are added only
        // when they are present.
        Hashtable table = new Hashtable();
        if(encodedToken != null)
            table.put("tmaxsso_tokn", encodedToken);
        if(sessionIdx != null)
            table.put("tmaxsso_sessionindex", sessionIdx);
        if(encodedNextURL != null)
            table.put("tmaxsso_next", encodedNextURL);

        // The request parameters from extractParams with the flag set to false are added after the
        // three entries above. Any key that extractParams returns with the same name therefore
        // replaces the value set above.
        Hashtable t = Common.extractParams(req, false);
        table.putAll(t);
        String encoding = req.getParameter("tmaxsso_enco");
        if(encoding==null || encoding.length()==0)
            encoding = "utf-8";
        // Unlike redirection, this always forwards with the "post" method, whatever method the
        // request used.
        Common.sendRedirect(resp, returnURL, "post",table, encoding);
    }

    /**
     * generate Token
     * 토큰 만들 때는 기본 정보만 확인해서 만든다.
     * identity : 공통인 경우 identity 값
     *            local인 경우 uid
     * @param identity
     * @param idtype 1 : 공통인증
     *               2 : local 인증
     * @return
     */
    public static TmaxSSOToken generateToken(String identity, int idtype) {
        // Exactly one of id and common is filled. The identity goes into the user id slot for
        // idtype 2, and into the common slot for idtype 1.
        String id = null, common=null;
        if(idtype==2) { //2 identity가 uid 로 setting
            id = identity;
        } else if (idtype==1){ //1 identity가 common 으로 setting
            common = identity;
        } else {
            // Any idtype other than 1 or 2 gives null, with only a debug line logged.
            ServerCommon.debug(Common.format(1200032, new Object[] {String.valueOf(idtype)}));
            return null;
        }
        // The token is issued in the name of this server's own host, SSOServerConf.thisHost.
        return new TmaxSSOToken(
            SSOServerConf.thisHost, id, null, common, ServerCommon.logger);
    }

    /**
     * Lets code in the same process register a token without an HTTP exchange. The token counts as
     * coming from this host, with "localhost" as the client address, and its sync messages are
     * flushed before the call returns.
     */
    public static String regist(TmaxSSOToken token, boolean keepSingle, boolean overwrite) {
        java.util.List syncMsgs = new java.util.ArrayList();
        String sessionIdx = regist(token,SSOServerConf.thisHost, keepSingle, overwrite, "localhost", syncMsgs);
        sessionContextManager.flushSyncMsg(syncMsgs);
        return sessionIdx;
    }

    public static boolean unregist(String sessionIndex, String jSessionId, boolean singleLogout) {
        java.util.List syncMsgs = new java.util.ArrayList();
        // Deletes by an explicit session index, with this host as the service and "localhost" as
        // the client. singleLogout true also calls every registered logout URL.
        boolean deleted = _delete(sessionIndex, SSOServerConf.thisHost, singleLogout, "localhost", syncMsgs);
        sessionContextManager.flushSyncMsg(syncMsgs);
        return deleted;
    }

    /**
     * Finds the session index through the browser's tmaxsso_sessionindex cookie. When the cookie
     * is missing or does not decode, it returns false and changes nothing.
     */
    public static boolean unregist(HttpServletRequest req, boolean singleLogout) {
        java.util.List syncMsgs = new java.util.ArrayList();
        String encodeSessionIndex = ServerCommon.getCookies(req, "tmaxsso_sessionindex");
        String sessionIndex = SessionContextManager.decodeSessionIndex(encodeSessionIndex);
        if(sessionIndex != null) {
            boolean deleted = _delete(sessionIndex, SSOServerConf.thisHost, singleLogout, "localhost", syncMsgs);
            sessionContextManager.flushSyncMsg(syncMsgs);
            return deleted;
        }
        return false;
    }

    /**
     * Registers the token and, on success, adds the encoded session index as a cookie. This cookie
     * gets no path or domain, unlike the cookie set by request-driven registration.
     */
    public static boolean regist(HttpServletResponse resp, TmaxSSOToken token, boolean keepSingle, boolean overwrite) {
        String sessionIndex = regist(token, keepSingle, overwrite);
        if (sessionIndex != null) {
            String encodeSessionIndex = SessionContextManager.encodeSessionIndex(sessionIndex);
            resp.addCookie(new javax.servlet.http.Cookie("tmaxsso_sessionindex", encodeSessionIndex));
            return true;
        }
        return false;
    }

    /**
     * Handles the token_registration action. The service's token is opened with the key that
     * service set up in handshake, stored under a new session index, and that index is handed to
     * the browser in a cookie before the browser is sent to tmaxsso_next.
     */
    private static void regist(HttpServletRequest req, HttpServletResponse resp, java.util.List syncMsgs)
    throws IOException
    {
        ServerCommon.debug("(register)", Common.format(1000017, null));
        String token = req.getParameter("tmaxsso_tokn");
        String returnURL = req.getParameter("tmaxsso_next");
        String serviceserver = req.getParameter("tmaxsso_serv");

        // Without a return URL there is nowhere to send the browser, so the reply is 400.
        if(returnURL == null || returnURL.length() == 0) {
            ServerCommon.debug(new StringBuffer().append("return url is invalidate : ").append(returnURL).toString());
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200004, new Object[]{"tmaxsso_next"}));
            return;
        }
        returnURL = Common.decode(returnURL);
        ServerCommon.debug(new StringBuffer().append("(SSO Server) return url : ").append(returnURL).toString());
        // Without a service name, no key can be chosen to open the token. The browser is sent
        // back, subject to the known-host check, and nothing is registered.
        if(serviceserver == null || serviceserver.length() == 0) {
            knownRedirection(req, resp, returnURL);
            ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200004, new Object[]{"tmaxsso_serv"}));
            return;
        }
        // This is the key agreed for this service in handshake. It opens the encrypted token
        // below.
        Key key = cryptoKeyManager.getServerKey(serviceserver);

        if(token != null && token.length() > 0) {
            try {
                // tmaxsso_checksingle set to "yes" enforces one session per user.
                // tmaxsso_yesnoanswer set to "yes" lets a new login replace an existing session
                // instead of being refused.
                String sessionIndex = regist(new TmaxSSOToken(token, key, ServerCommon.logger), serviceserver, "yes".equals(req.getParameter("tmaxsso_checksingle")), "yes".equals(req.getParameter("tmaxsso_yesnoanswer")), req.getRemoteAddr(), syncMsgs);
                // A null index means the token was rejected, or an existing session was kept. No
                // cookie is set, but the browser is still redirected below.
                if(sessionIndex != null) {
                    ServerCommon.debug(new StringBuffer().append("(SSOServer) (regist) 세션을 Cookie에 등록합니다 : ").append(sessionIndex).toString());
                    String encodeSessionIndex = SessionContextManager.encodeSessionIndex(sessionIndex);
                    // The cookie carries the encoded form of the session index. Its path, and its
                    // domain when one is configured, come from SSOServerConf, so other hosts in
                    // that domain also receive it.
                    Cookie cookie = new Cookie("tmaxsso_sessionindex", encodeSessionIndex);
                    cookie.setPath(SSOServerConf.cookiePath);
                    if(SSOServerConf.cookieDomain != null) {
                        cookie.setDomain(SSOServerConf.cookieDomain);
                    }
                    resp.addCookie(cookie);

                    // HTTP 세션에 세션 인덱스를 보관
                    if(SSOServerConf.expiredByHttpSession) {
                        // When sessions are tied to the HTTP session, the index is also kept in
                        // the container session under a fixed attribute name.
                        req.getSession(true).setAttribute("__tmax_eam_session_index__", sessionIndex);
                    }
                    // An optional logout URL, together with the service's own session id, is
                    // recorded against the new session, so that a later full logout can call it.
                    String logout = req.getParameter("tmaxsso_logout");
                    if(logout!=null) {
                        String logoutURL = Common.decode(logout);
                        String sessionid = req.getParameter("tmaxsso_sessionid");
                        ServerCommon.debug(new StringBuffer().append("sessionIndex : ").append(sessionIndex).toString());
                        ServerCommon.debug(new StringBuffer().append("serviceserver : ").append(serviceserver).toString());
                        ServerCommon.debug(new StringBuffer().append("logout url : ").append(logoutURL).toString());
                        sessionContextManager.addLogoutURL(sessionIndex, serviceserver, logoutURL, sessionid, syncMsgs);
                        ServerCommon.debug("(register)", Common.format(1000023, new Object[] { serviceserver }));
                    }
                }
                // Redirection here is not checked with known, because the token opened with this
                // service's key.
                ServerCommon.debug(new StringBuffer().append("(SSO Server) dest return url : ").append(returnURL).toString());
                // the service's key opened the token: the service itself sends the browser on
                redirection(req, resp, returnURL);
            } catch(Exception ex) {
                // Any failure, such as a token that the key cannot open, is only logged. The
                // browser is then sent back through the known-host check.
                knownRedirection(req, resp, returnURL);
                ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200009, new Object[] { Common.toString(ex) }));
            }
        } else {
            // A request without a token is treated the same way: the browser is sent back through
            // the known-host check and nothing is registered.
            knownRedirection(req, resp, returnURL);
            ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200004, new Object[]{"tmaxsso_tokn"}));
        }
    }

    /**
     * Decides which user a token belongs to and applies the single-session rule. It then stores
     * the token and writes the login logs. It returns the new session index, or null when the
     * token is unusable or an existing session has to be kept.
     */
    private static String regist(TmaxSSOToken tkn, String serviceserver, boolean keep, boolean answer, String remoteAddr, java.util.List syncMsgs)
   {
        TmaxSSOToken newToken = null;
        SSOUser u = null;
        // With needRole set, the token is rebuilt through ServerCommon.tm and the user is keyed by
        // unique id as "(U)". Without it, the token is stored as received and the user is keyed by
        // its common id as "(C)".
        if(SSOServerConf.needRole) { //EIM과 연동인 경우
            String common = tkn.getCommon();
            String id = tkn.getUserId();
            // A common id takes priority. The user id is used only when the common id is empty.
            if(common != null && common.length() > 0) {
                newToken = ServerCommon.tm.getTokenWithCommon(tkn.getSID(), tkn.getServiceName(), tkn.getCommon());
            } else if(id != null && id.length() > 0) {
                // The user id is resolved within the service that sent the token, so the token's
                // service name is passed twice.
                newToken = ServerCommon.tm.getTokenWithIdentity(tkn.getSID(), tkn.getServiceName(), tkn.getUserId(), tkn.getServiceName());
            } else {
                ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200006, null));
                return null; //invalid token
            }
            // A lookup that finds no matching user stops the registration with null, the same
            // result as a token with no id at all.
            if(newToken == null) {
                ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200007, null));
                return null; //invalid token
            }
            ServerCommon.debug("(register)", Common.format(1000020, new Object[] {newToken.getUID()}));
            u = new SSOUser(newToken.getUID(), "(U)");

        } else {
            newToken = tkn; //eAM
            String cmm = newToken.getCommon();
            // Without role lookup, the common id is the only key available, so a token without one
            // cannot be stored.
            if(cmm == null || cmm.length() == 0) {
                ServerCommon.log(Logger.FATAL, "(register)", false, Logger.RUNTIME, Common.format(1200008, null));
                return null; //invalid token
            }
            ServerCommon.debug("(register)", Common.format(1000021, new Object[] {cmm}));
            u = new SSOUser(cmm, "(C)");
        }
        // The single-session rule applies only when the caller asked for it.
        if(keep) {
            SessionInfo sessionInfo = sessionContextManager.getSession(u);
            // The log message is chosen by whether the user already has a session: 1100007 when
            // one exists and 1100006 when none does. These are the same messages
            // check_registration logs.
            ServerCommon.debug("(register)", Common.format((sessionInfo!=null ? 1100007 : 1100006), new Object[] { (u.identity+u.idType) }));
            if(sessionInfo != null) {
                // A "yes" answer replaces the old session. Its token is unregistered first, then a
                // full logout calls its logout URLs and removes the user's session entry, and only
                // after that is the new token stored.
                if(answer) {
                    ServerCommon.info("(register)", Common.format(1100010, null));
                    sessionContextManager.getToken(sessionInfo.sessionIndex);

                    sessionContextManager.unregistToken(sessionInfo.sessionIndex, syncMsgs);

                    ServerCommon.debug("등록된 이전 세션을 지우기 위해 logout을 호출합니다.");
                    logout(sessionInfo.sessionIndex, u, true, syncMsgs);
                    ServerCommon.logger.logInfo(sessionInfo.sessionId, sessionInfo.sessionIndex, Logger.DELETE, serviceserver, u.identity, u.idType, remoteAddr);
                    ServerCommon.log(Logger.DEBUG, "(register)", true, Logger.DELETE,
                                     Common.format(1100008,
                                             new Object[]{sessionInfo.sessionId,
                                             newToken.getSID(),
                                             u.identity+u.idType,
                                         }));
                } else {
                    // A "no" answer keeps the existing session and refuses the new login by
                    // returning null, without storing anything.
                    ServerCommon.info("(register)", Common.format(1100011, null));
                    return null;
                }
            }
        }
        ServerCommon.debug(new StringBuffer().append("서버에 등록할 Token info").append(newToken.toString()).toString());
        ServerCommon.info(new StringBuffer().append("regist token info ").append(newToken.getTokenInfo()).toString());
        // The session manager assigns the new session index. The user-to-session entry is added
        // only under the single-session rule, so without that rule nothing ties the user to this
        // index.
        String sessionIndex = sessionContextManager.registToken(newToken, syncMsgs);
        if(keep) sessionContextManager.addSession(u, sessionIndex, newToken.getSID(), Common.getTime(), remoteAddr, syncMsgs);

        // 로그인 로그 기록
        String id = newToken.getUID();
        // The log uses the unique id as "(U)" when the token has one. Otherwise it uses the
        // token's identity together with that identity's own type.
        String idType = "(U)";
        if (id==null || id.length()==0) {
            id = newToken.getIdentity();
            idType = newToken.getIdentityType();
        }

        // The LOGIN record is written only when bUsedJDBC is off. The REGIST record below is
        // always written.
        if (!SSOServerConf.bUsedJDBC) {
            ServerCommon.logger.logInfo(newToken.getSID(), sessionIndex, Logger.LOGIN, serviceserver, id, idType, remoteAddr);
        }
        ServerCommon.logger.logInfo(newToken.getSID(), sessionIndex, Logger.REGIST, serviceserver, id, idType, remoteAddr);
        ServerCommon.log(Logger.DEBUG, "(register)", true, Logger.REGIST, Common.format(1100009, new Object[] { sessionIndex, newToken.getSID(),
            id+idType, newToken.getServiceName() }));
        return sessionIndex;
    }

    /**
     * Handles the token_distribution action. The browser's session cookie selects the stored
     * token, from which a token for the requesting service is built. That token goes back either
     * as a signed SAML response or as a form post to tmaxsso_rtrn.
     */
    private void distribute(HttpServletRequest req, HttpServletResponse resp, List syncMsgs)
            throws IOException, ServletException
    {
       ServerCommon.debug("(distributor)", Common.format(1000017, null));
       // The cookie value is encoded. The decoded index is used for the lookup, but the encoded
       // value is what gets forwarded to the service on success.
       String encodeSessionIndex = ServerCommon.getCookies(req, "tmaxsso_sessionindex");
       String sessionIndex = SessionContextManager.decodeSessionIndex(encodeSessionIndex);
       ServerCommon.debug(new StringBuffer().append("(SSOServer) distribution 토큰 요청한 sessionIndex : ").append(sessionIndex).toString());

       // SAML 로 토큰 요청
       String samlRequest = req.getParameter("SAMLRequest");
       // The presence of a SAMLRequest parameter alone selects the SAML branch. When SAML is
       // turned off in the configuration, such a request gets 400.
       if (samlRequest != null) {
           ServerCommon.debug("(distributor)", Common.format(1000079, null));
           if (!SSOServerConf.saml2) {
               // saml 설정이 안되어 있기 때문에 400번 에러 발생 및 종료
               ServerCommon.debug("saml configure is invalidate in sso server");
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200106, null));
               return;
           }

           String samlRelayState = req.getParameter("RelayState");
           try {
               // The AuthnRequest is parsed and checked against the trusted certificates. Any
               // exception from parsing or answering falls to the catch below and is answered with
               // 400.
               AuthnRequestInfo authnRequestInfo = webBrowserSSO.parseAuthnRequest(req, SSOServerConf.trustedCerts, null);

               TmaxSSOToken token = null;
               if (authnRequestInfo != null) {
                   String sessionId = authnRequestInfo.getSessionId(); // 메시지 발행자가 단말의 세션을 요청.
                   String returnURL = authnRequestInfo.getReturnURL();
                   ServerCommon.debug(new StringBuffer().append("(SSOServer) returnURL : ").append(returnURL).toString());
                   ServerCommon.debug(new StringBuffer().append("(SSOServer) nextURL : ").append(authnRequestInfo.getNextURL()).toString());

                   // In the SAML branch, the issuer of the request is used as the service name.
                   // The token type, the logout URL and the service session id also come from the
                   // request.
                   token = _distribute(sessionIndex, authnRequestInfo.getIssuer(), authnRequestInfo.getTokenType(),
                           authnRequestInfo.getLogoutURL(), authnRequestInfo.getSessionId(), req.getRemoteAddr(),
                           syncMsgs);

                   if (token != null) {
                       try {
                           // The token is encrypted with the key type, algorithm and key size
                           // named in the request. It is then returned in a response signed with
                           // the server's private key and first certificate.
                           String encodedToken = encodeToken(token,
                                                             authnRequestInfo.getKeyType(), authnRequestInfo.getIssuer(),
                                                             authnRequestInfo.getEncryptionAlgorithm(), authnRequestInfo.getKeySize());
                           webBrowserSSO.postAuthnResponse(resp, SSOServerConf.thisHost, returnURL,
                                   encodedToken, authnRequestInfo.getRequestId(), authnRequestInfo.getNextURL(), samlRelayState, sessionIndex,
                                   SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
                       } catch (Samlv2Exception se) {
                           // 에러 코드를 응답
                           webBrowserSSO.postError(resp, returnURL, se, samlRelayState,
                           SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
                       }
                   } else {
                       // When no token can be built, an AUTHFAILED status naming the issuer is
                       // posted back to the return URL, instead of an HTTP error.
                       ServerCommon.debug(new StringBuffer().append("(SSOServer) postError : ")
                               .append(Common.format(1180003, new Object[]{authnRequestInfo.getIssuer()})).toString());
                       webBrowserSSO.postError(resp, returnURL, authnRequestInfo.getNextURL(),
                           StatusCode.AUTHFAILED,
                           Common.format(1180003, new Object[]{authnRequestInfo.getIssuer()}),
                           samlRelayState, SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
                   }
               } else {
                   // A request that parses to nothing is answered with 400.
                   ServerCommon.debug("SAML authnRequestInfo is not valid");
                   ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200107, null));
                   resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               }

           } catch(Exception ex) {
               ServerCommon.debug("parseAuthnRequest is fail");
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.fatal(Common.format(1000000, new Object[] { Common.toString(ex) }));
           }
       } else {
           ServerCommon.debug(new StringBuffer().append("(distributor) SAML이 아닌 ").append(Common.format(1000080, null)).toString());
           // The plain branch needs tmaxsso_rtrn. Without it, the reply is 400.
           String returnURL = req.getParameter("tmaxsso_rtrn");
           if(returnURL == null || returnURL.length() == 0) {
               ServerCommon.debug("return url is invalidate");
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200004, new Object[]{"tmaxsso_rtrn"}));
               return;
            }

           returnURL = Common.decode(returnURL);
           ServerCommon.debug(new StringBuffer().append("(distributor) return url : ").append(returnURL).toString());
           String logoutURL = Common.decode(req.getParameter("tmaxsso_logout"));
           // Both the return URL and any logout URL must pass the known-host check. A logout URL
           // is checked too, because it is stored and called later. Failing either check gives
           // 400, not a redirect.
           if(!known(req, returnURL) || (logoutURL != null && !known(req, logoutURL))) {
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200118, new Object[]{returnURL + " " + logoutURL}));
               return;
           }
           String serviceserver = req.getParameter("tmaxsso_serv");
           String _tokenType = req.getParameter("tmaxsso_ttype");
           String encodedNextURL = req.getParameter("tmaxsso_next");
           // The token type defaults to 1. An unparsable value sends the browser back with only
           // the next URL and the request parameters, and no token.
           byte tokenType = 1;
           if(_tokenType != null && _tokenType.length() > 0) {
               try {
                   tokenType = Byte.parseByte(_tokenType);
               } catch (NumberFormatException ex1) {
                    redirection2(req, resp, returnURL, null, null, encodedNextURL);
                    ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1000000, new Object[] { Common.toString(ex1) }));
                   return;
               }
           }

           // A missing service name or session index, or no matching user, gives null. That is
           // handled as a failed lookup in the else branch below.
           TmaxSSOToken token =_distribute(sessionIndex, serviceserver, tokenType,
               logoutURL, req.getParameter("tmaxsso_sessionid"), req.getRemoteAddr(),
               syncMsgs);
           if(token != null) {
               String keyType = req.getParameter("tmaxsso_keytype");
               String alg = req.getParameter("tmaxsso_algorithm");
               String keySize = req.getParameter("tmaxsso_keysize");
               // The key size defaults to 128 when tmaxsso_keysize is missing.
               int ks = 128;
               if(keySize != null) ks = Integer.parseInt(keySize);


               String encodedToken = encodeToken(token, keyType, serviceserver, alg, ks);

               // On success the service receives the token, the encoded session index from the
               // cookie and the next URL, all in a POST.
               redirection2(req, resp, returnURL, encodeSessionIndex, encodedToken, encodedNextURL);
           } else {
               // Without a token, the browser is still posted to the return URL, carrying only the
               // next URL and the request parameters.
               redirection2(req, resp, returnURL, null, null, encodedNextURL);
           }

       }
    }


    /**
     * Returns the token encrypted for the service, or null when no key is available.
     */
    private String encodeToken(TmaxSSOToken token, String keyType, String serviceserver, String alg, int ks) {
        // The "fixed" key type does not use a handshake key. The token is encrypted with the named
        // algorithm, SEED when none is given, at size ks.
        if("fixed".equals(keyType)) {
            if(alg == null) alg = "SEED";
            return token.getEncoded(alg, ks);
        } else {
            // Any other key type uses the key this service agreed in handshake. If the service
            // never shook hands, the result is null.
            Key key = cryptoKeyManager.getServerKey(serviceserver);
            if(key == null) {
                ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200013, new Object[]{serviceserver}));
                return null;
            }
            return token.getEncoded(key);
        }
    }


    /**
     * Builds the token to hand to serviceserver from the token stored under sessionIndex. It also
     * records the service's logout URL and writes the DISTRIBUTE log. It returns null when the
     * service name or the session index is missing, no token is stored, or no matching user is
     * found.
     */
    private TmaxSSOToken _distribute(String sessionIndex, String serviceserver, int tokenType, String logout, String sessionid, String clientIp, List syncMsgs)
    throws IOException, ServletException
    {
        ServerCommon.debug(new StringBuffer().append("(SSOServer) (distributor)").append(Common.format(1100085, new Object[]{String.valueOf(tokenType)})).toString());
        // Without a service name, no per-service token can be built.
        if(serviceserver==null || serviceserver.length()==0) {
            ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200010, new Object[]{"tmaxsso_serv"}));
            return null;
        }
        // A browser without a valid session cookie gets no token. This is logged as a warning
        // followed by a fatal entry.
        if(sessionIndex == null) {
            ServerCommon.log(Logger.WARN, "(distributor)", false, Logger.RUNTIME, Common.format(1180002, null));
            ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1100013, null));
            return null;
        }
        ServerCommon.debug("(distributor)", Common.format(1000019, new Object[] { sessionIndex }));
        // A session index with no stored token, such as one that has already been deleted, also
        // gives null.
        TmaxSSOToken token = sessionContextManager.getToken(sessionIndex);
        if(token == null) {
            ServerCommon.log(Logger.WARN, "(distributor)", false, Logger.RUNTIME, Common.format(1180001, null));
            ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1100013, null));
            return null;
        }
            
        TmaxSSOToken newToken = null;
        if(!SSOServerConf.needRole) { //eAM
            // Without role lookup, the new token is a copy of the stored user id, secret, common
            // id, SID and ETC, issued in the name of the requesting service.
            newToken = new TmaxSSOToken(serviceserver, token.getUserId(), token.getSecret(), null, null, token.getCommon(), token.getSID(), token.getETC(), ServerCommon.logger);
        } else { //need role
            // With role lookup, the token type decides which id is tried first. Type 1 prefers the
            // common id. For example, with common "c1" and user id "u1", type 1 calls
            // getTokenWithCommon, while type 2 calls getTokenWithIdentity.
            if(tokenType == 1) {
                if (token.getCommon()==null) {
                    String id = token.getUserId();
                    if(id == null || id.length() == 0) {
                        ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200006, null));
                        return null; //invalid token
                    }
                    // The stored user id belongs to the service that registered it, so the lookup
                    // passes that service name as well as the target service.
                    newToken = ServerCommon.tm.getTokenWithIdentity(token.getSID(), token.getServiceName(), id, serviceserver);
                } else {
                    newToken = ServerCommon.tm.getTokenWithCommon(token.getSID(), serviceserver, token.getCommon());
                }
             } else {
                 ServerCommon.debug("(distributor) 토큰 정보를 EIM에 물어본다.");
                 // Any type other than 1 prefers the user id and falls back to the common id only
                 // when the user id is null.
                 if (token.getUserId()==null) {
                     String cmm = token.getCommon();
                     if(cmm == null || cmm.length() == 0) {
                         ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1200006, null));
                         return null; //invalid token
                     }
                     newToken = ServerCommon.tm.getTokenWithCommon(token.getSID(), serviceserver, cmm);
                } else {
                    newToken = ServerCommon.tm.getTokenWithIdentity(token.getSID(), token.getServiceName(), token.getUserId(), serviceserver);
                 }
             }
         }
        // A lookup that finds no user for this service is logged as a warning plus a fatal entry,
        // and no token is issued.
        if(newToken == null) {
            ServerCommon.log(Logger.WARN, "(distributor)", false, Logger.RUNTIME, Common.format(1180003, new Object[] {serviceserver}));
            ServerCommon.log(Logger.FATAL, "(distributor)", false, Logger.RUNTIME, Common.format(1100013, null));
            return null;
        }
        ServerCommon.debug(new StringBuffer().append("(distributor) logout : ").append(logout).toString());
        // When the service gives a logout URL, it is stored with the service's session id under
        // this session index. A later full logout will call it.
        if(logout != null) {
            sessionContextManager.addLogoutURL(sessionIndex, serviceserver, logout, sessionid, syncMsgs);
            ServerCommon.debug("(distributor)", Common.format(1000023, new Object[] { serviceserver }));
            ServerCommon.debug(new StringBuffer().append("(distributor) logout url : ").append(logout).toString());
        }
        ServerCommon.info(newToken.getTokenInfo());
        ServerCommon.debug(newToken.toString());

        // As in registration, the log uses the unique id when there is one, and otherwise the
        // identity together with its type.
        String id = newToken.getUID();
        String idType = "(U)";
        if (id==null || id.length()==0) {
            id = newToken.getIdentity();
            idType = newToken.getIdentityType();
        }
        ServerCommon.logger.logInfo(newToken.getSID(), sessionIndex, Logger.DISTRIBUTE, newToken.getServiceName(), id, idType, clientIp);
        ServerCommon.log(Logger.DEBUG, "(distributor)", true, Logger.DISTRIBUTE,
                         Common.format(1100012, new Object[] {
                           sessionIndex,
                           newToken.getSID(),
                           id+idType,
                           newToken.getServiceName()
                         }));

        // The token is returned unencrypted. The callers encrypt it with encodeToken.
        return newToken;
    }

    /**
     * A full logout first calls every logout URL registered for the session. Either way, the
     * user's entry in the session list is removed. Removing the stored token itself is left to the
     * callers.
     */
    private static void logout(String sessionIndex, SSOUser u, boolean allLogout, java.util.List syncMsgs) {
        ServerCommon.debug(new StringBuffer().append("(SSOServer) (logout) all logout : ").append(allLogout).toString());
        if(allLogout) {
            ServerCommon.debug("(SSOServer) logout function ");
            ServerCommon.debug(new StringBuffer().append("(SSOServer) sessionIndex : ").append(sessionIndex).toString());
            ServerCommon.debug(new StringBuffer().append("(SSOServer) user identity : ").append(u.identity).append(" , idtype : ").append(u.idType).toString());
            // The identity and its type marker are joined into one string, such as "u1(U)", which
            // is used only for the log line.
            allLogout(sessionIndex, u.identity+u.idType, syncMsgs);
        }
        // The user entry is removed after the logout URLs are handed off. allLogout therefore
        // still finds the URLs under sessionIndex.
        sessionContextManager.removeSession(u, syncMsgs);
    }

    private static void allLogout(String sessionIdx, String pidentity, java.util.List syncMsgs) {
        // Fetches the logout URLs recorded for the session, keyed by service name, passing in the
        // sync list.
        Hashtable _logouts = sessionContextManager.getLogoutURL(sessionIdx, syncMsgs);//get logouted urls

        if(_logouts != null) {
            for(Enumeration e=_logouts.keys(); e.hasMoreElements();) {
                String ss = (String)e.nextElement();
                URLInfo urlInfo = (URLInfo)_logouts.get(ss);
                // Each URL is handed to the logouter that init started, which calls the service's
                // logout address with its session id.
                logouter.logout(urlInfo);
                ServerCommon.debug("(disposer)", Common.format(1000024, new Object[] { ss, pidentity, urlInfo.url, urlInfo.sessionid }) );

            }

        }
    }

    /**
     * Handles the token_deletion action. A SAML LogoutRequest gets a base64 SAML status in the
     * response body. A plain request deletes the session named by the cookie, then either
     * redirects to tmaxsso_rtrn or, with direct write, sends no redirect.
     */
    private void delete(HttpServletRequest req, HttpServletResponse resp, List syncMsgs)
            throws IOException, ServletException
    {

        ServerCommon.debug(new StringBuffer().append("(SSO Server) (disposer)").append(Common.format(1000017, null)).toString());

        // SAML 로 로그아웃 요청
        String samlRequest = req.getParameter("SAMLRequest");
        byte[] out = null;
        // The presence of SAMLRequest alone selects the SAML branch. SAML turned off in the
        // configuration means 400.
        if (samlRequest != null) {
           ServerCommon.debug("(disposer)", Common.format(1000079, null));
           if (!SSOServerConf.saml2) {
               ServerCommon.debug("(delete) saml configure is invalidate");
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.log(Logger.FATAL, "(disposer)", false, Logger.RUNTIME, Common.format(1200106, null));
               return;
           }

           // The request is checked against the trusted certificates and the server's own
           // certificate. It names both the session index and the issuer.
           LogoutRequestInfo logoutRequestInfo = webBrowserSSO.parseLogoutRequest(req, SSOServerConf.trustedCerts, SSOServerConf.cert[0]);

           if (logoutRequestInfo != null) {
               try {
                    // A SAML logout always runs the full logout, so every service's logout URL is
                    // called.
                    if (_delete(logoutRequestInfo.getSessionIndex(), logoutRequestInfo.getIssuer(), true,
                           req.getRemoteAddr(),syncMsgs)) {
                         // The success and error documents are signed with the server's private
                         // key and first certificate.
                         out = webBrowserSSO.generateSuccess(SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
                         ServerCommon.debug("(disposer)", Common.format(1000078, null));
                     } else {
                        out = webBrowserSSO.generateError(StatusCode.AUTHFAILED, Common.format(1180001, null), SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
                       ServerCommon.fatal("(disposer)", Common.format(1200117, null));
                    }
               } catch(Exception ex) {
                 // An exception during deletion is returned as a RESPONDER status that carries the
                 // exception text.
                 ServerCommon.fatal(Common.format(1000000, new Object[] { Common.toString(ex) }));
                 out = webBrowserSSO.generateError(StatusCode.RESPONDER, Common.toString(ex),
                         SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
               }
           } else {
              // An unparsable logout request still gets a signed RESPONDER status, not an HTTP
              // error.
              out = webBrowserSSO.generateError(StatusCode.RESPONDER, Common.format(1200110, null),
                      SSOServerConf.privateKey, SSOServerConf.cert[0], SSOServerConf.sigAlgorithm);
              ServerCommon.fatal("(disposer)", Common.format(1200110, null));
           }
           resp.setContentType("text/plain; charset=utf-8");
           Writer w = new java.io.BufferedWriter(resp.getWriter());
           // The status bytes are written as base64 text. Every path in the SAML branch has set
           // out by this point.
           w.write(SunBase64.byteArrayToBase64(out));
           w.flush();
        } else {
           ServerCommon.debug(new StringBuffer().append("(SSO Server)(disposer)").append(Common.format(1000080, null)).toString());

           String returnURL = req.getParameter("tmaxsso_rtrn");
           // With tmaxsso_directwrite set to "yes", no return URL is needed and the reply is not a
           // redirect.
           boolean directWrite = "yes".equals(req.getParameter("tmaxsso_directwrite"));
           // returnURL 이 null 인데 directWrite 가 true 가 아닌 경우에는 에러 반환
           if(directWrite == false && (returnURL == null || returnURL.length() == 0)) {
               // Without direct write, a return URL is required, and its absence gives 400.
               ServerCommon.debug("(delete) directWrite, returnUrl is not valid");
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.log(Logger.FATAL, "(disposer)", false, Logger.RUNTIME, Common.format(1200004, new Object[]{"tmaxsso_rtrn"}));
               return;
           }

           String encodeSessionIndex = ServerCommon.getCookies(req, "tmaxsso_sessionindex");
           String sessionIndex = SessionContextManager.decodeSessionIndex(encodeSessionIndex);
           ServerCommon.debug(new StringBuffer().append("(SSOServer) (delete) 토큰 요청한 sessionIdx : ").append(sessionIndex).toString());
           // The return URL has to pass the known-host check before any deletion happens. With
           // direct write there is no redirect, so the check is skipped.
           if(directWrite == false && !known(req, Common.decode(returnURL))) {
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
               ServerCommon.log(Logger.FATAL, "(disposer)", false, Logger.RUNTIME, Common.format(1200118, new Object[]{Common.decode(returnURL)}));
               return;
           }

           // sessionIndex를 이용해서 해당 단말을 가져온다.
           if(_delete(sessionIndex, req.getParameter("tmaxsso_serv"), "yes".equals(req.getParameter("tmaxsso_allout")), req.getRemoteAddr(), syncMsgs)) {
             // On success with direct write, only the content type is set and the body stays
             // empty.
             if (directWrite) {
               resp.setContentType("text/html;charset=utf-8");
             } else if(returnURL != null && returnURL.length()>0) {
                 // The decoded return URL receives a plain redirect, without the forwarded
                 // parameters that redirection adds.
                 Common.sendRedirect(resp, Common.decode(returnURL));
            }

            ServerCommon.debug("(disposer)", Common.format(1000078, null));
           } else {
             // A failed deletion with direct write is answered with 400. Without direct write, the
             // browser is still redirected when a return URL exists.
             if (directWrite) {
               ServerCommon.debug("(delete) delete false, directWrite is wrong");
               resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
             } else if(returnURL != null && returnURL.length()>0) {
                 Common.sendRedirect(resp, Common.decode(returnURL));
             } else {
                   // Failure without direct write or a return URL leaves an empty text/html reply.
                   resp.setContentType("text/html;charset=utf-8");
                 }
            // Every failed deletion is logged as fatal, whichever reply was sent.
            ServerCommon.fatal("(disposer)", Common.format(1200117, null));
           }
        }

    }

    /**
     * Logs the user out of the session at sessionIndex and unregisters its token. It returns false
     * only when sessionIndex is null, and true otherwise, even when no token was stored.
     */
    private static boolean _delete(String sessionIndex, String service, boolean alllogout, String clientIp, List syncMsgs)
    {
        // A missing session index leaves the store untouched.
        if(sessionIndex == null) {
            ServerCommon.log(Logger.WARN, "(disposer)", false, Logger.RUNTIME, Common.format(1180002, null));
            return false;
        }
        TmaxSSOToken token = sessionContextManager.getToken(sessionIndex);

        if(token != null) {
            SSOUser u = null;

            // The user key matches the one registration used: the unique id as "(U)" under role
            // lookup, and the common id as "(C)" otherwise. That lets removeSession find the
            // entry.
            if(SSOServerConf.needRole) { //need role
                u = new SSOUser(token.getUID(), "(U)");
            } else {
                u = new SSOUser(token.getCommon(), "(C)");
            }

            // Only a full logout calls the services' logout URLs. Either way, the user's session
            // entry is removed.
            if(alllogout) {
                logout(sessionIndex, u, true, syncMsgs);
            } else {
                logout(sessionIndex, u, false, syncMsgs); // remove only sessionList and Token
            }
            // The log uses the unique id when there is one, and otherwise the identity together
            // with its type.
            String id = token.getUID();
            String idType = "(U)";
            if (id==null || id.length()==0) {
                id = token.getIdentity();
                idType = token.getIdentityType();
            }
            ServerCommon.log(Logger.DEBUG, "(disposer)", true, Logger.LOGOUT,
                             Common.format(1100008, new Object[] {
                                sessionIndex,
                                token.getSID(),
                                id+idType
                             }));

            // A missing service name is replaced by the text of message 1100047 for the log
            // records.
            if ( service == null  ) {
                service = Common.format(1100047, null, false);
            }

            // The LOGOUT record is written only when bUsedJDBC is off. The DELETE record below is
            // always written.
            if (!SSOServerConf.bUsedJDBC) {
                ServerCommon.logger.logInfo(token.getSID(), sessionIndex, Logger.LOGOUT, service, id, idType, clientIp);
            }
            ServerCommon.logger.logInfo(token.getSID(), sessionIndex, Logger.DELETE, service, id, idType, clientIp);
            ServerCommon.log(Logger.DEBUG, "(disposer)", true, Logger.DELETE,
                             Common.format(1100014, new Object[] {
                                sessionIndex,
                                token.getSID(),
                                id+idType
                } ));

        } else {
            // With no stored token there is no user to log out. Only a warning is logged, and
            // unregistToken below still runs.
            ServerCommon.log(Logger.WARN, "(disposer)", false, Logger.RUNTIME, Common.format(1180001, null));
        }
        // The token is unregistered in every case that gets this far, whether or not it was found.
        sessionContextManager.unregistToken(sessionIndex, syncMsgs);
        return true;
    }

    /**
     * Handles the token_updation action for plain requests. The service sends a new token
     * encrypted with its handshake key, and that token replaces the one stored for the browser's
     * session.
     */
    private static void update(HttpServletRequest req, HttpServletResponse resp, List syncMsgs) throws IOException {

        // Only requests without SAMLRequest are processed here.
        String samlRequest = req.getParameter("SAMLRequest");
        if (samlRequest == null) {
            String token = req.getParameter("tmaxsso_tokn");
            String serviceServer = req.getParameter("tmaxsso_serv");
            String returnUrl = req.getParameter("tmaxsso_rtrn");


            // The session to update comes from the browser's tmaxsso_sessionindex cookie, not from
            // a request parameter.
            String encodeSessionIndex = ServerCommon.getCookies(req, "tmaxsso_sessionindex");
            String sessionIndex = SessionContextManager.decodeSessionIndex(encodeSessionIndex);
            ServerCommon.log(Logger.DEBUG, "(update)", true, Logger.RUNTIME, "encoding return url : " + returnUrl);

            // Without a service name, no key can open the token, so the browser is sent back
            // through the known-host check.
            if (null == serviceServer || 0 == serviceServer.length()) {
                knownRedirection(req, resp, Common.decode(returnUrl));
                ServerCommon.log(Logger.FATAL, "(update)", false, Logger.RUNTIME, Common.format(1200004, new Object[]{"tmaxsso_serv"}));
                return;
            }

            // This is the key agreed in handshake for the named service. It opens the token below.
            Key key = cryptoKeyManager.getServerKey(serviceServer);


            // A missing token is answered with 400 instead of a redirect.
            if (token == null || token.length() == 0) {
                ServerCommon.debug("(update) token is invalidate");
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }


            TmaxSSOToken tmaxSsoToken;
            try {
                // A token that this service's key cannot open throws, and the catch below answers
                // 400.
                tmaxSsoToken = new TmaxSSOToken(token, key, ServerCommon.logger);

                // On success the browser is forwarded to the decoded return URL along with the
                // request parameters. The redirect is not host-checked, because the token opened
                // with the service's key.
                if (_update(sessionIndex, tmaxSsoToken, serviceServer, req.getRemoteAddr(), syncMsgs)) {
                   String url = Common.decode(returnUrl);
                    ServerCommon.log(Logger.DEBUG, "(updator)", true, Logger.RUNTIME, "update after return url "  + url);
                    // the service's key opened the token: the service itself sends the browser on
                    redirection(req, resp, url);
                } else {
                    // A failed update leaves an empty text/html reply and a fatal log entry.
                    resp.setContentType("text/html;charset=utf-8");
                    ServerCommon.fatal("(updator)", "토큰을 변경하지 못했습니다.");
                }

            } catch (Exception e) {
                ServerCommon.fatal("(updator)", Common.format(1000000, new Object[] { Common.toString(e) }));
                // Any exception while opening or storing the token is logged and answered with
                // 400.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }


        }

    }

    /**
     * Resolves the new token in the same way as registration, then stores it in place of the token
     * under sessionIndex. It returns false when there is no session index, no usable id, or no
     * matching user.
     */
    private static boolean _update(String sessionIndex, TmaxSSOToken token, String serviceServer, String clientIp, List syncMsgs) {

        TmaxSSOToken newToken = null;
        SSOUser ssoUser = null;

        // Without a session cookie, there is no stored token to replace.
        if(sessionIndex == null) {
            ServerCommon.log(Logger.WARN, "(updater)", false, Logger.RUNTIME, Common.format(1180002, null));
            return false;
        }

        // Under role lookup, the token is rebuilt through ServerCommon.tm, common id first.
        // Otherwise it is stored as received, and it must carry a common id.
        if(SSOServerConf.needRole) { //need role
            String common = token.getCommon();
            String id = token.getUserId();
            if(common != null && common.length() > 0) {
                newToken = ServerCommon.tm.getTokenWithCommon(token.getSID(), token.getServiceName(), token.getCommon());
            } else if(id != null && id.length() > 0) {
                newToken = ServerCommon.tm.getTokenWithIdentity(token.getSID(), token.getServiceName(), token.getUserId(), token.getServiceName());
            } else {
                ServerCommon.log(Logger.FATAL, "(updator)", false, Logger.RUNTIME, Common.format(1200006, null));
                return false; //invalid token
            }
            // A lookup that finds no user stops the update, leaving the old token in place.
            if(newToken == null) {
                ServerCommon.log(Logger.FATAL, "(updator)", false, Logger.RUNTIME, Common.format(1200007, null));
                return false; //invalid token
            }
            ssoUser = new SSOUser(newToken.getUID(), "(U)");
        } else {
            // Without role lookup, the token opened from the request is stored unchanged.
            newToken = token; //eAM
            String cmm = newToken.getCommon();
            if(cmm == null || cmm.length() == 0) {
                ServerCommon.log(Logger.FATAL, "(updator)", false, Logger.RUNTIME, Common.format(1200008, null));
                return false; //invalid token
            }
            ssoUser = new SSOUser(cmm, "(C)");
        }

        // 토큰 캐시에서 세션 인덱스에 해당하는 토큰을 갱신한다
        sessionContextManager.updateToken(sessionIndex, newToken, syncMsgs);

        String id = newToken.getUID();
        String idType = "(U)";
        if (id==null || id.length()==0) {
            id = newToken.getIdentity();
            idType = newToken.getIdentityType();
        }
        // The REGIST log category is reused here, with a fixed message.
        ServerCommon.log(Logger.DEBUG, "(updator)", true, Logger.REGIST, "기존 토큰을 변경합니다.");

        return true;
    }

    /**
     * Shuts down in this order: the logouter stops first, then the session store is reset, then
     * the keys are dropped, and then ServerCommon is reset. Clearing initialized means the next
     * init repeats the license check and the full startup.
     */
    public void destroy() {

        ServerCommon.debug(Common.format(1000081, null));
        logouter.destroy();

        ServerCommon.debug(Common.format(1000082, null));
        sessionContextManager.reset();

        ServerCommon.debug(Common.format(1000083, null));
        cryptoKeyManager.destroy();

        ServerCommon.reset();

        initialized = false;
    }

    /**
     * 각 서버를 구별하기 위한 id 값.<br/>
     * random 값으로 생성한다.
     *
     * @return server id
     */
    public static long getServerId() {
        // Returns the random id drawn in init, or 0 if init has not yet succeeded.
        return serverId;
    }




}
