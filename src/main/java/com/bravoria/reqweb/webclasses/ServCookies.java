package com.bravoria.reqweb.webclasses;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * The cookies of the application.
 */
public class ServCookies extends ServReqWebServlet {

	/** Sets a cookie for the application's path and returns it. */
	public Cookie getReqWebCookie(PageContext pageContext, String sName, String sValue) {
		Cookie cookie = new Cookie(sName, sValue);
		cookie.setPath(((HttpServletRequest) pageContext.getRequest()).getContextPath());
		((HttpServletResponse) pageContext.getResponse()).addCookie(cookie);
		return cookie;
	}

	/** The cookie of the request with this name, or null. */
	public Cookie getReqWebCookie(PageContext pageContext, String sName) {
		Cookie[] cookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (cookies[i].getName().equals(sName)) {
				return cookies[i];
			}
		}
		return null;
	}
}
