/*
 * Serves a two-step page that brings an edited offline copy of a requirements document back
 * online. With no Phase, or Phase=PHASE1, it locks the stored document and asks the WebDoc
 * application for a report of created, deleted, modified and renamed requirements. It keeps that
 * report in the session and renders a confirmation form that posts back with Phase=PHASE2. In
 * phase 2 it moves the document to a ~bk backup under a file lock, applies the changes through
 * processBringOnline and answers with response XML extended by bookmark, color, style and deletion
 * data; it then keeps the backup as BAK and deletes the temporary copies, restoring the document
 * from the backup if applying fails. Before either phase it fetches or creates shared beans in
 * application, session and page scope and initializes them in a fixed order. Without a logged-in
 * session it forwards the request or answers with a login redirect script instead.
 */
package cynovik;

import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;
import com.bravoria.reqpro.rpx.Document;
import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.RPXPool;
import com.bravoria.reqpro.rpx.RPXPoolManager;
import com.bravoria.reqpro.rpx.Relationship;
import com.bravoria.reqpro.rpx.Relationships;
import com.bravoria.reqpro.rpx.Requirement;
import com.bravoria.reqpro.rpx.Requirements;
import com.bravoria.reqpro.rpx.User;
import com.bravoria.reqpro.rpx._ReqType;
import com.bravoria.reqpro.rpx._Requirement;
import com.bravoria.reqweb.webclasses.BeanApplication;
import com.bravoria.reqweb.webclasses.BeanHTMLUtils;
import com.bravoria.reqweb.webclasses.BeanHelp;
import com.bravoria.reqweb.webclasses.BeanMainFrame;
import com.bravoria.reqweb.webclasses.BeanResource;
import com.bravoria.reqweb.webclasses.BeanTrace;
import com.bravoria.reqweb.webclasses.BeanUpload;
import com.bravoria.reqweb.webclasses.BeanUtil;
import com.bravoria.reqweb.webclasses.BeanXmlUtils;
import com.bravoria.reqweb.webclasses.ServCookies;
import com.bravoria.reqweb.webclasses.ServDoc;
import com.bravoria.reqweb.webclasses.ServGetParams;
import com.bravoria.reqweb.webclasses.ServLocation;
import com.bravoria.reqweb.webclasses.ServPkgExplorer;
import com.bravoria.reqweb.webclasses.ServProject;
import com.bravoria.reqweb.webclasses.ServRedir;
import com.bravoria.reqweb.webclasses.ServRefresh;
import com.bravoria.reqweb.webclasses.ServReq;
import com.bravoria.reqweb.webclasses.ServReqWebServlet;
import com.bravoria.reqweb.webclasses.ServSession;
import com.bravoria.reqweb.webclasses.ServTabbedReqProps;
import com.bravoria.reqweb.webclasses.ServUser;
import com.bravoria.reqweb.webdoc.Application;
import com.bravoria.reqweb.webdoc.FileLock;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.ProtectedFunctionMapper;

/**
 * Servlet class for this page. It has no instance fields, only static template text and constants,
 * so one instance can serve concurrent requests. Per-request data lives in locals and in page,
 * session or application attributes.
 */
public final class _DocSynchronize_5F_Page
extends HttpJspBase
implements JspClassInformation
{
	public _DocSynchronize_5F_Page( ) {
	}
	/**
	 * Returns the shared static array itself, not a copy, so callers must not modify it.
	 */
	public String[] getDependants()
	{
		return _jspx_dependants;
	}
	/**
	 * Version string reported by getVersionInformation; together with the debug flag below it
	 * answers the JspClassInformation queries.
	 */
	private static String _jspx_classVersion = "6.0.2.0";
	private static boolean _jspx_isDebugClassFile = false;
	private static ProtectedFunctionMapper _jspx_fnmap = null;

	// static template text of the page
	private static final char[] _jsp_string1 = "\r\n".toCharArray();
	private static final char[] _jsp_string2 = " ".toCharArray();
	private static final char[] _jsp_string3 = "\r\n<html>\r\n\t<head>\r\n\t\t<script language=\"JavaScript\">\r\n\t\t".toCharArray();
	/**
	 * Script for the popup case. In a window opened by another window, it focuses the opener,
	 * sends the opener's top frame to Login_Page.jsp and closes itself after a 300 ms delay. A
	 * window without an opener navigates its own top frame instead.
	 */
	private static final char[] _jsp_string4 = "<!--\r\n\t\t\tfunction ShowLoginPage() {\r\n\t\t\t\tif (self.opener) {\r\n\t\t\t\t\r\n\t\t\t\t\tself.opener.focus()\t\t\t\t\r\n\t\t\t\t\tself.opener.top.location.href='Login_Page.jsp'\r\n\t\t\t\t\t// Q.R. 10-20-08 RATLC00565915 Had to slow down here for 300 milliseconds due to\r\n\t\t\t\t\t// Eclipse's internal browser spawning an infinite number of IE windows on window.close().\r\n\t\t\t\t\twindow.setTimeout(\"window.close();\",300);  \r\n\t\t\t\t\t\r\n\t\t\t\t}\r\n\t\t\t\telse\r\n\t\t\t\t\twindow.top.location.href='Login_Page.jsp'\r\n\t\t\t}\r\n\r\n\t\t// -->".toCharArray();
	private static final char[] _jsp_string5 = "\r\n\t\t</script>\r\n\t<body onLoad=\"ShowLoginPage()\">\r\n\t</body>\r\n</html>\r\n".toCharArray();
	private static final char[] _jsp_string6 = "\r\n\t\t\t<html>\r\n\t\t\t\t<head>\r\n\t\t\t\t\t<script language=\"JavaScript\">\r\n\t\t\t\t\t".toCharArray();
	/**
	 * The redirect script for ordinary pages is split here. The escaped query string from
	 * escapeForScript is printed between this text and _jsp_string8, so it lands inside the
	 * single-quoted location string, directly after 'Login_Page.jsp'.
	 */
	private static final char[] _jsp_string7 = "<!--\r\n\t\t\t\t\t\tfunction ShowLoginPage() {\r\n\t\t\t\t\t\t\twindow.top.location.href='Login_Page.jsp".toCharArray();
	private static final char[] _jsp_string8 = "'\r\n\t\t\t\t\t\t}\r\n\t\t\t\t\t// -->\r\n\t\t\t\t\t</script>\r\n\t\t\t\t<body onLoad=\"ShowLoginPage()\">\r\n\t\t\t\t</body>\r\n\t\t\t</html>\r\n".toCharArray();
	private static final char[] _jsp_string9 = "\r\n\r\n".toCharArray();
	private static final char[] _jsp_string10 = "\r\n\t\t\r\n".toCharArray();
	private static final char[] _jsp_string11 = " \r\n".toCharArray();
	private static final char[] _jsp_string12 = "\r\n\r\n\r\n".toCharArray();
	private static final char[] _jsp_string13 = "\r\n\r\n\r\n\r\n\r\n".toCharArray();
	private static final char[] _jsp_string14 = "\r\n<html>\r\n\t<head>\r\n\t\t".toCharArray();
	private static final char[] _jsp_string15 = "<!-- Meta header which sets the character encoding for browser -->".toCharArray();
	private static final char[] _jsp_string16 = "\r\n<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">".toCharArray();
	private static final char[] _jsp_string17 = "\r\n\t\t".toCharArray();
	private static final char[] _jsp_string18 = "\r\n<LINK \r\n    REL=\"StyleSheet\" \r\n    TYPE=\"text/css\" \r\n    HREF=\"Style_Main.css\">\r\n".toCharArray();
	private static final char[] _jsp_string19 = "\r\n\t</head>\r\n\t<body>\r\n\t\t".toCharArray();
	private static final char[] _jsp_string20 = "\r\n\t\t\r\n\t\t\r\n\t\t<center>\r\n\t\t\t<form name=\"DocSynchronize_Page\" id=\"DocSynchronize_Page\" action=\"DocSynchronize_Page.jsp\" \" target=\"".toCharArray();
	private static final char[] _jsp_string21 = "\" method=\"post\" >\r\n\t\t\t\t".toCharArray();
	private static final char[] _jsp_string22 = "\r\n\t\t\t\t".toCharArray();
	private static final char[] _jsp_string23 = "\r\n\t\t\t\t<table width=\"95%\" border=\"0\">\r\n\t\t\t\t\r\n\t\t".toCharArray();
	private static final char[] _jsp_string24 = "\r\n\t\t\t".toCharArray();
	private static final char[] _jsp_string25 = "\t\t\t\r\n\t\t\t\t<tr><td align=\"center\" valign=\"top\" colspan=\"3\"  width=\"100%\"><font class=\"DocError\">".toCharArray();
	private static final char[] _jsp_string26 = "</font></td></tr>\r\n\t\t\t".toCharArray();
	private static final char[] _jsp_string27 = "\r\n\t\t\t\t\t<tr><td align=\"left\" valign=\"top\" colspan=\"3\"><font class=\"SectionHeading\">".toCharArray();
	private static final char[] _jsp_string28 = "</font></td></tr>\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string29 = "\" align=\"left\" valign=\"top\">&nbsp;                  </td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string30 = "\" align=\"left\" valign=\"top\"><font class=\"Label\">".toCharArray();
	private static final char[] _jsp_string31 = "</font></td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string32 = "\" align=\"left\" valign=\"top\">".toCharArray();
	private static final char[] _jsp_string33 = "</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string34 = "\" align=\"left\" valign=\"top\">&nbsp;</td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string35 = "</font></td>\r\n\t\t\t\t\t\t<td nowrap width=\"".toCharArray();
	private static final char[] _jsp_string36 = "</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t<tr><td colspan=\"3\">&nbsp;</td></tr>\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td align=\"left\" valign=\"top\" colspan=\"3\"><font class=\"SectionHeading\">".toCharArray();
	private static final char[] _jsp_string37 = "</font></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t".toCharArray();
	private static final char[] _jsp_string38 = "\r\n\t\t\t\t\t<tr><td colspan=\"3\">&nbsp;</td></tr>\r\n\t\t\t\t\t<tr><td align=\"left\" valign=\"top\" colspan=\"3\"><font class=\"SectionHeading\">".toCharArray();
	private static final char[] _jsp_string39 = "</font></td></tr>\r\n\t\t\t\t\t".toCharArray();
	private static final char[] _jsp_string40 = "\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string41 = "\" align=\"left\" valign=\"top\">&nbsp;</td>\r\n\t\t\t\t\t\t<td colspan=\"2\" align=\"left\" valign=\"top\">\r\n\t\t\t\t\t\t\t".toCharArray();
	private static final char[] _jsp_string42 = "\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t".toCharArray();
	private static final char[] _jsp_string43 = "\r\n\t\t\t\t\t".toCharArray();
	private static final char[] _jsp_string44 = "\r\n\t\t\t\t\t<tr><td colspan=\"3\">&nbsp;</td></tr>\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td colspan=\"2\" align=\"left\" valign=\"top\">&nbsp;</td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string45 = "\" align=\"left\" valign=\"top\">\r\n\t\t\t\t\t\t\t".toCharArray();
	private static final char[] _jsp_string46 = "\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t<tr><td colspan=\"3\">&nbsp;</td></tr>\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td colspan=\"2\" align=\"left\" valign=\"top\">&nbsp;</td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string47 = "\r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td colspan=\"2\" align=\"left\" valign=\"top\">&nbsp;</td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string48 = "\r\n\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t<td colspan=\"2\" align=\"left\" valign=\"top\">&nbsp;</td>\r\n\t\t\t\t\t\t<td width=\"".toCharArray();
	private static final char[] _jsp_string49 = "\" align=\"left\" valign=\"top\">\r\n\t\t\t\t\t\t\t<input  type=\"SUBMIT\" name=\"SUBMIT\" value=\"".toCharArray();
	private static final char[] _jsp_string50 = "\" > \r\n\t\t\t\t\t\t</td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t</table>\r\n\t\t\t\t</form>\r\n\t\t</center>\r\n\t\t".toCharArray();
	private static final char[] _jsp_string51 = "\r\n\t</body>\r\n</html>\r\n".toCharArray();

	public String getVersionInformation() {
		return _jspx_classVersion;
	}

	public boolean isDebugClassFile() {
		return _jspx_isDebugClassFile;
	}


/**
 * True when the request URI contains any of five markers: Browser, Popup or one of three control
 * page names. Such windows get the opener-aware login script. The test is a plain indexOf, so it
 * is case-sensitive and can match anywhere in the path.
 */
private static boolean isPopup(	HttpServletRequest request )
{
	String strURL = request.getRequestURI();
   if ( strURL.indexOf("Browser") != -1       ||
        strURL.indexOf("Popup")   != -1       || 
        strURL.indexOf("ReqCreateFromAM_Ctl") != -1 ||
        strURL.indexOf("ReqTabbedProp_Ctl") != -1 ||
        strURL.indexOf("CQIntHandler_Ctl") != -1)
     {
       return true;
     }
   else
     {
       return false;
     }
}

/**
 * Menu pages are recognised by "_Menu.jsp" appearing anywhere in the URI. The login handling
 * excludes them from the request-page bookkeeping and sends them the generic script.
 */
private static boolean isMenu(HttpServletRequest request)
{
	String strURL = request.getRequestURI();
	 
   if ( strURL.indexOf("_Menu.jsp") != -1     )
     {
       return true;
     }
   else
     {
       return false;
     }
}

/**
 * Control pages, whose URI contains "_Ctl.jsp", are forwarded on the server to Login_Page.jsp
 * instead of receiving a redirect script.
 */
private static boolean isCtl(HttpServletRequest request)
{
	String strURL = request.getRequestURI();
	 
   if ( strURL.indexOf("_Ctl.jsp") != -1     )
     {
       return true;
     }
   else
     {
       return false;
     }
}

/**
 * Requests to PackageExplorer_Page.jsp are handled like popups and menus by the login handling and
 * get the generic login script.
 */
private static boolean isPkgExplorerNonDisplay(HttpServletRequest request)
{
	String strURL = request.getRequestURI();
	
	if ( strURL.indexOf("PackageExplorer_Page.jsp")!=-1 )	 
		return true;
	else
		return false;
}
 
/**
 * True for the main frame page, or for any query string containing "Export". The query string is
 * null-checked first, so a URI without parameters matches only on MainFrame.jsp.
 */
private static boolean isNotValid(HttpServletRequest request)
{
	String strURL = request.getRequestURI();
	String strQueryString = request.getQueryString();
	return strURL.indexOf("MainFrame.jsp") != -1 || (strQueryString != null && strQueryString.indexOf("Export")!=-1); 
 }


/**
 * request.getCookies returns null when the request carries no cookies; the loop then throws, and
 * the catch turns that into false. Only the cookie name is tested and its value is ignored, unlike
 * the value check made for logged-in users.
 */
private static boolean isOnlineDocRequest(HttpServletRequest request)
{
  try {
		Cookie[] cookies=request.getCookies();
        for (int i=0; i < cookies.length; i++)          {
            if (cookies[i].getName().equals("OnlineDocRequest")) {
                return true; 
            }
        }
    }
    catch(Exception e) {
		return false;
	}
    return false;
	
}

/**
 * Both helpers delegate to the ServGetParams bean stored in session scope under s_svGetParams.
 * They may only be called after _jspService has created that bean, because before that the lookup
 * returns null.
 */
private static String getParameter( PageContext pageContext, String sParamName)
{
    ServGetParams l_svGetParams = (ServGetParams)pageContext.getAttribute("s_svGetParams",PageContext.SESSION_SCOPE);	
	return l_svGetParams.getParameter(pageContext,sParamName);
}
private static String[] getParameterValues( PageContext pageContext, String sParamName)
{
    ServGetParams l_svGetParams = (ServGetParams)pageContext.getAttribute("s_svGetParams",PageContext.SESSION_SCOPE);	
	return l_svGetParams.getParameterValues(pageContext,sParamName);
}		 

// escapes a value so it can be placed inside a single quoted JavaScript string
private static String escapeForScript(String sValue)
{
	StringBuffer l_sbBuffer = new StringBuffer();
	for (int i = 0; i < sValue.length(); i++)
	{
		char c = sValue.charAt(i);
		if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20)
		{
			String sHex = Integer.toHexString(c);
			l_sbBuffer.append('\\').append('u');
			for (int j = sHex.length(); j < 4; j++)
			{
				l_sbBuffer.append('0');
			}
			l_sbBuffer.append(sHex);
		}
		else
		{
			l_sbBuffer.append(c);
		}
	}
	return l_sbBuffer.toString();
}

