package com.renmeno.eam;

import com.renmeno.eam.saml.AuthnResponseInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Static helpers for single sign-on session handling (login, logout, redirect).
 */
public class TmaxSSOSession
{

  /**
   * Package-private constructor; this class contains only static methods.
   */
  TmaxSSOSession()
  {
  }

  /**
   * In multi-thread environment, the invokation of this method should be
   * synchronized on HTTP session. <p/>
   * 
   * @param encodedURL
   *                  This is not decoded URL
   * @param res
   *                  Original HTTP response which is passed from caller object
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res,
                        String encodedURL)
    throws IOException
  {
    // there is HTML formated information
    Hashtable t = Common.extractParams(req, true);
    String method = Common.getServiceMethod(req);

    // A plain redirect is used only for a GET with no extracted parameters. Otherwise the method
    // and parameters are passed to Common.sendRedirect along with the target, so they are not
    // dropped.
    if (("get".equalsIgnoreCase(method)) && (t.size() == 0))
    {
      // encodedURL is decoded here exactly once, so a caller passing an already decoded URL would
      // have it decoded a second time.
      res.sendRedirect(Common.decode(encodedURL));
    }
    else
      Common.sendRedirect(res, Common.decode(encodedURL), method, t, EAMAgentConf.encoding);
  }

  /**
   * In multi-thread environment, the invokation of this method should be
   * synchronized on HTTP session. <p/>
   * 
   * @param encodedURL
   *                  This is not decoded URL
   * @param w
   *                  writer which receives the JavaScript redirect or the form
   */
  public static void sendRedirect(HttpServletRequest req, Writer w, String encodedURL)
    throws IOException
  {
    // there is HTML formated information
    Hashtable t = Common.extractParams(req, true);
    String method = Common.getServiceMethod(req);

    // Same rule as the response variant, but the redirect is written as script into w, so whatever
    // w feeds must accept HTML.
    if (("get".equalsIgnoreCase(method)) && (t.size() == 0))
    {
      w.write("<script>document.location.href='" + Common.decode(encodedURL) + "';</script>");
      // Flushed here so the script is sent without waiting for the caller to close w.
      w.flush();
    }
    else
      Common.sendRedirect(w, Common.decode(encodedURL), method, t);
  }

  /**
   * Verify the given token.<p/>
   *
   * @param sso
   *            the given token
   * @return true if the given token is valid(not changed)
   */
  public static boolean verifyToken(TmaxSSOToken sso)
  {
    // getSID() is called on both branches, so a null token throws instead of returning false.
    if (TokenValidator.isValid(sso))
    {
      EAMFilter.debug(Common.format(1000052, new Object[] {sso.getSID()}));
      return true;
    }
    else
      EAMFilter.fatal(Common.format(1200023, new Object[] {sso.getSID()}));

    return false;
  }

  /**
   * Mark the session as authenticated by a single (non-SSO) login.
   * 
   * @param req
   *           an original HttpServletRequest <p/>
   * 
   * @return always true
   */
  public static boolean login(HttpServletRequest req, String identity)
  {
    // getSession(true) creates a session when none exists. The auth type "single" marks a login
    // without a token, and logout uses it to pick its log message.
    HttpSession session = req.getSession(true);

    if (session != null)
      session.setAttribute("__tmax_eam_auth_type__", "single");

    // The audit entry is written only when logging is not OFF and a logger is set. The value sent
    // in the token position is "single-" followed by Common.getTime().
    if (EAMAgentConf.level != Logger.OFF && EAMFilter.logger != null)
      EAMFilter.logger.logLogin(req, new StringBuffer().append("single-").append(Common.getTime()).toString(),
                                   EAMAgentConf.thisHost, identity);

    EAMFilter.debug(Common.format(1100097, new Object[] {identity, EAMAgentConf.thisHost}));

    return true;
  }

  /**
   * Parse SAML response which contains single sign-on token.<p/>
   * 
   * @param request
   *                  HTTP request carrying the SAML response
   */
  public static AuthnResponseInfo parseAuthnResponseInSaml(HttpServletRequest request)
  {
    // Trusted certificates and at least one own certificate are required, and only cert[0] is
    // used. Callers must handle the null returned when they are missing.
    if (EAMAgentConf.trustedCerts == null || EAMAgentConf.cert == null || EAMAgentConf.cert.length == 0)
    {
      EAMFilter.fatal(Common.format(1200115, null));
      return null;
    }

    // parse SAML response to get a single sign-on token
    return EAMFilter.webBrowserSSO.parseAuthnResponse(request, EAMAgentConf.trustedCerts, EAMAgentConf.cert[0]);
  }

