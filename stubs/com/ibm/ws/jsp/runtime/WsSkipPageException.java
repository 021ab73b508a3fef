/*
 * Stand-in for the application server's skip-page exception (it cannot be had here).
 */
package com.ibm.ws.jsp.runtime;

import javax.servlet.jsp.SkipPageException;

public class WsSkipPageException extends SkipPageException {

	private static final long serialVersionUID = 1L;

	/** Prints the stack trace when the JVM runs with -Dreqweb.trace=true. */
	public void printStackTraceIfTraceEnabled() {
		if (Boolean.getBoolean("reqweb.trace")) {
			printStackTrace();
		}
	}
}
