/*
 * Stand-in for the requirements repository server's pool manager: one pool a project file.
 */
package com.bravoria.reqpro.rpx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RPXPoolManager {

	private final Map<String, RPXPool> pools = new HashMap<String, RPXPool>();

	public synchronized RPXPool getRPXPool(String projectPath) {
		String key = new File(projectPath).getAbsolutePath();
		RPXPool pool = pools.get(key);
		if (pool == null) {
			pool = new RPXPool(key);
			pools.put(key, pool);
		}
		return pool;
	}
}
