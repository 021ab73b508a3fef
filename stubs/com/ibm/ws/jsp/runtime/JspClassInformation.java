/*
 * Stand-in for the application server's page information interface (it cannot be had here),
 * with the members the compiled pages implement.
 */
package com.ibm.ws.jsp.runtime;

public interface JspClassInformation {

	String[] getDependants();

	String getVersionInformation();

	boolean isDebugClassFile();
}