/**
 * Widths of the three columns of the confirmation table, 98% in total: a narrow indent, the label
 * column and the value column. The two row helpers below use the first width for their indent
 * cell.
 */
private final static String pc_sColWidth1 = "3%";
private final static String pc_sColWidth2 = "15%";
private final static String pc_sColWidth3 = "80%";
/**
 * The tag and text are inserted without encoding, so callers pass HTML-encoded values, as phase 1 does.
 */
private static String getHTMLDisplayUpdatedReq( String sReqTag, String sReqText)
{
	// Builds one table row: an indent cell at the first column width, then a cell spanning the
	// other two columns that holds the tag in a colored font, a non-breaking space and the text.
	StringBuffer l_sbBuffer = new StringBuffer();

	l_sbBuffer.append("<tr><td width=\"");
	l_sbBuffer.append(pc_sColWidth1);
	l_sbBuffer.append("\" align=\"left\" valign=\"top\">&nbsp;</td>");
	l_sbBuffer.append("<td colspan=\"2\" align=\"left\" valign=\"top\">");
	l_sbBuffer.append("<font face=\"Verdana, Arial, Helvetica, sans-serif\" point-size=\"10\" color=\"#336699\">");
	l_sbBuffer.append(sReqTag);
	l_sbBuffer.append("</font>&nbsp;");
	l_sbBuffer.append(sReqText);
	l_sbBuffer.append("</td></tr>");

	return l_sbBuffer.toString();
	

}

/**
 * The resource text is wrapped in literal angle brackets written as &lt; and &gt;.
 */
private static String getHTMLNoneChangedRow(PageContext pageContext)
{   
	
	// Reads the resource bean from application scope. _jspService stores it there under
	// g_bnResource, so this helper works only after that setup has run.
	BeanResource l_bnResource = (BeanResource)pageContext.getAttribute( "g_bnResource",PageContext.APPLICATION_SCOPE );		
	
	StringBuffer l_sbBuffer = new StringBuffer();
	
	l_sbBuffer.append("<tr><td width=\"");
	l_sbBuffer.append(pc_sColWidth1);
	l_sbBuffer.append("\" align=\"left\" valign=\"top\">&nbsp;</td>");
		l_sbBuffer.append("<td colspan=\"2\" align=\"left\" valign=\"top\">");
	l_sbBuffer.append("&lt;");
	l_sbBuffer.append(l_bnResource.resStr(130000));
		l_sbBuffer.append("&gt;</td></tr>");
		
	return l_sbBuffer.toString();
		

}

private static void  restoreOriginalDoc( File fOriginalDoc,File fBackUpDoc, ServRedir p_svRedir, BeanTrace l_bnTrace, String DocURL, FileLock l_FileLock, BeanResource l_bnResource)
{
try{
		// The original file must be gone before the backup can be renamed onto it. If it still
		// exists and cannot be deleted, an error is shown and the method returns with the backup
		// untouched.
		if( fOriginalDoc.exists())
		{
			l_bnTrace.trace("DocSynchronize_Page.jsp: Original doc already exists, so try to delete it");
			l_bnTrace.outputTraces();
			if ( !fOriginalDoc.delete() )
				{
					l_bnTrace.trace("DocSynchronize_Page.jsp: Unsuccessful in deleting the original file, so that we can rename the back up file to original file");
					l_bnTrace.outputTraces();
					p_svRedir.showError(l_bnResource.resStr(130019)	+ "<br>" + l_bnResource.resStr(130020),DocURL);
					return;
				}
		}
		else
		{
			l_bnTrace.trace("DocSynchronize_Page.jsp: Original doc doesn't exists, so no need to delete");
			l_bnTrace.outputTraces();
		}
	
		// The lock on the backup file is released before the rename; the ~bk-to-BAK step of
		// phase 2 uses the same order. The lock parameter is set to null only locally, so the caller's
		// reference still points at the released lock.
		l_bnTrace.trace("DocSynchronize_Page.jsp: Trying to release the lock of back up file in restoreOriginalFile()");
		l_bnTrace.outputTraces();
		try
		{
			if( l_FileLock != null)
			{
				l_FileLock.release();
				l_FileLock = null;
				
			}
		}
		catch (Exception e)
		{
			l_bnTrace.trace("DocSynchronize_Page.jsp: Exception occured in BringOnlineConf_Ctl.jsp while release of lock in restoreOriginalFile(): " + e);
			l_bnTrace.outputTraces();
			
		}
		l_bnTrace.trace("DocSynchronize_Page.jsp: lock of back up file released in restoreOriginalFile()");
		
		//now the original file is gone, try to rename the back up to the original file
		
		l_bnTrace.trace("DocSynchronize_Page.jsp: Trying to rename the back up file to original file");
		l_bnTrace.outputTraces();
		// File.renameTo reports failure by returning false rather than throwing, so the result is
		// checked. On failure the document exists only as the backup file and a three-part error
		// message is shown.
		if ( !fBackUpDoc.renameTo( fOriginalDoc) )
		{
			//unable to rename the back up to original.
				l_bnTrace.trace("DocSynchronize_Page.jsp: Unsuccessful in renaming the ~bk to original doc");
				l_bnTrace.outputTraces();
				p_svRedir.showError(l_bnResource.resStr(130021) + "<BR>" +
				l_bnResource.resStr(130022) + "<BR>" +
				l_bnResource.resStr(130023) ,DocURL );
			return;
		}
		else	//restored succesfully
		{
			//set to read only
			l_bnTrace.trace("DocSynchronize_Page.jsp: Restored original file, so try to set it to read only");
	
			l_bnTrace.outputTraces();
			// After a successful restore the document is set read-only; the return value of
			// setReadOnly is not checked.
			fOriginalDoc.setReadOnly(); 
			l_bnTrace.trace("DocSynchronize_Page.jsp: Original file got set to read only");
		
			l_bnTrace.outputTraces();
		}
		
	}
	catch(Exception e)
	{
		// Exceptions from the steps above are caught here and reported through showError, with the
		// exception text appended to the resource message.
		l_bnTrace.trace("DocSynchronize_Page.jsp: Exception occured while restoring the original doc: " + e);
		l_bnTrace.outputTraces();
		p_svRedir.showError(l_bnResource.resStr(130024) + e,DocURL);
		
	}	
}	


/**
 * Collects a DELETE element for the parent and then, depth first, for each of its children. Child
 * relationships are read with 1-based indexes. Example: parent bookmark B1 with child B2 gives
 * "&LT;DELETE BookMark=&QUOT;B1&QUOT;/&GT;&LT;DELETE BookMark=&QUOT;B2&QUOT;/&GT;". The recursion
 * goes as deep as the child hierarchy.
 */
private static String getChildrenBookmarks(Requirement oParentReq) throws Exception
{
	// The bookmark is wrapped in escaped markup (&LT;, &QUOT;, &GT;) because the result is spliced
	// into the response XML text, which uses the same escaped form for its own tags.
	String sBooksMarks = "&LT;DELETE BookMark=&QUOT;" + oParentReq.getBookmark() + "&QUOT;/&GT;";

	Relationships oRelships= new Relationships(oParentReq.getChildren());
	for (int i=1;i<=oRelships.getCount(); i++)
	{
		// Each relationship's destination requirement is treated as the child and recursed into.
		// No set of visited requirements is kept, so the recursion stops only at requirements
		// without children.
		Relationship oRel = new Relationship(oRelships.getItem(new Integer(i) ,2));
		Requirement oChildReq = new Requirement(oRel.getDestinationRequirement(0));
		sBooksMarks += getChildrenBookmarks(oChildReq);
	}
	return sBooksMarks;
}

/**
 * Returns the parent key and all descendant keys in depth-first order, each followed by a comma.
 * Example: key 10 with child 11 gives "10,11,". The caller in phase 2 strips the last comma.
 */
private static String getChildrenKeys(Requirement oParentReq) throws Exception
{
	// The caller concatenates the results for several deleted tags. A requirement reachable from
	// two listed tags, such as a listed child of a listed parent, therefore appears twice.
	String sKeys = oParentReq.getKey() + ",";

	Relationships oRelships= new Relationships(oParentReq.getChildren());
	for (int i=1;i<=oRelships.getCount(); i++)
	{
		Relationship oRel = new Relationship(oRelships.getItem(new Integer(i) ,2));
		Requirement oChildReq = new Requirement(oRel.getDestinationRequirement(0));
		sKeys += getChildrenKeys(oChildReq);
	}
	return sKeys;
}
													 			
 /**
  * Included page fragments this page depends on, each entry being a path and modification stamps
  * joined by ^; returned by getDependants.
  */
 private static java.lang.String[] _jspx_dependants = {
   "/SvcHeaderThreadSafe.jsp^1242231268000^Wed May 13 12:14:28 EDT 2009",
   "/SvcCheckLogin.jsp^1242231284000^Wed May 13 12:14:44 EDT 2009",
   "/SvcCommonObjectsThreadSafe.jsp^1242231222000^Wed May 13 12:13:42 EDT 2009",
   "/SvcEnumRequest.jsp^1242231414000^Wed May 13 12:16:54 EDT 2009",
   "/SvcHelp.jsp^1242231107000^Wed May 13 12:11:47 EDT 2009",
   "/SvcRPXObjectsThreadSafe.jsp^1242231164000^Wed May 13 12:12:44 EDT 2009",
   "/SvcHTMLHeader.jsp^1242231356000^Wed May 13 12:15:56 EDT 2009",
   "/SvcStyleMain.jsp^1242231320000^Wed May 13 12:15:20 EDT 2009"};
 
