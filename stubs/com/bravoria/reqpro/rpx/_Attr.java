/*
 * Stand-in for the requirements repository server's attribute definition of a requirement type.
 * Data types: 0 list (one value), 1 text, 2 integer, 3 real, 4 date, 10 list (several values).
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.rjcb.ComException;

import java.util.ArrayList;
import java.util.List;

public class _Attr {

	private static final String[] typeNames = {"List (single value)", "Text", "Integer", "Real", "Date"};

	int key;
	String label = "";
	int dataType = 1;
	int rank;
	boolean autoSuspect;
	String defText = "";
	final List<_ListItem> listItems = new ArrayList<_ListItem>();

	public int getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public boolean isAutoSuspect() {
		return autoSuspect;
	}

	public void setAutoSuspect(boolean autoSuspect) {
		this.autoSuspect = autoSuspect;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getDataTypeName() {
		return dataType == 10 ? "List (multiple value)" : (dataType >= 0 && dataType < typeNames.length ? typeNames[dataType] : "");
	}

	public String getDefText() {
		return defText;
	}

	public void setDefText(String defText) {
		this.defText = defText;
	}

	public boolean isList() {
		return dataType == 0 || dataType == 10;
	}

	public _ListItems getListItems() {
		return new _ListItems(listItems);
	}

	public _ListItem addListItem(String text) {
		_ListItem item = new _ListItem();
		item.text = text;
		listItems.add(item);
		return item;
	}

	/** Checks a value for this data type; list values are given as item texts. */
	String check(String value) {
		if (value == null || value.length() == 0) {
			return value;
		}
		try {
			if (dataType == 2) {
				return String.valueOf(Integer.parseInt(value.trim()));
			} else if (dataType == 3) {
				return String.valueOf(Double.parseDouble(value.trim()));
			}
		} catch (NumberFormatException e) {
			throw new ComException(-2147217913, "RPX", "Value '" + value + "' is not valid for attribute " + label);
		}
		return value;
	}
}
