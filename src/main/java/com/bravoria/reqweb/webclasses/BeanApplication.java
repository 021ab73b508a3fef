/*
 * Loads the application's name=value settings file once through initialize and then answers the
 * page beans' lookups by setting name. The repository getters read the loaded settings directly,
 * so they need initialize to have run first, while the locale getters give "" until then.
 */
package com.bravoria.reqweb.webclasses;

/**
 * The application settings, read from config.txt.
 */
public class BeanApplication extends BeanTrace {

	private BeanConfig m_config;
	private String m_sBrowserBaseCaption = "";

	/**
	 * If reading the file throws, the exception propagates and the bean stays uninitialised.
	 */
	public void initialize(String sConfigPath) throws Exception {
		m_config = new BeanConfig(sConfigPath);
		m_bInitialized = true;
		trace("BeanApplication: read " + sConfigPath);
	}

	public void setBrowserBaseCaption(String sCaption) {
		m_sBrowserBaseCaption = sCaption;
	}

	public String getRPXUserID() {
		return m_config.getSetting("RPXUserID");
	}

	public String getRPXDomain() {
		return m_config.getSetting("RPXDomain");
	}

	public String getRPXServerName() {
		return m_config.getSetting("RPXServerName");
	}

	public String getRPXPassword() {
		return m_config.getSetting("RPXPassword");
	}

	public String getRPXInstallType() {
		return m_config.getSetting("RPXInstallType");
	}

	public String getLocaleLanguage() {
		// A missing setting also gives "", because getSetting defaults to it.
		return m_config == null ? "" : m_config.getSetting("LocaleLanguage");
	}

	public String getLocaleCountry() {
		return m_config == null ? "" : m_config.getSetting("LocaleCountry");
	}
}
