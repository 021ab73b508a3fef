/*
 * Stand-in for the requirements repository server's requirement type, with its attribute
 * definitions.
 */
package com.bravoria.reqpro.rpx;

import java.util.ArrayList;
import java.util.List;

public class _ReqType {

	int key;
	String name = "";
	String prefix = "";
	String description = "";
	String mustContain = "";
	boolean allowExternalReferences;
	int color;
	int style;
	final List<_Attr> attrs = new ArrayList<_Attr>();

	public int getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReqPrefix() {
		return prefix;
	}

	public void setReqPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMustContain() {
		return mustContain;
	}

	public void setMustContain(String mustContain) {
		this.mustContain = mustContain;
	}

	public boolean isAllowExternalReferences() {
		return allowExternalReferences;
	}

	public void setAllowExternalReferences(boolean allow) {
		this.allowExternalReferences = allow;
	}

	public int getReqColor() {
		return color;
	}

	public int getReqStyle() {
		return style;
	}

	public _Attrs getAttrs() {
		return new _Attrs(attrs);
	}

	public _Attr addAttr(String label) {
		_Attr attr = new _Attr();
		attr.label = label;
		attr.rank = attrs.size() + 1;
		attrs.add(attr);
		return attr;
	}
}
