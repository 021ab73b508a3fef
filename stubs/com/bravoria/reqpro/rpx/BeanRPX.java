/*
 * Stand-in for the requirements repository server's per-instance bean, which hands out the
 * document engine of the instance.
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.reqweb.webdoc.Application;

public class BeanRPX {

	public class SOPI {
		private Application webDoc;

		public synchronized Application getWebDoc() {
			if (webDoc == null) {
				webDoc = new Application(instance);
			}
			return webDoc;
		}
	}

	private final RPXInstance instance;
	private final SOPI sopi = new SOPI();

	BeanRPX(RPXInstance instance) {
		this.instance = instance;
	}

	public SOPI getSOPI() {
		return sopi;
	}
}
