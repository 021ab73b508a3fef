/*
 * Stand-in for the requirements repository server's list item of a list attribute.
 */
package com.bravoria.reqpro.rpx;

public class _ListItem {

	int key;
	String text = "";
	int rank;
	boolean isDefault;

	public int getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
