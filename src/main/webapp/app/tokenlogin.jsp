<%@ page contentType="text/html; charset=utf-8" import="com.renmeno.eam.*" %><%
// The agent's token-login page: the SSO server posts the user's token here.
String encoded = request.getParameter("tmaxsso_tokn");
String next = request.getParameter("tmaxsso_next");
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
TmaxSSOSession.login(request, token);
TmaxSSOSession.sendRedirect(request, response, next);
%>
