/*
 * Stand-in for the requirements repository server's package. Key 0 is the project's root package.
 */
package com.bravoria.reqpro.rpx;

public class Package {

	int key;
	int parentKey;
	String name = "";
	String description = "";

	public int getKey() {
		return key;
	}

	public int getParentKey() {
		return parentKey;
	}

	public void setParentKey(int parentKey) {
		this.parentKey = parentKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
