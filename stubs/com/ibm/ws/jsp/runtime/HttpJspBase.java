/*
 * Stand-in for the page base class of the application server the compiled pages were made for
 * (it cannot be had here). It hands the page to Jasper's own runtime, so that the default
 * JspFactory, PageContext, JspWriter and includes of the embedded container serve the page.
 */
package com.ibm.ws.jsp.runtime;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;

public abstract class HttpJspBase extends org.apache.jasper.runtime.HttpJspBase {

	private static final long serialVersionUID = 1L;

	static {
		if (JspFactory.getDefaultFactory() == null) {
			JspFactory.setDefaultFactory(new JspFactoryImpl());
		}
	}
}
