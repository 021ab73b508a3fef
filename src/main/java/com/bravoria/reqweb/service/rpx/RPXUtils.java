package com.bravoria.reqweb.service.rpx;

import com.bravoria.reqpro.rpx.RPXCollection;

public class RPXUtils {

	/** The items of a collection, in its order, as an array of their own type. */
	public static <T> T[] collectionToArray(RPXCollection<T> collection, T... type) {
		return collection.toList().toArray(type);
	}
}
