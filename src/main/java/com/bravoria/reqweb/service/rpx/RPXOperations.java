/*
 * Runs the project service's jobs against one project opened on a pooled automation instance, and
 * answers each job as an XML string. The constructor takes an instance from the pool for the
 * project path and opens the project. Each public job reads or changes the project through the
 * find helpers, which turn bad or unknown names and keys into RPXServletException with a 400 or
 * 404 status. Answers come from Serializer or from DOM documents built here. Every job releases
 * the instance in its finally block, so after the first job the instance is back in its pool.
 * Writing jobs parse the body with readBody and check its values before they change anything.
 */
package com.bravoria.reqweb.service.rpx;

import com.bravoria.reqpro.rpx.Package;
import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.RPXPool;
import com.bravoria.reqpro.rpx.RPXPoolManager;
import com.bravoria.reqpro.rpx.Relationship;
import com.bravoria.reqpro.rpx.Requirements;
import com.bravoria.reqpro.rpx.User;
import com.bravoria.reqpro.rpx.View;
import com.bravoria.reqpro.rpx._Attr;
import com.bravoria.reqpro.rpx._ListItem;
import com.bravoria.reqpro.rpx._ReqType;
import com.bravoria.reqpro.rpx._Requirement;
import com.bravoria.reqpro.rpx._Revision;
import com.bravoria.reqweb.service.RPXServletException;
import com.bravoria.reqweb.service.xml.Serializer;
import com.bravoria.rjcb.ComException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The jobs of the project service on one opened project. Each job answers XML and gives the
 * automation instance back to its pool when it ends.
 */
public class RPXOperations {

	/**
	 * Holder name given to the pool both when taking and when releasing the instance, so the two
	 * calls always name the same holder.
	 */
	private static final String holder = "ProjectService";
	/**
	 * Message prefixes for RPXServletException; the name or value that failed is appended, so a
	 * missing package Specs answers "Not found: Specs".
	 */
	private static final String not_found = "Not found: ";
	private static final String value_not_usable = "Value not usable: ";
	private static final String already_exists = "Already exists: ";

	// Views of a package: none, all, or only the views of one type (1 attribute matrix)
	private static final int views_none = -1;
	/**
	 * Zero lets every view type through the filter in buildPackage, while views_attr_matrix is
	 * compared with View.getViewType and lets only that type through.
	 */
	private static final int views_all = 0;
	private static final int views_attr_matrix = 1;

	/**
	 * Kept so that release gives the instance back to the same pool it came from.
	 */
	private RPXPool pool;
	/**
	 * Set to null by release, which is how a second release call knows there is nothing left to
	 * give back.
	 */
	private RPXInstance instance;
	private Project project;

	/**
	 * The instance is taken before the project is opened. If openProject throws a
	 * RuntimeException, the instance is released at once, because no job's finally block will ever
	 * run for an object whose constructor failed.
	 */
	public RPXOperations(RPXPoolManager poolManager, String projPath, String remoteHost, String user, String password) {
		pool = poolManager.getRPXPool(projPath);
		instance = pool.getRPX(holder);
		try {
			project = instance.openProject(projPath, remoteHost, user, password, 0);
		} catch (RuntimeException e) {
			release();
			throw e;
		}
	}

	// Project

	public String readProject() throws Exception {
		try {
			// The finally block releases the instance even when serialization throws.
			return new Serializer().getProjectData(project);
		} finally {
			release();
		}
	}