  /**
   * Place single sign-on token in session thus makes the session as an
   * authenticated.
   * 
   * @param req
   *           an original HttpServletRequest <p/>
   * 
   * @param token
   *           single sign-on token <p/>
   * 
   * @return true if placing single sign-on token in session is succeeded
   */
  public static boolean login(HttpServletRequest req, TmaxSSOToken token)
  {
    // The session index comes from the request parameter "tmaxsso_sessionindex". When absent it is
    // null and no index attribute is written.
    return login(req, token, req.getParameter("tmaxsso_sessionindex"));
  }

  /**
   * Place single sign-on token in session thus makes the session as an
   * authenticated.
   * 
   * @param req
   *           an original HttpServletRequest <p/>
   * 
   * @param token
   *           single sign-on token <p/>
   * 
   * @param sessionIndex
   *           session index string which is included in login request
   * 
   * @return true if placing single sign-on token in session is succeeded
   */
  public static boolean login(HttpServletRequest req, TmaxSSOToken token, String sessionIndex)
  {
    HttpSession session = req.getSession(true);

    // The token and the auth type "sso" are stored together. A null token still creates the
    // session but sets nothing, and false is returned. A null sessionIndex leaves any earlier
    // index attribute in place.
    if (session != null && token != null)
    {
      session.setAttribute("__tmax_eam_token__", token);
      session.setAttribute("__tmax_eam_auth_type__", "sso");
      if (sessionIndex != null)
        session.setAttribute("__tmax_eam_session_index__", sessionIndex);
    }

    if (token == null)
      return false;

    if (EAMAgentConf.level != Logger.OFF && EAMFilter.logger != null)
      EAMFilter.logger.logLogin(req, token);

    EAMFilter.debug(Common.format(1100096, new Object[] {token.getSID(), new StringBuffer().append(token.getIdentity()).append(token.getIdentityType()).toString()}));
    return true;
  }

  /**
   * Clean the session(i.e. session.invalidate)
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   */
  public static void logout(HttpServletRequest req)
  {
    logout(req, true);
  }

  /**
   * Do logout(clean the session).
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   * @param invalidate
   *           If true, invalidate the session.
   */
  public static void logout(HttpServletRequest req, boolean invalidate)
  {
    // getSession(false) never creates a session just to log out. With no session, nothing is
    // logged or invalidated.
    HttpSession session = req.getSession(false);

    if (session != null)
    {
      Object o = session.getAttribute("__tmax_eam_token__");
      String identity = "(no tmaxssotoken)";
      TmaxSSOToken t;

      // Only a TmaxSSOToken in the session gets a logout audit entry. Identity becomes e.g.
      // "alice(I)" for identity "alice".
      if (o != null && o instanceof TmaxSSOToken)
      {
        t = (TmaxSSOToken) o;
        identity = new StringBuffer().append(t.getIdentity()).append(t.getIdentityType()).toString();
        if (EAMAgentConf.level != Logger.OFF)
          EAMFilter.logger.logLogout(req, t);
      }

      if (invalidate)
      {
        // The auth type must be read before invalidate, since the servlet API rejects attribute
        // reads on an invalidated session.
        String sessionType = (String) session.getAttribute("__tmax_eam_auth_type__");

        session.invalidate();

        // tmaxsso
        if ("sso".equals(sessionType))
          EAMFilter.debug(Common.format(1100098, new Object[] {identity, EAMAgentConf.thisHost}));
        // not tmaxsso
        else
          EAMFilter.debug(Common.format(1100099, new Object[] {EAMAgentConf.thisHost}));
      }
    }
  }

  /**
   * Invoke TokenDisposer to clean HTTP session(At server-side, the
   * session(token) cannot be reused.) and user profile(if exists).
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   */
  public static boolean singleLogoutSaml(HttpServletRequest req)
  {
    // The disposer URL is checked before the local logout, so a missing disposer leaves the
    // session and its log untouched.
    String url = EAMFilter.checker.getDisposer();
    if (url == null)
    {
      EAMFilter.fatal(Common.format(1200021, null));
      return false;
    }

    // local logout
    logout(req, false);

    // By here the logout has been logged but the session and token are kept, because invalidate is
    // false. Signing needs a private key, a certificate and an algorithm, and only cert[0] is
    // passed on.
    if (EAMAgentConf.privateKey == null || EAMAgentConf.cert == null
        || EAMAgentConf.cert.length == 0 || EAMAgentConf.sigAlgorithm == null)
    {
      EAMFilter.fatal(Common.format(1200115, null));
      return false;
    }

    return Common.disposeTokenInSaml(req, url, EAMAgentConf.thisHost, EAMAgentConf.privateKey, EAMAgentConf.cert[0], EAMAgentConf.trustedCerts, EAMAgentConf.sigAlgorithm);
  }

