package com.renmeno.eam;

import com.renmeno.util.Hex;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.Key;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>SSO 에이전트의 역할을 수행하는 클래스</b>
 * <UL>
 * <LI>정책서버의 현재의 상태를 모니터링
 * (<I>SSOServerChecker</I>객체를 사용)
 * <LI>사용자 토큰 발급
 * <LI>다른 SSO 에이전트에 로그아웃을 시도
 * </UL>
 * 
 */
public class SSOTokenManager
{
    /**
     * Base name of the configuration file and of the logger, and the agent name reported to the
     * checker.
     */
    final static String NAME = "tmaxeamapi";
    final static String VER = "3.0";

    /**
     * Directory set by init(boolean, String). It always ends with the file separator, so the file
     * name can be appended directly.
     */
    static String confpath;
    /**
     * When true, every public entry point calls reload() and re-reads the whole configuration on
     * each call.
     */
    static boolean reload;

    /** 정책서버의 현재의 상태를 모니터링 */
    public static SSOServerChecker checker = new SSOServerChecker();

    /** 사용자 토큰 발급시 필요한 암호키를 관리하는 객체 */
    static CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();

    /**
     * Guards init(). It becomes true only after the key setup finishes, so a failed init() is
     * retried on the next call.
     */
    private static boolean isInit = false;

    // init()함수가 호출될 때만 유효
    static Logger logger = new Logger();

    SSOTokenManager()
    {}

    /**
    * 설정을 강제로 다시 load함.
    */
    static synchronized void reload()
    {
        // Always reports the reload, even when the init that follows fails.
        System.out.println("[TMAXEAM]"+
           Common.format(1100028, new Object[] { VER }));

        try
        {
            // Clearing the flag forces init() to run its full body again. Without it, init() would
            // return at once.
            isInit = false;
            init();
        }
        catch (Exception ex)
        {
            // Failures are printed and swallowed. The caller goes on with whatever state the
            // previous init left behind.
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
        }
    }

    /**
     * 설정 파일이 있는 디렉터리와 reload 여부를 지정한다.
     *
     * @param _reload true이면 호출될 때마다 설정을 다시 load함
     * @param _confpath 인증에이전트 환경설정 파일이 있는 디렉터리
     */
    public static void init(boolean _reload, String _confpath)
    {
        reload = _reload;
        confpath = _confpath;

        // Normalises the directory, e.g. "/etc/eam" becomes "/etc/eam/", so the config path
        // resolves to "/etc/eam/tmaxeamapi.conf".
        if (confpath != null && !confpath.endsWith(File.separator))
            confpath = confpath + File.separator;
    }

