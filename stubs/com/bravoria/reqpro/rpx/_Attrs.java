/*
 * Stand-in for the requirements repository server's attribute collection of a requirement type.
 * Lookups: 1 by key, 2 by label, 3 by index (from 1).
 */
package com.bravoria.reqpro.rpx;

import java.util.List;

public class _Attrs extends RPXCollection<_Attr> {

	_Attrs(List<_Attr> items) {
		super(items);
	}

	public _Attr getItem(Object index, int lookup) {
		if (lookup == 3) {
			return at(index);
		}
		for (_Attr attr : items) {
			if (lookup == 1 ? String.valueOf(attr.key).equals(String.valueOf(index)) : attr.label.equalsIgnoreCase(String.valueOf(index))) {
				return attr;
			}
		}
		return null;
	}
}
