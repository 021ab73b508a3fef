package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.User;

import javax.servlet.jsp.PageContext;

/**
 * The user of the session.
 */
public class ServUser extends ServReqWebServlet {

	/** The host the user works from, as the repository records it. */
	public String userHostID(PageContext pageContext) {
		return pageContext.getRequest().getRemoteHost();
	}

	/** The user's name, linked to the e-mail address when there is one. */
	public String getHTMLUserLink(PageContext pageContext, User user) {
		BeanHTMLUtils bnHTMLUtils = new BeanHTMLUtils();
		String sName = bnHTMLUtils.getHTMLEncode(user.getName());
		if (user.getEmailAddress().length() == 0) {
			return sName;
		}
		return "<a href=\"mailto:" + bnHTMLUtils.getHTMLEncode(user.getEmailAddress()) + "\">" + sName + "</a>";
	}
}
