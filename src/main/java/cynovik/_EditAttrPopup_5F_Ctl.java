/*
 * Handles a request from an attribute-editing popup: it applies the submitted name, text, package,
 * attribute and revision values to each requirement in a comma-separated key list, saves each one,
 * and writes an HTML page whose script hands the refreshed view cells back to the opener window
 * and reports any save errors. A user who is not logged in is instead forwarded or sent a small
 * login-redirect page. A logged-in request finds or creates a chain of helper objects in
 * application, session and page scope, then initializes or rebinds them in a fixed order, since
 * later ones need earlier ones (resources need the application's locale, project services need the
 * install type). It then borrows an RPX instance from a pool keyed by the session's project file
 * path, opens or re-checks the project, and runs the per-requirement update loop. Every exit after
 * the borrow gives the instance back to the pool.
 */
package cynovik;

import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;
import com.bravoria.reqpro.rpx.Discussions;
import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.RPXPool;
import com.bravoria.reqpro.rpx.RPXPoolManager;
import com.bravoria.reqpro.rpx.Requirement;
import com.bravoria.reqpro.rpx.User;
import com.bravoria.reqweb.webclasses.BeanApplication;
import com.bravoria.reqweb.webclasses.BeanHTMLUtils;
import com.bravoria.reqweb.webclasses.BeanHelp;
import com.bravoria.reqweb.webclasses.BeanMainFrame;
import com.bravoria.reqweb.webclasses.BeanResource;
import com.bravoria.reqweb.webclasses.BeanTrace;
import com.bravoria.reqweb.webclasses.BeanUtil;
import com.bravoria.reqweb.webclasses.ReqWebException;
import com.bravoria.reqweb.webclasses.ServAttrValue;
import com.bravoria.reqweb.webclasses.ServCookies;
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
import com.bravoria.reqweb.webclasses.ServView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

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

import org.apache.jasper.runtime.ProtectedFunctionMapper;

/**
 * Page servlet whose static fields hold the page metadata that the three JspClassInformation
 * accessors report; all request work happens in _jspService.
 */
