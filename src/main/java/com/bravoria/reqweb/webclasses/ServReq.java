package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.Requirement;
import com.bravoria.reqpro.rpx._Requirement;
import com.bravoria.rjcb.ComException;

import java.util.Comparator;

import javax.servlet.jsp.PageContext;

/**
 * Requirement helpers of the pages.
 */
public class ServReq extends ServReqWebServlet {

	/** Orders requirements by tag: prefix first, then each number of the tag as a number. */
	public final Comparator reqTagComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			String[] a = ((_Requirement) o1).getTag(2).split("(?<=\\D)(?=\\d)|\\.");
			String[] b = ((_Requirement) o2).getTag(2).split("(?<=\\D)(?=\\d)|\\.");
			for (int i = 0; i < Math.min(a.length, b.length); i++) {
				int n;
				try {
					n = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
				} catch (NumberFormatException e) {
					n = a[i].compareToIgnoreCase(b[i]);
				}
				if (n != 0) {
					return n;
				}
			}
			return a.length - b.length;
		}
	};

	private boolean m_bRefreshReqPkg = false;

	/** True after a requirement moved to another package, until the package explorer is refreshed. */
	public boolean getRefreshReqPkg() {
		return m_bRefreshReqPkg;
	}

	public void setRefreshReqPkg(boolean bRefresh) {
		m_bRefreshReqPkg = bRefresh;
	}

	public String reqTagNoSpace(PageContext pageContext, Requirement req) {
		return req.getTag(2).replaceAll("\\s", "");
	}

	public boolean hasRichText(Requirement req) {
		return !req.IsDocBased() && (req.getTableFlag() & 2) == 2;
	}

	/** The requirement's text as HTML: rich text as it is, plain text encoded. */
	public String getText(PageContext pageContext, Requirement req) throws ReqWebException {
		try {
			if (hasRichText(req)) {
				return req.getRichText();
			}
			return new BeanHTMLUtils().getHTMLEncode(req.getText()).replaceAll("\r?\n", "<br>");
		} catch (ComException e) {
			throw new ReqWebException(req.getTag(1) + ": " + e.getMessage(), new BeanMainFrame().getHomePageURL());
		}
	}

	/**
	 * One requirement as a line of a list: its tag, then its name in bold when there is one, then
	 * the text. With nMode 1 the text is encoded for HTML, else it is HTML already.
	 */
	public String getHtmlDisplayReq(String sKey, String sTag, String sProjGUID, String sName, String sPrefix, String sText, int nMode) {
		BeanHTMLUtils bnHTMLUtils = new BeanHTMLUtils();
		StringBuffer sb = new StringBuffer();
		sb.append("<span id=\"Req").append(bnHTMLUtils.getHTMLEncode(sKey)).append("\">");
		sb.append("<font face=\"Verdana, Arial, Helvetica, sans-serif\" color=\"#336699\">");
		sb.append(bnHTMLUtils.getHTMLEncode(sTag)).append("</font>&nbsp;");
		if (sName != null && sName.length() > 0) {
			sb.append("<b>").append(bnHTMLUtils.getHTMLEncode(sName)).append("</b>&nbsp;");
		}
		sb.append(nMode == 1 ? bnHTMLUtils.getHTMLEncode(sText) : sText);
		return sb.append("</span>").toString();
	}
}
