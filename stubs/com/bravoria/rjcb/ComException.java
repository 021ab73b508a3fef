/*
 * Stand-in for the COM bridge's error type (the requirements repository server cannot be had
 * here). It carries the HRESULT code, the source and the message of a failed server call.
 */
package com.bravoria.rjcb;

public class ComException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String source;

	public ComException(int code, String source, String message) {
		super(message);
		this.code = code;
		this.source = source;
	}

	public int getCode() {
		return code;
	}

	public String getSource() {
		return source;
	}
}
