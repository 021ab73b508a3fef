package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.RPXPool;

/**
 * Helpers of the pages.
 */
public class BeanUtil {

	/** Gives a page's repository instance back to its pool. */
	public void releaseRPXInstance(RPXPool pool, RPXInstance instance, String sHolder) {
		if (pool != null && instance != null) {
			pool.releaseRPX(instance, sHolder);
		}
	}
}
