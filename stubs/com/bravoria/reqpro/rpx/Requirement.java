/*
 * Stand-in for the requirements repository server's requirement class: a new wrapper of the same
 * server object.
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.rjcb.ComException;

public class Requirement extends _Requirement {

	public Requirement(Object requirement) {
		super(unwrap(requirement).project, unwrap(requirement).rec);
	}

	private static _Requirement unwrap(Object requirement) {
		if (requirement == null) {
			throw new ComException(-2147467261, "RPX", "The requirement does not exist");
		}
		return (_Requirement) requirement;
	}
}