  /**
   * Invoke TokenDisposer to clean HTTP session(At server-side, the
   * session(token) cannot be reused.) and user profile(if exists).
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   */
  public static boolean singleLogoutSaml(HttpServletRequest req, HttpServletResponse resp)
  {
    // Same checks and order as the variant without a response; here the response is handed to the
    // disposal call as well.
    String url = EAMFilter.checker.getDisposer();
    if (url == null)
    {
      EAMFilter.fatal(Common.format(1200021, null));
      return false;
    }

    // local logout
    logout(req, false);

    if (EAMAgentConf.privateKey == null || EAMAgentConf.cert == null
        || EAMAgentConf.cert.length == 0 || EAMAgentConf.sigAlgorithm == null)
    {
      EAMFilter.fatal(Common.format(1200115, null));
      return false;
    }

    return Common.disposeTokenInSaml(req, resp, url, EAMAgentConf.thisHost, EAMAgentConf.privateKey, EAMAgentConf.cert[0], EAMAgentConf.trustedCerts, EAMAgentConf.sigAlgorithm);
  }

  /**
   * Invoke TokenDisposer to clean HTTP session(At server-side, the
   * session(token) cannot be reused.) and user profile(if exists).
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   * @param resp
   *           HttpServletResponse <p/>
   * 
   */
  public static boolean allLogout(HttpServletRequest req, HttpServletResponse resp, String returnURL)
  {
    // The disposer is required; logout(req, false) only writes the logout log and keeps the
    // session.
    String disposer = EAMFilter.checker.getDisposer();
    if (disposer == null)
    {
      EAMFilter.fatal(Common.format(1200021, null));
      return false;
    }

    logout(req, false);
    // Exactly one of resp and w is non-null. returnURL is passed through, and the last flag is
    // false, unlike singleLogout.
    return Common.disposeToken(req, resp, null, disposer, true, returnURL, EAMAgentConf.thisHost, false);
  }

  /**
   * Invoke TokenDisposer to clean HTTP session(At server-side, the
   * session(token) cannot be reused.) and user profile(if exists).
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   * @param w
   *           Writer <p/>
   * 
   */
  public static boolean allLogout(HttpServletRequest req, Writer w, String returnURL)
  {
    String disposer = EAMFilter.checker.getDisposer();
    if (disposer == null)
    {
      EAMFilter.fatal(Common.format(1200021, null));
      return false;
    }

    logout(req, false);
    // Writer variant: the response argument is null.
    return Common.disposeToken(req, null, w, disposer, true, returnURL, EAMAgentConf.thisHost, false);
  }

  /**
   * Invoke TokenDisposer to clean HTTP session(At server-side, the
   * session(token) cannot be reused.) and user profile(if exists).
   * 
   * @param req
   *           HttpServletRequest <p/>
   * 
   * @param resp
   *           HttpServletResponse <p/>
   * 
   */
  public static boolean singleLogout(HttpServletRequest req, HttpServletResponse resp)
  {
    String disposer = EAMFilter.checker.getDisposer();
    if (disposer == null)
    {
      EAMFilter.fatal(Common.format(1200021, null));
      return false;
    }

    logout(req, false);
    // Differs from allLogout only in a null return URL and true as the last flag.
    return Common.disposeToken(req, resp, null, disposer, true, null, EAMAgentConf.thisHost, true);
  }

  /**
   * Invoke TokenDisposer to clean HTTP session(At server-side, the
   * session(token) cannot be reused.) and user profile(if exists).
   * 
   * @param req
   *           HttpServletRequest
   * 
   * @param w
   *           Writer
   * 
   */
  public static boolean singleLogout(HttpServletRequest req, Writer w)
  {
    String disposer = EAMFilter.checker.getDisposer();
    if (disposer == null)
    {
      EAMFilter.fatal(Common.format(1200021, null));
      return false;
    }

    logout(req, false);
    return Common.disposeToken(req, null, w, disposer, true, null, EAMAgentConf.thisHost, true);
  }
}