/**
 * Handles every request. A logged-in session runs the shared setup and then phase 1 or phase 2, as
 * chosen by the Phase parameter. Otherwise the request is forwarded or answered with a login
 * redirect script. Each path ends with a return inside the try, and the finally releases the page
 * context.
 */
public void _jspService(HttpServletRequest request, HttpServletResponse response)
	  throws IOException, ServletException
{
JspFactory _jspxFactory = null;
PageContext pageContext = null;
HttpSession session = null;
ServletContext application = null;
JspWriter out = null;
Object page = this;
JspWriter _jspx_out = null;
  try {
    // The page context is created with session support, an 8192-character buffer and autoflush.
    // _jspx_out keeps the writer so the Throwable handler can clear its buffer.
    _jspxFactory = JspFactory.getDefaultFactory();
    response.setContentType("text/html");
    pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
    application = pageContext.getServletContext();
    pageContext.getServletConfig();
    session = pageContext.getSession();
    out = pageContext.getOut();
    _jspx_out = out;

   // setting this here makes the post_data parameters available in service headers
    response.setContentType("text/html;charset=UTF-8"); 
    request.setCharacterEncoding("UTF-8");

   // Internet Explorer gets "no-cache", all other browsers get "no-store".
   String l_sUserAgent=request.getHeader("USER-AGENT");
 		if  ( (l_sUserAgent != null ) && ( l_sUserAgent.indexOf("MSIE")  != -1) ) {
            response.setHeader("CACHE-CONTROL", "NO-CACHE");
        } else {
            response.setHeader("CACHE-CONTROL", "NO-STORE");
        }
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
        
   //Check if the user is logged in.
     Boolean l_bLoggedIn = (Boolean)session.getAttribute("s_bLogin");
     // Only a Boolean TRUE in s_bLogin counts as logged in; a missing attribute leads to the login
     // handling at the end of the page.
     if ((l_bLoggedIn != null) && l_bLoggedIn.booleanValue())
     {
  out.write(_jsp_string9);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string9);
  out.write(_jsp_string1);

    //declare the vars
	BeanApplication l_bnApplication ;	//g_bnApplication
    BeanResource l_bnResource ;			//g_bnResource
	BeanTrace l_bnTrace; 				//p_bnTrace
    BeanHTMLUtils l_bnHTMLUtils ;		//s_bnHTMLUtils
    ServRedir l_svRedir; 				//p_svRedir
    ServRefresh l_svRefresh;			//s_svRefresh
    ServSession l_svSession;			//s_svSession
    ServGetParams l_svGetParams;		//s_svGetParams
    ServTabbedReqProps l_svTabbedReqProps;		//s_svTabbedReqProps	
	ServLocation  l_svLocation;			//p_svLocation 
	BeanMainFrame l_bnMainFrame;     		//s_bnMainFrame
	ServCookies l_svCookies;                //p_svCookies
	BeanHelp l_bnHelp;						//g_bnHelp
//...........................................................................
// get application ref
//...........................................................................
   synchronized(application) {
     l_bnApplication = (BeanApplication)pageContext.getAttribute( "g_bnApplication",PageContext.APPLICATION_SCOPE );
     if (l_bnApplication == null) {
   		l_bnApplication = new BeanApplication();
        pageContext.setAttribute("g_bnApplication", l_bnApplication, PageContext.APPLICATION_SCOPE);
     } 
   }
  out.write(_jsp_string1);
//...........................................................................
// get resource ref
//...........................................................................
 synchronized(application) {
    l_bnResource = (BeanResource)pageContext.getAttribute( "g_bnResource",PageContext.APPLICATION_SCOPE );
    if ( l_bnResource==null ) {
		l_bnResource=new BeanResource();
		pageContext.setAttribute( "g_bnResource",l_bnResource, PageContext.APPLICATION_SCOPE );
	}
  } 
  out.write(_jsp_string1);
//...........................................................................
// get trace ref
//...........................................................................
  synchronized(pageContext) {
 		// Page scope lives only for this request, so this lookup always misses and a fresh trace
 		// bean is made each time. The same holds for the redirect, tabbed-property, location,
 		// upload and util objects below.
 		l_bnTrace = (BeanTrace)pageContext.getAttribute("p_bnTrace", PageContext.PAGE_SCOPE);
  		if (l_bnTrace==null) {
  			l_bnTrace = new BeanTrace();
			pageContext.setAttribute("p_bnTrace", l_bnTrace, PageContext.PAGE_SCOPE);  
    }
  }
  out.write(_jsp_string1);
//...........................................................................
// get HTMLUtils ref
//...........................................................................
 synchronized(session) {
    l_bnHTMLUtils = (BeanHTMLUtils)pageContext.getAttribute( "s_bnHTMLUtils",PageContext.SESSION_SCOPE );
    if ( l_bnHTMLUtils==null ) {
		l_bnHTMLUtils=new BeanHTMLUtils();
		pageContext.setAttribute("s_bnHTMLUtils",l_bnHTMLUtils,PageContext.SESSION_SCOPE );
	}
 }
  out.write(_jsp_string1);
//...........................................................................
// get svRedir ref
//...........................................................................
 synchronized(pageContext) {
	l_svRedir = (ServRedir)pageContext.getAttribute("p_svRedir", PageContext.PAGE_SCOPE);
  	if (l_svRedir==null) {
  		l_svRedir = new ServRedir();
		pageContext.setAttribute("p_svRedir", l_svRedir, PageContext.PAGE_SCOPE);  		
	}
 }
  out.write(_jsp_string1);
//...........................................................................
// get refreshServlet ref
//...........................................................................
	synchronized(session) {
 	    l_svRefresh = (ServRefresh)pageContext.getAttribute( "s_svRefresh",PageContext.SESSION_SCOPE );
 		if ( l_svRefresh==null ) {
  		 	l_svRefresh=new ServRefresh();
   			pageContext.setAttribute( "s_svRefresh",l_svRefresh,PageContext.SESSION_SCOPE );
		}
	}
  out.write(_jsp_string1);
//...........................................................................
// get Session servlet ref
//...........................................................................
  synchronized(session) {
 	    l_svSession = (ServSession)pageContext.getAttribute( "s_svSession",PageContext.SESSION_SCOPE );
 		if ( l_svSession==null ) {
  			l_svSession=new ServSession();
		    pageContext.setAttribute( "s_svSession",l_svSession,PageContext.SESSION_SCOPE );
		}
  }		
  out.write(_jsp_string1);
//...........................................................................
// get GetParams servlet ref
//...........................................................................
 synchronized(session) {
 		l_svGetParams = (ServGetParams)pageContext.getAttribute("s_svGetParams",PageContext.SESSION_SCOPE  );
 		if ( l_svGetParams==null ) {
 	 		l_svGetParams=new ServGetParams();
	    pageContext.setAttribute( "s_svGetParams",l_svGetParams,PageContext.SESSION_SCOPE );		
	}
  }
  out.write(_jsp_string1);
//...........................................................................
// get TabbedReqProps servlet ref
//...........................................................................
	synchronized(pageContext) {
    	l_svTabbedReqProps = (ServTabbedReqProps)pageContext.getAttribute( "s_svTabbedReqProps",PageContext.PAGE_SCOPE );
    	if ( l_svTabbedReqProps==null )
   		{
			l_svTabbedReqProps=new ServTabbedReqProps();
	   		pageContext.setAttribute( "s_svTabbedReqProps",l_svTabbedReqProps,PageContext.PAGE_SCOPE );
		}
    }
  out.write(_jsp_string1);
//...........................................................................
// get Location servlet ref
//...........................................................................
  synchronized(pageContext) {
	l_svLocation = (ServLocation)pageContext.getAttribute("p_svLocation", PageContext.PAGE_SCOPE);
  	if (l_svLocation==null) {
  		l_svLocation = new ServLocation();
		pageContext.setAttribute("p_svLocation", l_svLocation, PageContext.PAGE_SCOPE);  		
	}
  }	
  out.write(_jsp_string1);
//...........................................................................
// get MainFrame servlet ref
//...........................................................................
   synchronized(session) {
		l_bnMainFrame= (BeanMainFrame)pageContext.getAttribute("s_bnMainFrame",PageContext.SESSION_SCOPE);
		if(l_bnMainFrame==null)		
		{
			l_bnMainFrame=new BeanMainFrame();
			pageContext.setAttribute("s_bnMainFrame",l_bnMainFrame,PageContext.SESSION_SCOPE);
		}
	}
  out.write(_jsp_string1);
//...........................................................................
// get Cookies ref
//...........................................................................
 synchronized(session) {
    // Stored in session scope under p_svCookies, so one instance serves all requests of the
    // session.
    l_svCookies = (ServCookies)pageContext.getAttribute("p_svCookies",PageContext.SESSION_SCOPE);			
    if(l_svCookies==null)
	    {l_svCookies=new ServCookies();
         pageContext.setAttribute("p_svCookies",l_svCookies,PageContext.SESSION_SCOPE);
        } 
 }
  out.write(_jsp_string9);
  out.write(_jsp_string1);
  out.write(_jsp_string10);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string11);
  out.write(_jsp_string9);
  out.write(_jsp_string1);
  out.write(_jsp_string9);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
//...........................................................................
// get help ref
//...........................................................................
synchronized(application) {
    l_bnHelp = (BeanHelp)pageContext.getAttribute( "g_bnHelp",PageContext.APPLICATION_SCOPE );
    if ( l_bnHelp==null ) {
		l_bnHelp=new BeanHelp();
		pageContext.setAttribute( "g_bnHelp",l_bnHelp, PageContext.APPLICATION_SCOPE );
	}
 }
  out.write(_jsp_string1);

//...........................................................................
// make sure help has resources setup and available
//...........................................................................

  if ( !l_bnHelp.getInitialized() ) {
		l_bnHelp.initialize( l_bnResource ) ;
  }
  
  if ( !l_bnHelp.getInitialized() ) {
		l_bnTrace.trace("SvcHelp: BeanHelp is not initialized since BeanResource is not initialized yet.");
  }
  // install the environment for the bean class 
  l_bnHelp.setServletContext( application );
  l_bnHelp.setShowTraces( l_bnTrace.getShowTraces() );
  out.write(_jsp_string9);
  out.write(_jsp_string1);

	// Session beans are rebound to the current servlet context and session on each request; the
	// trace bean here is the fresh page-scope one.
	l_bnHTMLUtils.setServletContext( application );
	l_bnHTMLUtils.setSession( session );
	l_bnTrace.setServletContext( application );
	l_bnTrace.setSession( session );
	l_bnMainFrame.setServletContext( application );
	l_bnMainFrame.setSession( session );

	//..................................................
	// Read the trace level, kept in the session
		String l_sLog =(String)session.getAttribute("log");

		if ( l_sLog==null ) {
			l_sLog = getParameter(pageContext, "log") ;	
			session.setAttribute("log",l_sLog);
		}
		
		// Any positive number turns traces on: log=3 gives true, while log=0 or a negative value
		// gives false. A non-numeric value throws, is ignored, and leaves the trace bean's own
		// setting in place.
		if ( l_sLog != null) {
				try {
					l_bnTrace.setShowTraces(  (0<Integer.parseInt(l_sLog) ) );
				}
				catch (Exception e) {
				}
		}

				
		// set trace flag in all beans regardless of how they're initialized
		l_bnApplication.setShowTraces( l_bnTrace.getShowTraces() );
		l_bnResource.setShowTraces( l_bnTrace.getShowTraces() );
		l_svLocation.setShowTraces( l_bnTrace.getShowTraces() );
		l_svRedir.setShowTraces( l_bnTrace.getShowTraces() );
		l_bnHTMLUtils.setShowTraces( l_bnTrace.getShowTraces() );
		l_svRefresh.setShowTraces( l_bnTrace.getShowTraces() );
		l_svSession.setShowTraces( l_bnTrace.getShowTraces() );
		l_svGetParams.setShowTraces( l_bnTrace.getShowTraces() );
		l_svTabbedReqProps.setShowTraces( l_bnTrace.getShowTraces() );
		l_bnMainFrame.setShowTraces(l_bnTrace.getShowTraces() );
		
	
	
	//initialize l_svRedir first, since it's calling many other objects in one step	
		if ( !l_svRedir.getInitialized() ) {
			l_bnTrace.trace("SvcCommonObjects: p_svRedir is not initialized");
			l_svRedir.initialize( pageContext ) ;				
		} else {
			l_svRedir.setPageContext( pageContext ) ;
			l_bnTrace.trace("SvcCommonObjects: p_svRedir is initialized; reset page context");
		}
	out.print( l_bnTrace.outputTraces() ) ;
	out.print( l_svRedir.outputTraces() ) ;

	  // The first request after startup configures the application bean from config.txt under
	  // WEB-INF/classes of the deployed root; a root of /srv/app becomes
	  // /srv/app/WEB-INF/classes/config.txt once a separator is appended. A missing or unreadable
	  // file ends the request with an error. A failing initialize is only traced, and the page
	  // continues.
	  if ( !l_bnApplication.getInitialized() ) {
		l_bnTrace.trace("SvcCommonObjects: g_bnApplication is not initialized!");
		// get the application context name
		String sRoot =  pageContext.getServletContext().getRealPath("/" );
		// Location of the config file
		if ( ! sRoot.endsWith( File.separator ) ) sRoot = sRoot + File.separator;
		sRoot += "WEB-INF" + File.separator + "classes" + File.separator + "config.txt";

		l_bnTrace.trace("SvcCommonObjects: config.txt is located at: "+ sRoot);
						
		File l_origFile=new File( sRoot );
		if ( (l_origFile.exists()==false)|| (l_origFile.canRead()==false) )
		{
			l_svRedir.trace( "SvcCommonObjects: config.txt does not exist or can't be read: " + sRoot );
			l_svRedir.showError( "The RequisiteWeb configuration file could not be read: " + sRoot, "Login_Page.jsp" ) ;
			out.print( l_bnTrace.outputTraces() ) ;
			out.print( l_svRedir.outputTraces() ) ;	
			return;
		}

			try {
				// attempt to initialize 		
			    l_bnApplication.setServletContext( application );		
				l_bnApplication.initialize( sRoot ) ;
				l_bnApplication.setBrowserBaseCaption("RequisiteWeb");
				l_bnTrace.trace("SvcCommonObjects: initialized g_bnApplication");
			}
			catch (Exception e1) {
				l_bnApplication.trace( "SvcCommonObjects: failed to initialize g_bnApplication: " + e1 );
			}
	  }
	// if init failed or succeeded, print out traces here
	out.print( l_bnTrace.outputTraces() ) ;
	out.print( l_bnApplication.outputTraces() ) ;

	  // The resource bean needs the locale language and country from the application bean, so it
	  // must be initialized after the application bean. A failure is only traced.
	  if ( !l_bnResource.getInitialized() ) {
		l_bnTrace.trace("SvcCommonObjects: g_bnResource is not initialized");
			  	      	
			try {
				l_bnResource.setServletContext( application );		
				l_bnResource.initialize( new Locale(l_bnApplication.getLocaleLanguage(),l_bnApplication.getLocaleCountry()) ) ; 
			}
			catch (Exception e1) {
			l_bnResource.trace( "SvcCommonObjects: failed to initialize g_bnResource: " + e1 );
		}
	}
	  out.print( l_bnTrace.outputTraces() ) ;
	  out.print( l_bnResource.outputTraces() ) ;
	  if ( !l_svRefresh.getInitialized() ) {
		l_bnTrace.trace("SvcCommonObjects: s_svRefresh is not initialized");
    	l_svRefresh.initialize( pageContext ) ;
	}
	else {
		l_svRefresh.setPageContext(pageContext);
		l_bnTrace.trace("SvcCommonObjects: s_svRefresh is initialized; reset page context");
	}	
	  out.print( l_bnTrace.outputTraces() ) ;
	  out.print( l_svRefresh.outputTraces() ) ;

	  if ( !l_svSession.getInitialized() ) {
		l_bnTrace.trace("SvcCommonObjects: s_svSession is not initialized");
    	l_svSession.initialize( pageContext ) ;
	}
	else {
		l_svSession.setPageContext(pageContext);
		l_bnTrace.trace("SvcCommonObjects: s_svSession is initialized; reset page context");
	}	
	  out.print( l_bnTrace.outputTraces() ) ;
	  out.print( l_svSession.outputTraces() ) ;

	if ( !l_bnHTMLUtils.getInitialized() ) {
		l_bnTrace.trace("SvcCommonObjects: s_bnHTMLUtils is not initialized");
		l_bnHTMLUtils.setServletContext( application );
		l_bnHTMLUtils.setSession( session );
		l_bnHTMLUtils.initialize() ;
	}
	  out.print( l_bnTrace.outputTraces() ) ;
	  out.print( l_bnHTMLUtils.outputTraces() ) ;


	  // The location helper is initialized once and afterwards only rebound to this request's page
	  // context, like the refresh and session helpers above.
	  if ( !l_svLocation.getInitialized() ) {
	    l_svLocation.initialize( pageContext ) ;
	}
	else {
		l_svLocation.setPageContext(pageContext);		
	}
	  // the parameter servlet is set up once, then given the context of each page
	  if ( !l_svGetParams.getInitialized() ) {
	    l_svGetParams.initialize( pageContext ) ;
	}
	else {
		l_svGetParams.setPageContext(pageContext);
	}
	
	if( !l_svTabbedReqProps.getInitialized() )
	
	{
		l_svTabbedReqProps.initialize(pageContext);		
	}
	else{
		//otherwise just reset the page context
		l_svTabbedReqProps.setPageContext(pageContext);
	}
	
	// On the first request of a session the main frame bean is only initialized; later requests
	// instead report the content-frame hit to it, together with the help bean.
	if( !l_bnMainFrame.getInitialized() )
	{
		l_bnMainFrame.initialize();
	}
	else{
		//tell the main frame that we are hitting the content frame.		
		l_bnMainFrame.processContentFrame(request,l_bnHelp);
	}
	
	if ( !l_svCookies.getInitialized() ) {
	    	l_svCookies.initialize( pageContext ) ;
	    }
	else {
	    	l_svCookies.setPageContext(pageContext);
	    }	
	l_svCookies.setShowTraces( l_bnTrace.getShowTraces() );
	
	  out.print( l_bnTrace.outputTraces() ) ;
	  out.print( l_svLocation.outputTraces() ) ;	
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string9);
  out.write(_jsp_string1);

