/*
 * Stand-in for one automation instance of the requirements repository server. Opening a project
 * checks the user's name and password.
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.rjcb.ComException;

public class RPXInstance {

	private final RPXPool pool;
	private final BeanRPX beanRPX = new BeanRPX(this);
	private Project project;

	RPXInstance(RPXPool pool) {
		this.pool = pool;
	}

	public Project getProject() {
		return project;
	}

	public Project openProject(String path, String host, String user, String password, int option) {
		ProjectFile file = pool.getFile();
		User found = file.user(user);
		if (found == null || !found.password.equals(password)) {
			throw new ComException(-2147219317, "RPX", "The user name or password is not valid for project " + file.name);
		}
		project = new Project(file, found);
		return project;
	}

	public BeanRPX getBeanRPX() {
		return beanRPX;
	}
}
