/*
 * Stand-in for the requirements repository server's user. Permission: 1 read, 2 update,
 * 3 create and delete, 4 administer.
 */
package com.bravoria.reqpro.rpx;

public class User {

	int key;
	String name = "";
	String password = "";
	String email = "";
	String group = "";
	int permission = 1;

	User() {
	}

	public User(Object user) {
		User other = (User) user;
		key = other.key;
		name = other.name;
		password = other.password;
		email = other.email;
		group = other.group;
		permission = other.permission;
	}

	public int getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return email;
	}

	public String getGroupName() {
		return group;
	}

	public int getPermission() {
		return permission;
	}
}