//	 get RPX specific objects
    RPXPoolManager l_bnRPXPoolMgr ;			//s_bnRPXPoolMgr
    ServProject l_svProj; 						//s_svProj
	ServUser l_svUser;							//s_svUser
	ServPkgExplorer l_svPkgExplorer;			//s_svPkgExplorer

   // One pool manager is shared by the whole application; each phase below asks it for the pool of
   // the session's project file path.
   synchronized(application) {

	  	l_bnRPXPoolMgr = (RPXPoolManager)pageContext.getAttribute("s_bnRPXPoolMgr",PageContext.APPLICATION_SCOPE);

		if (l_bnRPXPoolMgr == null) {	
			l_bnRPXPoolMgr = new RPXPoolManager ();
			pageContext.setAttribute("s_bnRPXPoolMgr",l_bnRPXPoolMgr, PageContext.APPLICATION_SCOPE);
		}  
   }  
  out.write(_jsp_string1);

	//..................................................
	// get session refs    
	synchronized(session) {
	    l_svProj = (ServProject)pageContext.getAttribute( "s_svProj", PageContext.SESSION_SCOPE);
	    if ( l_svProj == null ) {
			l_svProj = new ServProject();
			pageContext.setAttribute("s_svProj",l_svProj, PageContext.SESSION_SCOPE);
	    }
	}
  out.write(_jsp_string1);
	synchronized(session) {
	    	l_svUser = (ServUser)pageContext.getAttribute( "s_svUser" ,PageContext.SESSION_SCOPE );
	    	if ( l_svUser == null ) {
				l_svUser = new ServUser();
				pageContext.setAttribute("s_svUser",l_svUser,PageContext.SESSION_SCOPE);	
	    }
	}
  out.write(_jsp_string1);
	synchronized(session) {
	    	l_svPkgExplorer = (ServPkgExplorer)pageContext.getAttribute("s_svPkgExplorer",PageContext.SESSION_SCOPE);
		if (l_svPkgExplorer == null)		{
		   l_svPkgExplorer = new ServPkgExplorer();
		   pageContext.setAttribute("s_svPkgExplorer",l_svPkgExplorer,PageContext.SESSION_SCOPE);
	    }
	}
  out.write(_jsp_string12);
	//..................................................
	// Finish init of REQWEB servlets; the RPX settings must be readable
		l_bnApplication.getRPXUserID().trim();
		l_bnApplication.getRPXDomain().trim();
		l_bnApplication.getRPXServerName().trim();
		l_bnApplication.getRPXPassword().trim();
		
		l_svProj.setShowTraces( l_bnTrace.getShowTraces() );
		l_svUser.setShowTraces( l_bnTrace.getShowTraces() );
		l_svPkgExplorer.setShowTraces(l_bnTrace.getShowTraces() );

		// The install type must trim to "1" or "2". Any other value, or an exception from the
		// getter, shows an error built from two resource strings and returns before any RPX work.
		// The initial "1" is always either overwritten or bypassed by the catch.
		String sRPXInstallType = "1";
            	
		try{
			sRPXInstallType = l_bnApplication.getRPXInstallType().trim();
			l_bnTrace.trace("SvcRPXObjects: install type: " +sRPXInstallType);
			if( sRPXInstallType.equals("1") || sRPXInstallType.equals("2") ) {
				//nothing
			} else {
				throw new IllegalStateException();
		}
		}catch (Exception e) {
			l_svRedir.showError(l_bnResource.resStr(85500)+l_bnResource.resStr(85303),"");     
			//show trace and get out of the jsp
			out.print( l_svRedir.outputTraces() ) ;
			out.print( l_bnTrace.outputTraces() ) ;
			return;
		}
		out.print( l_bnTrace.outputTraces() ) ;
		// The project, user and package explorer helpers are set up in this order. After each one
		// the traces are printed; if the helper still reports itself uninitialized, the request
		// stops with a trace line and no further output.
		ServReqWebServlet[] svServlets = new ServReqWebServlet[3];
		int svServlets_Index = 0;
		svServlets[svServlets_Index++] = l_svProj;
        svServlets[svServlets_Index++] = l_svUser;
        svServlets[svServlets_Index++] = l_svPkgExplorer;
        for( int svServlets_i = 0; svServlets_i < svServlets.length; svServlets_i++ ) {        
	        ServReqWebServlet svServlet = svServlets[svServlets_i];
			if ( !svServlet.getInitialized() ) {
    				l_bnTrace.trace("SvcRPXObjects: servlet " + svServlets_i + " is not initialized");
				svServlet.initialize( pageContext ) ;				
			} 
			else {
	   			svServlet.setPageContext( pageContext ) ;
				l_bnTrace.trace("SvcRPXObjects: servlet " + svServlets_i + " is initialized; reset page context");
		       	}
			out.print( l_bnTrace.outputTraces() ) ;
   			out.print( svServlet.outputTraces() ) ;
			if ( !svServlet.getInitialized() ) {
    					l_bnTrace.trace("SvcRPXObjects: halting; initialization failed for servlet " + svServlets_i);
           			return;     			
					}
		} //end of svServlets list

		// An online-document request is flagged when the OnlineDocRequest parameter is present
		// with any value, or when the cookie of that name holds "true" in any case. The result is
		// stored in page scope as p_sOnlineDocRequest.
		String sOnlineDocRequest = getParameter( pageContext, "OnlineDocRequest" ) ;
		boolean bOnlineDocRequest = (sOnlineDocRequest != null);			
		
		//Get JSESSIONID if needed
		try
		{
			//Login_Ctl.jsp sets up JSESSIONID itself, so do not set it up in that case
			String sServletPath= request.getServletPath();	
			// The leading slash of the servlet path is dropped, so /Login_Ctl.jsp becomes
			// Login_Ctl.jsp before the search. The JSESSIONID cookie is stored in the session only
			// while that attribute is still absent.
			String ServletPath = sServletPath.substring(1, sServletPath.length());
			if(  ServletPath.indexOf( "Login_Ctl.jsp") ==  -1 && session.getAttribute("s_oJSESSIONID")==null )
			{
				 session.setAttribute("s_oJSESSIONID",  l_svCookies.getReqWebCookie( pageContext,"JSESSIONID",session.getId()));
			}
			// Any exception from the cookie lookup is swallowed, which leaves the flag as computed
			// from the parameter.
			try {
				//check the cookie as well as the parameter
				bOnlineDocRequest = bOnlineDocRequest || (l_svCookies.getReqWebCookie( pageContext,"OnlineDocRequest").getValue().equalsIgnoreCase("true"));
			} catch (Exception e1) {
				//may not exist
			}
			pageContext.setAttribute("p_sOnlineDocRequest",new Boolean(bOnlineDocRequest),	PageContext.PAGE_SCOPE);
		}
		catch(Exception e)
		{
				l_bnTrace.trace("JSESSIONID cookie is not set" + e);
		}
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
  out.write(_jsp_string1);
 
    BeanXmlUtils l_bnXmlUtils ;

