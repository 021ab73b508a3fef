package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.Package;
import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.Requirement;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.jsp.PageContext;

/**
 * The package explorer of the session: moves requirements between packages and keeps the
 * packages whose tree must be drawn again.
 */
public class ServPkgExplorer extends ServReqWebServlet {

	private final Set m_refreshPackages = new LinkedHashSet();

	/** Moves the requirement to the package with this key; it is saved with the requirement. */
	public boolean updateReqPackage(PageContext pageContext, Requirement req, int nPackageKey, StringBuffer sbErrors) {
		RPXInstance rpxInstance = (RPXInstance) pageContext.getAttribute("oRPXInstance", PageContext.PAGE_SCOPE);
		Package pkg = rpxInstance.getProject().getPackage(nPackageKey);
		if (pkg == null) {
			reportError(sbErrors, req.getTag(1) + ": there is no package " + nPackageKey);
			return false;
		}
		if (pkg.getKey() != req.getPackage().getKey()) {
			m_refreshPackages.add(Integer.valueOf(req.getPackage().getKey()));
			req.setPackage(pkg);
			((ServReq) getSessionBean("s_svReq")).setRefreshReqPkg(true);
		}
		return true;
	}

	/** Marks the requirement's package, and the one it left, to be drawn again in the explorer. */
	public boolean refreshReqPackage(PageContext pageContext, Requirement req, StringBuffer sbErrors) {
		m_refreshPackages.add(Integer.valueOf(req.getPackage().getKey()));
		trace("ServPkgExplorer: packages to refresh " + m_refreshPackages);
		return true;
	}
}
