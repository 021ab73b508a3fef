package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx.RPXInstance;

/**
 * The project of the session as the page's repository instance has it open.
 */
public class ServProject extends ServReqWebServlet {

	/** Related projects are not opened with the session's project. */
	private static final int ENUM_REL_PROJ_OPTION = 0;

	private RPXInstance m_RPXInstance;
	private String m_sProjName;
	private String m_sProjGUID;

	public void readProjInfo(RPXInstance rpxInstance) {
		m_RPXInstance = rpxInstance;
		Project project = rpxInstance.getProject();
		m_sProjName = project.getName();
		m_sProjGUID = project.getGUID();
		trace("ServProject: project " + m_sProjName + " " + m_sProjGUID);
	}

	/** Opens the project again as the session's user when the instance has it open as another. */
	public void checkNchangeLoginUser(String sUserID, String sUserPWD) {
		if (!m_RPXInstance.getProject().getUser().getName().equalsIgnoreCase(sUserID)) {
			ServSession svSession = (ServSession) getSessionBean("s_svSession");
			ServUser svUser = (ServUser) getSessionBean("s_svUser");
			trace("ServProject: changing the login user to " + sUserID);
			m_RPXInstance.openProject(svSession.getRQSFilePath(), svUser.userHostID(m_pageContext), sUserID, sUserPWD, ENUM_REL_PROJ_OPTION);
		}
	}

	public int getEnumRelProjOptionAsSpecified() {
		return ENUM_REL_PROJ_OPTION;
	}

	/**
	 * The project whose requirements a view's query reads. The stand-in's queries read the
	 * project they belong to, which is the instance's.
	 */
	public Project GetQDefProjContainingReqs(RPXInstance rpxInstance, String sQueryDef) {
		return rpxInstance.getProject();
	}

	public boolean isSameGUIDAsSessionProj(String sGUID) {
		ServSession svSession = (ServSession) getSessionBean("s_svSession");
		return sGUID != null && sGUID.equalsIgnoreCase(svSession.getProjGUID());
	}
}
