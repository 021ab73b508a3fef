package com.bravoria.reqweb.webclasses;

/**
 * An error of a page helper, with the page to return to.
 */
public class ReqWebException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String m_sReturnURL;

	public ReqWebException(String sMessage, String sReturnURL) {
		super(sMessage);
		m_sReturnURL = sReturnURL;
	}

	public String getReturnURL() {
		return m_sReturnURL;
	}
}
