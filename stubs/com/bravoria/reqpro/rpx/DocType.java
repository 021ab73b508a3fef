/*
 * Stand-in for the requirements repository server's document type.
 */
package com.bravoria.reqpro.rpx;

public class DocType {

	int key;
	String name = "";
	String extension = "";
	int defReqTypeKey;

	public int getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getFileExtension() {
		return extension;
	}

	public int getDefReqTypeKey() {
		return defReqTypeKey;
	}
}
