/*
 * Serves a catalog of projects and the contents of each project as REST resources over HTTP, and
 * answers every request with a text/xml body in UTF-8. A request path is split by URISections into
 * a resource type and up to three names. The project name is mapped to a path through a catalog
 * bean, and an RPXOperations is opened with the caller's Basic credentials. Then read, create,
 * update or delete makes one RPXOperations call, and its string result is written back by
 * sendContent. Exceptions are turned into status codes and error headers by buildErrorResponse.
 * The RPX pool manager and the catalog bean are stored as servlet-context attributes, so every
 * request in the web application shares them.
 */
package com.bravoria.reqweb.service;

import com.bravoria.reqpro.rpx.RPXPoolManager;
import com.bravoria.reqweb.service.rpx.RPXOperations;
import com.bravoria.reqweb.service.xml.Serializer;
import com.bravoria.reqweb.webclasses.BeanConfig;
import com.bravoria.reqweb.webclasses.BeanLogin;
import com.bravoria.rjcb.ComException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Base64;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * doGet parses the URI first, because it can answer a catalog request without credentials. doPost,
 * doPut and doDelete authenticate first and only then parse the URI, look up the project path and
 * build an RPXOperations.
 */
public class ProjectService extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -2467291133875201927L;
	
	/**
	 * Message prefixes for RPXServletException; the unsupported value or the URISections object is
	 * appended to them.
	 */
	private static final String type_not_supported = "Type not supported: ";
	private static final String param_value_not_supported = "Parameter value not supported: ";
	/**
	 * Response header names filled by buildErrorResponse: a ComException sets all three, while an
	 * RPXServletException sets only the message header.
	 */
	private static final String header_error_code = "Error-Code";
	private static final String header_error_source = "Error-Source";
	private static final String header_error_message = "Error-Message";

	/**
	 * Holds the user name and password that getAuthentication splits from a Basic Authorization
	 * header; each handler passes both unchanged to the RPXOperations constructor.
	 */
	private class Credentials { // Class for Authentication
		private String user;
		private String password;
		public Credentials(String user, String password) {
			this.user = user;
			this.password = password;
		}
		public String getPassword() {
			return password;
		}
		public String getUser() {
			return user;
		}		
	}
	
	/**
	 * Works out the resource type and names from how many "/"-separated sections the URI has. A
	 * request URI starts with "/", so sections[0] is empty and sections[4] is the project file
	 * name. String.split drops trailing empty strings, so "/a/b/c/" and "/a/b/c" both give four
	 * sections. A count below 4 or above 11 leaves requestType at 0 and all names null.
	 */
	private static class URISections { // Parse URI to RESTful Sections
		private String[] sections; // Sections array
		/**
		 * Holds one of the RequestType_ constants, or 0 when the type word is unknown or the
		 * section count is not handled.
		 */
		private int requestType; // Request/Resource type
		/**
		 * "*" stands for the whole collection of the type rather than one named item.
		 */
		private String requestName; // Resource name
		/**
		 * Set only for 8 to 11 sections; it carries the requirement type prefix from sections[6].
		 */
		private String baseName; // Base resource name
		/**
		 * Set only for 10 or 11 sections; it carries the attribute label from sections[8].
		 */
		private String subName; // Sub resource name
		
		public URISections(String uri) {
			sections = uri.split("/");
			// /resource/service-name/{catalog|service}/project-file-name/{type}/{name}[?params]
			// /resource/service-name/{catalog|service}/project-file-name/{type}/{base-name}/{type}/{name}[?params]
			// /resource/service-name/{catalog|service}/project-file-name/{type}/{base-name}/{type}/{sub-name}/{type}/{name}[?params]
			switch (sections.length) {
				// Example: "/resource/svc/catalog" splits into "", "resource", "svc", "catalog",
				// so there are four sections and the project name becomes "*".
				case 4: // No project file name is specified		
					requestType = RequestType_PROJECT;
					requestName = "*"; // Point out a project resource
					break;
				case 5: // No package is specified, just /resource/service-name/{catalog|service}/project-file-name
					requestType = RequestType_PROJECT;
					requestName = sections[4];
					break;
				// Example: "/resource/svc/catalog/p.rqs/requirement" gives six sections, type
				// REQUIREMENT and name "*", which means all requirements of the project.
				case 6:
					if (sections[5].length() == 0) { // Empty section after project-file-name
						requestType = RequestType_PROJECT;
						requestName = sections[4];
					} else { // /resource/service-name/{catalog|service}/project-file-name/requirement
						requestType = getRequestTypeFromURI(sections[5]);
						requestName = "*";
					}
					break;
				// Example: "/resource/svc/catalog/p.rqs/package/Root" gives type PACKAGE and name
				// "Root".
				case 7: // /resource/service-name/{catalog|service}/project-file-name/{type}/{name}[?params]
					requestType = getRequestTypeFromURI(sections[5]);
					requestName = sections[6];
					break;
				// sections[5] is not read in this case or any of the longer ones, so the type is
				// decided by sections[7] alone.
				case 8: // /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}/attribute[?params]
					baseName = sections[6];
					requestType = getRequestTypeFromURI(sections[7]);
					requestName = "*";
					break;
				case 9: // /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}/attribute/{attribute-label}[?params]
					baseName = sections[6];
					requestType = getRequestTypeFromURI(sections[7]);
					requestName = sections[8];
					break;
				// Here the type word comes from sections[9], and subName holds the attribute label
				// that the list items belong to.
				case 10: // /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}/attribute/{label}/listitem[?params]
					baseName = sections[6];
					subName = sections[8];
					requestType = getRequestTypeFromURI(sections[9]);
					requestName = "*";
					break;
				case 11: // /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}/attribute/{label}/listitem/{list-item-text}[?params]
					baseName = sections[6];
					subName = sections[8];
					requestType = getRequestTypeFromURI(sections[9]);
					requestName = sections[10];
					break;
			}
		}
		
		/**
		 * The comparison ignores case, so "Requirement" and "REQUIREMENT" both map to REQUIREMENT.
		 * Any other word gives 0, and read, create, update and delete all reject 0 with an
		 * RPXServletException carrying 400.
		 */
		private int getRequestTypeFromURI(String typeName) {
			if ("requirement".equalsIgnoreCase(typeName)) {
				return RequestType_REQUIREMENT;
			} else if ("package".equalsIgnoreCase(typeName)) {
				return RequestType_PACKAGE;
			} else if ("requirementtype".equalsIgnoreCase(typeName)) {
				return RequestType_REQUIREMENTTYPE;
			} else if ("document".equalsIgnoreCase(typeName)) {
				return RequestType_DOCUMENT;
			} else if ("attribute".equalsIgnoreCase(typeName)) {
				return RequestType_ATTRIBUTE;
			} else if ("listitem".equalsIgnoreCase(typeName)) {
				return RequestType_LISTITEM;
			} else {
				return 0;
			}
		}
		
		/**
		 * With fewer than five sections no project is named; "*" makes doGet return the catalog,
		 * while the other handlers pass "*" on to getPathFromCatalog.
		 */
		public String getProjectFileName() {
			if (sections.length < 5) {
				return "*";
			} else {
				return sections[4];
			}
		}
		public int getRequestType() {
			return requestType;
		}
		public String getRequestName() {
			return requestName;
		}
		public String getBaseName() {
			return baseName;
		}
		public String getSubName() {
			return subName;
		}
		
		/**
		 * The values only need to be distinct, since the dispatch methods compare them with ==; 0
		 * is left free to mean an unknown type.
		 */
		public static final int RequestType_PACKAGE         = 1;
		public static final int RequestType_PROJECT         = 2;
		public static final int RequestType_REQUIREMENT     = 3;
		public static final int RequestType_REQUIREMENTTYPE = 4;
		public static final int RequestType_DOCUMENT        = 5;
		public static final int RequestType_ATTRIBUTE       = 6;
		public static final int RequestType_LISTITEM        = 7;
	}
	
	/**
	 * Only project reads need credentials, so the URI is inspected first and a catalog request is
	 * answered before the Authorization header is looked at.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		URISections sections = new URISections(req.getRequestURI());
		
		// Declared outside the try so that the catch block can release it if the constructor
		// already ran.
		RPXOperations rpxOper = null;
		
		if ("*".equals(sections.getProjectFileName())) { // GET catalog
			try {
				String catalog = getCatalog();				
				// Task completed successfully
				resp.setStatus(HttpServletResponse.SC_OK);				
				// The status is set before sendContent, because sendContent closes the writer and
				// so commits the response.
				sendContent(catalog, resp);				
			} catch (Exception e) {
				buildErrorResponse(resp, e);
			}
		} else { // GET project
			// Authenticate users 
			Credentials credentials = getAuthentication(req.getHeader("Authorization")); // Ignore query string
			
			if (credentials == null) { 
				// Missing credentials					
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403 Error
				return;
			}
			
			// Only the project name is URL-decoded; a null path is answered with 400 before any
			// RPXOperations is created, so no pooled server is taken for it.
			String projPath = getPathFromCatalog(sections.getProjectFileName());				
			if (projPath == null) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			// Authentication OK, create RPX server instance
			try {
				// Each RPXOperations gets the shared pool manager, the resolved project path, the
				// client host and the user's own credentials, so the RPX side sees the caller's
				// identity.
				rpxOper = new RPXOperations(getPoolManager(), projPath, 
		                req.getRemoteHost(), credentials.getUser(), credentials.getPassword());				
				// For GET only the query parameters feed read; the request body is never read.
				String content = read(rpxOper, sections, req.getParameterMap());
				
				// Task completed successfully
				resp.setStatus(HttpServletResponse.SC_OK);
				
				sendContent(content, resp);
			} catch (Exception e) {
				if (rpxOper != null) rpxOper.release(); // not given back yet when the error came before the job
				buildErrorResponse(resp, e);
			}
		}
	}

	/**
	 * POST always goes through create and answers 201; the name section of the URI is used only
	 * for packages.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Authenticate users
		Credentials credentials = getAuthentication(req.getHeader("Authorization")); // Ignore query string			
		if (credentials == null) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		// Unlike doGet, the URI is parsed only after the credentials are present.
		URISections sections = new URISections(req.getRequestURI());		
		RPXOperations rpxOper = null;
		String projPath = getPathFromCatalog(sections.getProjectFileName());				
		if (projPath == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		try {
			// Authentication OK, create RPX server instance
			rpxOper = new RPXOperations(getPoolManager(), projPath, 
		            req.getRemoteHost(), credentials.getUser(), credentials.getPassword());			
			// The body stream is handed to create unread; RPXOperations consumes it.
			String content = create(rpxOper, sections, req.getInputStream());
			
			// Task completed successfully
			resp.setStatus(HttpServletResponse.SC_CREATED);
			
			sendContent(content, resp);
		} catch (Exception e) {
			if (rpxOper != null) rpxOper.release(); // not given back yet when the error came before the job
			buildErrorResponse(resp, e);
		}
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Authenticate users
		Credentials credentials = getAuthentication(req.getHeader("Authorization")); // Ignore query string			
		if (credentials == null) { 
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		URISections sections = new URISections(req.getRequestURI());
		RPXOperations rpxOper = null;
		String projPath = getPathFromCatalog(sections.getProjectFileName());				
		if (projPath == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		try {
			// Authentication OK, create RPX server instance
			rpxOper = new RPXOperations(getPoolManager(), projPath, 
		            req.getRemoteHost(), credentials.getUser(), credentials.getPassword());
			String content = null;
			if ("*".equals(sections.getRequestName())) {
				content = create(rpxOper, sections, req.getInputStream());
				// Task completed successfully
				resp.setStatus(HttpServletResponse.SC_CREATED);
			} else {
				content = update(rpxOper, sections, req.getInputStream());
				// Task completed successfully
				resp.setStatus(HttpServletResponse.SC_OK);
			}
			
			sendContent(content, resp);
		} catch (Exception e) {
			if (rpxOper != null) rpxOper.release(); // not given back yet when the error came before the job
			buildErrorResponse(resp, e);
		}
	}

	/**
	 * On success no body is written, only status 200.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Authenticate users
		Credentials credentials = getAuthentication(req.getHeader("Authorization")); // Try HTTP header			
		if (credentials == null) { 
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		URISections sections = new URISections(req.getRequestURI());
		RPXOperations rpxOper = null;
		String projPath = getPathFromCatalog(sections.getProjectFileName());				
		if (projPath == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		try {
			// Authentication OK, create RPX server instance
			rpxOper = new RPXOperations(getPoolManager(), projPath, 
		            req.getRemoteHost(), credentials.getUser(), credentials.getPassword());
			// Only package and requirement deletes exist; any other type throws an
			// RPXServletException that becomes 400.
			delete(rpxOper, sections);

			// Task completed successfully
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			if (rpxOper != null) rpxOper.release(); // not given back yet when the error came before the job
			buildErrorResponse(resp, e);
		}
	}
	
	/**
	 * Picks the status by exception class: a ComException fills the three error headers, an
	 * RPXServletException supplies its own status and message, and anything else prints its stack
	 * trace and gives 500. In every case the message is also written as the body.
	 */
	private void buildErrorResponse(HttpServletResponse resp, Exception e) throws IOException {
		if (e instanceof ComException) {
			ComException ce = (ComException)e;		
			resp.setHeader(header_error_code, String.valueOf(ce.getCode()));
			// Line breaks are replaced by spaces because a header value has to stay on one line.
			resp.setHeader(header_error_source, ce.getSource().replaceAll("\r\n", " ").trim());
			resp.setHeader(header_error_message, ce.getMessage().replaceAll("\r\n", " ").trim());
			// This one COM error code is answered with 403; every other ComException is reported
			// as a 409 conflict.
			if (ce.getCode() == -2147219317) {
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403 Error
			} else {
				resp.setStatus(HttpServletResponse.SC_CONFLICT); // 409 Error
			}
		}  else if (e instanceof RPXServletException) {
			RPXServletException se = (RPXServletException)e;
			resp.setStatus(se.getResponseCode());
			resp.setHeader(header_error_message, se.getMessage());
		} else {
			e.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500 Error
		}
		// A null message becomes an empty body; sendContent closes the writer, so nothing can be
		// written after this call.
		sendContent(e.getMessage() == null ? "" : e.getMessage(), resp);
	}
	
	/**
	 * Makes exactly one RPXOperations read call, chosen by request type, and returns its string.
	 * params comes from getParameterMap, so each value is a String[] and only its first element is
	 * looked at; repeated parameters after the first are ignored.
	 */
	private String read(RPXOperations rpxOper, URISections sections, Map params) throws Exception {
		if (URISections.RequestType_PROJECT == sections.getRequestType()) {
			// /resource/service-name/{catalog|service}/project-file-name
			int fulldetailsvalue = 0;
			if (params.get("fulldetails") != null) {
				String[] values = (String[])params.get("fulldetails");
				fulldetailsvalue = (values[0] != null && values[0].equalsIgnoreCase("true")) ? 1 : 0;
			}
			int structurevalue = 0;
			if (params.get("projectstructure") != null) {
				String[] values = (String[])params.get("projectstructure");
				structurevalue = (values[0] != null && values[0].equalsIgnoreCase("true")) ? 1 : 0;
			}
			int securityvalue = 0;
			if (params.get("projectsecurity") != null) {
				String[] values = (String[])params.get("projectsecurity");
				securityvalue = (values[0] != null && values[0].equalsIgnoreCase("true")) ? 1 : 0;
			}
			int timestampvalue = 0;
			if (params.get("timestamp") != null) {
				String[] values = (String[])params.get("timestamp");
				timestampvalue = (values[0] != null && values[0].equalsIgnoreCase("true")) ? 1 : 0;
			}
			
			// The flags are checked in a fixed priority and the first one set wins. Example:
			// "?projectstructure=true&timestamp=true" calls only readProjectStructure, and with no
			// flag set readProject is called.
			if (fulldetailsvalue != 0) {
				// history only affects the full-details read; the other project reads ignore it.
				boolean viewpkghistory = false;
				if (params.get("history") != null) {
					String[] values = (String[])params.get("history");
					viewpkghistory = values[0].equalsIgnoreCase("true");
				}
				return rpxOper.readProjectDetails(viewpkghistory);
			} else if (structurevalue != 0) {
				return rpxOper.readProjectStructure();
			} else if (securityvalue != 0) {
				return rpxOper.readProjectSecurity();
			} else if (timestampvalue != 0) {
				return rpxOper.readProjectTimestamp();
			} else {
				return rpxOper.readProject();
			}
		} else if (URISections.RequestType_PACKAGE == sections.getRequestType()) {
			// /resource/service-name/{catalog|service}/project-file-name/package/{rdn}[?elementtype=]
			int elemtype = 1;
			if (params.containsKey("elementtype")) {
				String[] values = (String[])params.get("elementtype");
				try {
					elemtype = Integer.parseInt(values[0]);
				} catch (NumberFormatException e) {
					throw new RPXServletException(param_value_not_supported + values[0],
							HttpServletResponse.SC_BAD_REQUEST);
				}
			}
			
			// For the package collection, query takes precedence over explorer; when neither is
			// given the root package is read with elemtype.
			if ("*".equals(sections.getRequestName())) {
				if (params.containsKey("query")) {
					boolean includetraceability = false;
					boolean enableversiontracking = false;
					boolean includedocs = false;
					boolean includeviews = false;
					boolean includereqs = false;
					
					if (params.get("includedocs") != null) {
						String[] values = (String[])params.get("includedocs");
						includedocs = (values[0] != null && values[0].equalsIgnoreCase("true"));
					}
					
					if (params.get("includeviews") != null) {
						String[] values = (String[])params.get("includeviews");
						includeviews = (values[0] != null && values[0].equalsIgnoreCase("true"));
					}
					
					if (params.get("includereqs") != null) {
						String[] values = (String[])params.get("includereqs");
						includereqs = (values[0] != null && values[0].equalsIgnoreCase("true"));
					}
					
					// traces and history default to false when absent; unlike the include flags,
					// their first value is not checked for null.
					if (params.get("traces") != null) {
						String[] values = (String[])params.get("traces");
						includetraceability = values[0].equalsIgnoreCase("true");
					}
					
					if (params.get("history") != null) {
						String[] values = (String[])params.get("history");
						enableversiontracking = values[0].equalsIgnoreCase("true");
					}
					
					// Only the first query value reaches readPkgInfoForReports, together with the
					// five flags gathered above.
					String[] values = (String[])params.get("query");					
					return rpxOper.readPkgInfoForReports(values[0], includeviews, includedocs,
						includereqs, includetraceability, enableversiontracking);
					
				} else if (params.containsKey("explorer")) {
					boolean includedocs = false;
					boolean includeattrmtrxviews = false;
					
					if (params.get("includedocs") != null) {
						String[] values = (String[])params.get("includedocs");
						includedocs = (values[0] != null && values[0].equalsIgnoreCase("true"));
					}
					
					if (params.get("includeattrmtrxviews") != null) {
						String[] values = (String[])params.get("includeattrmtrxviews");
						includeattrmtrxviews = (values[0] != null && values[0].equalsIgnoreCase("true"));
					}
										
					return rpxOper.getPkgExplorerData(includeattrmtrxviews, includedocs);
				} else {
					// Get root package
					return rpxOper.readRootPackage(elemtype);
				}

				//  /resource/service-name/{catalog|service}/project-file-name/package/{rdn}[?elementtype=]
			} else {
				// The package name is passed exactly as it appears in the URI, without
				// URL-decoding.
				return rpxOper.readPackage(sections.getRequestName(), elemtype);
			}
		} else if (URISections.RequestType_REQUIREMENTTYPE == sections.getRequestType()) {
			// Resource: Project Package Requirement Type
			// Method: GET
			// Description: Get all requirement types within project		
			//     /resource/service-name/{catalog|service}/project-file-name/requirementtype/*
			// Description: Get a requirement type within project by prefix
			//     /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}

			if ("*".equals(sections.getRequestName())) {
				// Get all requirement types within project	
				return rpxOper.readAllReqTypes();
			} else {
				// Get a requirement type within project by prefix
				return rpxOper.readReqTypeByPrefix(sections.getRequestName());
			}
		} else if (URISections.RequestType_ATTRIBUTE == sections.getRequestType()) {
			// Resource: Project Package Requirement Type
			// Method: GET
			// Description: Get all attributes within a requirement type
			//    /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}/attribute/*
			// Description: Get an attribute by label 
			//    /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}/attribute/{attribute-label}
			if ("*".equals(sections.getRequestName())) {
				// getBaseName is the requirement type prefix taken from sections[6].
				return rpxOper.readAttributes(sections.getBaseName());
			} else {
				return rpxOper.readAttributeByLabel(sections.getBaseName(), sections.getRequestName());
			}
		} else if (URISections.RequestType_LISTITEM == sections.getRequestType()) {
			// Resource: Project Package Requirement Type Attribute ListField
			// Method: GET
			// Description: Get all list items within a list field
			//     /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}/attribute/{attribute-label}/listitem/*
			// Description: Get list item by text within a list field
			//     /resource/service-name/{catalog|service}/project-file-name/requirementtype/{requirement-type-prefix}/attribute/{attribute-label}/listitem/{list-item-text}	
			if ("*".equals(sections.getRequestName())) {
				// The list items are addressed by the type prefix and then the attribute label
				// taken from sections[8].
				return rpxOper.readListItems(sections.getBaseName(), sections.getSubName());
			} else {
				return rpxOper.readListItemByText(sections.getBaseName(), sections.getSubName(), sections.getRequestName());
			}
		} else if (URISections.RequestType_REQUIREMENT == sections.getRequestType()) {
			// Resource: Project Package Requirement
			// Method: GET
			// Description: Get requirement by Unique ID within project
			//    /resource/service-name/{catalog|service}/project-file-name/requirement/{requirement-unique-id}[?traces=true|{false}&history=true|{false}&escapeRequired=true|{false}]
			// Description: Get all requirements by query string
			//    /resource/service-name/{catalog|service}/project-file-name/requirement/*?query=[&traces=true|{false}&history=true|{false}&escapeRequired=true|{false}]
			// Description: Get all requirements by view
			//    /resource/service-name/{catalog|service}/project-file-name/requirement/*?view=[&traces=true|{false}&history=true|{false}]
			// Description: Get all requirements by requirement type
			//    /resource/service-name/{catalog|service}/project-file-name/requirement/*?reqtype=[&traces=true|{false}&history=true|{false}&escapeRequired=true|{false}]
			// Description: Get all requirements within project
			//    /resource/service-name/{catalog|service}/project-file-name/requirement/*[?traces=true|{false}&history=true|{false}&escapeRequired=true|{false}]

			boolean includetraceability = false; 
			// These three flags apply to every requirement read below, except the view read, which
			// takes no escapeRequired argument.
			boolean enableversiontracking = false;
			boolean enableEscapeRequired = false;
			
			if (params.get("traces") != null) {
				String[] values = (String[])params.get("traces");
				includetraceability = values[0].equalsIgnoreCase("true");
			}
			
			if (params.get("history") != null) {
				String[] values = (String[])params.get("history");
				enableversiontracking = values[0].equalsIgnoreCase("true");
			}
			
			if (params.containsKey("escapeRequired")) {
				String[] values = (String[])params.get("escapeRequired");
				enableEscapeRequired = values[0].equalsIgnoreCase("true");
			}
			
			// For the collection, reqtype beats query and query beats view. Example:
			// "?reqtype=X&query=Y" reads by requirement type only, and with none of the three all
			// requirements are read.
			if ("*".equals(sections.getRequestName())) {
				if (params.containsKey("reqtype")) {
					String[] values = (String[])params.get("reqtype");					
					return rpxOper.readReqsByReqType(values[0], includetraceability, enableversiontracking, enableEscapeRequired);
					
				} else if (params.containsKey("query")) {
					String[] values = (String[])params.get("query");					
					return rpxOper.readReqsByQueryString(values[0], includetraceability, enableversiontracking, enableEscapeRequired);
					
				} else if (params.containsKey("view")) {
					String[] values = (String[])params.get("view");
					return rpxOper.readReqsByView(values[0], includetraceability, enableversiontracking);
					
				} else {
					return rpxOper.readAllReqs(includetraceability, enableversiontracking, enableEscapeRequired);
				}
			} else { 
				// A named requirement is looked up by the key from the last URI section.
				return rpxOper.readReqByKey(sections.getRequestName(), includetraceability, enableversiontracking, enableEscapeRequired);
			}
			
		} else if (URISections.RequestType_DOCUMENT == sections.getRequestType()) {
			// Resource: Project Package Requirement Document
			// Method: GET
			// Description: Get document info by key within project		
			//    /resource/service-name/{catalog|service}/project-file-name/document?keys=[&includedochistory=true|{false}&includereqs=true|{false}]	
			
			String[] values = (String[])params.get("keys");
			// keys is mandatory; without it the answer is 400 "Parameter value not supported:
			// keys". Only its first value reaches readDocInfo.
			if (values == null) {
				throw new RPXServletException(param_value_not_supported + "keys", HttpServletResponse.SC_BAD_REQUEST);
			}
			boolean includeDocHistory = false;
			if (params.get("includedochistory") != null) { 
				String[] historyValues = (String[])params.get("includedochistory");
				includeDocHistory = historyValues[0].equalsIgnoreCase("true");
			}
			
			boolean includeDocReqs = false;
			if (params.get("includereqs") != null) { 
				String[] reqsValues = (String[])params.get("includereqs");
				includeDocReqs = reqsValues[0].equalsIgnoreCase("true");
			}
			
			return rpxOper.readDocInfo(values[0], includeDocHistory, includeDocReqs);					
		}
		
		// All seven request types are handled above, so only type 0 gets here. The message appends
		// the URISections object through string concatenation, which uses the default toString
		// because the class defines none.
		throw new RPXServletException(type_not_supported + sections, HttpServletResponse.SC_BAD_REQUEST);
	}
	
	/**
	 * Only the package branch uses the name from the URI. The other branches take parent names
	 * from baseName and subName, and every branch takes the new content from the unread body
	 * stream. Project and document types cannot be created and fall through to 400.
	 */
	private String create(RPXOperations rpxOper, URISections sections, ServletInputStream input) throws Exception {		
		if (URISections.RequestType_PACKAGE == sections.getRequestType()) { 
			// Create a new package
			// /resource/service-name/{catalog|service}/project-file-name/package/{package-name-rdn}
			return rpxOper.createPackage(sections.getRequestName(), input);

		} else if (URISections.RequestType_REQUIREMENTTYPE == sections.getRequestType()) {
			// Create a new requirement type
			// /resource/service-name/{catalog|service}/project-file-name/requirementtype/*
			return rpxOper.createReqType(input);
			
		} else if (URISections.RequestType_REQUIREMENT == sections.getRequestType()) {
			// /resource/service-name/{catalog|service}/project-file-name/requirement/*
			return rpxOper.createReq(input);
			
		} else if (URISections.RequestType_ATTRIBUTE == sections.getRequestType()) {
			// /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}/attribute/*
			return rpxOper.createAttribute(sections.getBaseName(), input);
			
		} else if (URISections.RequestType_LISTITEM == sections.getRequestType()) {
			// /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}/attribute/{label}/listitem/*
			return rpxOper.createListItem(sections.getBaseName(), sections.getSubName(), input);
		}
		
		throw new RPXServletException(type_not_supported + sections, HttpServletResponse.SC_BAD_REQUEST);
	}
	
	/**
	 * The attribute and list item calls pass the item's own name first and the prefix and label
	 * after it, which is the reverse of the argument order read uses. Documents cannot be updated
	 * and fall through to 400.
	 */
	private String update(RPXOperations rpxOper, URISections sections, InputStream input) throws Exception {
		if (URISections.RequestType_PROJECT == sections.getRequestType()) {
			// Update a project
			// /resource/service-name/{catalog|service}/project-file-name
			return rpxOper.updateProject(input);
			
		} else if (URISections.RequestType_PACKAGE == sections.getRequestType()) {
			// Update a package
			// /resource/service-name/{catalog|service}/project-file-name/package/{package-name-rdn}
			return rpxOper.updatePackage(sections.getRequestName(), input);
			
		} else if (URISections.RequestType_REQUIREMENTTYPE == sections.getRequestType()) {
			// Update a requirement type
			// /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}
			return rpxOper.updateReqType(sections.getRequestName(), input);
			
		} else if (URISections.RequestType_REQUIREMENT == sections.getRequestType()) {
			// Update a requirement
			// /resource/service-name/{catalog|service}/project-file-name/requirement/{unique-id}
			return rpxOper.updateReq(sections.getRequestName(), input);
			
		} else if (URISections.RequestType_ATTRIBUTE == sections.getRequestType()) {
			// Update an attribute 
			// /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}/attribute/{label}
			return rpxOper.updateAttribute(sections.getRequestName(), sections.getBaseName(), input);
			
		} else if (URISections.RequestType_LISTITEM == sections.getRequestType()) {
			// Update a list item
			// /resource/service-name/{catalog|service}/project-file-name/requirementtype/{prefix}/attribute/{label}/listitem/{list-item-text}
			return rpxOper.updateListItem(sections.getRequestName(), sections.getBaseName(), sections.getSubName(), input);
		}
		
		throw new RPXServletException(type_not_supported + sections, HttpServletResponse.SC_BAD_REQUEST);
	}
	
	/**
	 * Unlike the other dispatch methods this returns nothing, so doDelete writes no body on
	 * success.
	 */
	private void delete(RPXOperations rpxOper, URISections sections) throws Exception {		
		if (URISections.RequestType_PACKAGE == sections.getRequestType()) {
			// Delete a package
			// /resource/service-name/{catalog|service}/project-file-name/package/{package-name-rdn}
			rpxOper.deletePackage(sections.getRequestName());
			
		} else if (URISections.RequestType_REQUIREMENT == sections.getRequestType()) {
			// Delete a requirement
			// /resource/service-name/{catalog|service}/project-file-name/requirement/{unique-id}
			rpxOper.deleteReq(sections.getRequestName());
			
		} else {
			throw new RPXServletException(type_not_supported + sections, HttpServletResponse.SC_BAD_REQUEST);
		}
	}	

	// Utility methods
	
	private String getPathFromCatalog(String filename) throws UnsupportedEncodingException {
	  // URLDecoder turns "%20" and "+" into spaces, so "My+Project.rqs" is looked up as "My
	  // Project.rqs".
	  filename = URLDecoder.decode(filename, "UTF-8");
	  BeanLogin beanLogin = getCatalogManager();
	  return beanLogin.getProjPathFromProjName(filename);
	}
	
	/**
	 * Needs no project connection: the catalog bean's project list is serialized to a string by
	 * Serializer.
	 */
	private String getCatalog() throws TransformerException, ParserConfigurationException {
		BeanLogin beanLogin = getCatalogManager();
		LinkedHashMap projectList = beanLogin.getCatalogList();
		Serializer serializer = new Serializer();
		return serializer.getCatalogData(projectList);
	}
	
	private void sendContent(String content, HttpServletResponse resp) throws IOException {
		// The encoding is set before getWriter, because the writer's charset is fixed at the
		// moment it is obtained.
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/xml");
		PrintWriter out = resp.getWriter();
		out.write(content);
		out.close();
	}
	
	/**
	 * One pool manager is shared by the whole web application under "s_bnRPXPoolMgr". The
	 * attribute is checked again inside the lock on the servlet context, so concurrent first
	 * requests create only one manager.
	 */
	private RPXPoolManager getPoolManager() {
		RPXPoolManager poolManager = 
			(RPXPoolManager)getServletContext().getAttribute("s_bnRPXPoolMgr");
		if (poolManager == null) {
			synchronized(getServletContext()){
				poolManager = (RPXPoolManager)getServletContext().getAttribute("s_bnRPXPoolMgr");
				if (poolManager == null) {
					poolManager = new RPXPoolManager();
					getServletContext().setAttribute("s_bnRPXPoolMgr", poolManager);
				}
			}
		}
		return poolManager;
	}
	
	/**
	 * Returns the catalog bean cached under "p_bnLogin", building it on first use from
	 * WEB-INF/classes/config.txt under the web root. When that file is missing or unreadable, the
	 * bean is still stored, but loadCatalogList has not been called on it.
	 */
	private BeanLogin getCatalogManager() {
		BeanLogin login = (BeanLogin) getServletContext().getAttribute("p_bnLogin");
		if (login == null) {
			login = new BeanLogin();
			try {
				String webRoot = getServletContext().getRealPath("/");
				// Appending the separator makes a web root given with or without a trailing
				// separator lead to the same config path.
				if (!webRoot.endsWith(File.separator)) {
					webRoot += File.separator;
				}
				String pathToConfigFile = webRoot + "WEB-INF" + File.separator + "classes" + File.separator + "config.txt";
				
				// Take the pathToConfigFile and read the data in from it, then give the information to login
				File config = new File(pathToConfigFile);
				if (config.exists() && config.canRead()) {
					BeanConfig configData = new BeanConfig(pathToConfigFile);
					login.loadCatalogList(configData.getRPXCatalogPath(getServletContext()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return login; // not kept, so the next request reads the catalog again
			}
		
			synchronized(getServletContext()){
				getServletContext().setAttribute("p_bnLogin", login);
			}
		}
		return login;
	}
	
	/**
	 * Accepts only "Basic <token>", with the scheme compared case-insensitively. It returns null
	 * for a missing header, another scheme, a missing token, or decoded text without a colon, and
	 * every caller answers null with 403.
	 */
	private Credentials getAuthentication(String encodedAuth) throws IOException {
		// Check if authentication data is present
		if (encodedAuth == null) return null;
		// Split authentication tag (expected format "Basic user:pass")
	    StringTokenizer st = new StringTokenizer(encodedAuth);
	    if (st.hasMoreTokens() && "Basic".equalsIgnoreCase(st.nextToken()) && st.hasMoreTokens()) {
	    	// Decode authentication data 
	    	String encoded = st.nextToken();
	    	// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
	    	// instead of rejecting them; the decoded bytes become a String in the platform default
	    	// charset.
	    	String auth = new String(Base64.getMimeDecoder().decode(encoded));
	    	// Get credentials 
	    	int indexOfColon = auth.indexOf(":");
	    	if (indexOfColon != -1) {
	    		String user = auth.substring(0, indexOfColon).trim();
	    		String password = auth.substring(indexOfColon+1).trim();
	    		return new Credentials(user, password);
	    	}	    	
	    }
		return null;
	}
}