	/**
	 * Starts from Serializer's project XML and appends the whole package tree under its Project
	 * element, recursively, with requirements, documents and all views. History is passed on to
	 * the requirement data, while traces stay off.
	 */
	public String readProjectDetails(boolean history) throws Exception {
		try {
			Document xmlDoc = parse(new Serializer().getProjectData(project));
			// Takes the first Project element of the Serializer output as the parent of the
			// package tree.
			Element projElem = (Element) xmlDoc.getElementsByTagName("Project").item(0);
			projElem.appendChild(buildPackage(xmlDoc, project.getPackage(0), true, true, true, views_all, false, history));
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	/**
	 * Builds only the package tree: recursive, with no requirements, documents or views, so each
	 * Package element holds just its attributes, its permissions and its child packages.
	 */
	public String readProjectStructure() throws Exception {
		try {
			Document xmlDoc = newDocument("Packages");
			xmlDoc.getDocumentElement().appendChild(buildPackage(xmlDoc, project.getPackage(0), true, false, false, views_none, false, false));
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	/**
	 * Writes one User element per project user, with the permission written as its number.
	 */
	public String readProjectSecurity() throws Exception {
		try {
			Document xmlDoc = newDocument("Users");
			for (User user : project.getUsers()) {
				Element userElem = addElement(xmlDoc, xmlDoc.getDocumentElement(), "User");
				userElem.setAttribute("Name", user.getName());
				userElem.setAttribute("Group", user.getGroupName());
				userElem.setAttribute("Email", user.getEmailAddress());
				userElem.setAttribute("Permission", String.valueOf(user.getPermission()));
			}
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	public String readProjectTimestamp() throws Exception {
		try {
			Document xmlDoc = newDocument("Projects");
			Element projElem = addElement(xmlDoc, xmlDoc.getDocumentElement(), "Project");
			projElem.setAttribute("Name", project.getName());
			projElem.setAttribute("Timestamp", project.getTimestamp());
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	/**
	 * Only attributes present in the body change: an absent Name keeps the old name, while Name=""
	 * is passed on as an empty name. The project is saved before the answer is built, so the
	 * answer shows the saved values.
	 */
	public String updateProject(InputStream input) throws Exception {
		try {
			Element projElem = readBody(input, "Project");
			if (projElem.hasAttribute("Name")) {
				project.setName(projElem.getAttribute("Name"));
			}
			if (projElem.hasAttribute("Description")) {
				project.setDescription(projElem.getAttribute("Description"));
			}
			project.Save();
			return new Serializer().getProjectData(project);
		} finally {
			release();
		}
	}

	// Packages

	public String readRootPackage(int elementType) throws Exception {
		// Key 0 is the root package, the same package that findPackage gives for an empty name or
		// "*".
		try {
			return getPackageData(project.getPackage(0), elementType);
		} finally {
			release();
		}
	}

	/**
	 * The path name is URL-decoded and then matched ignoring case.
	 */
	public String readPackage(String name, int elementType) throws Exception {
		try {
			return getPackageData(findPackage(decode(name)), elementType);
		} finally {
			release();
		}
	}

	/**
	 * The query is used as a package name without decoding, unlike readPackage. includeviews
	 * chooses between all views and none.
	 */
	public String readPkgInfoForReports(String query, boolean includeviews, boolean includedocs, boolean includereqs, boolean traces, boolean history) throws Exception {
		try {
			Document xmlDoc = newDocument("Packages");
			xmlDoc.getDocumentElement().appendChild(buildPackage(xmlDoc, findPackage(query), true, includereqs, includedocs,
					includeviews ? views_all : views_none, traces, history));
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	/**
	 * The whole tree without requirements. The views flag limits views to the attribute matrix
	 * type or drops them all.
	 */
	public String getPkgExplorerData(boolean includeattrmtrxviews, boolean includedocs) throws Exception {
		try {
			Document xmlDoc = newDocument("Packages");
			xmlDoc.getDocumentElement().appendChild(buildPackage(xmlDoc, project.getPackage(0), true, false, includedocs,
					includeattrmtrxviews ? views_attr_matrix : views_none, false, false));
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	/**
	 * A name of "*" takes the name from the body's Name attribute, and any other name is
	 * URL-decoded. Example: "*" with body <Package Name="Specs" Parent=""/> creates Specs under
	 * the root, since findPackage("") gives the root.
	 */
	public String createPackage(String name, InputStream input) throws Exception {
		try {
			Element pkgElem = readBody(input, "Package");
			if ("*".equals(name)) {
				name = pkgElem.getAttribute("Name");
			} else {
				name = decode(name);
			}
			// Rejects whitespace-only names. A body without Name also lands here, because
			// getAttribute gives an empty string for an absent attribute.
			if (name.trim().length() == 0) {
				throw new RPXServletException(value_not_usable + "Name", HttpServletResponse.SC_BAD_REQUEST);
			}
			Package parent = findPackage(pkgElem.getAttribute("Parent"));
			Package pkg = project.CreatePackage(name, parent.getKey());
			// An absent Description gives the new package an empty description.
			pkg.setDescription(pkgElem.getAttribute("Description"));
			project.Save();
			// elementType 1 answers the new package with its bare subpackages.
			return getPackageData(pkg, 1);
		} finally {
			release();
		}
	}

	/**
	 * Changes only the attributes present in the body. The body is read before the root check, so
	 * a malformed body answers 400 even for the root.
	 */
	public String updatePackage(String name, InputStream input) throws Exception {
		try {
			Package pkg = findPackage(decode(name));
			Element pkgElem = readBody(input, "Package");
			// Key 0 is the root, which can be neither changed nor moved.
			if (pkg.getKey() == 0) {
				throw new RPXServletException(value_not_usable + name, HttpServletResponse.SC_BAD_REQUEST);
			}
			if (pkgElem.hasAttribute("Parent")) {
				Package parent = findPackage(pkgElem.getAttribute("Parent"));
				// a package cannot move below itself
				for (Package p = parent; p.getKey() != 0; p = project.getPackage(p.getParentKey())) {
					if (p.getKey() == pkg.getKey()) {
						throw new RPXServletException(value_not_usable + "Parent", HttpServletResponse.SC_BAD_REQUEST);
					}
				}
				pkg.setParentKey(parent.getKey());
			}
			if (pkgElem.hasAttribute("Name")) {
				pkg.setName(pkgElem.getAttribute("Name"));
			}
			if (pkgElem.hasAttribute("Description")) {
				pkg.setDescription(pkgElem.getAttribute("Description"));
			}
			project.Save();
			return getPackageData(pkg, 1);
		} finally {
			release();
		}
	}

	/**
	 * The root package is refused with 400. Any other package is deleted without a further Save
	 * call here.
	 */
	public void deletePackage(String name) throws Exception {
		try {
			Package pkg = findPackage(decode(name));
			if (pkg.getKey() == 0) {
				throw new RPXServletException(value_not_usable + name, HttpServletResponse.SC_BAD_REQUEST);
			}
			project.DeletePackage(pkg);
		} finally {
			release();
		}
	}

	// Requirement types, attributes and list items

	public String readAllReqTypes() throws Exception {
		try {
			// Answers every requirement type of the project in one document.
			return new Serializer().getRequirementTypeData(project.getReqTypes().toArray(new _ReqType[0]));
		} finally {
			release();
		}
	}

	public String readReqTypeByPrefix(String prefix) throws Exception {
		try {
			// Answers a single type, found by its decoded prefix, in the same format as
			// readAllReqTypes.
			return new Serializer().getRequirementTypeData(new _ReqType[]{findReqType(decode(prefix))});
		} finally {
			release();
		}
	}

	/**
	 * checkNumbers runs over the type element and all its descendants before CreateReqType, so a
	 * bad Rank in a nested Attribute answers 400 and nothing is created.
	 */
	public String createReqType(InputStream input) throws Exception {
		try {
			Element typeElem = readBody(input, "RequirementType");
			checkNumbers(typeElem, "Rank", "DataType", "ItemRank");
			String name = typeElem.getAttribute("Name");
			String prefix = typeElem.getAttribute("Prefix");
			if (name.length() == 0 || prefix.length() == 0) {
				throw new RPXServletException(value_not_usable + "Name, Prefix", HttpServletResponse.SC_BAD_REQUEST);
			}
			_ReqType type = project.CreateReqType(name, prefix);
			setReqType(type, typeElem);
			NodeList attrElems = typeElem.getElementsByTagName("Attribute");
			// getElementsByTagName finds Attribute elements at any depth below the type, in
			// document order.
			for (int i=0; i<attrElems.getLength(); i++) {
				Element attrElem = (Element) attrElems.item(i);
				_Attr attr = type.addAttr(attrElem.getAttribute("Label"));
				setAttribute(attr, attrElem);
				NodeList itemElems = attrElem.getElementsByTagName("ListItem");
				for (int k=0; k<itemElems.getLength(); k++) {
					Element itemElem = (Element) itemElems.item(k);
					_ListItem item = attr.addListItem(itemElem.getAttribute("ItemText"));
					// List items are ranked from 1 in body order, and an ItemRank in the body then
					// replaces that rank. Example: three items without ItemRank get ranks 1, 2 and
					// 3; if the second has ItemRank="9", its rank becomes 9.
					item.setRank(k + 1);
					setListItem(item, itemElem);
				}
			}
			// Called once for the type after all its attributes and list items are added, and
			// before Save.
			project.assignKeys(type);
			project.Save();
			return new Serializer().getRequirementTypeData(new _ReqType[]{type});
		} finally {
			release();
		}
	}

	/**
	 * Found by the decoded path prefix before the body is read, so an unknown type answers 404
	 * whatever the body holds.
	 */
	public String updateReqType(String prefix, InputStream input) throws Exception {
		try {
			_ReqType type = findReqType(decode(prefix));
			Element typeElem = readBody(input, "RequirementType");
			if (typeElem.hasAttribute("Prefix")) {
				// A new prefix is refused with 400 if empty and with 409 if another type already
				// has it. Setting a type's own prefix again passes, because the lookup then
				// returns this same type.
				_ReqType other = project.getReqType(typeElem.getAttribute("Prefix"), 3);
				if (typeElem.getAttribute("Prefix").length() == 0) {
					throw new RPXServletException(value_not_usable + "Prefix", HttpServletResponse.SC_BAD_REQUEST);
				} else if (other != null && other != type) {
					throw new RPXServletException(already_exists + typeElem.getAttribute("Prefix"), HttpServletResponse.SC_CONFLICT);
				}
				type.setReqPrefix(typeElem.getAttribute("Prefix"));
			}
			// The name is applied with no emptiness check, unlike the prefix.
			if (typeElem.hasAttribute("Name")) {
				type.setName(typeElem.getAttribute("Name"));
			}
			setReqType(type, typeElem);
			project.Save();
			return new Serializer().getRequirementTypeData(new _ReqType[]{type});
		} finally {
			release();
		}
	}

	/**
	 * Answers all attributes of the type found by its decoded prefix.
	 */
	public String readAttributes(String prefix) throws Exception {
		try {
			return new Serializer().getAttributeData(RPXUtils.collectionToArray(findReqType(decode(prefix)).getAttrs()));
		} finally {
			release();
		}
	}

	public String readAttributeByLabel(String prefix, String label) throws Exception {
		try {
			return new Serializer().getAttributeData(new _Attr[]{findAttribute(decode(prefix), decode(label))});
		} finally {
			release();
		}
	}

	/**
	 * Numbers are checked first, then an empty Label answers 400 and a label already on the type
	 * answers 409, all before addAttr changes anything.
	 */
	public String createAttribute(String prefix, InputStream input) throws Exception {
		try {
			_ReqType type = findReqType(decode(prefix));
			Element attrElem = readBody(input, "Attribute");
			checkNumbers(attrElem, "Rank", "DataType");
			String label = attrElem.getAttribute("Label");
			if (label.length() == 0) {
				throw new RPXServletException(value_not_usable + "Label", HttpServletResponse.SC_BAD_REQUEST);
			} else if (type.getAttrs().getItem(label, 2) != null) {
				throw new RPXServletException(already_exists + label, HttpServletResponse.SC_CONFLICT);
			}
			_Attr attr = type.addAttr(label);
			setAttribute(attr, attrElem);
			// Called after the new attribute is added and its values are set, and before Save.
			project.assignKeys(type);
			project.Save();
			return new Serializer().getAttributeData(new _Attr[]{attr});
		} finally {
			release();
		}
	}

	/**
	 * The type is looked up for the label conflict check, and findAttribute looks it up again by
	 * the same prefix.
	 */
	public String updateAttribute(String label, String prefix, InputStream input) throws Exception {
		try {
			_ReqType type = findReqType(decode(prefix));
			_Attr attr = findAttribute(decode(prefix), decode(label));
			Element attrElem = readBody(input, "Attribute");
			checkNumbers(attrElem, "Rank", "DataType");
			if (attrElem.hasAttribute("Label")) {
				// Same rules as a prefix change: an empty label gives 400, another attribute's
				// label gives 409, and the attribute's own label passes.
				_Attr other = type.getAttrs().getItem(attrElem.getAttribute("Label"), 2);
				if (attrElem.getAttribute("Label").length() == 0) {
					throw new RPXServletException(value_not_usable + "Label", HttpServletResponse.SC_BAD_REQUEST);
				} else if (other != null && other != attr) {
					throw new RPXServletException(already_exists + attrElem.getAttribute("Label"), HttpServletResponse.SC_CONFLICT);
				}
				attr.setLabel(attrElem.getAttribute("Label"));
			}
			setAttribute(attr, attrElem);
			project.Save();
			return new Serializer().getAttributeData(new _Attr[]{attr});
		} finally {
			release();
		}
	}

	/**
	 * Answers every list item of the attribute named by prefix and label.
	 */
	public String readListItems(String prefix, String label) throws Exception {
		try {
			return new Serializer().getListItemData(RPXUtils.collectionToArray(findAttribute(decode(prefix), decode(label)).getListItems()));
		} finally {
			release();
		}
	}

	public String readListItemByText(String prefix, String label, String text) throws Exception {
		try {
			return new Serializer().getListItemData(new _ListItem[]{findListItem(decode(prefix), decode(label), decode(text))});
		} finally {
			release();
		}
	}

	/**
	 * The attribute must be a list and the text must be non-empty, else 400. A duplicate text
	 * answers 409.
	 */
	public String createListItem(String prefix, String label, InputStream input) throws Exception {
		try {
			_Attr attr = findAttribute(decode(prefix), decode(label));
			Element itemElem = readBody(input, "ListItem");
			checkNumbers(itemElem, "ItemRank");
			String text = itemElem.getAttribute("ItemText");
			if (!attr.isList() || text.length() == 0) {
				throw new RPXServletException(value_not_usable + "ItemText", HttpServletResponse.SC_BAD_REQUEST);
			} else if (attr.getListItems().getItem(text, 2) != null) {
				throw new RPXServletException(already_exists + text, HttpServletResponse.SC_CONFLICT);
			}
			_ListItem item = attr.addListItem(text);
			// The rank is the item count after the add. An ItemRank in the body then replaces it
			// through setListItem.
			item.setRank(attr.getListItems().getCount());
			setListItem(item, itemElem);
			// Keys are assigned on the type found again by its decoded prefix, after the item's
			// values are set and before Save.
			project.assignKeys(findReqType(decode(prefix)));
			project.Save();
			return new Serializer().getListItemData(new _ListItem[]{item});
		} finally {
			release();
		}
	}

	public String updateListItem(String text, String prefix, String label, InputStream input) throws Exception {
		try {
			_Attr attr = findAttribute(decode(prefix), decode(label));
			_ListItem item = findListItem(decode(prefix), decode(label), decode(text));
			Element itemElem = readBody(input, "ListItem");
			checkNumbers(itemElem, "ItemRank");
			if (itemElem.hasAttribute("ItemText")) {
				// Text changes follow the same rules as labels: empty gives 400, another item's
				// text gives 409, and the item's own text passes.
				_ListItem other = attr.getListItems().getItem(itemElem.getAttribute("ItemText"), 2);
				if (itemElem.getAttribute("ItemText").length() == 0) {
					throw new RPXServletException(value_not_usable + "ItemText", HttpServletResponse.SC_BAD_REQUEST);
				} else if (other != null && other != item) {
					throw new RPXServletException(already_exists + itemElem.getAttribute("ItemText"), HttpServletResponse.SC_CONFLICT);
				}
				item.setText(itemElem.getAttribute("ItemText"));
			}
			setListItem(item, itemElem);
			project.Save();
			return new Serializer().getListItemData(new _ListItem[]{item});
		} finally {
			release();
		}
	}

	// Requirements

	public String readAllReqs(boolean traces, boolean history, boolean escapeRequired) throws Exception {
		try {
			// With LOOKUP_ALL the query argument is null.
			return getRequirementData(project.GetRequirements(null, Project.LOOKUP_ALL, 0, 0, 0, 0), traces, history, escapeRequired);
		} finally {
			release();
		}
	}

	public String readReqsByReqType(String prefix, boolean traces, boolean history, boolean escapeRequired) throws Exception {
		try {
			// The prefix is used without decoding here. The lookup is passed the type's stored
			// prefix rather than the caller's text.
			_ReqType type = findReqType(prefix);
			return getRequirementData(project.GetRequirements(type.getReqPrefix(), Project.LOOKUP_REQTYPE, 0, 0, 0, 0), traces, history, escapeRequired);
		} finally {
			release();
		}
	}

	public String readReqsByQueryString(String query, boolean traces, boolean history, boolean escapeRequired) throws Exception {
		try {
			// The query string is passed to the lookup exactly as received.
			return getRequirementData(project.GetRequirements(query, Project.LOOKUP_QUERY, 0, 0, 0, 0), traces, history, escapeRequired);
		} finally {
			release();
		}
	}

	public String readReqsByView(String viewName, boolean traces, boolean history) throws Exception {
		try {
			// The first view whose name matches ignoring case wins, and its stored query is run.
			// escapeRequired is always false here. With no match, the 404 is thrown inside the
			// try, so release still runs.
			for (View view : project.getViews()) {
				if (view.getName().equalsIgnoreCase(viewName)) {
					return getRequirementData(project.GetRequirements(view.getQuery(), Project.LOOKUP_QUERY, 0, 0, 0, 0), traces, history, false);
				}
			}
			throw new RPXServletException(not_found + viewName, HttpServletResponse.SC_NOT_FOUND);
		} finally {
			release();
		}
	}

	public String readReqByKey(String key, boolean traces, boolean history, boolean escapeRequired) throws Exception {
		try {
			// The key must parse as an integer, else 400. An unknown key answers 404.
			return getRequirementData(new _Requirement[]{findRequirement(key)}, traces, history, escapeRequired);
		} finally {
			release();
		}
	}

	public String createReq(InputStream input) throws Exception {
		try {
			// Type, package and attribute values are all resolved before CreateRequirement, so an
			// unknown prefix, package or label answers an error with nothing created. An absent
			// Package means the root.
			Element reqElem = readBody(input, "Requirement");
			if (reqElem.getAttribute("TagPrefix").length() == 0) {
				throw new RPXServletException(value_not_usable + "TagPrefix", HttpServletResponse.SC_BAD_REQUEST);
			}
			_ReqType type = findReqType(reqElem.getAttribute("TagPrefix"));
			Package pkg = findPackage(reqElem.getAttribute("Package"));
			Map<_Attr, String> values = getAttributeValues(type, reqElem);
			_Requirement req = project.CreateRequirement(type, pkg, null, reqElem.getAttribute("Name"), reqElem.getAttribute("FullText"));
			// If setting a value fails with ComException after the requirement exists, it is
			// deleted again so the failed request leaves no requirement behind, and the error is
			// rethrown.
			try {
				setAttributeValues(req, values);
			} catch (ComException e) {
				project.DeleteRequirement(req, false);
				throw e;
			}
			// Saved only after all values are set.
			req.Save();
			return getRequirementData(new _Requirement[]{req}, false, false, false);
		} finally {
			release();
		}
	}

	public String updateReq(String key, InputStream input) throws Exception {
		try {
			_Requirement req = findRequirement(key);
			Element reqElem = readBody(input, "Requirement");
			// Values and the target package are resolved before the first change, so lookup
			// failures leave the requirement untouched.
			Map<_Attr, String> values = getAttributeValues(req.getReqType(), reqElem);
			Package pkg = reqElem.hasAttribute("Package") ? findPackage(reqElem.getAttribute("Package")) : null;
			try {
				if (reqElem.hasAttribute("Name")) {
					req.setName(reqElem.getAttribute("Name"));
				}
				if (reqElem.hasAttribute("FullText")) {
					req.setText(reqElem.getAttribute("FullText"));
				}
				if (pkg != null) {
					req.setPackage(pkg);
				}
				setAttributeValues(req, values);
			} catch (ComException e) {
				// A ComException part way through reverts every change made so far, then is
				// rethrown.
				req.Revert(true);
				throw e;
			}
			// A body that changes nothing leads to no Save.
			if (req.IsModified()) {
				req.Save();
			}
			return getRequirementData(new _Requirement[]{req}, false, false, false);
		} finally {
			release();
		}
	}

	public void deleteReq(String key) throws Exception {
		try {
			// The key is parsed and looked up first, so a bad key answers 400 and an unknown key
			// 404.
			project.DeleteRequirement(findRequirement(key), false);
		} finally {
			release();
		}
	}

	// Documents

	public String readDocInfo(String keys, boolean includeDocHistory, boolean includeDocReqs) throws Exception {
		try {
			Document xmlDoc = newDocument("Documents");
			// Keys are comma separated and trimmed by toKey: "12, 15" reads documents 12 and 15.
			// The first unknown key answers 404 for the whole request. An empty string splits to
			// one empty key and answers 400.
			for (String key : keys.split(",")) {
				com.bravoria.reqpro.rpx.Document doc = project.getDocument(toKey(key));
				if (doc == null) {
					throw new RPXServletException(not_found + key, HttpServletResponse.SC_NOT_FOUND);
				}
				Element docElem = buildDocument(xmlDoc, doc);
				if (includeDocHistory) {
					// Adds one Version element per revision under a Versions element.
					Element versionsElem = addElement(xmlDoc, docElem, "Versions");
					for (_Revision rev : RPXUtils.collectionToArray(doc.getRevisions())) {
						Element revElem = addElement(xmlDoc, versionsElem, "Version");
						revElem.setAttribute("Number", rev.getVersionNumber());
						revElem.setAttribute("Label", rev.getVersionLabel());
						// A revision without a user gets an empty UserName instead of failing.
						revElem.setAttribute("UserName", rev.getVersionUser() == null ? "" : rev.getVersionUser().getName());
						revElem.setAttribute("DateTime", rev.getVersionDateTime());
						revElem.setAttribute("Reason", rev.getVersionReason());
					}
				}
				if (includeDocReqs) {
					// The document's requirements come as Serializer XML, parsed again and
					// imported, because a node from another Document must be imported before it
					// can be appended.
					docElem.appendChild(xmlDoc.importNode(parse(getRequirementData(project.GetRequirements(Integer.valueOf(doc.getKey()),
							Project.LOOKUP_DOCUMENT, 0, 0, 0, 0), false, false, false)).getDocumentElement(), true));
				}
				xmlDoc.getDocumentElement().appendChild(docElem);
			}
			return Serializer.writeDocument(xmlDoc);
		} finally {
			release();
		}
	}

	// Utility methods

	/** Gives the instance back to its pool, once. */
	public void release() {
		// The null check makes repeated calls harmless: only the first one returns the instance.
		if (instance != null) {
			pool.releaseRPX(instance, holder);
			instance = null;
		}
	}

	private String getRequirementData(Requirements reqs, boolean traces, boolean history, boolean escapeRequired) throws Exception {
		return getRequirementData(RPXUtils.collectionToArray(reqs), traces, history, escapeRequired);
	}

	// Serializer's requirements, with a Traces element in each requirement when traces is true
	private String getRequirementData(_Requirement[] reqs, boolean traces, boolean history, boolean escapeRequired) throws Exception {
		// Serializer is always called with its own traces flag off, and traces are added below
		// instead. The i-th Requirement element is paired with reqs[i], so Serializer must write
		// requirements in array order.
		String xml = new Serializer().getRequirementData(reqs, false, history, escapeRequired);
		if (!traces) {
			return xml;
		}
		Document xmlDoc = parse(xml);
		NodeList reqElems = xmlDoc.getDocumentElement().getElementsByTagName("Requirement");
		for (int i=0; i<reqs.length; i++) {
			Element tracesElem = addElement(xmlDoc, (Element) reqElems.item(i), "Traces");
			// TracesTo entries name the destination and TracesFrom entries name the source, so
			// each entry names the requirement at the other end of the relationship.
			for (Relationship rel : reqs[i].getTracesTo().toList()) {
				addTrace(xmlDoc, tracesElem, "TracesTo", rel.getDestinationRequirement(0));
			}
			for (Relationship rel : reqs[i].getTracesFrom().toList()) {
				addTrace(xmlDoc, tracesElem, "TracesFrom", rel.getSourceRequirement(0));
			}
		}
		return Serializer.writeDocument(xmlDoc);
	}

	private void addTrace(Document xmlDoc, Element tracesElem, String name, _Requirement req) {
		Element traceElem = addElement(xmlDoc, tracesElem, name);
		// Each trace carries the other requirement's tag and numeric key.
		traceElem.setAttribute("Tag", req.getTag(2));
		traceElem.setAttribute("Key", String.valueOf(req.getKey()));
	}

	// A package, its subpackages (with their contents when recursive, else bare) and what the flags include
	private Element buildPackage(Document xmlDoc, Package pkg, boolean recursive, boolean reqs, boolean docs, int views,
			boolean traces, boolean history) throws Exception {
		Element pkgElem = xmlDoc.createElement("Package");
		pkgElem.setAttribute("Key", String.valueOf(pkg.getKey()));
		pkgElem.setAttribute("Name", pkg.getName());
		pkgElem.setAttribute("Description", pkg.getDescription());
		// Parent is empty both for the root and for top-level packages (parent key 0), and
		// otherwise holds the parent's name.
		pkgElem.setAttribute("Parent", pkg.getKey() == 0 || pkg.getParentKey() == 0 ? "" : project.getPackage(pkg.getParentKey()).getName());
		// Both permission arguments are the current user's permission.
		Serializer.buildPackagePermissions(pkgElem, project.getUser().getPermission(), project.getUser().getPermission());
		// Children are found by scanning every package of the project for a matching parent key,
		// once per package built.
		for (Package child : project.getPackages()) {
			if (child.getParentKey() == pkg.getKey()) {
				// Recursive calls pass all flags down to the children. Otherwise each child is
				// built bare, with only its own bare subpackages.
				pkgElem.appendChild(recursive ? buildPackage(xmlDoc, child, true, reqs, docs, views, traces, history)
						: buildPackage(xmlDoc, child, false, false, false, views_none, false, false));
			}
		}
		if (reqs) {
			// This package's requirements come via LOOKUP_PACKAGE as Serializer XML, parsed and
			// imported like document requirements.
			pkgElem.appendChild(xmlDoc.importNode(parse(getRequirementData(project.GetRequirements(Integer.valueOf(pkg.getKey()),
					Project.LOOKUP_PACKAGE, 0, 0, 0, 0), traces, history, false)).getDocumentElement(), true));
		}
		if (docs) {
			Element docsElem = addElement(xmlDoc, pkgElem, "Documents");
			for (com.bravoria.reqpro.rpx.Document doc : project.getDocuments()) {
				if (doc.getPackageKey() == pkg.getKey()) {
					docsElem.appendChild(buildDocument(xmlDoc, doc));
				}
			}
		}
		if (views != views_none) {
			Element viewsElem = addElement(xmlDoc, pkgElem, "Views");
			for (View view : project.getViews()) {
				// With views_all every view of the package passes. With another value, only views
				// whose type equals it pass.
				if (view.getPackageKey() == pkg.getKey() && (views == views_all || view.getViewType() == views)) {
					Element viewElem = addElement(xmlDoc, viewsElem, "View");
					viewElem.setAttribute("Key", String.valueOf(view.getKey()));
					viewElem.setAttribute("Name", view.getName());
					viewElem.setAttribute("Type", String.valueOf(view.getViewType()));
					viewElem.setAttribute("Query", view.getQuery());
				}
			}
		}
		return pkgElem;
	}

	// elementType: 1 subpackages, 2 and requirements, 3 and documents and views
	private String getPackageData(Package pkg, int elementType) throws Exception {
		// Only elementType 1 to 3 is accepted, else 400. Example: 2 gives bare subpackages plus
		// requirements, with no documents or views.
		if (elementType < 1 || elementType > 3) {
			throw new RPXServletException(value_not_usable + elementType, HttpServletResponse.SC_BAD_REQUEST);
		}
		Document xmlDoc = newDocument("Packages");
		xmlDoc.getDocumentElement().appendChild(buildPackage(xmlDoc, pkg, false, elementType >= 2, elementType >= 3,
				elementType >= 3 ? views_all : views_none, false, false));
		return Serializer.writeDocument(xmlDoc);
	}

	/**
	 * A missing doc type or version user is written as an empty string. The package name is looked
	 * up by the document's package key.
	 */
	private Element buildDocument(Document xmlDoc, com.bravoria.reqpro.rpx.Document doc) {
		Element docElem = xmlDoc.createElement("Document");
		docElem.setAttribute("Key", String.valueOf(doc.getKey()));
		docElem.setAttribute("Name", doc.getName());
		docElem.setAttribute("Description", doc.getDescription());
		docElem.setAttribute("Package", project.getPackage(doc.getPackageKey()).getName());
		docElem.setAttribute("DocType", doc.getDocType() == null ? "" : doc.getDocType().getName());
		docElem.setAttribute("FileName", doc.getFilename());
		docElem.setAttribute("FileExtension", doc.getFileExtension());
		docElem.setAttribute("VersionNumber", doc.getVersionNumber());
		docElem.setAttribute("VersionDateTime", doc.getVersionDateTime());
		docElem.setAttribute("VersionUser", doc.getVersionUser() == null ? "" : doc.getVersionUser().getName());
		return docElem;
	}

	// The root package for "" or "*", else the first package of that name
	private Package findPackage(String name) throws RPXServletException {
		// Null is treated like an empty name. Matching ignores case, so "specs" finds "Specs", and
		// among duplicates the first in getPackages order wins.
		if (name == null || name.length() == 0 || "*".equals(name)) {
			return project.getPackage(0);
		}
		for (Package pkg : project.getPackages()) {
			if (pkg.getName().equalsIgnoreCase(name)) {
				return pkg;
			}
		}
		throw new RPXServletException(not_found + name, HttpServletResponse.SC_NOT_FOUND);
	}

	private _ReqType findReqType(String prefix) throws RPXServletException {
		// Null from the lookup becomes 404 with the prefix in the message.
		_ReqType type = project.getReqType(prefix, 3);
		if (type == null) {
			throw new RPXServletException(not_found + prefix, HttpServletResponse.SC_NOT_FOUND);
		}
		return type;
	}

	private _Attr findAttribute(String prefix, String label) throws RPXServletException {
		// The type is resolved first, so an unknown prefix answers 404 naming the prefix rather
		// than the label.
		_Attr attr = findReqType(prefix).getAttrs().getItem(label, 2);
		if (attr == null) {
			throw new RPXServletException(not_found + label, HttpServletResponse.SC_NOT_FOUND);
		}
		return attr;
	}

	private _ListItem findListItem(String prefix, String label, String text) throws RPXServletException {
		// Resolves type, then attribute, then item, and the first one missing decides the 404
		// message.
		_ListItem item = findAttribute(prefix, label).getListItems().getItem(text, 2);
		if (item == null) {
			throw new RPXServletException(not_found + text, HttpServletResponse.SC_NOT_FOUND);
		}
		return item;
	}

	private _Requirement findRequirement(String key) throws RPXServletException {
		// A key that does not parse answers 400 before any lookup. A null result answers 404.
		_Requirement req = project.GetRequirement(Integer.valueOf(toKey(key)), 1, 0, 0);
		if (req == null) {
			throw new RPXServletException(not_found + key, HttpServletResponse.SC_NOT_FOUND);
		}
		return req;
	}

	/**
	 * Trims before parsing: " 42 " gives 42. "4x", an empty string and values beyond the int range
	 * such as "99999999999" all answer 400. checkNumbers reuses this method only for its check.
	 */
	private static int toKey(String key) throws RPXServletException {
		try {
			return Integer.parseInt(key.trim());
		} catch (NumberFormatException e) {
			throw new RPXServletException(value_not_usable + key, HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// Names in the request path come undecoded, as the servlet does with the project file name
	private static String decode(String name) throws RPXServletException {
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			throw new RPXServletException(value_not_usable + name, HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// The values of the body's FVs and LVs by attribute; the LVs of one label are joined one a line
	private static Map<_Attr, String> getAttributeValues(_ReqType type, Element reqElem) throws RPXServletException {
		// Scans every descendant element and keeps only FV and LV. LinkedHashMap keeps the order
		// in which labels first appear. Example: two LV elements with LLbl="Priority" and LITxt
		// High and Low give "High\nLow". A later FV for a label replaces its text, while a later
		// LV appends to it. An unknown label answers 404 before anything changes.
		Map<_Attr, String> values = new LinkedHashMap<_Attr, String>();
		NodeList valueElems = reqElem.getElementsByTagName("*");
		for (int i=0; i<valueElems.getLength(); i++) {
			Element valueElem = (Element) valueElems.item(i);
			boolean isList = "LV".equals(valueElem.getTagName());
			if (!isList && !"FV".equals(valueElem.getTagName())) {
				continue;
			}
			String label = valueElem.getAttribute(isList ? "LLbl" : "FLbl");
			_Attr attr = type.getAttrs().getItem(label, 2);
			if (attr == null) {
				throw new RPXServletException(not_found + label, HttpServletResponse.SC_NOT_FOUND);
			}
			String text = valueElem.getAttribute(isList ? "LITxt" : "FTxt");
			values.put(attr, isList && values.containsKey(attr) ? values.get(attr) + "\n" + text : text);
		}
		return values;
	}

	private static void setAttributeValues(_Requirement req, Map<_Attr, String> values) {
		for (Map.Entry<_Attr, String> value : values.entrySet()) {
			// The value object is looked up by the attribute's label, not by the attribute itself.
			req.getAttrValue(value.getKey().getLabel()).setText(value.getValue());
		}
	}

	private static void setReqType(_ReqType type, Element typeElem) {
		// Only attributes present in the element are applied, so an update body can change just
		// one field.
		if (typeElem.hasAttribute("Description")) {
			type.setDescription(typeElem.getAttribute("Description"));
		}
		if (typeElem.hasAttribute("RequirementMustContain")) {
			type.setMustContain(typeElem.getAttribute("RequirementMustContain"));
		}
		if (typeElem.hasAttribute("AllowExternalReferences")) {
			type.setAllowExternalReferences(isTrue(typeElem.getAttribute("AllowExternalReferences")));
		}
	}

	private static void setAttribute(_Attr attr, Element attrElem) {
		if (attrElem.hasAttribute("Rank")) {
			// Parses with no catch of its own, because each caller has already run checkNumbers
			// over Rank and DataType.
			attr.setRank(Integer.parseInt(attrElem.getAttribute("Rank").trim()));
		}
		if (attrElem.hasAttribute("AutoSuspect")) {
			attr.setAutoSuspect(isTrue(attrElem.getAttribute("AutoSuspect")));
		}
		if (attrElem.hasAttribute("DataType")) {
			attr.setDataType(Integer.parseInt(attrElem.getAttribute("DataType").trim()));
		}
		if (attrElem.hasAttribute("DefaultValue")) {
			attr.setDefText(attrElem.getAttribute("DefaultValue"));
		}
	}

	private static void setListItem(_ListItem item, Element itemElem) {
		if (itemElem.hasAttribute("ItemRank")) {
			// Parses ItemRank with no catch of its own, relying on the caller's checkNumbers.
			item.setRank(Integer.parseInt(itemElem.getAttribute("ItemRank").trim()));
		}
		if (itemElem.hasAttribute("Default")) {
			item.setDefault(isTrue(itemElem.getAttribute("Default")));
		}
	}

	/**
	 * Trimmed "1" or "true" in any case is true. Anything else, such as "yes" or "0", is false.
	 */
	private static boolean isTrue(String value) {
		return "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
	}

	// Checks the numbers of the element and its descendants before anything is changed
	private static void checkNumbers(Element elem, String... names) throws RPXServletException {
		NodeList elems = elem.getElementsByTagName("*");
		// Starting at -1 checks the element itself before its descendants. Example:
		// <RequirementType Rank="2"><Attribute Rank="x"/></RequirementType> passes the type and
		// answers 400 at the attribute.
		for (int i=-1; i<elems.getLength(); i++) {
			Element e = i < 0 ? elem : (Element) elems.item(i);
			for (String name : names) {
				if (e.hasAttribute(name)) {
					toKey(e.getAttribute(name));
				}
			}
		}
	}

	// The body's element of this name: its root or the first one below it
	private static Element readBody(InputStream input, String name) throws Exception {
		// Gives the root if it has the name, else the first descendant of that name, so
		// <Request><Package Name="A"/></Request> yields the Package element.
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		} catch (SAXException e) {
			// A body that is not XML answers 400 with the parser's message. An IOException passes
			// through unchanged.
			throw new RPXServletException("Body is not XML: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
		}
		if (name.equals(root.getTagName())) {
			return root;
		}
		Node elem = root.getElementsByTagName(name).item(0);
		if (elem == null) {
			throw new RPXServletException("Body has no " + name, HttpServletResponse.SC_BAD_REQUEST);
		}
		return (Element) elem;
	}

	private static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
		// Reads XML text produced by Serializer back into a Document so that elements can be added
		// or imported.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Creates an empty Document whose only child is the named root element.
	 */
	private static Document newDocument(String rootName) throws ParserConfigurationException {
		Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		xmlDoc.appendChild(xmlDoc.createElement(rootName));
		return xmlDoc;
	}

	/**
	 * Creates the element in the given document and appends it to the parent, returning it so
	 * attributes can be set.
	 */
	private static Element addElement(Document xmlDoc, Element parent, String name) {
		Element elem = xmlDoc.createElement(name);
		parent.appendChild(elem);
		return elem;
	}
}