    /**
     * Loads the configuration, restarts the logger and the server checker, and sets up the token
     * key. It does nothing once isInit is true.
     */
    public static synchronized void init() throws Exception
    {
        if (isInit == false)
        {
            String conf = null;

            if (confpath != null)
            {
                debug("(SSOTokenManager) " + confpath + NAME + ".conf 파일을 Open합니다.");

                // With an explicit directory, a missing file leaves conf null, and the exception
                // below is thrown.
                if (new File(confpath + NAME + ".conf").exists())
                    conf = confpath + NAME + ".conf";
            }
            else
            {
                // Without a directory, the path is resolved by Common.toAbsolute and is not
                // checked for existence here.
                conf = Common.toAbsolute(NAME + ".conf");

                debug("(SSOTokenManager) " + NAME + ".conf를 절대경로로 Open합니다.");
            }

            if (conf == null)
                throw new Exception(Common.format(1200028, null));

            // Must run first, because the language, the logger and the checker settings below all
            // come from SSOAPIConf.
            SSOAPIConf.init(conf);

            Common.setLanguage(SSOAPIConf.logLanguage);
            Common.initialize();

            // The old logger is destroyed before re-initialising, so a reload does not keep the
            // previous log target open.
            logger.destroy();
            logger.init(SSOAPIConf.thisHost, SSOAPIConf.logpath, NAME,
                SSOAPIConf.localTarget, SSOAPIConf.jConnectionPool,
                SSOAPIConf.remoteTarget, SSOAPIConf.level);

            logger.setDeletion(SSOAPIConf.preserve, null);

            // 초기화 작업 완료 시 마다 메시지 Report
            System.out.println(
                "[TMAXEAM] " +
                Common.format(1100025, 
                        new Object[] {VER, Logger.toLevel(SSOAPIConf.level)}));

            // The checker is stopped before it is re-initialised with the new server addresses,
            // and it is started again only at the end.
            checker.stop();

            debug("##### SSOTokenManager #########");
            debug(SSOAPIConf.thisHost); // 현재 서버명
            debug(SSOAPIConf.ssoserverMaster);
            debug(SSOAPIConf.ssoserverSlave);

            System.out.println("##### SSOTokenManager #########");
            System.out.println(SSOAPIConf.thisHost); 
            System.out.println(SSOAPIConf.ssoserverMaster);
            System.out.println(SSOAPIConf.ssoserverSlave);

            checker.init(SSOAPIConf.thisHost,
                SSOAPIConf.ssoserverMaster, SSOAPIConf.ssoserverSlave,
                SSOAPIConf.checkInterval, cryptoKeyManager, logger);
            checker.setCheckAgentName(NAME);

            debug("(SSOTokenManager-init) fixed : " + SSOAPIConf.fixed);

            // For a non-fixed key, a client key is negotiated with the server through the
            // checker's handshake. For a fixed key, only the algorithm and size are logged.
            if (!SSOAPIConf.fixed)
            {
                debug(Common.format(1000033, null));

                cryptoKeyManager.initClient(SSOAPIConf.thisHost,
                    checker.getHandshake(), SSOAPIConf.algorithm,
                    SSOAPIConf.keysize);
                cryptoKeyManager.clientHandshake(logger);
                checker.needHandshake(false);

                debug(Common.format(1000034,
                    new Object[] { SSOAPIConf.algorithm,
                        String.valueOf(SSOAPIConf.keysize) }));

                // 키 값 자체는 로그에 남기지 않음
                debug(Common.format(1000036,
                    new Object[] { "****" }));

                isInit = true;
            }
            else
            {
                debug(Common.format(1000035,
                    new Object[] { SSOAPIConf.algorithm,
                        String.valueOf(SSOAPIConf.keysize) }));
        
                isInit = true;
            }

            // Starts monitoring only after the key setup, so the checker runs with the key manager
            // already initialised.
            checker.start();

            // 초기화 작업 완료 시 마다 메시지 Report
            System.out.println("[TMAXEAM]" +
                Common.format(1100026, new Object[] { VER }));
        }
    }
    
    /**
     * Writes msg at fixed level and category values through the shared logger, which is configured
     * only once init() has run.
     */
    static void debug(String msg)
    {
        logger.log(Logger.DEBUG, NAME, true, Logger.RUNTIME, msg);
    }

