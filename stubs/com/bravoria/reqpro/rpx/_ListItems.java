/*
 * Stand-in for the requirements repository server's list items of a list attribute.
 * Lookups: 1 by key, 2 by text, 3 by index (from 1).
 */
package com.bravoria.reqpro.rpx;

import java.util.List;

public class _ListItems extends RPXCollection<_ListItem> {

	_ListItems(List<_ListItem> items) {
		super(items);
	}

	public _ListItem getItem(Object index, int lookup) {
		if (lookup == 3) {
			return at(index);
		}
		for (_ListItem item : items) {
			if (lookup == 1 ? String.valueOf(item.key).equals(String.valueOf(index)) : item.text.equalsIgnoreCase(String.valueOf(index))) {
				return item;
			}
		}
		return null;
	}
}
