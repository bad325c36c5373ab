<%@ page contentType="text/html; charset=utf-8" import="com.renmeno.eam.*" %><%
// The agent's logout page: the SSO server calls it when the user logs out of all services.
TmaxSSOSession.logout(request);
%><html><body><p>Logged out.</p></body></html>
