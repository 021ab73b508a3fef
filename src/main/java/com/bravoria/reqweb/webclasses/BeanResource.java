package com.bravoria.reqweb.webclasses;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts of the pages by id, from WEB-INF/classes/ReqWebResources.properties and the file of
 * the configured locale beside it, which overrides it.
 */
public class BeanResource extends BeanTrace {

	private final Properties m_texts = new Properties();

	public void initialize(Locale locale) throws Exception {
		load("/WEB-INF/classes/ReqWebResources.properties");
		load("/WEB-INF/classes/ReqWebResources_" + locale + ".properties");
		m_bInitialized = !m_texts.isEmpty();
	}

	private void load(String sPath) throws Exception {
		InputStream in = m_servletContext.getResourceAsStream(sPath);
		if (in != null) {
			try {
				m_texts.load(new java.io.InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		}
	}

	/** The text with this id, or the id in brackets when there is none. */
	public String resStr(int nId) {
		return m_texts.getProperty(String.valueOf(nId), "[" + nId + "]");
	}
}
