package com.bravoria.reqweb.webclasses;

/**
 * What the login put into the session: the project file, the user and the project's GUID.
 */
public class ServSession extends ServReqWebServlet {

	private String m_sRQSFilePath;
	private String m_sUserID;
	private String m_sUserPWD;
	private String m_sProjGUID;

	public String getRQSFilePath() {
		return m_sRQSFilePath;
	}

	public void setRQSFilePath(String sPath) {
		m_sRQSFilePath = sPath;
	}

	public String getUserID() {
		return m_sUserID;
	}

	public void setUserID(String sUserID) {
		m_sUserID = sUserID;
	}

	public String getUserPWD() {
		return m_sUserPWD;
	}

	public void setUserPWD(String sUserPWD) {
		m_sUserPWD = sUserPWD;
	}

	public String getProjGUID() {
		return m_sProjGUID;
	}

	public void setProjGUID(String sProjGUID) {
		m_sProjGUID = sProjGUID;
	}
}
