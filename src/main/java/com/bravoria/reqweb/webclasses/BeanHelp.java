package com.bravoria.reqweb.webclasses;

/**
 * Help of the pages; it is ready once the page texts are.
 */
public class BeanHelp extends BeanTrace {

	public void initialize(BeanResource bnResource) {
		m_bInitialized = bnResource.getInitialized();
	}
}
