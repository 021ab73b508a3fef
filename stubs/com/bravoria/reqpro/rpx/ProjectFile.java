/*
 * Stand-in for the requirements repository server's storage: a project is one XML file of this
 * stand-in's own format, read when a pool first opens it and written back after each change.
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.rjcb.ComException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ProjectFile {

	String path;
	File dir;
	long stamp;
	int nextKey;
	String name = "";
	String prefix = "";
	String guid = "";
	String description = "";
	Map<String, String> metadata = new LinkedHashMap<String, String>();
	List<User> users = new ArrayList<User>();
	List<Package> packages = new ArrayList<Package>();
	List<_ReqType> reqTypes = new ArrayList<_ReqType>();
	List<DocType> docTypes = new ArrayList<DocType>();
	List<Document> documents = new ArrayList<Document>();
	List<View> views = new ArrayList<View>();
	List<_Requirement.Rec> reqs = new ArrayList<_Requirement.Rec>();
	List<_Resource> resources = new ArrayList<_Resource>();

	ProjectFile(String path) {
		this.path = path;
		load(new File(path));
	}

	synchronized void load(File file) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			stamp = file.lastModified();
			dir = file.getAbsoluteFile().getParentFile();
			name = root.getAttribute("Name");
			prefix = root.getAttribute("Prefix");
			guid = root.getAttribute("GUID");
			description = root.getAttribute("Description");
			nextKey = num(root, "NextKey");
			metadata.clear();
			users.clear();
			packages.clear();
			reqTypes.clear();
			docTypes.clear();
			documents.clear();
			views.clear();
			reqs.clear();
			resources.clear();
			for (Element e : children(root, null)) {
				String tag = e.getTagName();
				if ("Metadata".equals(tag)) {
					metadata.put(e.getAttribute("Section") + "|" + e.getAttribute("Property"), e.getAttribute("Value"));
				} else if ("User".equals(tag)) {
					User u = new User();
					u.key = num(e, "Key");
					u.name = e.getAttribute("Name");
					u.password = e.getAttribute("Password");
					u.email = e.getAttribute("Email");
					u.group = e.getAttribute("Group");
					u.permission = num(e, "Permission");
					users.add(u);
				} else if ("Package".equals(tag)) {
					Package p = new Package();
					p.key = num(e, "Key");
					p.parentKey = num(e, "Parent");
					p.name = e.getAttribute("Name");
					p.description = e.getAttribute("Description");
					packages.add(p);
				} else if ("ReqType".equals(tag)) {
					_ReqType t = new _ReqType();
					t.key = num(e, "Key");
					t.name = e.getAttribute("Name");
					t.prefix = e.getAttribute("Prefix");
					t.description = e.getAttribute("Description");
					t.mustContain = e.getAttribute("MustContain");
					t.allowExternalReferences = num(e, "AllowExternalReferences") != 0;
					t.color = num(e, "Color");
					t.style = num(e, "Style");
					for (Element a : children(e, "Attr")) {
						_Attr attr = new _Attr();
						attr.key = num(a, "Key");
						attr.label = a.getAttribute("Label");
						attr.dataType = num(a, "DataType");
						attr.rank = num(a, "Rank");
						attr.autoSuspect = num(a, "AutoSuspect") != 0;
						attr.defText = a.getAttribute("Default");
						for (Element l : children(a, "ListItem")) {
							_ListItem item = new _ListItem();
							item.key = num(l, "Key");
							item.text = l.getAttribute("Text");
							item.rank = num(l, "Rank");
							item.isDefault = num(l, "Default") != 0;
							attr.listItems.add(item);
						}
						t.attrs.add(attr);
					}
					reqTypes.add(t);
				} else if ("DocType".equals(tag)) {
					DocType d = new DocType();
					d.key = num(e, "Key");
					d.name = e.getAttribute("Name");
					d.extension = e.getAttribute("Extension");
					d.defReqTypeKey = num(e, "ReqType");
					docTypes.add(d);
				} else if ("Document".equals(tag)) {
					Document d = new Document();
					d.key = num(e, "Key");
					d.packageKey = num(e, "Package");
					d.name = e.getAttribute("Name");
					d.description = e.getAttribute("Description");
					d.file = e.getAttribute("File");
					d.projectDir = dir;
					for (DocType type : docTypes) {
						if (type.key == num(e, "DocType")) {
							d.docType = type;
						}
					}
					readRevisions(e, d.revisions);
					documents.add(d);
				} else if ("View".equals(tag)) {
					View v = new View();
					v.key = num(e, "Key");
					v.packageKey = num(e, "Package");
					v.type = num(e, "Type");
					v.name = e.getAttribute("Name");
					v.query = e.getAttribute("Query");
					v.columns = e.getAttribute("Columns");
					views.add(v);
				} else if ("Requirement".equals(tag)) {
					_Requirement.Rec r = new _Requirement.Rec();
					r.key = num(e, "Key");
					r.tag = e.getAttribute("Tag");
					r.typeKey = num(e, "Type");
					r.packageKey = num(e, "Package");
					r.docKey = num(e, "Document");
					r.parentKey = num(e, "Parent");
					r.bookmark = e.getAttribute("Bookmark");
					r.name = e.getAttribute("Name");
					for (Element c : children(e, null)) {
						if ("Text".equals(c.getTagName())) {
							r.text = c.getTextContent();
						} else if ("Value".equals(c.getTagName())) {
							r.values.put(Integer.valueOf(num(c, "Attr")), c.getTextContent());
						} else if ("Trace".equals(c.getTagName())) {
							r.traces.add(Integer.valueOf(num(c, "To")));
						} else if ("Discussion".equals(c.getTagName())) {
							r.discussions.add(c.getTextContent());
						}
					}
					readRevisions(e, r.revisions);
					reqs.add(r);
				} else if ("Resource".equals(tag)) {
					_Resource res = new _Resource();
					res.id = e.getAttribute("Id");
					res.reqKey = num(e, "Requirement");
					res.flags = num(e, "Flags");
					res.content = e.getTextContent();
					resources.add(res);
				}
			}
		} catch (Exception e) {
			throw new ComException(-2147467259, "RPX", "The project file could not be read: " + file + " (" + e.getMessage() + ")");
		}
	}

	private void readRevisions(Element parent, List<_Revision> revisions) {
		for (Element e : children(parent, "Revision")) {
			_Revision rev = new _Revision();
			rev.number = e.getAttribute("Number");
			rev.label = e.getAttribute("Label");
			rev.reason = e.getAttribute("Reason");
			rev.dateTime = e.getAttribute("DateTime");
			rev.user = user(e.getAttribute("User"));
			revisions.add(rev);
		}
	}

	synchronized void save() {
		try {
			org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = add(doc, null, "Project", "Name", name, "Prefix", prefix, "GUID", guid,
					"Description", description, "NextKey", nextKey);
			for (Map.Entry<String, String> m : metadata.entrySet()) {
				String[] sp = m.getKey().split("\\|", 2);
				add(doc, root, "Metadata", "Section", sp[0], "Property", sp[1], "Value", m.getValue());
			}
			for (User u : users) {
				add(doc, root, "User", "Key", u.key, "Name", u.name, "Password", u.password, "Email", u.email,
						"Group", u.group, "Permission", u.permission);
			}
			for (Package p : packages) {
				add(doc, root, "Package", "Key", p.key, "Parent", p.parentKey, "Name", p.name, "Description", p.description);
			}
			for (_ReqType t : reqTypes) {
				Element te = add(doc, root, "ReqType", "Key", t.key, "Name", t.name, "Prefix", t.prefix,
						"Description", t.description, "MustContain", t.mustContain,
						"AllowExternalReferences", t.allowExternalReferences ? 1 : 0, "Color", t.color, "Style", t.style);
				for (_Attr a : t.attrs) {
					Element ae = add(doc, te, "Attr", "Key", a.key, "Label", a.label, "DataType", a.dataType,
							"Rank", a.rank, "AutoSuspect", a.autoSuspect ? 1 : 0, "Default", a.defText);
					for (_ListItem l : a.listItems) {
						add(doc, ae, "ListItem", "Key", l.key, "Text", l.text, "Rank", l.rank, "Default", l.isDefault ? 1 : 0);
					}
				}
			}
			for (DocType d : docTypes) {
				add(doc, root, "DocType", "Key", d.key, "Name", d.name, "Extension", d.extension, "ReqType", d.defReqTypeKey);
			}
			for (Document d : documents) {
				Element de = add(doc, root, "Document", "Key", d.key, "Package", d.packageKey, "Name", d.name,
						"Description", d.description, "File", d.file, "DocType", d.docType == null ? 0 : d.docType.key);
				writeRevisions(doc, de, d.revisions);
			}
			for (View v : views) {
				add(doc, root, "View", "Key", v.key, "Package", v.packageKey, "Type", v.type, "Name", v.name,
						"Query", v.query, "Columns", v.columns);
			}
			for (_Requirement.Rec r : reqs) {
				Element re = add(doc, root, "Requirement", "Key", r.key, "Tag", r.tag, "Type", r.typeKey,
						"Package", r.packageKey, "Document", r.docKey, "Parent", r.parentKey, "Bookmark", r.bookmark, "Name", r.name);
				add(doc, re, "Text").setTextContent(r.text);
				for (Map.Entry<Integer, String> v : r.values.entrySet()) {
					add(doc, re, "Value", "Attr", v.getKey()).setTextContent(v.getValue());
				}
				for (Integer to : r.traces) {
					add(doc, re, "Trace", "To", to);
				}
				for (String d : r.discussions) {
					add(doc, re, "Discussion").setTextContent(d);
				}
				writeRevisions(doc, re, r.revisions);
			}
			for (_Resource res : resources) {
				add(doc, root, "Resource", "Id", res.id, "Requirement", res.reqKey, "Flags", res.flags).setTextContent(res.content);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			File target = new File(path);
			File temp = new File(path + ".tmp");
			transformer.transform(new DOMSource(doc), new StreamResult(temp));
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			stamp = target.lastModified();
		} catch (Exception e) {
			throw new ComException(-2147467259, "RPX", "The project file could not be written: " + path + " (" + e.getMessage() + ")");
		}
	}

	private static void writeRevisions(org.w3c.dom.Document doc, Element parent, List<_Revision> revisions) {
		for (_Revision rev : revisions) {
			add(doc, parent, "Revision", "Number", rev.number, "Label", rev.label, "Reason", rev.reason,
					"DateTime", rev.dateTime, "User", rev.user == null ? "" : rev.user.name);
		}
	}

	private static Element add(org.w3c.dom.Document doc, Element parent, String tag, Object... attrs) {
		Element e = doc.createElement(tag);
		for (int i = 0; i < attrs.length; i += 2) {
			e.setAttribute((String) attrs[i], String.valueOf(attrs[i + 1]));
		}
		if (parent == null) {
			doc.appendChild(e);
		} else {
			parent.appendChild(e);
		}
		return e;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static int num(Element e, String attr) {
		String value = e.getAttribute(attr);
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	/** The next revision after the given ones, dated now. */
	static _Revision revision(List<_Revision> revisions, User user, String label, String reason) {
		_Revision rev = new _Revision();
		rev.number = String.valueOf(revisions.size() + 1);
		rev.label = label;
		rev.reason = reason;
		rev.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		rev.user = user;
		return rev;
	}

	boolean isStale() {
		return new File(path).lastModified() != stamp;
	}

	int newKey() {
		return ++nextKey;
	}

	User user(String userName) {
		for (User u : users) {
			if (u.name.equalsIgnoreCase(userName)) {
				return u;
			}
		}
		return null;
	}

	_Requirement.Rec req(int key) {
		for (_Requirement.Rec r : reqs) {
			if (r.key == key) {
				return r;
			}
		}
		return null;
	}

	List<_Requirement.Rec> children(int key) {
		List<_Requirement.Rec> list = new ArrayList<_Requirement.Rec>();
		for (_Requirement.Rec r : reqs) {
			if (r.parentKey == key) {
				list.add(r);
			}
		}
		return list;
	}
}
