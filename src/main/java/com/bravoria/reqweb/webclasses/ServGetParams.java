package com.bravoria.reqweb.webclasses;

import javax.servlet.jsp.PageContext;

/**
 * Reads the parameters of the request being served (form fields of a multipart form too).
 */
public class ServGetParams extends ServReqWebServlet {

	public String getParameter(PageContext pageContext, String sName) {
		return pageContext.getRequest().getParameter(sName);
	}

	public String[] getParameterValues(PageContext pageContext, String sName) {
		return pageContext.getRequest().getParameterValues(sName);
	}
}
