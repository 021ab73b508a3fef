/*
 * Stand-in for the requirements repository server's discussions of a requirement.
 */
package com.bravoria.reqpro.rpx;

import java.util.ArrayList;
import java.util.List;

public class Discussions extends RPXCollection<String> {

	Discussions(List<String> subjects) {
		super(new ArrayList<String>(subjects));
	}

	public Discussions(Object discussions) {
		this(((Discussions) discussions).items);
	}
}
