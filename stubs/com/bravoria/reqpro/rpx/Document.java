/*
 * Stand-in for the requirements repository server's project document: a file beside the project
 * file, with its document type and revisions.
 */
package com.bravoria.reqpro.rpx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Document {

	int key;
	int packageKey;
	String name = "";
	String description = "";
	String file = "";
	DocType docType;
	File projectDir;
	final List<_Revision> revisions = new ArrayList<_Revision>();

	public int getKey() {
		return key;
	}

	public int getPackageKey() {
		return packageKey;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public DocType getDocType() {
		return docType;
	}

	public String getFullPath() {
		return new File(projectDir, file).getAbsolutePath();
	}

	public String getFileDirectory() {
		return new File(getFullPath()).getParent() + File.separator;
	}

	public String getFilename() {
		String fileName = new File(file).getName();
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	public String getFileExtension() {
		int dot = file.lastIndexOf('.');
		return dot < 0 ? "" : file.substring(dot + 1);
	}

	public RPXCollection<_Revision> getRevisions() {
		return new RPXCollection<_Revision>(revisions);
	}

	private _Revision current() {
		return revisions.isEmpty() ? new _Revision() : revisions.get(revisions.size() - 1);
	}

	public String getVersionNumber() {
		return current().getVersionNumber();
	}

	public String getVersionDateTime() {
		return current().getVersionDateTime();
	}

	public User getVersionUser() {
		return current().getVersionUser();
	}

	/** Records a new revision of the document, as after the file was replaced. */
	public void addRevision(User user, String reason) {
		revisions.add(ProjectFile.revision(revisions, user, "", reason));
	}
}
