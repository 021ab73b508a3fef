package com.bravoria.reqweb.webclasses;

import javax.servlet.jsp.PageContext;

/**
 * The base of the page helpers that work on the request of the page being served.
 */
public class ServReqWebServlet extends BeanTrace {

	protected PageContext m_pageContext;

	public void initialize(PageContext pageContext) {
		setPageContext(pageContext);
		m_bInitialized = true;
	}

	public void setPageContext(PageContext pageContext) {
		m_pageContext = pageContext;
		setServletContext(pageContext.getServletContext());
		setSession(pageContext.getSession());
	}

	/** Adds the error to the list when there is one, else shows it in place of the page. */
	protected void reportError(StringBuffer sbErrors, String sError) {
		trace(sError);
		if (sbErrors != null) {
			sbErrors.append(sError).append("\r");
		} else {
			((ServRedir) m_pageContext.getAttribute("p_svRedir", PageContext.PAGE_SCOPE)).showError(sError, "");
		}
	}

	/** A bean of this session's page framework, by its attribute name. */
	protected Object getSessionBean(String sName) {
		return m_pageContext.getAttribute(sName, PageContext.SESSION_SCOPE);
	}
}
