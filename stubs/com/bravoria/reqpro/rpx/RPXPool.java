/*
 * Stand-in for the requirements repository server's pool of automation instances of one project
 * file. The instances share the project's data, read once from the file.
 */
package com.bravoria.reqpro.rpx;

import java.util.ArrayList;
import java.util.List;

public class RPXPool {

	private final String projectPath;
	private final List<RPXInstance> free = new ArrayList<RPXInstance>();
	private ProjectFile file;

	RPXPool(String projectPath) {
		this.projectPath = projectPath;
	}

	synchronized ProjectFile getFile() {
		if (file == null) {
			file = new ProjectFile(projectPath);
		}
		return file;
	}

	/** Hands out a free instance, or a new one; the name tells who holds it. */
	public synchronized RPXInstance getRPX(String holder) {
		return free.isEmpty() ? new RPXInstance(this) : free.remove(free.size() - 1);
	}

	public synchronized void releaseRPX(RPXInstance instance, String holder) {
		if (!free.contains(instance)) {
			free.add(instance);
		}
	}
}