    /**
     *
     * @return 세션 정보. 세션이 없는 경우 <I>null</I> 
     */
    public static SessionInfo getSSOServerSessionInfo(String identity,
       int idtype)
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return null;
        }

        // A null URL means the checker has no reachable server. No request is sent.
        String url = checker.getCheckRegistration();
        if (url == null)
        {
            debug(Common.format(1200021, null));
            return null;
        }

        // Builds "tmaxsso_serv=<host>&tmaxsso_idtype=<n>&tmaxsso_identity=<encoded>". The identity
        // goes last and is the only encoded value.
        StringBuffer sb = new StringBuffer();
        sb.append("tmaxsso_serv");
        sb.append('=');
        sb.append(SSOAPIConf.thisHost);
        sb.append('&');

        sb.append("tmaxsso_idtype");
        sb.append('=');
        sb.append(idtype);
        sb.append('&');

        sb.append("tmaxsso_identity");
        sb.append('=');

        debug("thishost : " + SSOAPIConf.thisHost + " , idtype : " + 
           idtype + " , identity : " + identity);

        try
        {
            sb.append(Common.encode(identity));

            byte rs[] = Common.getContent(url, false, sb.toString());

            // The response body is read as a properties file. A missing key makes getString throw,
            // and that is caught below as a null result.
            PropertyResourceBundle pr = new PropertyResourceBundle(
                new ByteArrayInputStream(rs));

            String hasLogin = pr.getString("tmaxsso_haslogin");

            // Any value other than exactly "yes" counts as not logged in.
            if (hasLogin == null || (!hasLogin.equals("yes")))
                return null;

            // The session data arrives hex-encoded and is decoded into the binary form read by
            // SessionInfo(byte[]).
            return new SessionInfo(Hex.decode(
                pr.getString("tmaxsso_sessinfo")));
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return null;
        }
    }

    /**
     * 한번만 접속한다는 가정 아래 인증 토큰을 발급 
     *
     * @param req HTTP 요청
     * @param resp HTTP 응답
     * @param identity 실제 사용자 아이디(LDAP, DB 등에 사용될 아이디 . 개인(유니크) 아이디)
     * @param idtype identity 값이 무엇을 의미하는지 결정 
     * <UL>
     * <LI><I>EAMFactors.IDTYPE_ENCRYPT - 암호화된 아이디</I>
     * <LI><I>EAMFactors.IDTYPE_NOT_ENCRYT - 암호화되지 않은 아이디</I>
     * </UL>  
     * @param returnURL 토큰 발급후 이동할 URL
     * @param rejectPrevious 
     * <UL>
     * 중복됐을 때 둘 중의 하나를 결정한다.
     * <LI><I>true</I> : 기존 세션을 끊고 새로운 세션 허가
     * <LI><I>false</I> : 기존 세션에 로그인을 하고 새로운 세션을 거절
     * </UL>
     * @return false(인증서버 장애 등으로 인하여 발급 불가능)
     */
    public static boolean issueTokenWithOneSession(HttpServletRequest req,
       HttpServletResponse resp, String identity, int idtype, String returnURL,
       boolean rejectPrevious)
        throws IOException
    {
        return issueTokenWithOneSession(req, resp, identity, idtype, returnURL,
           null, rejectPrevious);
    }

    /**
     * 위의 issueToken 설명 중 AC_DATA에 대한 설명 추가
     * @param etc AC_DATA를 의미한다.
     */
    public static boolean issueTokenWithOneSession(HttpServletRequest req,
       HttpServletResponse resp, String identity, int idtype, String returnURL,
       String etc, boolean rejectPrevious)
        throws IOException
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM] " +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return false;
        }

        TmaxSSOToken tmaxssotoken = generateToken(identity, idtype, etc);

        // keepSingle is true so that the server checks for duplicate sessions, and submit is true
        // to post the form at once.
        return issueToken(req, resp, null, tmaxssotoken, returnURL, true,
           rejectPrevious, true);
    }

    /**
     * 한 번만 접속한다는 가정 하에 인증 토큰을 발급.
     *
     * @param req HTTP 요청
     * @param w 사용자에게 쓸 스트림
     * @param identity 실제 사용자 아이디(LDAP, DB 등에 사용될 아이디 . 개인(유니크) 아이디)
     * @param idtype identity 값이 무엇을 의미하는지 결정
     * <UL>
     * <LI><I>EAMFactors.IDTYPE_ENCRYPT - 암호화된 아이디</I>
     * <LI><I>EAMFactors.IDTYPE_NOT_ENCRYT - 암호화되지 않은 아이디</I>
     * </UL>
     *
     * @param returnURL 토큰 발급후 이동할 URL
     * @param rejectPrevious
     * <UL>
     * 중복됐을 때 둘 중의 하나를 결정한다.
     * <LI><I>true</I> : 기존 세션을 끊고 새로운 세션 허가
     * <LI><I>false</I> : 기존 세션에 로그인을 하고 새로운 세션을 거절
     * </UL>
     * @return false(인증서버 장애 등으로 인하여 발급 불가능)
     */
    public static boolean issueTokenWithOneSession(HttpServletRequest req,
       Writer w, String identity, int idtype, String returnURL,
       boolean rejectPrevious)
        throws IOException
    {
        // This delegates with etc null. Note that in this overload etc comes before returnURL.
        return issueTokenWithOneSession(req, w, identity, idtype, null,
           returnURL, rejectPrevious);
    }

    /**
     * 위의 issueToken 설명 중 AC_DATA에 대한 설명 추가
     * @param etc AC_DATA를 의미한다.
     */
    public static boolean issueTokenWithOneSession(HttpServletRequest req,
       Writer w, String identity, int idtype, String etc, String returnURL,
       boolean rejectPrevious)
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return false;
        }

        TmaxSSOToken tmaxssotoken = generateToken(identity, idtype, etc);

        return issueToken(req, null, w, tmaxssotoken, returnURL, true,
           rejectPrevious, true);
    }

    public static String getIssueTokenWOSMsg(HttpServletRequest req,
       String identity, int idtype, String returnURL)
        throws IOException
    {
        return getIssueTokenWOSMsg(req, identity, idtype, null, returnURL);
    }

    /**
     * 위의 getIssueTokenWOSMsg 설명 중 AC_DATA에 대한 설명 추가
     * @param etc AC_DATA를 의미한다.
     */
    public static String getIssueTokenWOSMsg(HttpServletRequest req,
       String identity, int idtype, String etc, String returnURL)
        throws IOException
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return null;
        }

        StringWriter sw = new StringWriter();

        TmaxSSOToken tmaxssotoken = generateToken(identity, idtype, etc);
        // Always asks the server to end the previous session, with submit false. The form text is
        // returned even when issuing fails, and may then be empty or partial.
        if (issueToken(req, null, sw, tmaxssotoken, returnURL, true, true,
           false))
        {
            debug("(getIssueTokenWOSMsg) 토큰 발급 성공");
        }

        return sw.toString();
    }

    /**
     * SSO서버를 통해 SSO시스템에 접속할 수 있는 토큰을 발급한다.
     * 
     * @param req HTTP 요청
     * @param res HTTP 응답
     * @param identity 실제 사용자 아이디(LDAP, DB 등에 사용될 아이디 . 개인(유니크) 아이디)
     * @param idtype identity 값이 무엇을 의미하는지 결정
     * <UL>
     * <LI><I>EAMFactors.IDTYPE_ENCRYPT - 암호화된 아이디</I>
     * <LI><I>EAMFactors.IDTYPE_NOT_ENCRYT - 암호화되지 않은 아이디</I>
     * </UL>
     * 
     * @param returnURL 토큰 발급후 이동할 URL
     * @return false(인증서버 장애 등으로 인하여 발급 불가능)  
     */
    public static boolean issueToken(HttpServletRequest req,
       HttpServletResponse res, String identity, int idtype, String returnURL)
    {
        return issueToken(req, res, identity, idtype, null, returnURL);
    }

    /**
     * 위의 issueToken 설명 중 AC_DATA에 대한 설명 추가 
     * @param etc AC_DATA를 의미한다.
     */
    public static boolean issueToken(HttpServletRequest req,
       HttpServletResponse res, String identity, int idtype, String etc,
       String returnURL)
    {
        debug("IssueToken (resp) call ");

        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return false;
        }

        TmaxSSOToken tmaxssotoken = generateToken(identity, idtype, etc);
        // keepSingle and rejectPrevious are false here, so no single-session flags are posted.
        return issueToken(req, res, null, tmaxssotoken, returnURL, false, false,
           true);
    }

    /**
     * SSO서버를 통해 SSO시스템에 접속할 수 있는 토큰을 발급한다.
     *
     * @param req HTTP 요청
     * @param w 사용자에게 쓸 스트림
     * @param identity 실제 사용자 아이디(LDAP, DB 등에 사용될 아이디 . 개인(유니크) 아이디)
     * @param idtype identity 값이 무엇을 의미하는지 결정 
     * <UL>
     * <LI><I>EAMFactors.IDTYPE_ENCRYPT - 암호화된 아이디</I>
     * <LI><I>EAMFactors.IDTYPE_NOT_ENCRYT - 암호화되지 않은 아이디</I>
     * </UL>  
     * @param returnURL 토큰 발급후 이동할 URL
     * @return false(인증서버 장애 등으로 인하여 발급 불가능)
     */
    public static boolean issueToken(HttpServletRequest req, Writer w,
       String identity, int idtype, String returnURL)
    {
        return issueToken(req, w, identity, idtype, null, returnURL);
    }

    /**
     * 위의 issueToken 설명 중 AC_DATA에 대한 설명 추가
     * @param etc AC_DATA를 의미한다.
     */
    public static boolean issueToken(HttpServletRequest req, Writer w,
       String identity, int idtype, String etc, String returnURL)
    {
        debug("(issueToken) write ");

        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));
            return false;
        }

        TmaxSSOToken tmaxssotoken = generateToken(identity, idtype, etc);

        return issueToken(req, null, w, tmaxssotoken, returnURL, false, false,
           true);
    }

    /** @return null : idtype이 비정상적인 경우 */
    public static TmaxSSOToken generateToken(String identity, int idtype)
    {
        return generateToken(identity, idtype, null);
    }

    /**
     * 위의 generateToken 설명 중 AC_DATA에 대한 설명 추가
     * @param etc AC_DATA를 의미한다.
     */
    public static TmaxSSOToken generateToken(String identity, int idtype,
       String etc)
    {
        String id = null;
        String common = null;

        if (idtype == Common.USERIDPW)
        {
            id = identity;
        }
        else if (idtype == Common.COMMON)
        {
            common = identity;
        }
        else
        {
            debug(Common.format(1200032,
                new Object[] { String.valueOf(idtype) }));
            return null;
        }

        return new TmaxSSOToken(SSOAPIConf.thisHost, id, null, common, etc,
           logger);
    }

    /**
     * @param w null이 아닐 때, res는 무시됨.  
     */
    static boolean issueToken(HttpServletRequest req, HttpServletResponse res,
       Writer w, TmaxSSOToken tmaxssotoken, String returnURL,
       boolean keepSingle, boolean rejectPrevious, boolean submit)
    {
        String url = checker.getRegister();

        debug("(SSOTokenManager) : issueToken");
        debug("(SSOTokenManager) - 등록할 url : " + url);

        if (url == null)
        {
            debug(Common.format(1200021, null));
            return false;
        }

        // idtype이 비정상이면 토큰이 생성되지 않음
        if (tmaxssotoken == null)
            return false;

        String encodedToken = null;

        // A dynamic key must already have been negotiated by init(). With no client key for this
        // host, no token is sent.
        if (!SSOAPIConf.fixed)
        {
            Key key = cryptoKeyManager.getClientKey(SSOAPIConf.thisHost);
            if (key == null)
            {
                debug(Common.format(1200031, null));
                return false;
            }

            encodedToken = tmaxssotoken.getEncoded(key);
        }
        else
        {
            encodedToken = tmaxssotoken.getEncoded(SSOAPIConf.algorithm,
                SSOAPIConf.keysize);
        }

        if (encodedToken == null)
            return false;

        debug(Common.format(1000058, new Object[] { encodedToken }));

        // 로컬 세션에 로그인 처리
        TmaxSSOSession.login(req, tmaxssotoken);

        Hashtable list = new Hashtable();

        try
        {
            // The fixed-key entries are only added when the server has to derive the key from the
            // algorithm and size, rather than from a negotiated key.
            list.put("tmaxsso_next", Common.encode(returnURL));
            list.put("tmaxsso_tokn", encodedToken);
            list.put("tmaxsso_serv", SSOAPIConf.thisHost);

            if (SSOAPIConf.fixed)
            {
                list.put("tmaxsso_keytype", "fixed");
                list.put("tmaxsso_algorithm", SSOAPIConf.algorithm);
                list.put("tmaxsso_keysize", String.valueOf(SSOAPIConf.keysize));
            }

            // 요청 queryString의 파라미터를 인코딩하여 함께 전달
            Hashtable params = Common.encodeParams(req,
                EAMURL.divideQuery(req.getQueryString()));
            // Query parameters from the request are merged after the token fields. A parameter
            // with the same name replaces the earlier entry.
            list.putAll(params);

            // Added after the merge, so a query parameter cannot override the encoding.
            list.put("tmaxsso_enco", SSOAPIConf.encoding);

            // Skipped when null, because Hashtable rejects null values. getSession() creates a
            // session if none exists, so that its id can be embedded in the logout URL.
            if (SSOAPIConf.logout != null)
            {
                String logout = Common.encodeURL(SSOAPIConf.logout,
                    req.getSession().getId());
                list.put("tmaxsso_logout", Common.encode(logout));
            }

            if (keepSingle)
            {
                list.put("tmaxsso_checksingle", "yes");
                list.put("tmaxsso_yesnoanswer", rejectPrevious ? "yes" : "no");
            }

            // When a writer is given, it takes precedence and res is not touched.
            if (w != null)
            {
                Common.sendRedirect(w, url, "post", list, submit);
            }
            else
            {
                res.setContentType("text/html; charset=utf-8");
                Common.sendRedirect(new BufferedWriter(res.getWriter()), url,
                    "post", list, submit);
            }

            return true;
        }
        catch (IOException ex)
        {
            debug(Common.toString(ex));

            return false;
        }
    }

    /**
     * 모든 시스템에 로그아웃을 시도
     * <font color=#ff0000><b>해당 사용자의 credential은 사라지지 않음</b></font> 
     * 
     * @param req
     * @param w 사용자에게 쓸 스트림(PrintWriter와 같은 것들)
     * @param returnURL 로그아웃 후 사용자를 이동시킬 URL
     * 
     * @return 실패시 false
     * 
     * @see #disposeToken(HttpServletRequest req, Writer w, String returnURL)
     */
    public static boolean allLogout(HttpServletRequest req, Writer w,
       String returnURL)
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            debug(Common.toString(ex));
            return false;
        }

        String url = checker.getDisposer();
        if (url == null)
        {
            debug(Common.format(1200021, null));
            return false;
        }
        debug("(SSOTokenManager) disposeTOken 호출");
        // The true flag asks the server to log out all systems. The disposeToken methods pass
        // false to log out only this system.
        return Common.disposeToken(req, null, w, url, true, returnURL,
           SSOAPIConf.thisHost, false);
    }

    /**
     * 모든 시스템에 로그아웃을 시도
     * <font color=#ff0000><b>해당 사용자의 credential은 사라지지 않음</b></font> 
     * 
     * @param req
     * @param res 
     * @param returnURL 로그아웃 후 사용자를 이동시킬 URL
     * 
     * @return 실패시 false
     * 
     * @see #disposeToken(HttpServletRequest req, HttpServletResponse res,
     * String returnURL)
     */
    public static boolean allLogout(HttpServletRequest req,
       HttpServletResponse res, String returnURL)
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            debug(Common.toString(ex));
            return false;
        }

        String url = checker.getDisposer();
        if (url == null)
        {
            debug(Common.format(1200021, null));
            return false;
        }

        return Common.disposeToken(req, res, null, url, true, returnURL,
           SSOAPIConf.thisHost, false);
    }

    /**
     * 자신의 시스템에만 로그아웃을 시도 
     * <font color=#ff0000><b>해당 사용자의 credential은 사라지지 않음</b></font>
     *
     * @param req
     * @param res 
     * @param returnURL 로그아웃 후 사용자를 이동시킬 URL
     *
     * @return 실패시 false
     * 
     * @see #allLogout(HttpServletRequest req, HttpServletResponse res,
     * String returnURL)
     */
    public static boolean disposeToken(HttpServletRequest req,
       HttpServletResponse res, String returnURL)
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            debug(Common.toString(ex));
            return false;
        }

        String url = checker.getDisposer();
        if (url == null)
        {
            debug(Common.format(1200021, null));
            return false;
        }

        // The false flag limits the logout to this system.
        return Common.disposeToken(req, res, null, url, false, returnURL,
           SSOAPIConf.thisHost, false);
    }

    /**
     * 자신의 시스템에만 로그아웃을 시도 
     * <font color=#ff0000><b>해당 사용자의 credential은 사라지지 않음</b></font>
     * 
     * @param req
     * @param w 사용자에게 쓸 스트림(PrintWriter와 같은 것들)
     * @param returnURL 로그아웃 후 사용자를 이동시킬 URL
     * 
     * @return 실패시 false
     * 
     * @see #allLogout(HttpServletRequest req, Writer w, String returnURL)
     */
    public static boolean disposeToken(HttpServletRequest req, Writer w,
       String returnURL)
    {
        try
        {
            if (reload)
                reload();
            else
                init();
        }
        catch (Exception ex)
        {
            debug(Common.toString(ex));
            return false;
        }

        String url = checker.getDisposer();
        if (url == null)
        {
            debug(Common.format(1200021, null));
            return false;
        }

        return Common.disposeToken(req, null, w, url, false, returnURL,
           SSOAPIConf.thisHost, false);
    }

    /**
     * Only drops the keys held by the shared key manager. Nothing re-creates them until init()
     * runs its full body again.
     */
    public void resetCryptoKeyManager()
    {
        cryptoKeyManager.destroy();
    }

    public static String getSSOTokenManagerName()
    {
        return NAME;
    }

    /**
     * 토큰정보 갱신하는 메소드.
     * @param req
     * @param resp
     * @param w 토큰정보를 쓸 StreamWriter
     * @param token 갱신할 토큰(보통은 자신의 서버(에이전트)를 기준으로 만듦)
     * @param returnUrl 갱신후 돌아갈 URL
     * @return 실패시 false
     */
    public static boolean updateToken(HttpServletRequest req,
       HttpServletResponse resp, Writer w, TmaxSSOToken token, String returnUrl)
    {
        String url = checker.getUpdator();

        if (url == null)
        {
            System.out.println(
                Common.format(1200021, null));
            EAMFilter.fatal(
                Common.format(1200021, null));
            return false;
        }

        String encodedToken = null;

        try
        {
            if (!SSOAPIConf.fixed)
            {
                Key key = cryptoKeyManager.getClientKey(SSOAPIConf.thisHost);
                if (key == null)
                {
                    debug(Common.format(1200031, null));
                    return false;
                }

                encodedToken = token.getEncoded(key);
            }
            else
            {
                encodedToken = token.getEncoded(SSOAPIConf.algorithm,
                    SSOAPIConf.keysize);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (encodedToken == null)
            return false;

        Hashtable list = new Hashtable();

        try
        {
            list.put("tmaxsso_tokn", encodedToken);
            list.put("tmaxsso_serv", SSOAPIConf.thisHost);

            // The return URL is optional here. When it is null, the entry is left out rather than
            // put into the Hashtable.
            if (returnUrl != null)
                list.put("tmaxsso_rtrn", Common.encode(returnUrl));

            if (SSOAPIConf.fixed)
            {
                list.put("tmaxsso_keytype", "fixed");
                list.put("tmaxsso_algorithm", SSOAPIConf.algorithm);
                list.put("tmaxsso_keysize", String.valueOf(SSOAPIConf.keysize));
            }

            list.put("tmaxsso_enco", SSOAPIConf.encoding);

            if (w != null)
            {
                Common.sendRedirect(w, url, "post", list, true);
            }
            else
            {
                resp.setContentType("text/html; charset=utf-8");
                // The response path sends the form with utf-8 through a different sendRedirect
                // overload than the writer path, which posts with submit true.
                Common.sendRedirect(resp, url, "post", list, "utf-8");
            }

            // Here the local session is updated only after the form was written without an
            // IOException.
            TmaxSSOSession.login(req, token);

            return true;
        }
        catch (IOException ex)
        {
            debug(Common.toString(ex));
            ex.printStackTrace();

            return false;
        }
    }
}