//...........................................................................
// get BeanXMLUtils ref
//...........................................................................
  
 synchronized(session) {
    // XML helper kept per session; both phases use it to build the response XML.
    l_bnXmlUtils = (BeanXmlUtils)pageContext.getAttribute( "s_bnXmlUtils",PageContext.SESSION_SCOPE );
    if ( l_bnXmlUtils==null ) {
		l_bnXmlUtils=new BeanXmlUtils();
		pageContext.setAttribute("s_bnXmlUtils",l_bnXmlUtils,PageContext.SESSION_SCOPE );
		}
	}

  out.write(_jsp_string1);
 
    BeanUpload l_bnUpload;

	synchronized(pageContext) {
    l_bnUpload = (BeanUpload)pageContext.getAttribute( "p_bnUpload",PageContext.PAGE_SCOPE );
    if ( l_bnUpload == null ) {
       l_bnUpload=new BeanUpload();
       pageContext.setAttribute("p_bnUpload",l_bnUpload,PageContext.PAGE_SCOPE);
	}
	}
  out.write(_jsp_string1);
 
    ServDoc l_svDoc; 
//...........................................................................
// get ServDoc ref
//...........................................................................
 synchronized(session) {
	l_svDoc = (ServDoc)pageContext.getAttribute( "s_svDoc",PageContext.SESSION_SCOPE );
	if ( l_svDoc==null ) {
		l_svDoc=new ServDoc();
		pageContext.setAttribute("s_svDoc",l_svDoc,PageContext.SESSION_SCOPE );
	}
 }
  
  out.write(_jsp_string1);
 
    ServReq l_svReq; 
//...........................................................................
// get ServReq ref
//...........................................................................
 synchronized(session) {
	l_svReq = (ServReq)pageContext.getAttribute( "s_svReq",PageContext.SESSION_SCOPE );
	if ( l_svReq==null ) {
		l_svReq=new ServReq();
		pageContext.setAttribute("s_svReq",l_svReq,PageContext.SESSION_SCOPE );
	}
 }
  
  out.write(_jsp_string1);
 
    BeanUtil l_bnUtil;

//...........................................................................
// get BeanUtil ref
//...........................................................................
	synchronized(pageContext) {
    l_bnUtil = (BeanUtil)pageContext.getAttribute( "p_bnUtil",PageContext.PAGE_SCOPE );
    if ( l_bnUtil == null ) {
       l_bnUtil=new BeanUtil();
       pageContext.setAttribute("p_bnUtil",l_bnUtil,PageContext.PAGE_SCOPE);
	}
	}
  out.write(_jsp_string13);

	// Phase selects the branch and is compared without regard to case. A missing value or PHASE1
	// shows the confirmation, PHASE2 applies the changes, and any other value writes a newline and
	// ends. Path and DocKey are read here without keeping the results; each phase reads DocKey
	// again.
	String l_sPhase = getParameter( pageContext, "Phase" );
	getParameter( pageContext, "Path" );
	getParameter( pageContext, "DocKey" );

