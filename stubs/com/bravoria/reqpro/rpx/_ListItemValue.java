/*
 * Stand-in for the requirements repository server's list item as seen in a requirement's value.
 */
package com.bravoria.reqpro.rpx;

public class _ListItemValue {

	private final _ListItem item;
	private final boolean selected;

	_ListItemValue(_ListItem item, boolean selected) {
		this.item = item;
		this.selected = selected;
	}

	public String getText() {
		return item.text;
	}

	public boolean isSelected() {
		return selected;
	}
}
