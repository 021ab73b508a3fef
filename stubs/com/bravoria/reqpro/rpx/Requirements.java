/*
 * Stand-in for the requirements repository server's requirement collection, with its cursor.
 * Lookups: 1 by key, 2 by tag, 3 by index (from 1).
 */
package com.bravoria.reqpro.rpx;

import java.util.ArrayList;
import java.util.List;

public class Requirements extends RPXCollection<_Requirement> {

	private int cursor;

	Requirements(List<_Requirement> items) {
		super(items);
	}

	public Requirements(Object requirements) {
		this(new ArrayList<_Requirement>(((Requirements) requirements).items));
	}

	public _Requirement getItem(Object index, int lookup) {
		if (lookup == 3) {
			return at(index);
		}
		for (_Requirement req : items) {
			if (lookup == 1 ? String.valueOf(req.getKey()).equals(String.valueOf(index).trim()) : req.getTag(2).equalsIgnoreCase(String.valueOf(index))) {
				return req;
			}
		}
		return null;
	}

	public void MoveFirst() {
		cursor = 0;
	}

	public void MoveNext() {
		cursor++;
	}

	public boolean IsEOF() {
		return cursor >= items.size();
	}

	public _Requirement GetCurrentRequirement() {
		return IsEOF() ? null : items.get(cursor);
	}
}
