package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.Document;
import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqweb.webdoc.Application;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Document helpers of the pages: the document a page works on, and the offline copy of it that
 * is brought back online.
 */
public class ServDoc extends ServReqWebServlet {

	/**
	 * The document with this key in the project of the page's repository instance ("oRPXInstance").
	 * It is kept in the session for the next request, and an offline copy uploaded with the
	 * request is saved where the bring-online report reads it.
	 */
	public Document retrieveDocument(PageContext pageContext, int nDocKey) throws IOException, ServletException {
		RPXInstance l_RPXInstance = (RPXInstance) pageContext.getAttribute("oRPXInstance", PageContext.PAGE_SCOPE);
		Project l_project = l_RPXInstance.getProject();
		Document l_doc = l_project.getDocument(nDocKey);
		if (l_doc == null) {
			throw new ServletException("The project " + l_project.getName() + " has no document with key " + nDocKey);
		}
		pageContext.setAttribute("s_docSessionDocument", l_doc, PageContext.SESSION_SCOPE);

		String l_sUploadPath = getTempOfflineDir(pageContext) + "synchronize" + File.separator + l_doc.getFilename() + "." + l_doc.getFileExtension();
		BeanUpload l_bnUpload = (BeanUpload) pageContext.getAttribute("p_bnUpload", PageContext.PAGE_SCOPE);
		if (l_bnUpload.saveUploadedFile((HttpServletRequest) pageContext.getRequest(), l_sUploadPath)) {
			trace("ServDoc: saved the uploaded offline document as " + l_sUploadPath);
		}
		return l_doc;
	}

	/** The document retrieveDocument kept in the session, or null. */
	public Document getSessionDocument(PageContext pageContext) {
		return (Document) pageContext.getAttribute("s_docSessionDocument", PageContext.SESSION_SCOPE);
	}

	/** Makes the document's file read-only or writable. */
	public void setOriginalDocToReadWrite(PageContext pageContext, Document doc, boolean bReadOnly) throws Exception {
		getWebDoc(pageContext).setDocToReadOrWrite(doc.getFullPath(), bReadOnly);
	}

	/** Puts the document back as it was before the bring-online report: read-only. */
	public void revertGetBringOnlineReport(PageContext pageContext, Document doc) {
		try {
			setOriginalDocToReadWrite(pageContext, doc, true);
		} catch (Exception e) {
			trace("ServDoc: could not set the document back to read-only: " + e);
		}
	}

	/**
	 * The session's directory of offline documents, ending with a separator: "offline" and the
	 * session's id below the application's temporary directory.
	 */
	public String getTempOfflineDir(PageContext pageContext) {
		File l_fTempDir = (File) pageContext.getServletContext().getAttribute("javax.servlet.context.tempdir");
		return l_fTempDir.getAbsolutePath() + File.separator + "offline" + File.separator + pageContext.getSession().getId() + File.separator;
	}

	/** Keeps the bring-online report of the document engine in the session. */
	public void saveBringOnlineDataInSession(Application oApp) {
		m_pageContext.setAttribute("s_oBringOnlineData", oApp.getBringOnlineReportData(), PageContext.SESSION_SCOPE);
	}

	/** Gives the report kept in the session back to the document engine. */
	public void setBringOnlineDatainRqWebDocApp(Application oApp) {
		oApp.setBringOnlineReportData(m_pageContext.getAttribute("s_oBringOnlineData", PageContext.SESSION_SCOPE));
	}

	private Application getWebDoc(PageContext pageContext) {
		RPXInstance l_RPXInstance = (RPXInstance) pageContext.getAttribute("oRPXInstance", PageContext.PAGE_SCOPE);
		return l_RPXInstance.getBeanRPX().getSOPI().getWebDoc();
	}
}
