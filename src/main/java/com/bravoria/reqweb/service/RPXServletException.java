package com.bravoria.reqweb.service;

/**
 * A failed request of the project service, with the HTTP status it answers.
 */
public class RPXServletException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public RPXServletException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
