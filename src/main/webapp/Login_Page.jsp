<%@ page contentType="text/html;charset=UTF-8" import="java.io.File,java.util.Iterator,com.bravoria.reqpro.rpx.*,com.bravoria.reqweb.webclasses.*,com.bravoria.rjcb.ComException" %><%
	// Login: opens the chosen project of the catalog as the user, and keeps the project and the
	// user in the session for the other pages.
	request.setCharacterEncoding("UTF-8");
	BeanHTMLUtils l_bnHTMLUtils = new BeanHTMLUtils();
	BeanLogin l_bnLogin;
	RPXPoolManager l_bnRPXPoolMgr;
	synchronized (application) {
		l_bnLogin = (BeanLogin) application.getAttribute("p_bnLogin");
		if (l_bnLogin == null) {
			l_bnLogin = new BeanLogin();
			String sConfig = application.getRealPath("/WEB-INF/classes/config.txt");
			if (new File(sConfig).canRead()) {
				l_bnLogin.loadCatalogList(new BeanConfig(sConfig).getRPXCatalogPath(application));
			}
			application.setAttribute("p_bnLogin", l_bnLogin);
		}
		l_bnRPXPoolMgr = (RPXPoolManager) application.getAttribute("s_bnRPXPoolMgr");
		if (l_bnRPXPoolMgr == null) {
			l_bnRPXPoolMgr = new RPXPoolManager();
			application.setAttribute("s_bnRPXPoolMgr", l_bnRPXPoolMgr);
		}
	}
	String l_sError = null;
	if ("POST".equalsIgnoreCase(request.getMethod())) {
		String sProjName = request.getParameter("Project");
		String sUserID = request.getParameter("UserID");
		String sUserPWD = request.getParameter("Password");
		String sPath = l_bnLogin.getProjPathFromProjName(sProjName == null ? "" : sProjName);
		session.setAttribute("s_bLogin", Boolean.FALSE);
		if (sPath == null) {
			l_sError = "There is no project " + sProjName + " in the catalog.";
		} else {
			RPXPool l_RPXPool = l_bnRPXPoolMgr.getRPXPool(sPath);
			RPXInstance l_RPXInstance = l_RPXPool.getRPX("Login_Page.jsp");
			try {
				Project l_Proj = l_RPXInstance.openProject(sPath, request.getRemoteHost(), sUserID, sUserPWD == null ? "" : sUserPWD, 0);
				ServSession l_svSession = (ServSession) session.getAttribute("s_svSession");
				if (l_svSession == null) {
					l_svSession = new ServSession();
					session.setAttribute("s_svSession", l_svSession);
				}
				l_svSession.setRQSFilePath(sPath);
				l_svSession.setUserID(sUserID);
				l_svSession.setUserPWD(sUserPWD);
				l_svSession.setProjGUID(l_Proj.getGUID());
				session.setAttribute("s_bLogin", Boolean.TRUE);
				// the page asked for before the login is shown now
				String sRequestPage = (String) session.getAttribute("s_sRequestPage");
				if (sRequestPage != null) {
					session.removeAttribute("s_sRequestPage");
					response.sendRedirect(sRequestPage);
					return;
				}
			} catch (ComException e) {
				l_sError = e.getMessage();
			} finally {
				l_RPXPool.releaseRPX(l_RPXInstance, "Login_Page.jsp");
			}
		}
	}
	ServSession l_svSession = (ServSession) session.getAttribute("s_svSession");
	boolean bLoggedIn = Boolean.TRUE.equals(session.getAttribute("s_bLogin"));
%>
<html>
	<head>
		<meta http-equiv="Content-Type" content="text/html;charset=UTF-8">
		<LINK REL="StyleSheet" TYPE="text/css" HREF="Style_Main.css">
		<title>Login</title>
	</head>
	<body>
		<center>
<% if (l_sError != null) { %>
			<p><font class="DocError"><%= l_bnHTMLUtils.getHTMLEncode(l_sError) %></font></p>
<% } else if (bLoggedIn) { %>
			<p><font class="Label">Logged in as <%= l_bnHTMLUtils.getHTMLEncode(l_svSession.getUserID()) %>.</font></p>
<% } %>
			<form name="Login_Page" action="Login_Page.jsp" method="post">
				<table border="0">
					<tr><td><font class="Label">Project</font></td><td><select name="Project">
<%	for (Iterator it = l_bnLogin.getCatalogList().values().iterator(); it.hasNext();) {
		String sName = l_bnHTMLUtils.getHTMLEncode((String) it.next()); %>
						<option value="<%= sName %>"><%= sName %></option>
<%	} %>
					</select></td></tr>
					<tr><td><font class="Label">User</font></td><td><input type="text" name="UserID"></td></tr>
					<tr><td><font class="Label">Password</font></td><td><input type="password" name="Password"></td></tr>
					<tr><td></td><td><input type="submit" value="Log in"></td></tr>
				</table>
			</form>
		</center>
<%@ include file="Footer.html" %>
	</body>
</html>
