package com.bravoria.reqweb.webclasses;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Collects trace lines of a bean while traces are on (the "log" parameter) and hands them out as
 * HTML comments. The base of the page beans.
 */
public class BeanTrace {

	protected boolean m_bInitialized = false;
	protected ServletContext m_servletContext;
	protected HttpSession m_session;
	private boolean m_bShowTraces = false;
	private StringBuffer m_sbTraces = new StringBuffer();

	public boolean getInitialized() {
		return m_bInitialized;
	}

	public void setServletContext(ServletContext servletContext) {
		m_servletContext = servletContext;
	}

	public void setSession(HttpSession session) {
		m_session = session;
	}

	public boolean getShowTraces() {
		return m_bShowTraces;
	}

	public void setShowTraces(boolean bShowTraces) {
		m_bShowTraces = bShowTraces;
	}

	public void trace(String sTrace) {
		if (m_bShowTraces) {
			m_sbTraces.append("<!-- ").append(sTrace.replace("--", "- -")).append(" -->\r\n");
		}
	}

	/** The traces collected since the last call; empty while traces are off. */
	public String outputTraces() {
		String sTraces = m_sbTraces.toString();
		m_sbTraces = new StringBuffer();
		return sTraces;
	}
}
