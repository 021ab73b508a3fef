package com.bravoria.reqweb.webclasses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * The settings of config.txt, one name=value a line. Paths in it are relative to the web root.
 */
public class BeanConfig {

	private final Properties settings = new Properties();

	public BeanConfig(String pathToConfigFile) throws IOException {
		InputStream in = new FileInputStream(pathToConfigFile);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
	}

	/** The value of a setting, trimmed; "" when it is missing. */
	public String getSetting(String name) {
		return settings.getProperty(name, "").trim();
	}

	public String getRPXCatalogPath(ServletContext context) {
		String path = getSetting("RPXCatalogPath");
		if (new File(path).isAbsolute()) {
			return path;
		}
		return new File(context.getRealPath("/"), path).getAbsolutePath();
	}
}
