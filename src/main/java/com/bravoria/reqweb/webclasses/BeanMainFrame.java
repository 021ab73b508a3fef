package com.bravoria.reqweb.webclasses;

import javax.servlet.http.HttpServletRequest;

/**
 * The main frame of a session: it remembers the page last shown in its content frame and gives
 * the URLs pages return to.
 */
public class BeanMainFrame extends BeanTrace {

	private String m_sContentURL = "";

	public void initialize() {
		m_bInitialized = true;
	}

	public void processContentFrame(HttpServletRequest request, BeanHelp bnHelp) {
		m_sContentURL = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		trace("BeanMainFrame: content frame shows " + m_sContentURL);
	}

	/** The start page of a logged-in session. */
	public String getHomePageURL() {
		return "Login_Page.jsp";
	}

	/** The page that shows a document; this application shows it on its start page. */
	public String getDocURL(int nMode, String sParams) {
		return getHomePageURL() + "?" + sParams;
	}
}
