/*
 * Stand-in for the requirements repository server's relationship collection; items are looked
 * up by index (from 1).
 */
package com.bravoria.reqpro.rpx;

import java.util.ArrayList;
import java.util.List;

public class Relationships extends RPXCollection<Relationship> {

	Relationships(List<Relationship> items) {
		super(items);
	}

	public Relationships(Object relationships) {
		this(new ArrayList<Relationship>(((Relationships) relationships).items));
	}

	public Relationship getItem(Object index, int lookup) {
		return at(index);
	}
}