public final class _EditAttrPopup_5F_Ctl
    extends HttpJspBase
    implements JspClassInformation
{

    /**
     * Returns the static array filled in the static block, not a copy, so callers see and share
     * the same eight entries.
     */
    public String[] getDependants()
    {
        return _EditAttrPopup_5F_Ctl.dependants;
    }

    public String getVersionInformation()
    {
        return _EditAttrPopup_5F_Ctl.classVersion;
    }

    public boolean isDebugClassFile()
    {
        return _EditAttrPopup_5F_Ctl.isDebugClassFile;
    }

    /**
     * Each test is a plain case-sensitive substring search anywhere in the URI, so a URI such as
     * /app/EditAttrPopup_Ctl.jsp counts as a popup because it contains "Popup". The query string
     * is not part of getRequestURI, so it plays no part here.
     */
    private static boolean isPopup(HttpServletRequest httpservletrequest)
    {
        String requestUri = httpservletrequest.getRequestURI();
        return requestUri.indexOf("Browser") != -1 || requestUri.indexOf("Popup") != -1 || requestUri.indexOf("ReqCreateFromAM_Ctl") != -1 || requestUri.indexOf("ReqTabbedProp_Ctl") != -1 || requestUri.indexOf("CQIntHandler_Ctl") != -1;
    }

    /**
     * True for any URI containing "_Menu.jsp"; used only to choose the login-redirect script for a
     * user who is not logged in.
     */
    private static boolean isMenu(HttpServletRequest httpservletrequest)
    {
        String requestUri = httpservletrequest.getRequestURI();
        return requestUri.indexOf("_Menu.jsp") != -1;
    }

    /**
     * True for URIs containing "_Ctl.jsp"; such requests are forwarded to the login page rather
     * than answered with a redirect script, but only when none of the earlier login branches
     * matched.
     */
    private static boolean isCtl(HttpServletRequest httpservletrequest)
    {
        String requestUri = httpservletrequest.getRequestURI();
        return requestUri.indexOf("_Ctl.jsp") != -1;
    }

    /**
     * True for URIs containing "PackageExplorer_Page.jsp", one of the cases that gets the
     * login-redirect script.
     */
    private static boolean isPkgExplorerNonDisplay(HttpServletRequest httpservletrequest)
    {
        String requestUri = httpservletrequest.getRequestURI();
        return requestUri.indexOf("PackageExplorer_Page.jsp") != -1;
    }

    /**
     * Because && binds tighter than ||, this reads as mainFrame OR (query not null AND query
     * contains "Export"), so a null query string is never searched. For example,
     * /x/List.jsp?Export=1 is true and /x/List.jsp with no query is false.
     */
    private static boolean isNotValid(HttpServletRequest httpservletrequest)
    {
        String requestUri = httpservletrequest.getRequestURI();
        String queryString = httpservletrequest.getQueryString();
        return requestUri.indexOf("MainFrame.jsp") != -1 || queryString != null && queryString.indexOf("Export") != -1;
    }

    /**
     * Returns true as soon as any cookie has the exact name OnlineDocRequest, whatever its value.
     * Any exception, including the one raised when the request carries no cookies and getCookies
     * gives null, yields false.
     */
    private static boolean isOnlineDocRequest(HttpServletRequest httpservletrequest)
    {
        try
        {
            Cookie cookies[] = httpservletrequest.getCookies();
            for(int i = 0; i < cookies.length; i++)
            {
                if(!cookies[i].getName().equals("OnlineDocRequest"))
                    continue;
                return true;
            }

        }
        catch(Exception exception)
        {
            return false;
        }
        return false;
    }

    /**
     * Reads through the ServGetParams object kept in the session under s_svGetParams, so that
     * object must already be stored there. In _jspService it is created before the first call to
     * this method.
     */
    private static String getParameter(PageContext pagecontext, String name)
    {
        return ((ServGetParams)pagecontext.getAttribute("s_svGetParams", PageContext.SESSION_SCOPE)).getParameter(pagecontext, name);
    }

    /**
     * Same lookup as getParameter, but returns every value of a multi-valued parameter; the update
     * loop uses it to pass attribute and revision values on to ServAttrValue.
     */
    private static String[] getParameterValues(PageContext pagecontext, String name)
    {
        return ((ServGetParams)pagecontext.getAttribute("s_svGetParams", PageContext.SESSION_SCOPE)).getParameterValues(pagecontext, name);
    }

    /**
     * Runs the whole request: login gate, helper setup, project access, the update loop and page
     * output. Early returns leave the rest of the page unwritten. Any Throwable reaches the outer
     * catch, and the page context is released in the outer finally.
     */
    public void _jspService(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
        throws IOException, ServletException
    {
        JspFactory jspfactory = null;
        PageContext pagecontext = null;
        JspWriter jspwriter = null;
        try
        {
            jspfactory = JspFactory.getDefaultFactory();
            httpservletresponse.setContentType("text/html");
            // The arguments ask for a session, an 8192-character output buffer and auto-flush.
            // Because output is buffered, headers set after the first write below still reach the
            // client as long as the buffer has not been flushed.
            pagecontext = jspfactory.getPageContext(this, httpservletrequest, httpservletresponse, null, true, 8192, true);
            ServletContext servletcontext = pagecontext.getServletContext();
            pagecontext.getServletConfig();
            HttpSession httpsession = pagecontext.getSession();
            JspWriter out = pagecontext.getOut();
            jspwriter = out;
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            // Replaces the text/html type set above with one that names UTF-8. Setting the request
            // encoding before any parameter is read makes the request parameters decode as UTF-8.
            httpservletresponse.setContentType("text/html;charset=UTF-8");
            httpservletrequest.setCharacterEncoding("UTF-8");
            // A missing User-Agent header falls to the else branch, so only agents whose header
            // contains "MSIE" get NO-CACHE and all others get NO-STORE.
            String userAgent = httpservletrequest.getHeader("USER-AGENT");
            if(userAgent != null && userAgent.indexOf("MSIE") != -1)
                httpservletresponse.setHeader("CACHE-CONTROL", "NO-CACHE");
            else
                httpservletresponse.setHeader("CACHE-CONTROL", "NO-STORE");
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            // A missing s_bLogin attribute is treated the same as false: the user counts as not
            // logged in.
            Boolean loggedIn = (Boolean)httpsession.getAttribute("s_bLogin");
            if(loggedIn == null || !loggedIn.booleanValue())
            {
                // The branches are tried in this order, and only the first match acts:
                // online-document cookie, then the script-redirect pages, then _Ctl pages, then
                // every other page. Each path ends at the return below.
                if(isOnlineDocRequest(httpservletrequest))
                {
                    out.write(_EditAttrPopup_5F_Ctl.SPACE);
                    pagecontext.forward("DocEditOnline_BindToActiveSession.jsp");
                } else
                if(isPkgExplorerNonDisplay(httpservletrequest) || isPopup(httpservletrequest) || isMenu(httpservletrequest) || isNotValid(httpservletrequest))
                {
                    // Writes a complete small page whose onLoad handler sends the user to the
                    // login page instead of serving the requested content.
                    out.write(_EditAttrPopup_5F_Ctl.HTML_SCRIPT_START);
                    out.write(_EditAttrPopup_5F_Ctl.LOGIN_SCRIPT_OPEN);
                    out.write(_EditAttrPopup_5F_Ctl.LOGIN_SCRIPT_CLOSE);
                } else
                if(isCtl(httpservletrequest))
                {
                    out.write(_EditAttrPopup_5F_Ctl.SPACE);
                    pagecontext.forward("Login_Page.jsp");
                } else
                {
                    // Rebuilds the page address with its query string and stores it in the session
                    // under s_sRequestPage. replaceFirst drops only the first
                    // "showMainFrame=true", so /x/P.jsp?a=1&showMainFrame=true is stored as
                    // /x/P.jsp?a=1&.
                    String requestPage = httpservletrequest.getRequestURI();
                    if(httpservletrequest.getQueryString() != null)
                        requestPage = requestPage + "?" + httpservletrequest.getQueryString();
                    httpsession.setAttribute("s_sRequestPage", requestPage.replaceFirst("showMainFrame=true", ""));
                    out.write(_EditAttrPopup_5F_Ctl.POPUP_HEAD_OPEN);
                    out.write(_EditAttrPopup_5F_Ctl.POPUP_SCRIPT_LOGIN_URL);
                    // the query string ends up inside a single-quoted JavaScript string
                    String loginQuery = "?" + httpservletrequest.getQueryString();
                    // Backslashes are doubled first, so the backslashes added for quotes are not
                    // doubled again. For example, a=it's becomes a=it\'s, and each '<' becomes
                    // \x3C, so the printed text contains no literal '<'.
                    out.print(loginQuery.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C"));
                    out.write(_EditAttrPopup_5F_Ctl.POPUP_SCRIPT_CLOSE);
                }
                // Stops after the login handling in every case, including after a forward, so none
                // of the page below runs for a user who is not logged in.
                return;
            }
            // These writes emit only the whitespace that lies between the page's directives; they
            // carry no content of their own.
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanApplication beanapplication;
            // Each shared bean is looked up and, if absent, created and stored under a lock on the
            // object of its scope: servlet context for application scope, session for session
            // scope, page context for page scope. The lookup and the store happen under that one
            // lock.
            synchronized(servletcontext)
            {
                beanapplication = (BeanApplication)pagecontext.getAttribute("g_bnApplication", PageContext.APPLICATION_SCOPE);
                if(beanapplication == null)
                {
                    beanapplication = new BeanApplication();
                    pagecontext.setAttribute("g_bnApplication", beanapplication, PageContext.APPLICATION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanResource beanresource;
            synchronized(servletcontext)
            {
                beanresource = (BeanResource)pagecontext.getAttribute("g_bnResource", PageContext.APPLICATION_SCOPE);
                if(beanresource == null)
                {
                    beanresource = new BeanResource();
                    pagecontext.setAttribute("g_bnResource", beanresource, PageContext.APPLICATION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanTrace beantrace;
            // Page-scoped objects live in this request's page context, so this lookup normally
            // finds nothing and a new BeanTrace is made for each request. The lock is taken on the
            // page context itself.
            synchronized(pagecontext)
            {
                beantrace = (BeanTrace)pagecontext.getAttribute("p_bnTrace", PageContext.PAGE_SCOPE);
                if(beantrace == null)
                {
                    beantrace = new BeanTrace();
                    pagecontext.setAttribute("p_bnTrace", beantrace, PageContext.PAGE_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanHTMLUtils beanhtmlutils;
            synchronized(httpsession)
            {
                beanhtmlutils = (BeanHTMLUtils)pagecontext.getAttribute("s_bnHTMLUtils", PageContext.SESSION_SCOPE);
                if(beanhtmlutils == null)
                {
                    beanhtmlutils = new BeanHTMLUtils();
                    pagecontext.setAttribute("s_bnHTMLUtils", beanhtmlutils, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServRedir servredir;
            synchronized(pagecontext)
            {
                servredir = (ServRedir)pagecontext.getAttribute("p_svRedir", PageContext.PAGE_SCOPE);
                if(servredir == null)
                {
                    servredir = new ServRedir();
                    pagecontext.setAttribute("p_svRedir", servredir, PageContext.PAGE_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServRefresh servrefresh;
            synchronized(httpsession)
            {
                servrefresh = (ServRefresh)pagecontext.getAttribute("s_svRefresh", PageContext.SESSION_SCOPE);
                if(servrefresh == null)
                {
                    servrefresh = new ServRefresh();
                    pagecontext.setAttribute("s_svRefresh", servrefresh, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServSession servsession;
            synchronized(httpsession)
            {
                servsession = (ServSession)pagecontext.getAttribute("s_svSession", PageContext.SESSION_SCOPE);
                if(servsession == null)
                {
                    servsession = new ServSession();
                    pagecontext.setAttribute("s_svSession", servsession, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServGetParams servgetparams;
            synchronized(httpsession)
            {
                servgetparams = (ServGetParams)pagecontext.getAttribute("s_svGetParams", PageContext.SESSION_SCOPE);
                if(servgetparams == null)
                {
                    servgetparams = new ServGetParams();
                    pagecontext.setAttribute("s_svGetParams", servgetparams, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServTabbedReqProps servtabbedreqprops;
            synchronized(pagecontext)
            {
                // Although its key starts with s_, this object is stored in page scope, so it
                // lasts only for the current request.
                servtabbedreqprops = (ServTabbedReqProps)pagecontext.getAttribute("s_svTabbedReqProps", PageContext.PAGE_SCOPE);
                if(servtabbedreqprops == null)
                {
                    servtabbedreqprops = new ServTabbedReqProps();
                    pagecontext.setAttribute("s_svTabbedReqProps", servtabbedreqprops, PageContext.PAGE_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServLocation servlocation;
            synchronized(pagecontext)
            {
                servlocation = (ServLocation)pagecontext.getAttribute("p_svLocation", PageContext.PAGE_SCOPE);
                if(servlocation == null)
                {
                    servlocation = new ServLocation();
                    pagecontext.setAttribute("p_svLocation", servlocation, PageContext.PAGE_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanMainFrame beanmainframe;
            synchronized(httpsession)
            {
                beanmainframe = (BeanMainFrame)pagecontext.getAttribute("s_bnMainFrame", PageContext.SESSION_SCOPE);
                if(beanmainframe == null)
                {
                    beanmainframe = new BeanMainFrame();
                    pagecontext.setAttribute("s_bnMainFrame", beanmainframe, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServCookies servcookies;
            synchronized(httpsession)
            {
                // Although its key starts with p_, this object is stored in session scope, so the
                // same ServCookies is reused across the session's requests.
                servcookies = (ServCookies)pagecontext.getAttribute("p_svCookies", PageContext.SESSION_SCOPE);
                if(servcookies == null)
                {
                    servcookies = new ServCookies();
                    pagecontext.setAttribute("p_svCookies", servcookies, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE_TAB_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.SPACE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanHelp beanhelp;
            synchronized(servletcontext)
            {
                beanhelp = (BeanHelp)pagecontext.getAttribute("g_bnHelp", PageContext.APPLICATION_SCOPE);
                if(beanhelp == null)
                {
                    beanhelp = new BeanHelp();
                    pagecontext.setAttribute("g_bnHelp", beanhelp, PageContext.APPLICATION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            // BeanHelp is built from BeanResource, which is only initialized further down. On the
            // first request help may therefore stay uninitialized and a trace records it; because
            // the check repeats on each request, a later request can finish the setup.
            if(!beanhelp.getInitialized())
                beanhelp.initialize(beanresource);
            if(!beanhelp.getInitialized())
                beantrace.trace("SvcHelp: BeanHelp is not initialized since BeanResource is not initialized yet.");
            // The servlet context and the trace flag are set on every request, whether or not help
            // initialized.
            beanhelp.setServletContext(servletcontext);
            beanhelp.setShowTraces(beantrace.getShowTraces());
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            beanhtmlutils.setServletContext(servletcontext);
            beanhtmlutils.setSession(httpsession);
            beantrace.setServletContext(servletcontext);
            beantrace.setSession(httpsession);
            beanmainframe.setServletContext(servletcontext);
            beanmainframe.setSession(httpsession);
            // The log level is remembered in the session once given. While none is stored, the
            // request parameter is read and stored, and storing null simply leaves the attribute
            // absent, so later requests look again.
            String logLevel = (String)httpsession.getAttribute("log");
            if(logLevel == null)
            {
                logLevel = getParameter(pagecontext, "log");
                httpsession.setAttribute("log", logLevel);
            }
            if(logLevel != null)
            {
                try
                {
                    // A positive number such as "2" turns traces on, and "0" or a negative number
                    // turns them off. Text that is not a number is ignored, so the trace flag
                    // keeps whatever value it had.
                    beantrace.setShowTraces(0 < Integer.parseInt(logLevel));
                }
                catch(Exception exception) { }
            }
            // Copies the single trace flag into each helper, so all trace output in the page
            // follows the same setting.
            beanapplication.setShowTraces(beantrace.getShowTraces());
            beanresource.setShowTraces(beantrace.getShowTraces());
            servlocation.setShowTraces(beantrace.getShowTraces());
            servredir.setShowTraces(beantrace.getShowTraces());
            beanhtmlutils.setShowTraces(beantrace.getShowTraces());
            servrefresh.setShowTraces(beantrace.getShowTraces());
            servsession.setShowTraces(beantrace.getShowTraces());
            servgetparams.setShowTraces(beantrace.getShowTraces());
            servtabbedreqprops.setShowTraces(beantrace.getShowTraces());
            beanmainframe.setShowTraces(beantrace.getShowTraces());
            // Same pattern as the other helpers: the first use calls initialize with the page
            // context, and later uses only rebind the current page context, because an object kept
            // across requests would otherwise hold a finished request's context.
            if(!servredir.getInitialized())
            {
                beantrace.trace("SvcCommonObjects: p_svRedir is not initialized");
                servredir.initialize(pagecontext);
            } else
            {
                servredir.setPageContext(pagecontext);
                beantrace.trace("SvcCommonObjects: p_svRedir is initialized; reset page context");
            }
            // Trace text gathered so far is written into the response after each setup stage, so
            // the trace output appears in the page in the order the stages ran.
            out.print(beantrace.outputTraces());
            out.print(servredir.outputTraces());
            if(!beanapplication.getInitialized())
            {
                beantrace.trace("SvcCommonObjects: g_bnApplication is not initialized!");
                // The configuration path is the web root's real path plus
                // WEB-INF/classes/config.txt, with a separator added only when missing. For
                // example, /srv/app becomes /srv/app/WEB-INF/classes/config.txt.
                String realPath = pagecontext.getServletContext().getRealPath("/");
                if(!realPath.endsWith(File.separator))
                    realPath = realPath + File.separator;
                String configRelPath = "WEB-INF" + File.separator + "classes" + File.separator + "config.txt";
                String configPath = realPath + configRelPath;
                beantrace.trace("SvcCommonObjects: config.txt is located at: " + configPath);
                File file = new File(configPath);
                // If the file is missing or unreadable, an error is shown with the login page as
                // its return target, and the request ends before any project work.
                if(!file.exists() || !file.canRead())
                {
                    servredir.trace("SvcCommonObjects: config.txt does not exist or can't be read: " + configPath);
                    servredir.showError("The RequisiteWeb configuration file could not be read: " + configPath, "Login_Page.jsp");
                    out.print(beantrace.outputTraces());
                    out.print(servredir.outputTraces());
                    return;
                }
                try
                {
                    beanapplication.setServletContext(servletcontext);
                    beanapplication.initialize(configPath);
                    beanapplication.setBrowserBaseCaption("RequisiteWeb");
                    beantrace.trace("SvcCommonObjects: initialized g_bnApplication");
                }
                catch(Exception exception)
                {
                    // A failure here is only traced; the request carries on with an application
                    // bean that reports itself uninitialized, and the next request will try again.
                    beanapplication.trace("SvcCommonObjects: failed to initialize g_bnApplication: " + exception);
                }
            }
            out.print(beantrace.outputTraces());
            out.print(beanapplication.outputTraces());
            if(!beanresource.getInitialized())
            {
                beantrace.trace("SvcCommonObjects: g_bnResource is not initialized");
                try
                {
                    beanresource.setServletContext(servletcontext);
                    // The locale is built from the application bean's language and country, which
                    // is why the application bean is set up before the resources.
                    beanresource.initialize(new Locale(beanapplication.getLocaleLanguage(), beanapplication.getLocaleCountry()));
                }
                catch(Exception exception)
                {
                    beanresource.trace("SvcCommonObjects: failed to initialize g_bnResource: " + exception);
                }
            }
            out.print(beantrace.outputTraces());
            out.print(beanresource.outputTraces());
            if(!servrefresh.getInitialized())
            {
                beantrace.trace("SvcCommonObjects: s_svRefresh is not initialized");
                servrefresh.initialize(pagecontext);
            } else
            {
                servrefresh.setPageContext(pagecontext);
                beantrace.trace("SvcCommonObjects: s_svRefresh is initialized; reset page context");
            }
            out.print(beantrace.outputTraces());
            out.print(servrefresh.outputTraces());
            if(!servsession.getInitialized())
            {
                beantrace.trace("SvcCommonObjects: s_svSession is not initialized");
                servsession.initialize(pagecontext);
            } else
            {
                servsession.setPageContext(pagecontext);
                beantrace.trace("SvcCommonObjects: s_svSession is initialized; reset page context");
            }
            out.print(beantrace.outputTraces());
            out.print(servsession.outputTraces());
            // The context and session are set again just before initialize, so the bean has both
            // in place whenever it initializes.
            if(!beanhtmlutils.getInitialized())
            {
                beantrace.trace("SvcCommonObjects: s_bnHTMLUtils is not initialized");
                beanhtmlutils.setServletContext(servletcontext);
                beanhtmlutils.setSession(httpsession);
                beanhtmlutils.initialize();
            }
            out.print(beantrace.outputTraces());
            out.print(beanhtmlutils.outputTraces());
            if(!servlocation.getInitialized())
                servlocation.initialize(pagecontext);
            else
                servlocation.setPageContext(pagecontext);
            if(!servgetparams.getInitialized())
                servgetparams.initialize(pagecontext);
            else
                servgetparams.setPageContext(pagecontext);
            if(!servtabbedreqprops.getInitialized())
                servtabbedreqprops.initialize(pagecontext);
            else
                servtabbedreqprops.setPageContext(pagecontext);
            // The main-frame bean takes no page context: the first request initializes it, and
            // later requests pass it the raw request and the help bean instead.
            if(!beanmainframe.getInitialized())
                beanmainframe.initialize();
            else
                beanmainframe.processContentFrame(httpservletrequest, beanhelp);
            if(!servcookies.getInitialized())
                servcookies.initialize(pagecontext);
            else
                servcookies.setPageContext(pagecontext);
            // The trace flag is set on the cookie helper only after it is initialized or rebound,
            // unlike the helpers above, which receive it before.
            servcookies.setShowTraces(beantrace.getShowTraces());
            out.print(beantrace.outputTraces());
            out.print(servlocation.outputTraces());
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            RPXPoolManager rpxpoolmanager;
            synchronized(servletcontext)
            {
                // Although its key starts with s_, the pool manager is application-scoped under
                // the servlet-context lock, so all sessions share it.
                rpxpoolmanager = (RPXPoolManager)pagecontext.getAttribute("s_bnRPXPoolMgr", PageContext.APPLICATION_SCOPE);
                if(rpxpoolmanager == null)
                {
                    rpxpoolmanager = new RPXPoolManager();
                    pagecontext.setAttribute("s_bnRPXPoolMgr", rpxpoolmanager, PageContext.APPLICATION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServProject servproject;
            synchronized(httpsession)
            {
                servproject = (ServProject)pagecontext.getAttribute("s_svProj", PageContext.SESSION_SCOPE);
                if(servproject == null)
                {
                    servproject = new ServProject();
                    pagecontext.setAttribute("s_svProj", servproject, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServUser servuser;
            synchronized(httpsession)
            {
                servuser = (ServUser)pagecontext.getAttribute("s_svUser", PageContext.SESSION_SCOPE);
                if(servuser == null)
                {
                    servuser = new ServUser();
                    pagecontext.setAttribute("s_svUser", servuser, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServPkgExplorer servpkgexplorer;
            synchronized(httpsession)
            {
                servpkgexplorer = (ServPkgExplorer)pagecontext.getAttribute("s_svPkgExplorer", PageContext.SESSION_SCOPE);
                if(servpkgexplorer == null)
                {
                    servpkgexplorer = new ServPkgExplorer();
                    pagecontext.setAttribute("s_svPkgExplorer", servpkgexplorer, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.TRIPLE_NEWLINE);
            beanapplication.getRPXUserID().trim();
            beanapplication.getRPXDomain().trim();
            beanapplication.getRPXServerName().trim();
            beanapplication.getRPXPassword().trim();
            servproject.setShowTraces(beantrace.getShowTraces());
            servuser.setShowTraces(beantrace.getShowTraces());
            servpkgexplorer.setShowTraces(beantrace.getShowTraces());
            // The install type defaults to "1" and must be "1" or "2" after trimming, so " 2 " is
            // accepted and "3" is rejected. A rejected value, or any exception from the getter,
            // shows an error built from two resource strings and ends the request.
            String installType = "1";
            try
            {
                installType = beanapplication.getRPXInstallType().trim();
                beantrace.trace("SvcRPXObjects: install type: " + installType);
                if(!installType.equals("1") && !installType.equals("2"))
                    throw new IllegalStateException();
            }
            catch(Exception exception)
            {
                String errorMessage = beanresource.resStr(85500) + beanresource.resStr(85303);
                servredir.showError(errorMessage, "");
                out.print(servredir.outputTraces());
                out.print(beantrace.outputTraces());
                return;
            }
            out.print(beantrace.outputTraces());
            // The project, user and package-explorer services are set up in this order and
            // reported in the traces by index 0, 1 and 2. The first one still uninitialized after
            // its setup attempt halts the request at once, so the ones after it are not touched.
            ServReqWebServlet servlets[] = {
                servproject, servuser, servpkgexplorer
            };
            for(int servletIndex = 0; servletIndex < servlets.length; servletIndex++)
            {
                ServReqWebServlet servlet = servlets[servletIndex];
                if(!servlet.getInitialized())
                {
                    beantrace.trace("SvcRPXObjects: servlet " + servletIndex + " is not initialized");
                    servlet.initialize(pagecontext);
                } else
                {
                    servlet.setPageContext(pagecontext);
                    beantrace.trace("SvcRPXObjects: servlet " + servletIndex + " is initialized; reset page context");
                }
                out.print(beantrace.outputTraces());
                out.print(servlet.outputTraces());
                if(!servlet.getInitialized())
                {
                    beantrace.trace("SvcRPXObjects: halting; initialization failed for servlet " + servletIndex);
                    return;
                }
            }

            // The online-document flag is true when the request has an OnlineDocRequest parameter,
            // whatever its value, or when the cookie of that name has the value "true" in any
            // case. A missing cookie throws inside the inner try and leaves the flag as it was.
            boolean onlineDocRequest = getParameter(pagecontext, "OnlineDocRequest") != null;
            try
            {
                String servletPath = httpservletrequest.getServletPath();
                // The leading character of the servlet path is skipped before the search. Unless
                // this is the login page, the JSESSIONID cookie is looked up once per session,
                // with the session id passed to getReqWebCookie, and kept under s_oJSESSIONID.
                if(servletPath.substring(1, servletPath.length()).indexOf("Login_Ctl.jsp") == -1)
                    if(httpsession.getAttribute("s_oJSESSIONID") == null)
                        httpsession.setAttribute("s_oJSESSIONID", servcookies.getReqWebCookie(pagecontext, "JSESSIONID", httpsession.getId()));
                try
                {
                    onlineDocRequest = onlineDocRequest || servcookies.getReqWebCookie(pagecontext, "OnlineDocRequest").getValue().equalsIgnoreCase("true");
                }
                catch(Exception exception) { }
                // The flag is published in page scope as p_sOnlineDocRequest for other code
                // running in this request.
                pagecontext.setAttribute("p_sOnlineDocRequest", new Boolean(onlineDocRequest), PageContext.PAGE_SCOPE);
            }
            catch(Exception exception)
            {
                // Any failure in the cookie handling, including a failure to store the
                // online-document flag, is only traced, and the request continues.
                beantrace.trace("JSESSIONID cookie is not set" + exception);
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServAttrValue servattrvalue;
            synchronized(httpsession)
            {
                servattrvalue = (ServAttrValue)pagecontext.getAttribute("s_svAttrValue", PageContext.SESSION_SCOPE);
                if(servattrvalue == null)
                {
                    servattrvalue = new ServAttrValue();
                    pagecontext.setAttribute("s_svAttrValue", servattrvalue, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServReq servreq;
            synchronized(httpsession)
            {
                servreq = (ServReq)pagecontext.getAttribute("s_svReq", PageContext.SESSION_SCOPE);
                if(servreq == null)
                {
                    servreq = new ServReq();
                    pagecontext.setAttribute("s_svReq", servreq, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            ServView servview;
            synchronized(httpsession)
            {
                servview = (ServView)pagecontext.getAttribute("s_svView", PageContext.SESSION_SCOPE);
                if(servview == null)
                {
                    servview = new ServView();
                    pagecontext.setAttribute("s_svView", servview, PageContext.SESSION_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
            BeanUtil beanutil;
            synchronized(pagecontext)
            {
                beanutil = (BeanUtil)pagecontext.getAttribute("p_bnUtil", PageContext.PAGE_SCOPE);
                if(beanutil == null)
                {
                    beanutil = new BeanUtil();
                    pagecontext.setAttribute("p_bnUtil", beanutil, PageContext.PAGE_SCOPE);
                }
            }
            out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
            // The pool is chosen by the session's project file path. The instance is borrowed
            // under this page's name, and the same name is used each time it is released below.
            RPXPool rpxpool = rpxpoolmanager.getRPXPool(servsession.getRQSFilePath());
            RPXInstance rpxinstance = rpxpool.getRPX("EditAttrPopup_Ctl.jsp");
            try
            {
                // If the borrowed instance already has an open project, its info is re-read and
                // the login user is checked against the session's credentials. Otherwise the
                // project is opened with the file path, user host id, credentials and the relation
                // option. Both paths record the project's GUID in the session.
                Project project = rpxinstance.getProject();
                if(project != null)
                {
                    servproject.readProjInfo(rpxinstance);
                    String userId = servsession.getUserID();
                    String userPwd = servsession.getUserPWD();
                    servproject.checkNchangeLoginUser(userId, userPwd);
                    servsession.setProjGUID(project.getGUID());
                } else
                {
                    String userHostId = servuser.userHostID(pagecontext);
                    project = rpxinstance.openProject(servsession.getRQSFilePath(), userHostId, servsession.getUserID(), servsession.getUserPWD(), servproject.getEnumRelProjOptionAsSpecified());
                    servproject.readProjInfo(rpxinstance);
                    servsession.setProjGUID(project.getGUID());
                }
                // The pool and instance are stored in page scope so that other code taking part in
                // this request can reach them.
                synchronized(pagecontext)
                {
                    pagecontext.setAttribute("oRPXPool", rpxpool, PageContext.PAGE_SCOPE);
                    pagecontext.setAttribute("oRPXInstance", rpxinstance, PageContext.PAGE_SCOPE);
                }
                out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
                out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
                servreq.setShowTraces(beantrace.getShowTraces());
                servattrvalue.setShowTraces(beantrace.getShowTraces());
                servview.setShowTraces(beantrace.getShowTraces());
                // Each of the three services is initialized on first use or rebound to the current
                // page context, and its traces are written out straight after.
                if(!servreq.getInitialized())
                {
                    beantrace.trace("SvcRPXObjects: servlet s_svReqis not initialized");
                    servreq.initialize(pagecontext);
                } else
                {
                    servreq.setPageContext(pagecontext);
                    beantrace.trace("SvcRPXObjects: servlet s_svReq is initialized; reset page context");
                }
                out.print(beantrace.outputTraces());
                out.print(servreq.outputTraces());
                if(!servview.getInitialized())
                {
                    beantrace.trace("SvcRPXObjects: servlet s_svViewis not initialized");
                    servview.initialize(pagecontext);
                } else
                {
                    servview.setPageContext(pagecontext);
                    beantrace.trace("SvcRPXObjects: servlet s_svView is initialized; reset page context");
                }
                out.print(beantrace.outputTraces());
                out.print(servview.outputTraces());
                if(!servattrvalue.getInitialized())
                {
                    beantrace.trace("SvcRPXObjects: servlet s_svAttrValueis not initialized");
                    servattrvalue.initialize(pagecontext);
                } else
                {
                    servattrvalue.setPageContext(pagecontext);
                    beantrace.trace("SvcRPXObjects: servlet s_svAttrValue is initialized; reset page context");
                }
                out.print(beantrace.outputTraces());
                out.print(servattrvalue.outputTraces());
                out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
                // The requirements are looked up in the project that holds the session view's
                // query definition. otherProject is true when its GUID differs, ignoring case,
                // from the opened project's GUID, and in that case the package refresh is skipped.
                Project queryProject = servproject.GetQDefProjContainingReqs(rpxinstance, servview.getSessionViewQueryDef(servview.getSessionView(pagecontext)));
                boolean otherProject = !queryProject.getGUID().equalsIgnoreCase(project.getGUID());
                // AttrKey must parse as an integer. If it is missing or not a number, the
                // exception reaches the catch below, which releases the instance and rethrows.
                // Zero or a negative value means no attribute value is changed.
                int attrKey = Integer.parseInt(getParameter(pagecontext, "AttrKey"));
                String attrKeyString = String.valueOf(attrKey);
                String requirementKeys = getParameter(pagecontext, "RequirementKeys");
                String reqName = getParameter(pagecontext, "Name");
                String reqText = getParameter(pagecontext, "Text");
                int packageId;
                try
                {
                    // A missing or non-numeric PackageID becomes -1, meaning no package move, no
                    // sorting by tag and no package cell.
                    packageId = Integer.parseInt(getParameter(pagecontext, "PackageID"));
                }
                catch(Exception exception)
                {
                    packageId = -1;
                }
                beantrace.trace("Attribute key: " + attrKey + "Requirement keys: " + requirementKeys);
                // An empty or blank key list ends the request after releasing the instance,
                // without writing the result page.
                if(requirementKeys == null || requirementKeys.trim().equals(""))
                {
                    beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                    return;
                }
                // StringTokenizer skips empty tokens, so "12,,15" gives two keys. The array is
                // sized from countTokens before any token is consumed, so each slot is filled by
                // the loop.
                StringTokenizer stringtokenizer = new StringTokenizer(requirementKeys, ",");
                Requirement requirements[] = new Requirement[stringtokenizer.countTokens()];
                int reqIndex = 0;
                int errorCount = 0;
                String errors = "";
                String projGuid = "";
                String reqTag = "";
                String prefix = "";
                while(stringtokenizer.hasMoreTokens()) 
                {
                    String reqKey = stringtokenizer.nextToken();
                    Requirement requirement = new Requirement(queryProject.GetRequirement(reqKey, 1, 4, 0));
                    // A requirement whose DB state reads NotInSync, in any case, is refreshed
                    // before its fields are changed.
                    if(requirement.getDBState().equalsIgnoreCase("NotInSync"))
                    {
                        beantrace.trace("Req object is not in sync with the DB so refresh it");
                        requirement.Refresh(4);
                    }
                    requirements[reqIndex] = requirement;
                    reqIndex++;
                }
                if(packageId != -1)
                    Arrays.sort(requirements, servreq.reqTagComparator);
                out.write(_EditAttrPopup_5F_Ctl.DOUBLE_NEWLINE);
                out.write(_EditAttrPopup_5F_Ctl.HTML_HEAD_START);
                out.write(_EditAttrPopup_5F_Ctl.NEWLINE);
                out.write(_EditAttrPopup_5F_Ctl.META_COMMENT);
                out.write(_EditAttrPopup_5F_Ctl.META_CONTENT_TYPE);
                out.write(_EditAttrPopup_5F_Ctl.NEWLINE_TABS);
                out.write(_EditAttrPopup_5F_Ctl.SPACE);
                out.write(_EditAttrPopup_5F_Ctl.STYLESHEET_LINK);
                out.write(_EditAttrPopup_5F_Ctl.BODY_UPDATE_STATUS);
                // Opens the script array; each requirement that saves adds one element built in
                // the loop below.
                out.print("var oReqAttributesToUpdate = [");
                for(reqIndex = 0; reqIndex < requirements.length;reqIndex++)
                {
                    Requirement requirement = requirements[reqIndex];
                    String reqKeyString = Integer.toString(requirement.getKey());
                    reqTag = servreq.reqTagNoSpace(pagecontext, requirement);
                    // A Name parameter, even an empty one, triggers the name and text update. Any
                    // failed update below releases the instance and stops processing at once,
                    // leaving the rest of the page unwritten.
                    if(reqName != null)
                    {
                        boolean nameUpdated = servattrvalue.updateReqNameAndText(pagecontext, requirement, reqName, reqText, null);
                        if(!nameUpdated)
                        {
                            beantrace.outputTraces();
                            beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                            return;
                        }
                    }
                    // Only root requirements with a permission level of 3 or more are moved to the
                    // package.
                    if(packageId != -1 && requirement.IsRoot() && requirement.getPermissions() >= 3)
                    {
                        boolean packageUpdated = servpkgexplorer.updateReqPackage(pagecontext, requirement, packageId, null);
                        if(!packageUpdated)
                        {
                            servpkgexplorer.outputTraces();
                            beantrace.outputTraces();
                            beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                            return;
                        }
                    }
                    if(0 < attrKey)
                    {
                        // The new values come from the request parameter named by the key itself,
                        // so AttrKey=17 reads the values of parameter "17".
                        boolean attrUpdated = servattrvalue.updateAttrValue(pagecontext, requirement, attrKey, getParameterValues(pagecontext, attrKeyString), null);
                        if(!attrUpdated)
                        {
                            beantrace.outputTraces();
                            beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                            return;
                        }
                    }
                    // The revision label and reason are always applied, from the RevLabel and
                    // RevReason parameters, whatever else was edited.
                    boolean revisionUpdated = servattrvalue.updateAttrValue(pagecontext, requirement, ServAttrValue.ATTR_KEY_REVISION_LABEL, getParameterValues(pagecontext, "RevLabel"), null);
                    if(!revisionUpdated)
                    {
                        beantrace.outputTraces();
                        beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                        return;
                    }
                    revisionUpdated = servattrvalue.updateAttrValue(pagecontext, requirement, ServAttrValue.ATTR_KEY_REVISION_REASON, getParameterValues(pagecontext, "RevReason"), null);
                    if(!revisionUpdated)
                    {
                        beantrace.outputTraces();
                        beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                        return;
                    }
                    beantrace.outputTraces();
                    // The modified flag is read before saving; it decides below whether the
                    // changed cells are sent back to the opener.
                    boolean modified = requirement.IsModified();
                    try
                    {
                        if(requirement.IsModified())
                        {
                            beantrace.trace("ServReq.saveReq: requirement is modified; saving req");
                            requirement.Save();
                        }
                    }
                    catch(Exception exception)
                    {
                        // A save failure reverts the requirement, counts the error and appends
                        // "tag: message" ending in '\r'. The continue skips the rest of the loop
                        // body, so this requirement adds no element to the script array.
                        try
                        {
                            requirement.Revert(true);
                        }
                        catch(Exception revertException) { }
                        errorCount++;
                        errors = errors + requirement.getTag(1) + ": " + exception.getLocalizedMessage() + "\r";
                        continue;
                    }
                    beantrace.trace("EditAttrPopup_Ctl: saved the req changes");
                    beantrace.outputTraces();
                    // The package refresh runs only when the request flag is set and the
                    // requirements come from the opened project. Clearing the flag after the first
                    // success means later requirements in the same loop skip it unless it is set
                    // again.
                    if(servreq.getRefreshReqPkg() && !otherProject)
                    {
                        boolean packageRefreshed = servpkgexplorer.refreshReqPackage(pagecontext, requirement, null);
                        if(!packageRefreshed)
                        {
                            beantrace.outputTraces();
                            beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                            return;
                        }
                        servreq.setRefreshReqPkg(false);
                    }
                    try
                    {
                        projGuid = queryProject.getGUID();
                        // When the query project is the session's own project, its GUID is passed
                        // to the cell writers as an empty string.
                        boolean sameProject = servproject.isSameGUIDAsSessionProj(projGuid);
                        if(sameProject)
                            projGuid = "";
                        prefix = queryProject.getPrefix();
                        String discussionFlag = "";
                        String cellHtml;
                        // Each element starts with the key pair and then one [column, html] pair
                        // per cell. For key 42 with no package and no changes, the output is
                        // [["ReqKey",42],[null,null]], the closing bracket coming from the
                        // separator line at the end of the loop.
                        out.print("[[\"ReqKey\"," + requirement.getKey() + "]" + ",");
                        if(packageId != -1)
                        {
                            String packageName = requirement.getPackage().getName();
                            cellHtml = servview.writeHTMLPackage(pagecontext, packageId, packageName, projGuid, queryProject.getName(), reqKeyString);
                            cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                            // The column index is looked up in the view's attribute-order map
                            // under "package", and the cell HTML is encoded before it is placed in
                            // the script.
                            out.print("[" + servview.getAttributesOrderInView().get("package") + "," + cellHtml + "]");
                        } else
                        {
                            out.print("[null,null]");
                        }
                        // For a modified requirement, six more pairs follow: requirement cell,
                        // attribute, revision, reason, date and author. A [null,null] pair keeps
                        // the position of any cell that was not edited.
                        if(modified)
                        {
                            out.print(", ");
                            if(reqName != null || reqText != null)
                            {
                                Discussions discussions = new Discussions(requirement.GetDiscussions());
                                int discussionCount = discussions.getCount();
                                // The discussion flag is "0" when the requirement has no
                                // discussions and "1" when it has one or more.
                                if(discussionCount == 0)
                                    discussionFlag = "0";
                                else
                                    discussionFlag = "1";
                                String reqTextHtml = servreq.getText(pagecontext, requirement);
                                String hasRichText = String.valueOf(servreq.hasRichText(requirement));
                                cellHtml = servview.writeHTMLReqsCell(pagecontext, discussionFlag, reqKeyString, requirement.getLevel(), reqTag, prefix, projGuid, requirement.getName(), reqTextHtml, hasRichText);
                                cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                                out.print("[" + servview.getAttributesOrderInView().get("requirements") + "," + cellHtml + "]" + ",");
                            } else
                            {
                                out.print("[null,null], ");
                            }
                            if(0 < attrKey)
                            {
                                String attrText = servattrvalue.getAttrValue(requirement, attrKey).getText();
                                // A null attribute text is replaced by a single space before the
                                // cell is written.
                                if(attrText == null)
                                    attrText = " ";
                                cellHtml = servview.writeHTMLAttribute(pagecontext, attrKeyString, attrText, reqKeyString);
                                cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                                out.print("[" + servview.getAttributesOrderInView().get(attrKeyString) + "," + cellHtml + "]" + ",");
                            } else
                            {
                                out.print("[null,null], ");
                            }
                            cellHtml = servview.writeHTMLRevisionLink(pagecontext, requirement.getVersionNumber(), reqKeyString, projGuid);
                            cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                            out.print("[" + servview.getAttributesOrderInView().get("revision") + "," + cellHtml + "]" + ",");
                            cellHtml = servview.writeHTMLRevisionReason(pagecontext, requirement.getVersionReason(), reqKeyString);
                            cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                            out.print("[" + servview.getAttributesOrderInView().get("reason") + "," + cellHtml + "]" + ",");
                            cellHtml = servview.writeHTMLRevisionDate(pagecontext, requirement.getVersionDateTime(), reqKeyString);
                            cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                            out.print("[" + servview.getAttributesOrderInView().get("date") + "," + cellHtml + "]" + ",");
                            User user = new User(requirement.getVersionUser());
                            int authorKey = user.getKey();
                            String authorName = user.getName();
                            cellHtml = servview.writeHTMLAuthor(pagecontext, String.valueOf(authorKey), authorName, reqKeyString);
                            cellHtml = beanhtmlutils.getDataFieldEncode(cellHtml, false, false, false);
                            out.print("[" + servview.getAttributesOrderInView().get("author") + "," + cellHtml + "]");
                        }
                    }
                    catch(ReqWebException reqwebexception)
                    {
                        beantrace.trace("EditAttrPopup_Ctl: could not redisplay requirement: " + reqwebexception);
                        beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                        servredir.showError(reqwebexception.getMessage(), reqwebexception.getReturnURL());
                        beantrace.outputTraces();
                        servredir.outputTraces();
                        return;
                    }
                    // Adds a comma after each element except the one at the final array index, and
                    // puts each element on its own line.
                    out.print("]" + (reqIndex == requirements.length - 1 ? "" : ",") + "\n");
                }

                out.print("]");
                // make the collected save errors fit into a single-quoted JavaScript string
                String escapedErrors = "";
                // Each character is mapped once, so nothing is escaped twice. For example, "REQ1:
                // can't save\r" becomes REQ1: can"t save\n, with the backslash-n written as two
                // characters, while a raw '\n' is dropped and U+2028 and U+2029 become escape
                // sequences.
                for(int charIndex = 0; charIndex < errors.length(); charIndex++)
                {
                    char ch = errors.charAt(charIndex);
                    if(ch == '\r')
                        escapedErrors = escapedErrors + "\\n";
                    else
                    if(ch == '\n')
                        escapedErrors = escapedErrors + "";
                    else
                    if(ch == '\'')
                        escapedErrors = escapedErrors + "\"";
                    else
                    if(ch == '\\')
                        escapedErrors = escapedErrors + "\\\\";
                    else
                    if(ch == '<')
                        escapedErrors = escapedErrors + "\\x3C";
                    else
                    if(ch == '\u2028')
                        escapedErrors = escapedErrors + "\\u2028";
                    else
                    if(ch == '\u2029')
                        escapedErrors = escapedErrors + "\\u2029";
                    else
                        escapedErrors = escapedErrors + errors.charAt(charIndex);
                }

                // Marks the view so that it is refreshed before its next export, since requirement
                // data has changed.
                servview.needRefreshBeforeExport(true);
                // Writes iErrorCounter and the single-quoted sErrors, then the updateStatus
                // function. It passes the array to the opener's updateAM and, when errors
                // occurred, shows an alert of resource text 107502 followed by the count and the
                // error list.
                out.write(_EditAttrPopup_5F_Ctl.ERROR_COUNTER_VAR);
                out.print(errorCount);
                out.write(_EditAttrPopup_5F_Ctl.ERRORS_VAR);
                out.print(escapedErrors);
                out.write(_EditAttrPopup_5F_Ctl.UPDATE_STATUS_FUNCTION);
                out.print(beanresource.resStr(107502));
                out.write(_EditAttrPopup_5F_Ctl.UPDATE_STATUS_END);
                beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
            }
            catch(Exception exception)
            {
                beanutil.releaseRPXInstance(rpxpool, rpxinstance, "EditAttrPopup_Ctl.jsp");
                throw exception;
            }
            finally
            {
                // Runs after every exit from the update stage, including the early returns, and
                // releases the view's page data.
                beantrace.trace("Entering the finally block, EditAttrPopup_Ctl.jsp");
                beantrace.outputTraces();
                servview.releasePageData(pagecontext);
            }
        }
        catch(Throwable throwable)
        {
            // SkipPageException ends the page quietly, and the container's subclass only prints
            // its stack when tracing is on. Any other throwable clears unsent buffered output,
            // when there is a buffer, and is passed to the page context's error handling. The
            // writer is null if the failure came before getOut.
            if(!(throwable instanceof SkipPageException))
            {
                JspWriter writer = jspwriter;
                if(writer != null && writer.getBufferSize() != 0)
                    writer.clearBuffer();
                if(pagecontext != null)
                    pagecontext.handlePageException(throwable);
            } else
            if(throwable instanceof WsSkipPageException)
                ((WsSkipPageException)throwable).printStackTraceIfTraceEnabled();
        }
        finally
        {
            // The page context is returned to the factory on every path; the factory is null only
            // if getDefaultFactory itself failed.
            if(jspfactory != null)
                jspfactory.releasePageContext(pagecontext);
        }
    }

    public _EditAttrPopup_5F_Ctl()
    {
    }

    /**
     * Holds eight entries filled in the static block; each joins an included page's path, a
     * numeric stamp and a text stamp with '^'.
     */
    private static String dependants[] = new String[8];
    private static String classVersion;
    private static boolean isDebugClassFile;
    /**
     * The page's fixed text is kept as char arrays so that out.write can copy it straight into the
     * buffer on each request.
     */
    private static final char NEWLINE[] = "\r\n".toCharArray();
    private static final char SPACE[] = " ".toCharArray();
    private static final char HTML_SCRIPT_START[] = "\r\n<html>\r\n\t<head>\r\n\t\t<script language=\"JavaScript\">\r\n\t\t".toCharArray();
    /**
     * If the popup has an opener, its handler focuses the opener, sends the opener's top window to
     * the login page and closes the popup after a 300 ms timeout; with no opener, it sends its own
     * top window there.
     */
    private static final char LOGIN_SCRIPT_OPEN[] = "<!--\r\n\t\t\tfunction ShowLoginPage() {\r\n\t\t\t\tif (self.opener) {\r\n\t\t\t\t\r\n\t\t\t\t\tself.opener.focus()\t\t\t\t\r\n\t\t\t\t\tself.opener.top.location.href='Login_Page.jsp'\r\n\t\t\t\t\t// J.D. 10-20-08 RATLC00565915 Had to slow down here for 300 milliseconds due to\r\n\t\t\t\t\t// Eclipse's internal browser spawning an infinite number of IE windows on window.close().\r\n\t\t\t\t\twindow.setTimeout(\"window.close();\",300);  \r\n\t\t\t\t\t\r\n\t\t\t\t}\r\n\t\t\t\telse\r\n\t\t\t\t\twindow.top.location.href='Login_Page.jsp'\r\n\t\t\t}\r\n\r\n\t\t// -->".toCharArray();
    private static final char LOGIN_SCRIPT_CLOSE[] = "\r\n\t\t</script>\r\n\t<body onLoad=\"ShowLoginPage()\">\r\n\t</body>\r\n</html>\r\n".toCharArray();
    private static final char POPUP_HEAD_OPEN[] = "\r\n\t\t\t<html>\r\n\t\t\t\t<head>\r\n\t\t\t\t\t<script language=\"JavaScript\">\r\n\t\t\t\t\t".toCharArray();
    /**
     * Ends inside an open quoted string. The escaped query is printed next, and POPUP_SCRIPT_CLOSE
     * begins with the closing quote, so query a=1 gives href='Login_Page.jsp?a=1'.
     */
    private static final char POPUP_SCRIPT_LOGIN_URL[] = "<!--\r\n\t\t\t\t\t\tfunction ShowLoginPage() {\r\n\t\t\t\t\t\t\twindow.top.location.href='Login_Page.jsp".toCharArray();
    private static final char POPUP_SCRIPT_CLOSE[] = "'\r\n\t\t\t\t\t\t}\r\n\t\t\t\t\t// -->\r\n\t\t\t\t\t</script>\r\n\t\t\t\t<body onLoad=\"ShowLoginPage()\">\r\n\t\t\t\t</body>\r\n\t\t\t</html>\r\n".toCharArray();
    private static final char DOUBLE_NEWLINE[] = "\r\n\r\n".toCharArray();
    private static final char NEWLINE_TAB_NEWLINE[] = "\r\n\t\t\r\n".toCharArray();
    private static final char SPACE_NEWLINE[] = " \r\n".toCharArray();
    private static final char TRIPLE_NEWLINE[] = "\r\n\r\n\r\n".toCharArray();
    private static final char HTML_HEAD_START[] = "\r\n<html>\r\n\t<head>\r\n\t\t".toCharArray();
    private static final char META_COMMENT[] = "<!-- Meta header which sets the character encoding for browser -->".toCharArray();
    private static final char META_CONTENT_TYPE[] = "\r\n<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">".toCharArray();
    private static final char NEWLINE_TABS[] = "\r\n\t\t".toCharArray();
    private static final char STYLESHEET_LINK[] = "\r\n<LINK \r\n    REL=\"StyleSheet\" \r\n    TYPE=\"text/css\" \r\n    HREF=\"Style_Main.css\">\r\n".toCharArray();
    /**
     * Starts the body with onload="updateStatus()" and leaves a script element open, in which the
     * requirement array and the status variables are written next.
     */
    private static final char BODY_UPDATE_STATUS[] = "\r\n\t</head>\r\n\t<body onload=\"updateStatus()\">\r\n\t<script language=\"JavaScript\">\r\n\t\t\r\n\t\t\t".toCharArray();
    private static final char ERROR_COUNTER_VAR[] = "\r\n\t\t\t\r\n\t\t\tvar iErrorCounter = ".toCharArray();
    /**
     * sErrors is opened here and closed by the first quote in UPDATE_STATUS_FUNCTION, which is why
     * the error text is escaped for a single-quoted string.
     */
    private static final char ERRORS_VAR[] = ";\r\n\t\t\tvar sErrors = '".toCharArray();
    private static final char UPDATE_STATUS_FUNCTION[] = "';\r\n\t\t\tfunction updateStatus() {\r\n\t\t\t\twindow.opener.self.updateAM(oReqAttributesToUpdate); \r\n\t\t\t\tif (iErrorCounter != 0){\r\n\t\t\t\t\talert('".toCharArray();
    /**
     * Closes the alert string opened in UPDATE_STATUS_FUNCTION after the resource text, so the
     * output reads alert('text ' + iErrorCounter + '\n\n' + sErrors), then closes the popup and
     * the page.
     */
    private static final char UPDATE_STATUS_END[] = " ' + iErrorCounter + '\\n\\n' + sErrors);\t\r\n\t\t\t\t}\r\n\t\t\t\twindow.close();\r\n\t\t\t}\r\n\t\t</script>\r\n\t</body>\r\n</html>\r\n".toCharArray();
    private static ProtectedFunctionMapper functionMapper = null;

    /**
     * Fills the metadata once when the class loads; getDependants, getVersionInformation and
     * isDebugClassFile return these values unchanged.
     */
    static 
    {
        dependants[0] = "/SvcHeaderThreadSafe.jsp^1242231268000^Wed May 13 12:14:28 EDT 2009";
        dependants[1] = "/SvcCheckLogin.jsp^1242231284000^Wed May 13 12:14:44 EDT 2009";
        dependants[2] = "/SvcCommonObjectsThreadSafe.jsp^1242231222000^Wed May 13 12:13:42 EDT 2009";
        dependants[3] = "/SvcEnumRequest.jsp^1242231414000^Wed May 13 12:16:54 EDT 2009";
        dependants[4] = "/SvcHelp.jsp^1242231107000^Wed May 13 12:11:47 EDT 2009";
        dependants[5] = "/SvcRPXObjectsThreadSafe.jsp^1242231164000^Wed May 13 12:12:44 EDT 2009";
        dependants[6] = "/SvcHTMLHeader.jsp^1242231356000^Wed May 13 12:15:56 EDT 2009";
        dependants[7] = "/SvcStyleMain.jsp^1242231320000^Wed May 13 12:15:20 EDT 2009";
        classVersion = "6.0.2.0";
        isDebugClassFile = false;
    }
}
