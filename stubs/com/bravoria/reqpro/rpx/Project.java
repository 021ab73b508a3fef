/*
 * Stand-in for the requirements repository server's project, as opened by one user. The data
 * lives in the shared ProjectFile; every change is saved back to it.
 */
package com.bravoria.reqpro.rpx;

import com.bravoria.rjcb.ComException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Project {

	/** GetRequirements lookups: all, by requirement type prefix, package key, document key, query. */
	public static final int LOOKUP_ALL = 0;
	public static final int LOOKUP_REQTYPE = 4;
	public static final int LOOKUP_PACKAGE = 5;
	public static final int LOOKUP_DOCUMENT = 6;
	/** A query is "Label=Value" conditions joined by ';'. Labels: Type, Package, Name, Text or an attribute label. */
	public static final int LOOKUP_QUERY = 7;
	/** Keys as one comma-separated string (11) or as an array (12). */
	public static final int LOOKUP_KEYS = 11;
	public static final int LOOKUP_KEY_ARRAY = 12;

	final ProjectFile file;
	private final User user;

	Project(ProjectFile file, User user) {
		this.file = file;
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public String getName() {
		return file.name;
	}

	public void setName(String name) {
		file.name = name;
	}

	public String getDescription() {
		return file.description;
	}

	public void setDescription(String description) {
		file.description = description;
	}

	public String getPrefix() {
		return file.prefix;
	}

	public String getGUID() {
		return file.guid;
	}

	/** Time the project file was last written. */
	public String getTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new File(file.path).lastModified()));
	}

	public String GetMetadataProperty(Object section, Object property) {
		String value = file.metadata.get(first(section) + "|" + first(property));
		return value == null ? "" : value;
	}

	private static String first(Object value) {
		return value instanceof Object[] ? String.valueOf(((Object[]) value)[0]) : String.valueOf(value);
	}

	/** Ids of the resources attached to the requirements with these keys. */
	public String[] getResourcesList(Object reqKeys) {
		List<String> ids = new ArrayList<String>();
		for (Object key : (Object[]) reqKeys) {
			for (_Resource res : file.resources) {
				if (String.valueOf(res.reqKey).equals(String.valueOf(key))) {
					ids.add(res.id);
				}
			}
		}
		return ids.toArray(new String[0]);
	}

	public _Resource GetResource(Object id) {
		for (_Resource res : file.resources) {
			if (res.id.equals(first(id))) {
				return res;
			}
		}
		return null;
	}

	public List<User> getUsers() {
		return new ArrayList<User>(file.users);
	}

	public List<_ReqType> getReqTypes() {
		return new ArrayList<_ReqType>(file.reqTypes);
	}

	/** Lookups: 1 by key, 2 by name, 3 by prefix. Null when there is none. */
	public _ReqType getReqType(Object id, int lookup) {
		for (_ReqType type : file.reqTypes) {
			String value = lookup == 1 ? String.valueOf(type.key) : (lookup == 2 ? type.name : type.prefix);
			if (value.equalsIgnoreCase(String.valueOf(id))) {
				return type;
			}
		}
		return null;
	}

	public _ReqType CreateReqType(String name, String prefix) {
		if (getReqType(prefix, 3) != null) {
			throw new ComException(-2147217900, "RPX", "A requirement type with prefix " + prefix + " already exists");
		}
		_ReqType type = new _ReqType();
		type.key = file.newKey();
		type.name = name;
		type.prefix = prefix;
		file.reqTypes.add(type);
		return type;
	}

	/** Gives new keys to the attributes and list items of a type that have none yet. */
	public void assignKeys(_ReqType type) {
		for (_Attr attr : type.attrs) {
			attr.key = attr.key == 0 ? file.newKey() : attr.key;
			for (_ListItem item : attr.listItems) {
				item.key = item.key == 0 ? file.newKey() : item.key;
			}
		}
	}

	/** The root package (key 0) carries the project's name. */
	public Package getPackage(int key) {
		if (key == 0) {
			Package root = new Package();
			root.name = file.name;
			root.description = file.description;
			return root;
		}
		for (Package pkg : file.packages) {
			if (pkg.key == key) {
				return pkg;
			}
		}
		return null;
	}

	public List<Package> getPackages() {
		return new ArrayList<Package>(file.packages);
	}

	public Package CreatePackage(String name, int parentKey) {
		Package pkg = new Package();
		pkg.key = file.newKey();
		pkg.name = name;
		pkg.parentKey = parentKey;
		file.packages.add(pkg);
		return pkg;
	}

	/** Only an empty package can be deleted. */
	public void DeletePackage(Package pkg) {
		boolean empty = GetRequirements(Integer.valueOf(pkg.key), LOOKUP_PACKAGE, 0, 0, 0, 0).getCount() == 0;
		for (Package other : file.packages) {
			empty &= other.parentKey != pkg.key;
		}
		for (Document doc : file.documents) {
			empty &= doc.packageKey != pkg.key;
		}
		for (View view : file.views) {
			empty &= view.packageKey != pkg.key;
		}
		if (!empty) {
			throw new ComException(-2147217899, "RPX", "Package " + pkg.name + " is not empty");
		}
		file.packages.remove(pkg);
		Save();
	}

	public List<Document> getDocuments() {
		return new ArrayList<Document>(file.documents);
	}

	public Document getDocument(int key) {
		for (Document doc : file.documents) {
			if (doc.key == key) {
				return doc;
			}
		}
		return null;
	}

	public List<View> getViews() {
		return new ArrayList<View>(file.views);
	}

	/** Lookups: 1 by id (a requirement), 2 by tag. Null when there is none. */
	public _Requirement GetRequirement(Object id, int lookup, int option, int flags) {
		for (_Requirement.Rec rec : file.reqs) {
			if (lookup == 2 ? rec.tag.equalsIgnoreCase(String.valueOf(id)) : String.valueOf(rec.key).equals(String.valueOf(id).trim())) {
				return new _Requirement(this, rec);
			}
		}
		return null;
	}

	public Requirements GetRequirements(Object criteria, int lookup, int option, int flags, int max, int depth) {
		List<String> keys = new ArrayList<String>();
		if (lookup == LOOKUP_KEYS) {
			for (String key : String.valueOf(criteria).split(",")) {
				keys.add(key.trim());
			}
		} else if (lookup == LOOKUP_KEY_ARRAY) {
			for (Object key : (Object[]) criteria) {
				keys.add(String.valueOf(key));
			}
		}
		List<_Requirement> found = new ArrayList<_Requirement>();
		for (_Requirement.Rec rec : file.reqs) {
			_Requirement req = new _Requirement(this, rec);
			boolean match;
			if (lookup == LOOKUP_KEYS || lookup == LOOKUP_KEY_ARRAY) {
				match = keys.contains(String.valueOf(rec.key));
			} else if (lookup == LOOKUP_REQTYPE) {
				match = req.getReqType().prefix.equalsIgnoreCase(String.valueOf(criteria));
			} else if (lookup == LOOKUP_PACKAGE) {
				match = String.valueOf(rec.packageKey).equals(String.valueOf(criteria));
			} else if (lookup == LOOKUP_DOCUMENT) {
				match = String.valueOf(rec.docKey).equals(String.valueOf(criteria));
			} else if (lookup == LOOKUP_QUERY) {
				match = matches(req, String.valueOf(criteria));
			} else {
				match = true;
			}
			if (match) {
				found.add(req);
			}
		}
		return new Requirements(found);
	}

	private boolean matches(_Requirement req, String query) {
		for (String condition : query.split(";")) {
			int eq = condition.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String label = condition.substring(0, eq).trim();
			String value = condition.substring(eq + 1).trim();
			boolean match;
			if ("Type".equalsIgnoreCase(label)) {
				match = req.getReqType().prefix.equalsIgnoreCase(value);
			} else if ("Package".equalsIgnoreCase(label)) {
				match = req.getPackage().name.equalsIgnoreCase(value);
			} else if ("Name".equalsIgnoreCase(label) || "Text".equalsIgnoreCase(label)) {
				String text = "Name".equalsIgnoreCase(label) ? req.getName() : req.getText();
				match = text.toLowerCase().contains(value.toLowerCase());
			} else {
				_AttrValue attrValue = req.getAttrValue(label);
				match = false;
				if (attrValue != null) {
					for (String line : attrValue.getText().split("\n")) {
						match |= line.equalsIgnoreCase(value);
					}
				}
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a requirement with a new key and tag (its parent's tag and a number, or the prefix and
	 * a number). It is stored with its first revision when Save is called.
	 */
	public _Requirement CreateRequirement(_ReqType type, Package pkg, _Requirement parent, String name, String text) {
		_Requirement.Rec rec = new _Requirement.Rec();
		rec.key = file.newKey();
		rec.typeKey = type.key;
		rec.packageKey = pkg == null ? 0 : pkg.key;
		rec.parentKey = parent == null ? 0 : parent.getKey();
		String stem = parent == null ? type.prefix : parent.getTag(2) + ".";
		int number = 0;
		for (_Requirement.Rec other : file.reqs) {
			if (other.typeKey == type.key && other.parentKey == rec.parentKey && other.tag.startsWith(stem)) {
				try {
					number = Math.max(number, Integer.parseInt(other.tag.substring(stem.length())));
				} catch (NumberFormatException e) {
					// a tag of another form does not count
				}
			}
		}
		rec.tag = stem + (number + 1);
		rec.name = name;
		rec.text = text;
		file.reqs.add(rec);
		_Requirement req = new _Requirement(this, rec);
		req.touch();
		return req;
	}

	/** Places a requirement in a document at a bookmark. */
	public void SetRequirementLocation(_Requirement req, Document doc, String bookmark) {
		req.touch();
		req.rec.docKey = doc == null ? 0 : doc.key;
		req.rec.bookmark = bookmark;
	}

	/** Deletes a requirement with its children, or keeps the children as root requirements. */
	public void DeleteRequirement(_Requirement req, boolean withChildren) {
		for (_Requirement.Rec child : file.children(req.getKey())) {
			if (withChildren) {
				DeleteRequirement(new _Requirement(this, child), true);
			} else {
				child.parentKey = 0;
			}
		}
		file.reqs.remove(req.rec);
		for (_Requirement.Rec other : file.reqs) {
			other.traces.remove(Integer.valueOf(req.getKey()));
		}
		Save();
	}

	public void Save() {
		file.save();
	}
}
