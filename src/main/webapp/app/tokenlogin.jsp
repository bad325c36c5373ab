<%@ page contentType="text/html; charset=utf-8" import="com.renmeno.eam.*,com.renmeno.eam.saml.AuthnResponseInfo" %><%
// The agent's token-login page: the SSO server posts the user's token here.
String encoded = request.getParameter("tmaxsso_tokn");
String next = request.getParameter("tmaxsso_next");
AuthnResponseInfo saml = null;
if (request.getParameter("SAMLResponse") != null) {
	// SAML 2.0 mode: the token is the NameID of the server's signed Response
	saml = TmaxSSOSession.parseAuthnResponseInSaml(request);
	encoded = saml == null ? null : saml.getSubject();
	next = Common.encode(saml == null ? request.getParameter("NextURL") : saml.getNextUrl());
}
if (encoded == null || encoded.length() == 0) {
	String login = request.getContextPath() + "/login.jsp";
	if (next != null && next.length() > 0)
		login += "?next=" + java.net.URLEncoder.encode(Common.decode(next), "utf-8");
	response.sendRedirect(login);
	return;
}
TmaxSSOToken token = new TmaxSSOToken(encoded, EAMFilter.logger);
if (!TmaxSSOSession.verifyToken(token)) {
	response.sendError(HttpServletResponse.SC_FORBIDDEN);
	return;
}
if (saml != null) {
	TmaxSSOSession.login(request, token, saml.getSessionIndex());
	response.sendRedirect(saml.getNextUrl());
	return;
}
TmaxSSOSession.login(request, token);
TmaxSSOSession.sendRedirect(request, response, next);
%>
