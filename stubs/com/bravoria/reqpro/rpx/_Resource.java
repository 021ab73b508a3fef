/*
 * Stand-in for the requirements repository server's resource attached to a requirement
 * (flags 2: an external location).
 */
package com.bravoria.reqpro.rpx;

import java.nio.charset.StandardCharsets;

public class _Resource {

	String id = "";
	int reqKey;
	int flags;
	String content = "";

	public int getFlags() {
		return flags;
	}

	public byte[] getContent() {
		return content.getBytes(StandardCharsets.UTF_8);
	}
}