if((l_sPhase == null) || (l_sPhase.equalsIgnoreCase("PHASE1")))
{

	//Phase 1 - display the confirmation of what will happen if the user
	//applies the changes of the offline document

  out.write(_jsp_string1);
  out.write(_jsp_string9);
 
	//Get RPX Objects for this thread
	RPXPool l_RPXPool = l_bnRPXPoolMgr.getRPXPool(l_svSession.getRQSFilePath());
	RPXInstance l_RPXInstance = l_RPXPool.getRPX("DocSynchronize_Page.jsp");
	try
	{
		
	//Find out whether the RPX instance already has a project open
	Project l_ProjOfRPX = l_RPXInstance.getProject();
	// If the borrowed instance already has a project open, its info is re-read and its login
	// switched to the session user. Otherwise the session's project is opened with the session
	// credentials. Both branches store the project GUID in the session.
	if (l_ProjOfRPX != null)
	{
		//Project is already set; make sure we are attached to the proper REQ file, then set the guid.
		l_svProj.readProjInfo(l_RPXInstance);				
		l_svProj.checkNchangeLoginUser(l_svSession.getUserID(),l_svSession.getUserPWD());			
		l_svSession.setProjGUID(l_ProjOfRPX.getGUID());
	}
	else
	{						
	     //RPX does not have any project open in it
	     l_ProjOfRPX = l_RPXInstance.openProject(l_svSession.getRQSFilePath(),l_svUser.userHostID(pageContext),l_svSession.getUserID(),l_svSession.getUserPWD() , l_svProj.getEnumRelProjOptionAsSpecified()); 
	     // update the project related information into the session scopes.
	     l_svProj.readProjInfo(l_RPXInstance);				
	     //set the session info to the latest project ID
	     l_svSession.setProjGUID(l_ProjOfRPX.getGUID());
	}

    	//Now set the page context attribute for sharing it with others
		synchronized( pageContext ) {
    		// Pool and instance are published in page scope so other code on this request can
    		// reach the same instance.
    		pageContext.setAttribute("oRPXPool",l_RPXPool,PageContext.PAGE_SCOPE);
    		pageContext.setAttribute("oRPXInstance",l_RPXInstance,PageContext.PAGE_SCOPE);
		}
		l_RPXInstance.getBeanRPX();

	//Now the RPX object is ready available for the thread
  out.write(_jsp_string9);

		
  out.write(_jsp_string9);

	//..................................................
	// get ServReq and ServDoc refs for this thread.
	l_svReq.setShowTraces( l_bnTrace.getShowTraces() );
	l_svDoc.setShowTraces( l_bnTrace.getShowTraces() );
	// The request and document helpers are session beans, initialized on first use and rebound to
	// this page context afterwards. Only this phase sets up the request helper, since only it
	// renders requirement rows.
	if ( !l_svReq.getInitialized() ) {
		l_bnTrace.trace("SvcRPXObjects: servlet s_svReqis not initialized");
        l_svReq.initialize( pageContext ) ;
	}
	else {
		l_svReq.setPageContext( pageContext ) ;
		l_bnTrace.trace("SvcRPXObjects: servlet s_svReq is initialized; reset page context");
	}
	out.print( l_bnTrace.outputTraces() ) ;
	out.print( l_svReq.outputTraces() ) ;

		if ( !l_svDoc.getInitialized() ) {
			l_bnTrace.trace("SvcRPXObjects: servlet s_svDocis not initialized");
            l_svDoc.initialize( pageContext ) ;
		}
		else {
			l_svDoc.setPageContext( pageContext ) ;
			l_bnTrace.trace("SvcRPXObjects: servlet s_svDoc is initialized; reset page context");
		}
		out.print( l_bnTrace.outputTraces() ) ;
		out.print( l_svDoc.outputTraces() ) ;  
  out.write(_jsp_string9);
		
		String sDocName = null;
		String sDocUserName = null;
		String sDocModifDate = null;
		boolean bParentsdeleted = false;

		int l_iDocKey;
		try
		{
			// A missing or non-numeric DocKey releases the RPX instance and ends with an error
			// that returns to the main frame's home page.
			l_iDocKey = Integer.parseInt(getParameter(pageContext,"DocKey"));
		}
		catch(Exception e)
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
			l_bnTrace.trace("DocSynchronize_Page.jsp: Trying to unlock the original doc that was locked in DocBringOnline_Ctl method of webdoc");
			l_bnTrace.outputTraces();
			l_svRedir.trace("DocSynchronize_Page.jsp: could not parse document key: " + e) ;			
			l_svRedir.showError( l_bnResource.resStr( 71000 ) + e,l_bnMainFrame.getHomePageURL());            
			l_svRedir.outputTraces() ;
			return;
		}

		// The return URL is built from the key, so DocKey=42 gives getDocURL(1, "DocKey=42").
		// Every later showError call in this phase sends the user there.
		Document l_doc = l_svDoc.retrieveDocument(pageContext, l_iDocKey);
	    String l_sReturntoURL = l_bnMainFrame.getDocURL( 1, "DocKey=" + l_iDocKey ); 
		// The WebDoc application object of this RPX instance holds the report state.
		// getBringOnlineReport fills it and the Get... calls below read from it, so the getters
		// must come after the report call.
		Application oApp = l_RPXInstance.getBeanRPX().getSOPI().getWebDoc();

		l_bnTrace.trace("DocSynchronize_Page: Trying to set the original doc to write mode");
		l_bnTrace.outputTraces();
   		try
		{
			// Passing false makes the original writable for the report; passing true, as the lock
			// failure below does, sets it back to read-only.
			l_svDoc.setOriginalDocToReadWrite(pageContext,l_doc,false);	
		}
		catch (Exception e)
		{
				l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");	  				
				l_svRedir.showError( l_bnResource.resStr(130001) + e.getMessage(),l_sReturntoURL);					
				return;
		}

		l_bnTrace.trace("DocSynchronize_Page: Trying to lock the original file");
		l_bnTrace.outputTraces();
		FileLock oFileLock = null;
		Object[] oModTags = null;
		Object[] oModTexts = null;
		Object[] oNameModTags = null;
		Object[] oNameModNames = null;
		Object[] oDelTags = null;
		Object[] oNewReqTexts = null;
		Object[] oNewTags = null;
		int iDelDelta = 0;
		int iModifiedCount = 0;
		try
		{
    	   	oFileLock = new FileLock();
			// The original file is locked while the report is generated. The lock is released
			// after the report, both on the normal path and in the outer catch.
			oFileLock.CreateLock(l_doc.getFullPath());
		}
		catch(Exception e)
		{
			// If the lock cannot be created, any lock object is released and the document is set
			// back to read-only before the error is shown. Errors in that cleanup are only traced.
			try
			{
				if(oFileLock != null)
				{
					oFileLock.release();
					oFileLock = null;
				}
				//Make the document read only as it was before
				l_svDoc.setOriginalDocToReadWrite(pageContext,l_doc,true);
			}
			catch(Exception e1)
			{
				l_bnTrace.trace("DocSynchronize_Page: Exception occured while setting the document back to read only" + e1);
				l_bnTrace.outputTraces();
			}
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
			l_bnTrace.trace("DocSynchronize_Page: Couldn't lock the original file");	      
			l_svRedir.showError(e.getMessage() + "<br>" + l_bnResource.resStr(130002),l_sReturntoURL);
			return;
		}

		try
		{			
			// The report from phase 1 is written to tempOfflineDir + "synchronize" + separator +
			// filename.extension. Phase 2 builds the same path and treats that file as the
			// uploaded document, so the two expressions must stay identical.
			String l_sOnlineRepPath = l_svDoc.getTempOfflineDir(pageContext) + "synchronize" + File.separator + l_doc.getFilename() + "." + l_doc.getFileExtension();
			try
			{
				oApp.getBringOnlineReport(l_doc,l_sOnlineRepPath);
				l_bnTrace.trace("DocSynchronize_Page: trying to get the ReqsMod dictionary");

				// The arrays come in pairs that are read with the same index: modified tags with
				// modified texts, renamed tags with new names, new tags with new texts. The
				// display loops rely on each pair having equal length.
				oModTags = oApp.GetModReqTags(); //Get keys of modified reqs
				oModTexts = oApp.GetModReqTexts();
				oNameModTags = oApp.GetNameModReqTags(); //Get keys of renamed reqs
				oNameModNames = oApp.GetNameModReqNames();
				oNewReqTexts = oApp.GetNewReqTexts();
				oNewTags = oApp.GetNewReqTags();

				iModifiedCount = oModTags.length; //Get count of modified reqs
				if (oModTags != null)
				{
					l_bnTrace.trace ("DocSynchronize_Page: And its count is " + iModifiedCount);
  		  			l_bnTrace.outputTraces();
				}

				oDelTags = oApp.GetDelReqTags(); //Get keys of deleted reqs
				iDelDelta = oDelTags.length;
				if (oDelTags != null)
				{
					l_bnTrace.trace ("DocSynchronize_Page: And its count is " + iDelDelta);
  		  			l_bnTrace.outputTraces();
				}
			
				// Tells whether a top-level parent was among the deleted requirements. Together
				// with a non-zero delete count it decides whether the delete-choice radio buttons
				// appear.
				bParentsdeleted =  oApp.IsParentReqsDeleted();  
				l_bnTrace.trace ("DocSynchronize_Page: Trying to get the document information");
  		  		l_bnTrace.outputTraces();
				sDocName = l_doc.getName();
				// The author is shown as the user link from the user helper, printed as returned.
				// Name and date are HTML-encoded when they are printed.
				sDocUserName = l_svUser.getHTMLUserLink(pageContext, new User(l_doc.getVersionUser()));
				sDocModifDate = l_doc.getVersionDateTime();
				
				_ReqType l_OldRqType = l_ProjOfRPX.getReqType(new Integer(l_doc.getDocType().getDefReqTypeKey()),1);
				String l_sReqPrefix = (l_OldRqType == null) ? "": l_OldRqType.getReqPrefix();

				// The report data from this phase is stored in the session. Phase 2 loads it back
				// into the WebDoc application before it reads them, so GetDelReqTags and the other getters
				// there return the lists shown on this confirmation page.
				l_svDoc.saveBringOnlineDataInSession(oApp);
			}
			catch(Exception e)
			{
				//Restore the RQA file to normal state as before calling getBringOnlineReport
				try
				{
					// On failure the report data is released, the instance returned, the document
					// reverted and the lock released, in that order, before the error is shown. A
					// failure while releasing the report data is ignored.
					oApp.releaseGetBringOnlineReportData();
				}
				catch(Exception et){}
				e.printStackTrace();
				l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");	  				
				
				l_bnTrace.trace("DocSynchronize_Page: Trying to revert the original doc to its original state");
				l_bnTrace.outputTraces();
		        l_svDoc.revertGetBringOnlineReport(pageContext,l_doc);
				
				//Lock was acquired above; release the lock on the original document.
			    oFileLock.release();

				l_bnTrace.trace("DocSynchronize_Page: Exception occured while getting the bring online report " + e);
				l_bnTrace.outputTraces();
				l_svRedir.showError(e.getMessage(),l_sReturntoURL);					
				return;					
			}

			//Bring online report generated; put the original document back into its original state
			 l_bnTrace.trace("DocSynchronize_Page: Trying to revert the original doc to its original state");
		     l_bnTrace.outputTraces();
		     // On success the document is reverted here, before the lock is released below, so it
		     // is back in its prior state while still locked.
		     l_svDoc.revertGetBringOnlineReport(pageContext,l_doc);
			 
		}
		catch(Exception e)
		{
			// Reached when building the path, the revert on the success path or a step of the
			// inner cleanup throws. It releases the lock and the instance and shows the exception
			// message.
			l_bnTrace.trace("DocSynchronize_Page: Exception occured in BringOnlineConf_Page.jsp" + e);
			l_bnTrace.outputTraces();
			oFileLock.release();
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
			l_svRedir.showError(e.getMessage(),l_sReturntoURL);
			return;
		}
		try
		{
			// The lock is released after the report; a failed release is only traced, and the page
			// still renders.
			if( oFileLock != null)
			{
				oFileLock.release();
				oFileLock = null;	//release the file lock
												
			}
		}
		catch (Exception e1)
		{
			l_bnTrace.trace("DocSynchronize_Page: Exception occured in BringOnlineConf_Page.jsp while release of lock in finally" + e1);
			l_bnTrace.outputTraces();
			
		}

  out.write(_jsp_string14);
  out.write(_jsp_string1);
  out.write(_jsp_string15);
  out.write(_jsp_string16);
  out.write(_jsp_string17);
  out.write(_jsp_string2);
  out.write(_jsp_string18);
  out.write(_jsp_string19);
	  // The page starts with the response XML for the current session, built with status "normal",
	  // an empty message and no requirements.
	  out.print(l_bnXmlUtils.getReqWebResponseXML( "normal", "", session, null, true, null));
  // The form posts back to this page into ContentFrame. The hidden DocKey and Phase=PHASE2 fields
  // make the submit run the second phase on the same document.
  out.write(_jsp_string20);
  out.print("ContentFrame");
  out.write(_jsp_string21);
					out.print( l_bnHTMLUtils.getHTMLInputHidden("DocKey", Integer.toString(l_iDocKey)) ) ;
  out.write(_jsp_string22);
	  				out.print( l_bnHTMLUtils.getHTMLInputHidden("Phase", "PHASE2" ) ) ;
  out.write(_jsp_string23);

		String l_sVersionNumber = l_doc.getVersionNumber();
		// DocVersion holds the version the offline copy was taken from. Any difference from the
		// current version, such as "3" against "4", adds a warning row above the document details.
		String l_sDocVersion = getParameter(pageContext, "DocVersion");
  out.write(_jsp_string24);
		//warn when the document version changed since the offline copy was taken
		if (l_sDocVersion.compareTo(l_sVersionNumber) != 0)
		{
  out.write(_jsp_string25);
  out.print(l_bnResource.resStr(130030));
  out.write(_jsp_string26);
		}
  out.write(_jsp_string27);
  out.print(l_bnResource.resStr(130003));
  out.write(_jsp_string28);
  out.print(pc_sColWidth1);
  out.write(_jsp_string29);
  out.print(pc_sColWidth2);
  out.write(_jsp_string30);
  out.print(l_bnResource.resStr(85702));
  out.write(_jsp_string31);
  out.print(pc_sColWidth3);
  out.write(_jsp_string32);
  out.print(sDocName == null ? "&nbsp;" : l_bnHTMLUtils.getHTMLEncode(sDocName));
  out.write(_jsp_string33);
  out.print(pc_sColWidth1);
  out.write(_jsp_string34);
  out.print(pc_sColWidth2);
  out.write(_jsp_string30);
  out.print(l_bnResource.resStr(130004));
  out.write(_jsp_string31);
  out.print(pc_sColWidth3);
  out.write(_jsp_string32);
  out.print(sDocUserName);
  out.write(_jsp_string33);
  out.print(pc_sColWidth1);
  out.write(_jsp_string34);
  out.print(pc_sColWidth2);
  out.write(_jsp_string30);
  out.print(l_bnResource.resStr(130005));
  out.write(_jsp_string35);
  out.print(pc_sColWidth3);
  out.write(_jsp_string32);
  out.print(sDocModifDate == null ? "&nbsp;" : l_bnHTMLUtils.getHTMLEncode(sDocModifDate));
  out.write(_jsp_string36);
  out.print(l_bnResource.resStr(130006));
  out.write(_jsp_string37);

		//the created requirements
		try
		{
			// For created requirements, the tag and text of each entry are HTML-encoded and shown
			// through getHTMLDisplayUpdatedReq; an empty list gives the placeholder row. Any error
			// here releases the instance and ends with an error.
			int l_nodNewReqs = oNewReqTexts.length;
			if ((oNewReqTexts != null) && (l_nodNewReqs >0))
			{
				l_bnTrace.trace ("DocSynchronize_Page: Nod of new reqs created are" + l_nodNewReqs);
				l_bnTrace.trace ("DocSynchronize_Page: Trying to display the reqs created HTML");
				l_bnTrace.outputTraces();
				
				for (int i = 0; i < l_nodNewReqs ; i++) 						
				{
					out.print(getHTMLDisplayUpdatedReq( l_bnHTMLUtils.getHTMLEncode((String) oNewTags[i]) , l_bnHTMLUtils.getHTMLEncode((String) oNewReqTexts[i]) )  );
				}
			}
			else
			{
				//No reqs
				out.print(getHTMLNoneChangedRow(pageContext));
			}
		}
		catch (Exception e)
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
			l_svRedir.trace("DocSynchronize_Page.jsp: Error while displaying the Reqs created: " + e.getMessage()) ;
			l_svRedir.outputTraces() ; 
			l_svRedir.showError( l_bnResource.resStr(130008) + e.getMessage(),l_sReturntoURL);
			return;
		}
 
  out.write(_jsp_string38);
  out.print(l_bnResource.resStr(130009));
  out.write(_jsp_string39);

		//the deleted requirements
		try
		{
			if ((oDelTags != null) && (iDelDelta >0))
			{
				l_bnTrace.trace ("DocSynchronize_Page: Trying to display the reqs deleted HTML");
				l_bnTrace.outputTraces();
				 
				for ( int i = 0; i < iDelDelta; i++ )
				{
					String sReqID = (String) oDelTags[i]; //fetch reqID
					// Each deleted tag is looked up in the project to get its key and current text
					// for the display row.
					Requirement oReq = new Requirement(l_ProjOfRPX.GetRequirement(sReqID,2, 1, 0));
					if(oReq != null)
					{
  out.write(_jsp_string40);
  out.print(pc_sColWidth1);
  out.write(_jsp_string41);

				String sKeys = Integer.toString(oReq.getKey());
				String sText = oReq.getText();								
			 	out.print( l_svReq.getHtmlDisplayReq( sKeys, sReqID, "","","",sText,1));

  out.write(_jsp_string42);

					}	
				}
			}
			else
			{
					//none changed
					out.print(getHTMLNoneChangedRow(pageContext));
			}

		}
		catch (Exception e)
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
			l_svRedir.trace("DocSynchronize_Page.jsp: Error while displaying the Reqs Deleted: " + e) ;
			l_svRedir.showError( l_bnResource.resStr(130010) + e.getMessage(),l_sReturntoURL);   							         
			l_svRedir.outputTraces() ; 

			return;
		}	 
 
  out.write(_jsp_string43);
 						
	// The radio buttons appear only when something was deleted and a top-level parent was among
	// it; Root is preselected. Phase 2 reads the choice from the DeleteChoice parameter.
	if ((iDelDelta > 0) && (bParentsdeleted ==true))
	{
		//top most parent requirements were deleted, so let the user choose how children are deleted
  out.write(_jsp_string44);
  out.print(pc_sColWidth3);
  out.write(_jsp_string45);
  out.print(l_bnResource.resStr(130011));
  out.write(_jsp_string46);
  out.print(pc_sColWidth3);
  out.write(_jsp_string45);
  out.print(l_bnResource.resStr(130012));
  out.write(_jsp_string47);
  out.print(pc_sColWidth3);
  out.write(_jsp_string45);
  out.print(l_bnHTMLUtils.getHTMLInputRadio( "DeleteChoice", "Root", l_bnResource.resStr( 130013 ) , true ));
  out.write(_jsp_string47);
  out.print(pc_sColWidth3);
  out.write(_jsp_string45);
  out.print(l_bnHTMLUtils.getHTMLInputRadio( "DeleteChoice", "All", l_bnResource.resStr( 130014 ) , false ));
  out.write(_jsp_string42);
	}
			
	// Whenever anything was deleted, an explanatory row follows the deleted list, with or without
	// the radio buttons.
	if (iDelDelta > 0)
	{
  out.write(_jsp_string44);
  out.print(pc_sColWidth3);
  out.write(_jsp_string30);
  out.print(l_bnResource.resStr(130015));
  out.write(_jsp_string37);
	}
  out.write(_jsp_string38);
  out.print(l_bnResource.resStr(130016));
  out.write(_jsp_string39);

		int iNameModDelta;
		// get all the modified and renamed requirements.
		try
		{
			
			// Modified requirements show the text from the report, and renamed ones their new
			// name. Each is looked up in the project by tag to get its key.
			if ((oModTags != null) && (iModifiedCount >0))
			{
				l_bnTrace.trace ("DocSynchronize_Page: Trying to display the reqs deleted HTML");
				l_bnTrace.outputTraces();
				 
				for ( int i = 0; i < iModifiedCount; i++ )
				{
					String sReqID = (String) oModTags[i]; //fetch reqID
					String sHTMLText = (String) oModTexts[i];				
					Requirement oReq = new Requirement(l_ProjOfRPX.GetRequirement(sReqID,2, 1, 0));
					if(oReq != null)
					{
  out.write(_jsp_string40);
  out.print(pc_sColWidth1);
  out.write(_jsp_string41);
			// get key
			String sKeys = Integer.toString(oReq.getKey());
		 	out.print( l_svReq.getHtmlDisplayReq( sKeys, sReqID, "","","",sHTMLText,1));
  out.write(_jsp_string42);
					}					
				}
			}

			// Renamed requirements are listed after the modified ones. The placeholder row is
			// printed only when both counts are below one, so either list alone suppresses it.
			iNameModDelta = oNameModTags.length;
			if ((oNameModTags != null) && (iNameModDelta >0))
			{
				l_bnTrace.trace("DocSynchronize_Page: Trying to display the reqs name modified HTML");
				l_bnTrace.outputTraces();

				for ( int i = 0; i < iNameModDelta; i++ )
				{
					String sReqID = (String) oNameModTags[i]; //fetch reqID
					String sReqName = (String) oNameModNames[i];	
					Requirement oReq = new Requirement(l_ProjOfRPX.GetRequirement(sReqID,2, 1, 0));
					if(oReq != null)
					{								 
  out.write(_jsp_string40);
  out.print(pc_sColWidth1);
  out.write(_jsp_string41);
						// get key
						String sKeys = Integer.toString(oReq.getKey());
						out.print( l_svReq.getHtmlDisplayReq( sKeys, sReqID, "","","",sReqName,1));
  out.write(_jsp_string42);
					}
				}
			}

			// no reqs if (no modified and no renamed)
			if ( ((iModifiedCount < 1) && (iNameModDelta < 1)) )
			{
				//none changed
				out.print(getHTMLNoneChangedRow(pageContext));
			}
		}
		catch (Exception e)
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
			l_svRedir.trace("DocSynchronize_Page.jsp: Error while displaying the Reqs Deleted: " + e.getMessage()) ;
			l_svRedir.showError( l_bnResource.resStr(130017) + e.getMessage(),l_sReturntoURL);
			l_svRedir.outputTraces() ; 
					
			return; 
		}
	
		// The explanatory row follows when either the modified or the renamed list is non-empty.
		if ( iModifiedCount > 0 || iNameModDelta > 0 ) {
  out.write(_jsp_string44);
  out.print(pc_sColWidth3);
  out.write(_jsp_string45);
  out.print(l_bnResource.resStr(130018));
  out.write(_jsp_string42);
    	} 
  // The single submit button carries the text of resource 96805. Phase 2 treats a SUBMIT value
  // equal to the text of resource 96806 as cancel, and any other value as apply.
  out.write(_jsp_string48);
  out.print(pc_sColWidth2);
  out.write(_jsp_string49);
  out.print(l_bnResource.resStr(96805));
  out.write(_jsp_string50);
  // Footer.html is included with a flush, followed by the traces and the closing markup. The
  // instance is released just before the normal return.
  JspRuntimeLibrary.include(request, response, "Footer.html", out, true);
  out.write(_jsp_string17);
  out.print( l_bnTrace.outputTraces() );
  out.write(_jsp_string51);
		l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
		return;
	}
	catch(Exception e)
	{
		// Any uncaught exception releases the instance and is rethrown to the outer Throwable
		// handler, which clears the buffer and passes it to the page's error handling.
		if( l_RPXInstance != null)
		{		
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");
		}
		throw e; 	// re-throw exception, displays friendlier error page 
	}
}
else if(l_sPhase.equalsIgnoreCase("PHASE2"))
{

	//Phase 2 - apply the changes of the offline document to the original document

  out.write(_jsp_string9);
  out.write(_jsp_string1);
  out.write(_jsp_string1);

	//Get RPX Objects for this thread
	RPXPool l_RPXPool = l_bnRPXPoolMgr.getRPXPool(l_svSession.getRQSFilePath());
	// Phase 2 borrows an instance the same way, under its own caller tag, and re-checks the open
	// project before touching any file.
	RPXInstance l_RPXInstance = l_RPXPool.getRPX("DocSynchronize_Page.jsp.jsp");
	try
	{
		
	//Find out whether the RPX instance already has a project open
	Project l_ProjOfRPX = l_RPXInstance.getProject();
	if (l_ProjOfRPX != null)
	{
		//Project is already set; make sure we are attached to the proper REQ file, then set the guid.
		l_svProj.readProjInfo(l_RPXInstance);				
		l_svProj.checkNchangeLoginUser(l_svSession.getUserID(),l_svSession.getUserPWD());			
		l_svSession.setProjGUID(l_ProjOfRPX.getGUID());
	}
	else
	{						
	     //RPX does not have any project open in it
	     l_ProjOfRPX = l_RPXInstance.openProject(l_svSession.getRQSFilePath(),l_svUser.userHostID(pageContext),l_svSession.getUserID(),l_svSession.getUserPWD() , l_svProj.getEnumRelProjOptionAsSpecified()); 
	     // update the project related information into the session scopes.
	     l_svProj.readProjInfo(l_RPXInstance);				
	     //set the session info to the latest project ID
	     l_svSession.setProjGUID(l_ProjOfRPX.getGUID());
	}

    	//Now set the page context attribute for sharing it with others
		synchronized(pageContext) {
    		pageContext.setAttribute("oRPXPool",l_RPXPool,PageContext.PAGE_SCOPE);
    		pageContext.setAttribute("oRPXInstance",l_RPXInstance,PageContext.PAGE_SCOPE);
		}
		l_RPXInstance.getBeanRPX();

	//Now the RPX object is ready available for the thread
  out.write(_jsp_string9);

		
  out.write(_jsp_string9);

	//..................................................
	// get ServDoc ref for this thread.
	l_svDoc.setShowTraces( l_bnTrace.getShowTraces() );
	if ( !l_svDoc.getInitialized() ) {
		l_bnTrace.trace("SvcRPXObjects: servlet s_svDocis not initialized");
        l_svDoc.initialize( pageContext ) ;
	}
	else {
		l_svDoc.setPageContext( pageContext ) ;
		l_bnTrace.trace("SvcRPXObjects: servlet s_svDoc is initialized; reset page context");
	}
	out.print( l_bnTrace.outputTraces() ) ;
	out.print( l_svDoc.outputTraces() ) ;
  
  out.write(_jsp_string9);

		String l_sBOCResponseXML = null;

		int l_iDocKey;
		try
		{
			// A bad DocKey releases the instance and ends with an error whose return URL is empty.
			l_iDocKey = Integer.parseInt(getParameter(pageContext,"DocKey"));
		}
		catch(Exception e)
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp.jsp");
			l_svRedir.trace("DocSynchronize_Page.jsp: Doc Key is: " + getParameter(pageContext,"DocKey"));
			l_svRedir.trace( "DocSynchronize_Page.jsp: could not parse document key: "  + e) ;			
			l_svRedir.showError( l_bnResource.resStr( 71000 ) + e,"");            
			l_svRedir.outputTraces() ;
			return;
		}

		String l_sReturntoURL = l_bnMainFrame.getDocURL(1,"DocKey=" + l_iDocKey);
		// The document to update comes from the session through the document helper rather than
		// being looked up by DocKey; the key only builds the return URL.
		Document l_docSessionDocument = l_svDoc.getSessionDocument( pageContext);

	//..................................................
	// acquire an RPX object to do the work with
	//..................................................
		Application oApp = l_RPXInstance.getBeanRPX().getSOPI().getWebDoc();

		String l_sSubmit = getParameter(pageContext,"SUBMIT");
		// A SUBMIT value matching the text of resource 96806, compared without regard to case,
		// cancels. The instance is released and the browser is redirected to the document page
		// without touching any file.
		if((l_sSubmit != null) && (l_sSubmit.equalsIgnoreCase(l_bnResource.resStr(96806))))
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp.jsp");
			l_bnTrace.trace("DocSynchronize_Page.jsp: User chose to cancel from the bring online confirmation");
			l_bnTrace.outputTraces();
			l_svRedir.reqWebReDir( l_sReturntoURL );
			return;
		}
		String l_sBackUpPath;
		File backupfile;
		File origFile;
		try			
		{
			// The directory is joined to the file name without a separator, so it must end with
			// one; a directory D:\docs\ and the name Spec give D:\docs\Spec.~bk. A stale ~bk left
			// by an earlier run is deleted first, and the result of that delete is not checked.
			l_sBackUpPath = l_docSessionDocument.getFileDirectory() + l_docSessionDocument.getFilename() + "." + "~bk";
			backupfile = new File( l_sBackUpPath);
			if( backupfile.exists())
			{
				l_bnTrace.trace("DocSynchronize_Page.jsp: Back up file " + l_sBackUpPath + "Already exists, so delete it before we rename the original doc" );
				l_bnTrace.outputTraces();
      
				backupfile.delete();		
			}
					
			l_bnTrace.trace("DocSynchronize_Page.jsp: Back up path is " + l_sBackUpPath);
			
			String l_sDocPath =l_docSessionDocument.getFullPath();
			origFile = new File(l_sDocPath);	
		    // The document is made writable and then moved to the ~bk name; from here on it exists
		    // only as the backup until processBringOnline writes the new document. A failed rename
		    // reports the backup path and the file name as arguments {0} and {1} of the resource
		    // message.
		    oApp.setDocToReadOrWrite(l_sDocPath,false);
		    if ( !origFile.renameTo(backupfile))			
		    {
		    	l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp.jsp");
				l_bnTrace.trace("DocSynchronize_Page.jsp: Can't rename the original doc to ~bk, means may be some other user opened the doc exclusively");
				l_bnTrace.outputTraces();
				Object [] l_replaceObj = {l_sBackUpPath,l_docSessionDocument.getFilename()};
				l_svRedir.showError(MessageFormat.format(l_bnResource.resStr(130025) ,l_replaceObj) ,l_sReturntoURL);    		   				
				return;
		    }		    
					
		}			
		catch(Exception e)			
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp.jsp");			
			l_bnTrace.trace("DocSynchronize_Page.jsp: Exception occured while renaming the original file to back up file" + e);			
			l_bnTrace.outputTraces();			
			l_svRedir.trace( "DocSynchronize_Page.jsp: could not process the online changes: " +e.getMessage()) ;				
			l_svRedir.outputTraces() ;								    		   
			l_svRedir.showError( l_bnResource.resStr( 130026 ) + e.getMessage(),l_sReturntoURL);							
			return;			
		}		  
		//Now lock the backup file so that no other process can open it.
		l_bnTrace.trace("DocSynchronize_Page.jsp: Trying to lock the back up file");					
		l_bnTrace.outputTraces();
		FileLock oFileLock;
		try
		{
			// The backup is locked for the whole apply step. If locking fails, the instance is
			// released and an error naming the backup path is shown.
			oFileLock = new FileLock();
			oFileLock.CreateLock(l_sBackUpPath);
		}
		catch(Exception e1)
		{
			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp.jsp");
			l_bnTrace.trace("DocSynchronize_Page.jsp: Exception occured while locking the back up file: " + e1);
			l_bnTrace.outputTraces();
			Object [] l_replaceObj = {l_sBackUpPath};
			l_svRedir.showError(MessageFormat.format(l_bnResource.resStr(130027) ,l_replaceObj),l_sReturntoURL);
			return;
		}
		l_bnTrace.trace("DocSynchronize_Page.jsp: back up file is locked");	
		l_bnTrace.outputTraces();		
		// Now create the new original document.
		try
		{	
			String sPathToModFileDocument;
			try
			{	
			l_bnTrace.trace("DocSynchronize_Page.jsp: Trying to set the del child option ");
			l_bnTrace.outputTraces();
			// A missing or empty DeleteChoice, or All, sets option 0 and collects the bookmarks of
			// every descendant for deletion. Any other value, such as Root, sets option 2 and
			// collects descendant keys, so those requirements are included in the response
			// instead. Example: parent B1 with child B2 under All gives two DELETE elements; under
			// Root the keys "10,11," are collected.
			String sDeleteChoice = getParameter(pageContext,"DeleteChoice");
			if((sDeleteChoice == null) || (sDeleteChoice.length() == 0))
			{
				oApp.setChildReqsDelOption(0);
					
			}
			else if(sDeleteChoice.equalsIgnoreCase("All"))
			{
				oApp.setChildReqsDelOption(0);
			}
			else
			{
			    oApp.setChildReqsDelOption(2);
			}
		    l_bnTrace.trace("DocSynchronize_Page.jsp: Trying to process the bring online ");
		    l_bnTrace.outputTraces();
		    // This must match the report path of phase 1, for example
		    // <temp>synchronize\Spec.doc.
		    sPathToModFileDocument = l_svDoc.getTempOfflineDir(pageContext) + "synchronize" + File.separator + l_docSessionDocument.getFilename() + "." + l_docSessionDocument.getFileExtension();
			l_bnTrace.trace( "DocSynchronize_Page.jsp: Uploaded offline doc is: " +sPathToModFileDocument);
			l_svDoc.setBringOnlineDatainRqWebDocApp(oApp);
		    Object [] oDelReqTags = oApp.GetDelReqTags(); 
		    String sDelChildrenBooks = "";	
		    String sDelChildrenKeys ="";	
			if(oDelReqTags != null)
			{

				//For each requirement tag, collect the children recursively
				
				for (int i=0; i<oDelReqTags.length ; i++) 

				{
					String sReqID = (String) oDelReqTags[i] ; //fetch reqID
					Requirement oReq = new Requirement(l_ProjOfRPX.GetRequirement(sReqID,2, 1, 0));

					if( oReq != null)
					{
					if((sDeleteChoice == null) || (sDeleteChoice.length() == 0))
					{
				   		sDelChildrenBooks += getChildrenBookmarks(oReq);
					}
					else if(sDeleteChoice.equalsIgnoreCase("All"))
					{
				   		sDelChildrenBooks += getChildrenBookmarks(oReq);
					}
					else
					{
						sDelChildrenKeys += getChildrenKeys(oReq);
					}
					}	 									
				} //close delete tag for
			}

				// The changes are applied from the report file written in phase 1, which serves
				// here as the modified document. The new requirement keys and bookmarks are read
				// only after this call.
				oApp.processBringOnline(l_docSessionDocument,sPathToModFileDocument);
				Object[] oNewTags = oApp.GetNewReqsKeys();
				//the keys of the kept children come first, followed by the new requirement keys
				String sNewReqsTags = sDelChildrenKeys;	
				 if ( oNewTags != null && oNewTags.length > 0)
				 {
					 for ( int i = 0; i < oNewTags.length ; i++)
					 {
						 sNewReqsTags = sNewReqsTags+ oNewTags[i] + ",";
					 }

				 }
				 // Example: collected keys "10,11," and new keys 20 and 21 give "10,11,20,21,",
				 // which becomes "10,11,20,21" once the last comma is cut; the collected keys lose
				 // their comma the same way. When both lists are empty, the else branch builds the
				 // XML without requirements.
				 if(sNewReqsTags != "")
				 {
				 sNewReqsTags = sNewReqsTags.substring(0, (sNewReqsTags.length()-1));
				 }

				 if(sDelChildrenKeys != "")
				 {
				 sDelChildrenKeys = sDelChildrenKeys.substring(0, (sDelChildrenKeys.length()-1));
				 }

				 if((sNewReqsTags != ""))
				 {
					 Object[] l_oNewBooks= oApp.GetNewReqNewBookMarks();
					 Object[] l_oOldBooks= oApp.GetNewReqOldBookMarks();
					
					 Requirements oUpdatedReqs;	
					 // The combined key list fetches the updated requirements. The XML helper
					 // turns them into the response, with the text of resource 300006 as message
					 // and the session document attached.
					 oUpdatedReqs = new Requirements(new Requirements(l_ProjOfRPX.GetRequirements(sNewReqsTags,11, 0,0, 1000, 2)));
					  l_sBOCResponseXML = l_bnXmlUtils.getReqWebResponseXML("normal", l_bnResource.resStr(300006), session, oUpdatedReqs, true, l_docSessionDocument);
							if (oNewTags != null && oNewTags.length > 0)
							{
								Requirements ONewReqs;	
								ONewReqs = new Requirements(new Requirements(l_ProjOfRPX.GetRequirements(oNewTags,12, 0,0, 1000, 2)));
								//add the old bookmark, color and style info of the new requirements into the XML string
								if ( ONewReqs != null )
								{
									 // The loop uses the same j for the new and old bookmark
									 // arrays and for oNewTags, so ONewReqs, those arrays and the
									 // tag list must line up in order and length.
									 for(int j = 0; j < ONewReqs.getCount(); j++)
									{
										String sNewBook =(String)l_oNewBooks[j];
										String sOldBook = (String)l_oOldBooks[j];
 				                         _Requirement oReq = (_Requirement)oUpdatedReqs.getItem(oNewTags[j], 1);
                                         int l_iReqColor = oReq.getReqType().getReqColor();
                                         int l_iReqStyle = oReq.getReqType().getReqStyle();
                                         String sTaggedOldBookMark= "Bookmark=&QUOT;" + sNewBook + "&QUOT;";
                                         String sNewBookMark = "Bookmark=&QUOT;"+ sNewBook + "&QUOT;  OldBookmark=&QUOT;" + sOldBook + "&QUOT;  Color=&QUOT;" + l_iReqColor + "&QUOT;" + "  Style=&QUOT;" + l_iReqStyle + "&QUOT;";
 				                         // replaceFirst takes a regular expression, so characters
 				                         // in the bookmark are read as regex syntax. Only the
 				                         // first match is changed, so each bookmark attribute is
 				                         // expected to appear once in the XML. Example:
 				                         // Bookmark=&QUOT;B5&QUOT; becomes Bookmark=&QUOT;B5&QUOT;
 				                         // OldBookmark=&QUOT;B2&QUOT;  Color=... Style=....
 				                         l_sBOCResponseXML = l_sBOCResponseXML.replaceFirst(sTaggedOldBookMark, sNewBookMark);								
									}

								}
							}
							//include the kept children of the deleted reqs
					 		if (sDelChildrenKeys != "")
							{
								Requirements ODeletedReqs;
					 			ODeletedReqs = new Requirements(new Requirements(l_ProjOfRPX.GetRequirements(sDelChildrenKeys,11, 0,0, 1000, 2)));

								//need to add color and style info into the requirements XML string
								
								if ( ODeletedReqs != null )
								{

									 // The collected child requirements are walked with the
									 // collection's cursor, MoveFirst once and then MoveNext per
									 // item. Their added attributes carry an empty OldBookmark.
									 ODeletedReqs.MoveFirst();	
									 for(int j = 0; j < ODeletedReqs.getCount(); j++)

								  	 {															
								  		_Requirement oReq = ODeletedReqs.GetCurrentRequirement();
                                        int l_iReqColor = oReq.getReqType().getReqColor();
                                        int l_iReqStyle = oReq.getReqType().getReqStyle();
										String sBookMark = oReq.getBookmark();
                                        String sTaggedDelBookMark= "Bookmark=&QUOT;" + sBookMark + "&QUOT;";
                                        String sNewDelBookMark = "Bookmark=&QUOT;"+ sBookMark + "&QUOT;  OldBookmark=&QUOT;&QUOT;  Color=&QUOT;" + l_iReqColor + "&QUOT;" + "  Style=&QUOT;" + l_iReqStyle + "&QUOT;";
										l_sBOCResponseXML = l_sBOCResponseXML.replaceFirst(sTaggedDelBookMark, sNewDelBookMark);			
										ODeletedReqs.MoveNext();
								  	 } 
								  }
								}
					}
					else
					 {
						 l_sBOCResponseXML = l_bnXmlUtils.getReqWebResponseXML("normal", l_bnResource.resStr(300006), session, null, true, l_docSessionDocument);
					 }
				 // The collected DELETE elements are wrapped in one DELETE element placed just
				 // before the closing response tag. Under the Root choice sDelChildrenBooks stays
				 // empty, so the wrapper is empty.
				 if (oDelReqTags.length > 0)
				 {
					 l_sBOCResponseXML = l_sBOCResponseXML.replaceFirst("&LT;/REQWEBRESPONSE&GT;","&LT;DELETE&GT;"+sDelChildrenBooks+"&LT;/DELETE&GT;"+"&LT;/REQWEBRESPONSE&GT;");
				 }
			}
			catch(Exception e)
			{
				//restore the document even if the exception is coming from processBringOnline
				l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");	  
				l_bnTrace.trace("DocSynchronize_Page: DocSynchronize_Page.jsp: could not process the online changes: " +e);
				l_bnTrace.trace("DocSynchronize_Page: Trying to restore the original document");
				l_bnTrace.outputTraces();
				restoreOriginalDoc(  origFile, backupfile, 
						 l_svRedir,  l_bnTrace,
						 l_sReturntoURL, oFileLock ,l_bnResource);
				l_bnTrace.trace("DocSynchronize_Page: Restored original doc, so show the error message");
				l_bnTrace.outputTraces();
				l_svRedir.showError(l_bnResource.resStr(130028) + e,l_sReturntoURL);			
				return;

			}

			try
			{
				// After a successful apply, the backup is kept as a .BAK file beside the document.
				// An older .BAK is deleted first, and the result of the rename is not checked.
				String l_sBakUpPath = l_docSessionDocument.getFileDirectory() +l_docSessionDocument.getFilename() + "." +"BAK";
				File filBakUp = new File(l_sBakUpPath);
				if( filBakUp.exists())
				{
					l_bnTrace.trace("DocSynchronize_Page: Back up file " + l_sBakUpPath + " already exists, so delete it before we rename the original doc" );
					l_bnTrace.outputTraces();
					filBakUp.delete();
					l_bnTrace.trace("DocSynchronize_Page: Deleted the Back up file");
					l_bnTrace.outputTraces();
							
				}
				l_bnTrace.trace("DocSynchronize_Page: Trying to release the lock of ~bk file");
				l_bnTrace.outputTraces();
				//release the lock before renaming the file
				try
				{
					if( oFileLock != null)
					{
						oFileLock.release();
						oFileLock = null;	//release the file lock
												
					}
				}
				catch (Exception e)
				{
					l_bnTrace.trace("DocSynchronize_Page: Exception occurred while releasing the lock " + e);
					l_bnTrace.outputTraces();
					
				}	

				l_bnTrace.trace("DocSynchronize_Page: trying to rename ~bk to BAK doc: " + l_sBakUpPath);
				l_bnTrace.outputTraces();
				backupfile.renameTo(filBakUp); //rename the file			
			}
			catch(Exception e)
			{
				l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");	  
				l_bnTrace.trace("DocSynchronize_Page: Exception occured while renaming the ~bk to BAK" + e);
				//Restore the document if renaming of ~bk to BAK file fails
				l_bnTrace.trace("DocSynchronize_Page: Trying to restore the original document");
				l_bnTrace.outputTraces();
				// oFileLock may already be null here because the release before the rename ran.
				// restoreOriginalDoc checks for null before releasing it.
				restoreOriginalDoc(   origFile,   backupfile, 
						 l_svRedir,   l_bnTrace,
						 l_sReturntoURL,   oFileLock ,l_bnResource);

				l_svRedir.trace("DocSynchronize_Page: could not process the online changes " + e.getMessage());
				l_svRedir.outputTraces();
				l_svRedir.showError(l_bnResource.resStr(130029) + e.getMessage(),l_sReturntoURL);
				return;

			}
														
			try
			{
				//Delete the uploaded offline doc and the temp offline doc.
				l_bnTrace.trace("DocSynchronize_Page: Trying to delete the offline document in the temp upload directory");
				l_bnTrace.outputTraces();
				// The report file in the synchronize folder and the temporary offline copy
				// directly in the temp folder are deleted if present. Failures are only traced and
				// do not change the response.
				File OnlineDocToModify = new File(sPathToModFileDocument);
				if(OnlineDocToModify != null)
				{ 
				  if(OnlineDocToModify.exists())
	   	          {
                	  OnlineDocToModify.delete();
				  }
				}
				l_bnTrace.trace("DocSynchronize_Page: Upload doc deleted, trying to delete the offline doc");
				l_bnTrace.outputTraces();

				//Delete the offline doc located at the temp/offline folder
				String l_sTempOfflinePath = l_svDoc.getTempOfflineDir(pageContext) + l_docSessionDocument.getFilename()+ "."+l_docSessionDocument.getFileExtension();
				File OfflineDoc= new File(l_sTempOfflinePath);
				l_bnTrace.trace( "DocSynchronize_Page: Trying to delete the temp offline doc " + l_sTempOfflinePath);
				l_bnTrace.outputTraces();
				if(OfflineDoc != null )
				{
					if (OfflineDoc.exists()) 
					{
						OfflineDoc.delete();
					}
			    }
				l_bnTrace.trace("DocSynchronize_Page: Deleted the temp files");
				l_bnTrace.outputTraces();
			  }
			  catch(Exception e)
			  {
				l_bnTrace.trace("DocSynchronize_Page: Exception occured while deleting the temp files" + e);
				l_bnTrace.outputTraces();
								   
			  }
			}
		  	catch(Exception e)
			{
				// Failures not handled by the inner blocks are only traced; the response below is
				// still printed.
				l_bnTrace.trace("DocSynchronize_Page: Exception occurred in main try/catch: " + e);
				l_bnTrace.outputTraces();
			}
			finally
			{
				// Releases the backup lock if this variable still holds it after the steps above.
				try
				{
					if( oFileLock != null)
					{
						oFileLock.release();
						oFileLock = null;	//release the file lock
					}
				}
				catch (Exception e1)
				{
					l_bnTrace.trace("DocSynchronize_Page: Exception occured in BringOnlineConf_Ctl.jsp while release of lock in finally" + e1);
					l_bnTrace.outputTraces();					
				}
			}
			// Phase 2 answers with the response XML rather than an HTML page; the instance is
			// released before returning.
			out.print(l_sBOCResponseXML); //Output final response of updated Requirements

  out.write(_jsp_string1);

			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");	  
			return;
		}
		catch(Exception e)
		{
			if( l_RPXInstance != null)
			{		
	    			l_bnUtil.releaseRPXInstance(l_RPXPool,l_RPXInstance,"DocSynchronize_Page.jsp");	    
			}
			throw e; 	// re-throw exception, displays friendlier error page 
		}
}

  // Reached only for a Phase value other than PHASE1 or PHASE2; nothing is written beyond a
  // newline.
  out.write(_jsp_string1);
  return;
	 }

	// Not logged in. Requests flagged by the OnlineDocRequest cookie are forwarded to
	// DocEditOnline_BindToActiveSession.jsp instead of the login page.
	if ( isOnlineDocRequest(request) )
	{
  out.write(_jsp_string2);
		pageContext.forward("DocEditOnline_BindToActiveSession.jsp");
		return;
	}
	// Popups, menus, the package explorer and MainFrame/Export requests are excluded here and fall
	// through to the generic login script below.
	if ( !isPkgExplorerNonDisplay(request) && !isPopup(request) && !isMenu(request) && !isNotValid(request) )
	{
		// Control pages are forwarded on the server, without a script, and the requested page is
		// not remembered.
		if ( isCtl(request) )
		{
  out.write(_jsp_string2);
			pageContext.forward("Login_Page.jsp");
			return;
		}
		//remember the requested page so it can be shown after the login
		String l_sRequestPage = request.getRequestURI();
		if ( request.getQueryString() != null )
		{
			l_sRequestPage = l_sRequestPage + "?" + request.getQueryString();
		}
		session.setAttribute("s_sRequestPage", l_sRequestPage.replaceFirst("showMainFrame=true", ""));
  out.write(_jsp_string6);
  out.write(_jsp_string7);
  // The query string is escaped before being placed inside the script's single-quoted URL, so
  // quotes or markup in it cannot break out of the string.
  out.print(escapeForScript("?" + request.getQueryString()));
  out.write(_jsp_string8);
		return;
	}
  // Popups, menus, the package explorer and MainFrame or Export requests get the script that sends
  // the opener, or the top frame, to Login_Page.jsp.
  out.write(_jsp_string3);
  out.write(_jsp_string4);
  out.write(_jsp_string5);
  return;
  } catch (Throwable t) {
    // A SkipPageException only ends the page. Any other Throwable clears the unsent buffer and
    // goes to the page's error handling. The finally returns the page context to the factory on
    // every exit.
    if (!(t instanceof SkipPageException)){
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
      return;
    }
    if (t instanceof WsSkipPageException) {
      ((WsSkipPageException) t).printStackTraceIfTraceEnabled();
    }
  } finally {
    if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
  }
}
}
