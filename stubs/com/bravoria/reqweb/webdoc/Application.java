/*
 * Stand-in for the word-processor-driven document engine (it cannot be had here). Placeholder
 * until the bring-online work lands.
 */
package com.bravoria.reqweb.webdoc;

import com.bravoria.reqpro.rpx.RPXInstance;

public class Application {

	private final RPXInstance rpx;

	public Application(RPXInstance rpx) {
		this.rpx = rpx;
	}
}
