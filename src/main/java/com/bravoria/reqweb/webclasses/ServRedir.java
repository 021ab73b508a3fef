package com.bravoria.reqweb.webclasses;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Sends the browser elsewhere, or shows an error in place of the page being served.
 */
public class ServRedir extends ServReqWebServlet {

	/** Replaces what the page wrote so far with the error and a link to the return page. */
	public void showError(String sMessage, String sReturnURL) {
		trace("ServRedir.showError: " + sMessage);
		BeanHTMLUtils bnHTMLUtils = new BeanHTMLUtils();
		try {
			JspWriter out = m_pageContext.getOut();
			out.clearBuffer();
			out.print("<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\r\n"
					+ "<LINK REL=\"StyleSheet\" TYPE=\"text/css\" HREF=\"Style_Main.css\">\r\n</head>\r\n<body>\r\n"
					+ "<font class=\"DocError\">" + sMessage + "</font>\r\n");
			if (sReturnURL != null && sReturnURL.length() > 0) {
				out.print("<p><a href=\"" + bnHTMLUtils.getHTMLEncode(sReturnURL) + "\">OK</a></p>\r\n");
			}
			out.print("</body>\r\n</html>\r\n");
		} catch (IOException e) {
			trace("ServRedir.showError: could not write the error: " + e);
		}
	}

	/** Redirects the browser to the URL. */
	public void reqWebReDir(String sURL) throws IOException {
		m_pageContext.getOut().clearBuffer();
		((HttpServletResponse) m_pageContext.getResponse()).sendRedirect(sURL);
	}
}
