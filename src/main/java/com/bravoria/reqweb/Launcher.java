package com.bravoria.reqweb;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts the web application in an embedded servlet container under /reqweb.
 * Arguments: [port, default 8080] [web root, default src/main/webapp].
 */
public class Launcher {

	public static Tomcat start(String webRoot, int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("reqweb").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.getServer().setParentClassLoader(Launcher.class.getClassLoader()); // not the system loader under exec:java
		tomcat.addWebapp("/reqweb", new File(webRoot).getAbsolutePath());
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Tomcat tomcat = start(args.length > 1 ? args[1] : "src/main/webapp", port);
		System.out.println("reqweb started: http://localhost:" + port + "/reqweb/Login_Page.jsp");
		tomcat.getServer().await();
	}
}
