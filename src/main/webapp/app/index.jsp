<%@ page contentType="text/html; charset=utf-8" import="com.renmeno.eam.*" %><%
TmaxSSOToken token = Common.getTmaxSSOToken(session);
%><html><body>
<p>Logged in as <b><%= token == null ? "" : token.getIdentity() %></b></p>
</body></html>
