/*
 * Stand-in for the requirements repository server's revision of a requirement or document.
 */
package com.bravoria.reqpro.rpx;

public class _Revision {

	String number = "1";
	String label = "";
	String reason = "";
	String dateTime = "";
	User user;

	public String getVersionNumber() {
		return number;
	}

	public String getVersionLabel() {
		return label;
	}

	public String getVersionReason() {
		return reason;
	}

	public String getVersionDateTime() {
		return dateTime;
	}

	public User getVersionUser() {
		return user;
	}
}
