/*
 * Stand-in for the requirements repository server's attribute value of a requirement. A list
 * value is stored as the keys of its selected items; its text is their texts, one a line.
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.rjcb.ComException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class _AttrValue {

	private final _Requirement req;
	private final _Attr attr;

	_AttrValue(_Requirement req, _Attr attr) {
		this.req = req;
		this.attr = attr;
	}

	public int getAttrKey() {
		return attr.key;
	}

	public String getLabel() {
		return attr.label;
	}

	public int getDataType() {
		return attr.dataType;
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		for (_ListItemValue value : getListItemValues().items) {
			if (value.isSelected()) {
				text.append(text.length() == 0 ? "" : "\n").append(value.getText());
			}
		}
		return attr.isList() ? text.toString() : stored(attr.defText);
	}

	public RPXCollection<_ListItemValue> getListItemValues() {
		List<_ListItemValue> values = new ArrayList<_ListItemValue>();
		List<String> keys = attr.isList() ? Arrays.asList(stored(null).split(",")) : new ArrayList<String>();
		for (_ListItem item : attr.listItems) {
			boolean selected = req.rec.values.containsKey(attr.key) ? keys.contains(String.valueOf(item.key)) : item.isDefault;
			values.add(new _ListItemValue(item, selected));
		}
		return new RPXCollection<_ListItemValue>(values);
	}

	/** Sets the value; a list value is given as item texts, one a line. */
	public void setText(String text) {
		String value = attr.check(text == null ? "" : text);
		if (attr.isList()) {
			StringBuilder keys = new StringBuilder();
			for (String itemText : value.split("\n")) {
				if (itemText.trim().length() == 0) {
					continue;
				}
				_ListItem item = attr.getListItems().getItem(itemText.trim(), 2);
				if (item == null) {
					throw new ComException(-2147217913, "RPX", "'" + itemText + "' is not an item of attribute " + attr.label);
				}
				keys.append(keys.length() == 0 ? "" : ",").append(item.key);
				if (attr.dataType == 0) {
					break;
				}
			}
			value = keys.toString();
		}
		if (!value.equals(req.rec.values.get(attr.key))) {
			req.touch();
			req.rec.values.put(attr.key, value);
		}
	}

	private String stored(String absent) {
		String value = req.rec.values.get(attr.key);
		return value == null ? (absent == null ? "" : absent) : value;
	}
}
