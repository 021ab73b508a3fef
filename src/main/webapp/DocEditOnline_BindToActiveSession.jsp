<%@ page contentType="text/html;charset=UTF-8" %>
<html>
	<head>
		<meta http-equiv="Content-Type" content="text/html;charset=UTF-8">
		<LINK REL="StyleSheet" TYPE="text/css" HREF="Style_Main.css">
	</head>
	<body>
		<!-- An online document request came without a logged-in session: it is bound to the session of the next login. -->
		<p><font class="DocError">The document request needs a logged-in session.</font></p>
		<p><a href="Login_Page.jsp" target="_top">Log in</a>, then open the document again.</p>
<%@ include file="Footer.html" %>
	</body>
</html>
