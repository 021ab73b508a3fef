/*
 * Stand-in for the requirements repository server's view: a saved requirement query (see
 * Project.LOOKUP_QUERY) and the columns it shows.
 */
package com.bravoria.reqpro.rpx;

public class View {

	int key;
	int packageKey;
	int type = 1;
	String name = "";
	String query = "";
	String columns = "";

	public int getKey() {
		return key;
	}

	public int getPackageKey() {
		return packageKey;
	}

	/** 1 attribute matrix, 2 traceability matrix, 3 traceability tree. */
	public int getViewType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	/** Column names in order: requirements, package, an attribute key, revision, reason, date, author. */
	public String[] getColumns() {
		return columns.length() == 0 ? new String[0] : columns.split(",");
	}
}
