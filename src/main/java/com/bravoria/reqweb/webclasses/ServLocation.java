package com.bravoria.reqweb.webclasses;

/**
 * Page helper that the shared page prologue sets up; the pages of this application use only its
 * lifecycle.
 */
public class ServLocation extends ServReqWebServlet {
}
