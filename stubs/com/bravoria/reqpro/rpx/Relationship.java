/*
 * Stand-in for the requirements repository server's relationship between two requirements: a
 * parent-child link or a trace.
 */
package com.bravoria.reqpro.rpx;

public class Relationship {

	private final _Requirement source;
	private final _Requirement destination;

	Relationship(_Requirement source, _Requirement destination) {
		this.source = source;
		this.destination = destination;
	}

	public Relationship(Object relationship) {
		this(((Relationship) relationship).source, ((Relationship) relationship).destination);
	}

	public _Requirement getSourceRequirement(int option) {
		return source;
	}

	public _Requirement getDestinationRequirement(int option) {
		return destination;
	}
}
