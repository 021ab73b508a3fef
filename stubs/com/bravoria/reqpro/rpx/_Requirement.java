/*
 * Stand-in for the requirements repository server's requirement. Every wrapper of one requirement
 * shares its record, as proxies of one server object do; changes stay pending until Save.
 */
package com.bravoria.reqpro.rpx;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class _Requirement {

	static class Rec {
		int key;
		String tag = "";
		int typeKey;
		int packageKey;
		int docKey;
		int parentKey;
		String bookmark = "";
		String name = "";
		String text = "";
		Map<Integer, String> values = new LinkedHashMap<Integer, String>();
		List<Integer> traces = new ArrayList<Integer>();
		List<String> discussions = new ArrayList<String>();
		List<_Revision> revisions = new ArrayList<_Revision>();
		String label = "";
		String reason = "";
		Rec saved;

		Rec copy() {
			Rec copy = new Rec();
			copy.key = key;
			copy.tag = tag;
			copy.typeKey = typeKey;
			copy.packageKey = packageKey;
			copy.docKey = docKey;
			copy.parentKey = parentKey;
			copy.bookmark = bookmark;
			copy.name = name;
			copy.text = text;
			copy.values = new LinkedHashMap<Integer, String>(values);
			return copy;
		}
	}

	Project project;
	Rec rec;

	_Requirement(Project project, Rec rec) {
		this.project = project;
		this.rec = rec;
	}

	void touch() {
		if (rec.saved == null) {
			rec.saved = rec.copy();
		}
	}

	public Project getProject() {
		return project;
	}

	public int getKey() {
		return rec.key;
	}

	/** 3 gives the tag prefix, any other format the whole tag. */
	public String getTag(int format) {
		return format == 3 ? getReqType().getReqPrefix() : rec.tag;
	}

	public String getName() {
		return rec.name;
	}

	public void setName(String name) {
		if (!name.equals(rec.name)) {
			touch();
			rec.name = name;
		}
	}

	public String getText() {
		return rec.text;
	}

	public void setText(String text) {
		if (!text.equals(rec.text)) {
			touch();
			rec.text = text;
		}
	}

	public String getRichText() {
		return rec.text;
	}

	/** This stand-in keeps plain text only, so bit 2 (rich text) is never set. */
	public int getTableFlag() {
		return 0;
	}

	public String getBookmark() {
		return rec.bookmark;
	}

	public void setBookmark(String bookmark) {
		touch();
		rec.bookmark = bookmark;
	}

	public boolean IsDocBased() {
		return rec.docKey != 0;
	}

	public int getDocumentKey() {
		return rec.docKey;
	}

	public _ReqType getReqType() {
		return project.getReqType(Integer.valueOf(rec.typeKey), 1);
	}

	public Package getPackage() {
		return project.getPackage(rec.packageKey);
	}

	public void setPackage(Package pkg) {
		if (pkg.key != rec.packageKey) {
			touch();
			rec.packageKey = pkg.key;
		}
	}

	public boolean IsRoot() {
		return rec.parentKey == 0;
	}

	public _Requirement getParent() {
		return rec.parentKey == 0 ? null : project.GetRequirement(Integer.valueOf(rec.parentKey), 1, 0, 0);
	}

	/** Depth in the hierarchy, 0 for a root requirement. */
	public int getLevel() {
		return rec.parentKey == 0 ? 0 : getParent().getLevel() + 1;
	}

	public boolean isHasChildren(int[] count) {
		count[0] = project.file.children(rec.key).size();
		return count[0] > 0;
	}

	public Relationships getChildren() {
		List<Relationship> children = new ArrayList<Relationship>();
		for (Rec child : project.file.children(rec.key)) {
			children.add(new Relationship(this, new _Requirement(project, child)));
		}
		return new Relationships(children);
	}

	public Relationships getTracesTo() {
		List<Relationship> traces = new ArrayList<Relationship>();
		for (Integer to : rec.traces) {
			Rec other = project.file.req(to.intValue());
			if (other != null) {
				traces.add(new Relationship(this, new _Requirement(project, other)));
			}
		}
		return new Relationships(traces);
	}

	public Relationships getTracesFrom() {
		List<Relationship> traces = new ArrayList<Relationship>();
		for (Rec other : project.file.reqs) {
			if (other.traces.contains(Integer.valueOf(rec.key))) {
				traces.add(new Relationship(new _Requirement(project, other), this));
			}
		}
		return new Relationships(traces);
	}

	public Discussions GetDiscussions() {
		return new Discussions(rec.discussions);
	}

	public RPXCollection<_AttrValue> getAttrValues() {
		List<_AttrValue> values = new ArrayList<_AttrValue>();
		for (_Attr attr : getReqType().attrs) {
			values.add(new _AttrValue(this, attr));
		}
		return new RPXCollection<_AttrValue>(values);
	}

	/** The value of the attribute with this key or label, or null. */
	public _AttrValue getAttrValue(Object attr) {
		_Attr found = getReqType().getAttrs().getItem(attr, attr instanceof Number ? 1 : 2);
		return found == null ? null : new _AttrValue(this, found);
	}

	/** The permission of the user who opened the project. */
	public int getPermissions() {
		return project.getUser().permission;
	}

	public RPXCollection<_Revision> getRevisions() {
		return new RPXCollection<_Revision>(rec.revisions);
	}

	private _Revision current() {
		return rec.revisions.isEmpty() ? new _Revision() : rec.revisions.get(rec.revisions.size() - 1);
	}

	public String getVersionNumber() {
		return current().getVersionNumber();
	}

	public String getVersionDateTime() {
		return current().getVersionDateTime();
	}

	public String getVersionLabel() {
		return current().getVersionLabel();
	}

	public String getVersionReason() {
		return current().getVersionReason();
	}

	public User getVersionUser() {
		return current().getVersionUser() == null ? project.getUser() : current().getVersionUser();
	}

	/** Label of the revision the next Save makes. */
	public void setVersionLabel(String label) {
		if (label.length() > 0) {
			touch();
		}
		rec.label = label;
	}

	/** Reason of the revision the next Save makes. */
	public void setVersionReason(String reason) {
		if (reason.length() > 0) {
			touch();
		}
		rec.reason = reason;
	}

	public boolean IsModified() {
		return rec.saved != null;
	}

	/** Writes the pending changes as a new revision and saves the project. */
	public void Save() {
		synchronized (project.file) {
			rec.revisions.add(ProjectFile.revision(rec.revisions, project.getUser(), rec.label, rec.reason));
			rec.saved = null;
			rec.label = "";
			rec.reason = "";
			project.file.save();
		}
	}

	public void Revert(boolean all) {
		if (rec.saved != null) {
			Rec saved = rec.saved;
			rec.tag = saved.tag;
			rec.packageKey = saved.packageKey;
			rec.parentKey = saved.parentKey;
			rec.bookmark = saved.bookmark;
			rec.name = saved.name;
			rec.text = saved.text;
			rec.values = saved.values;
			rec.saved = null;
		}
		rec.label = "";
		rec.reason = "";
	}

	/** "NotInSync" when the project file was written by someone else since it was read. */
	public String getDBState() {
		return project.file.isStale() ? "NotInSync" : "InSync";
	}

	public void Refresh(int option) {
		synchronized (project.file) {
			project.file.load(new File(project.file.path));
			Rec fresh = project.file.req(rec.key);
			if (fresh != null) {
				rec = fresh;
			}
		}
	}
}
