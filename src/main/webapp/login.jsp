<%@ page contentType="text/html; charset=utf-8" import="com.renmeno.eam.SSOTokenManager" %><%
// The host application's login form: it takes an id, and logs the user in through the SSO server.
String id = request.getParameter("id");
String next = request.getParameter("next");
if (next == null || next.length() == 0)
	next = request.getRequestURL().toString().replace("login.jsp", "app/index.jsp");
String message = "";
if ("POST".equals(request.getMethod())) {
	if (id == null || id.trim().length() == 0) {
		message = "Enter an id.";
	} else {
		int idtype = "2".equals(request.getParameter("idtype")) ? 2 : 1;
		if (SSOTokenManager.issueToken(request, out, id.trim(), idtype, next)) return;
		message = "The SSO server did not take the login.";
	}
}
%><html><body>
<p><%= message %></p>
<form method="post" action="login.jsp">
<input type="hidden" name="next" value="<%= next.replace("\"", "&quot;") %>">
Id <input name="id"> <input type="submit" value="Login">
</form>
</body></html>
