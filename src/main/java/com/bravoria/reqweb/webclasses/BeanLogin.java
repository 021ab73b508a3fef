package com.bravoria.reqweb.webclasses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The project catalog: a text file with one project a line, name=path of its project file
 * (relative to the catalog). The list maps each project file path to the project's name.
 */
public class BeanLogin {

	private LinkedHashMap m_catalogList = new LinkedHashMap();

	public void loadCatalogList(String catalogPath) throws IOException {
		File catalog = new File(catalogPath);
		LinkedHashMap list = new LinkedHashMap();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(catalog), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (line.trim().startsWith("#") || eq < 1) {
					continue;
				}
				File project = new File(line.substring(eq + 1).trim());
				if (!project.isAbsolute()) {
					project = new File(catalog.getAbsoluteFile().getParentFile(), project.getPath());
				}
				list.put(project.getAbsolutePath(), line.substring(0, eq).trim());
			}
		} finally {
			reader.close();
		}
		m_catalogList = list;
	}

	public LinkedHashMap getCatalogList() {
		return m_catalogList;
	}

	/** The project file path of the project with this name, or null when the catalog has none. */
	public String getProjPathFromProjName(String projName) {
		for (Iterator it = m_catalogList.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (((String) entry.getValue()).equalsIgnoreCase(projName)) {
				return (String) entry.getKey();
			}
		}
		return null;
	}
}
