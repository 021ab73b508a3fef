/*
 * Holds the view of requirements the session shows and turns each kind of matrix cell into an HTML
 * fragment. The view is looked up lazily from the page's automation instance. Its map from column
 * name to index is built from that view once per page and dropped by releasePageData, so
 * getSessionView must run before getAttributesOrderInView for the map to hold any columns. The
 * writers pass plain texts through one shared encoder and wrap them in an element whose id joins a
 * prefix with the requirement key, such as Rev42 for key 42.
 */
package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * The view the session shows (an attribute matrix of requirements) and the HTML of its cells.
 */
public class ServView extends ServReqWebServlet {

	/**
	 * One encoder instance serves every writer of this object.
	 */
	private final BeanHTMLUtils m_bnHTMLUtils = new BeanHTMLUtils();
	private View m_sessionView;
	/**
	 * Maps each column name to its Integer index; null means the map has not been built yet for
	 * the current page.
	 */
	private Map m_columns;
	private boolean m_bRefreshBeforeExport = false;

	/** The session's view; until one is chosen, the first view of the page's project. */
	public View getSessionView(PageContext pageContext) {
		// Only a null view starts the lookup; when the project has no views the result stays null,
		// and the lookup repeats on the next call.
		if (m_sessionView == null) {
			// The page must have stored its automation instance in page scope under oRPXInstance
			// before this call.
			RPXInstance rpxInstance = (RPXInstance) pageContext.getAttribute("oRPXInstance", PageContext.PAGE_SCOPE);
			List views = rpxInstance.getProject().getViews();
			m_sessionView = views.isEmpty() ? null : (View) views.get(0);
		}
		return m_sessionView;
	}

	/** The query of the view, or null without a view. */
	public String getSessionViewQueryDef(View view) {
		return view == null ? null : view.getQuery();
	}

	/**
	 * Column index of each column of the session view: requirements, package, an attribute key,
	 * revision, reason, date, author. Kept for the page until releasePageData.
	 */
	public Map getAttributesOrderInView() {
		if (m_columns == null) {
			m_columns = new HashMap();
			// Reads the cached field rather than calling getSessionView, so if no view has been
			// loaded yet the map is built empty and stays empty until releasePageData clears it.
			String[] columns = m_sessionView == null ? new String[0] : m_sessionView.getColumns();
			for (int i = 0; i < columns.length; i++) {
				// Names are trimmed before they are used as keys, and a repeated name keeps the
				// index of its last occurrence; for example, columns " Priority" and "Owner" map
				// Priority to 0 and Owner to 1.
				m_columns.put(columns[i].trim(), Integer.valueOf(i));
			}
		}
		return m_columns;
	}

	public void releasePageData(PageContext pageContext) {
		// Clearing the cache makes the next getAttributesOrderInView rebuild the map from the view
		// as it is then.
		m_columns = null;
	}

	public void needRefreshBeforeExport(boolean bRefresh) {
		m_bRefreshBeforeExport = bRefresh;
	}

	public String writeHTMLPackage(PageContext pageContext, int nPackageKey, String sPackageName, String sProjGUID, String sProjName, String sReqKey) {
		// The project name, encoded, goes into the tooltip, and the encoded package name goes into
		// the text.
		return "<span id=\"Pkg" + sReqKey + "\" title=\"" + m_bnHTMLUtils.getHTMLEncode(sProjName) + "\">"
				+ m_bnHTMLUtils.getHTMLEncode(sPackageName) + "</span>";
	}

	public String writeHTMLReqsCell(PageContext pageContext, String sDiscussionFlag, String sReqKey, int nLevel, String sTag,
			String sPrefix, String sProjGUID, String sName, String sTextHTML, String sHasRichText) {
		StringBuffer sb = new StringBuffer();
		// Indents 16 pixels per level, so a requirement at level 2 gets margin-left:32px.
		sb.append("<div id=\"Req").append(sReqKey).append("\" style=\"margin-left:").append(nLevel * 16).append("px\">");
		sb.append("<font color=\"#336699\">").append(m_bnHTMLUtils.getHTMLEncode(sTag)).append("</font>&nbsp;");
		// Only the exact string 1 adds the discussion marker; null or any other value leaves it
		// out.
		if ("1".equals(sDiscussionFlag)) {
			sb.append("<span class=\"Discussion\" title=\"Discussions\">&#9993;</span>&nbsp;");
		}
		// A null or empty name skips the bold line, so the cell runs from the tag straight into
		// the text.
		if (sName != null && sName.length() > 0) {
			sb.append("<b>").append(m_bnHTMLUtils.getHTMLEncode(sName)).append("</b><br>");
		}
		// sTextHTML is appended as given, because it is already markup, unlike the other texts
		// here.
		return sb.append(sTextHTML).append("</div>").toString();
	}

	public String writeHTMLAttribute(PageContext pageContext, String sAttrKey, String sText, String sReqKey) {
		// Line breaks are replaced after encoding, so the inserted br tags are not escaped; both a
		// CR LF pair and a bare LF count as one break.
		return "<span id=\"Attr" + sAttrKey + "_" + sReqKey + "\">" + m_bnHTMLUtils.getHTMLEncode(sText).replaceAll("\r?\n", "<br>") + "</span>";
	}

	public String writeHTMLRevisionLink(PageContext pageContext, String sVersion, String sReqKey, String sProjGUID) {
		return "<span id=\"Rev" + sReqKey + "\">" + m_bnHTMLUtils.getHTMLEncode(sVersion) + "</span>";
	}

	public String writeHTMLRevisionReason(PageContext pageContext, String sReason, String sReqKey) {
		return "<span id=\"Reason" + sReqKey + "\">" + m_bnHTMLUtils.getHTMLEncode(sReason) + "</span>";
	}

	public String writeHTMLRevisionDate(PageContext pageContext, String sDate, String sReqKey) {
		return "<span id=\"Date" + sReqKey + "\">" + m_bnHTMLUtils.getHTMLEncode(sDate) + "</span>";
	}

	public String writeHTMLAuthor(PageContext pageContext, String sAuthorKey, String sAuthorName, String sReqKey) {
		// The author key becomes the tooltip and the encoded author name becomes the text.
		return "<span id=\"Author" + sReqKey + "\" title=\"" + sAuthorKey + "\">" + m_bnHTMLUtils.getHTMLEncode(sAuthorName) + "</span>";
	}
}
