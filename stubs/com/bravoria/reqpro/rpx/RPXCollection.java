/*
 * Stand-in for the requirements repository server (reached through its COM bridge, which cannot
 * be had here): the common part of its collections, counted and indexed from 1.
 */
package com.bravoria.reqpro.rpx;

import java.util.ArrayList;
import java.util.List;

public class RPXCollection<T> {

	final List<T> items;

	RPXCollection(List<T> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public List<T> toList() {
		return new ArrayList<T>(items);
	}

	T at(Object index) {
		int i = ((Number) index).intValue();
		return (i < 1 || i > items.size()) ? null : items.get(i - 1);
	}
}
