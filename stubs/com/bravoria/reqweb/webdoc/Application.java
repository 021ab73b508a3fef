/*
 * Stand-in for the word-processor-driven document engine (it cannot be had here). It works on a
 * plain document format of its own: an XML file whose Req elements are the requirements of the
 * document, e.g. <WebDoc><Req Bookmark="_FEAT1" Tag="FEAT1" Name="Login">text</Req></WebDoc>.
 * A Req without Tag is a new requirement; other elements are the document's prose and are kept.
 */
package com.bravoria.reqweb.webdoc;

import com.bravoria.reqpro.rpx.Document;
import com.bravoria.reqpro.rpx.Package;
import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.Requirements;
import com.bravoria.reqpro.rpx._ReqType;
import com.bravoria.reqpro.rpx._Requirement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Application {

	private static final Object[] NONE = new Object[0];

	private final RPXInstance rpx;

	// the bring-online report of an offline copy
	private Object[] modTags = NONE;
	private Object[] modTexts = NONE;
	private Object[] nameModTags = NONE;
	private Object[] nameModNames = NONE;
	private Object[] newTags = NONE;
	private Object[] newTexts = NONE;
	private Object[] newNames = NONE;
	private Object[] delTags = NONE;
	private boolean parentsDeleted;
	private int childReqsDelOption;

	// the requirements processBringOnline created
	private Object[] newKeys = NONE;
	private Object[] newBookmarks = NONE;
	private Object[] oldBookmarks = NONE;

	public Application(RPXInstance rpx) {
		this.rpx = rpx;
	}

	/**
	 * Compares the offline copy with the requirements of the document in the project. A Req whose
	 * tag is not one of the document's requirements makes the report fail.
	 */
	public void getBringOnlineReport(Document doc, String offlinePath) throws Exception {
		releaseGetBringOnlineReportData();
		Requirements reqs = rpx.getProject().GetRequirements(Integer.valueOf(doc.getKey()), Project.LOOKUP_DOCUMENT, 0, 0, 0, 0);
		List<Object> mTags = new ArrayList<Object>(), mTexts = new ArrayList<Object>();
		List<Object> nTags = new ArrayList<Object>(), nNames = new ArrayList<Object>();
		List<Object> cTags = new ArrayList<Object>(), cTexts = new ArrayList<Object>(), cNames = new ArrayList<Object>();
		Set<Integer> kept = new HashSet<Integer>();
		for (Element e : reqElements(read(offlinePath))) {
			String tag = e.getAttribute("Tag");
			if (tag.length() == 0) {
				cTags.add(e.getAttribute("Bookmark"));
				cTexts.add(e.getTextContent());
				cNames.add(e.getAttribute("Name"));
				continue;
			}
			_Requirement req = reqs.getItem(tag, 2);
			if (req == null) {
				throw new Exception("The requirement " + tag + " of the offline copy is not in the document " + doc.getName() + ".");
			}
			kept.add(Integer.valueOf(req.getKey()));
			if (!e.getTextContent().equals(req.getText())) {
				mTags.add(req.getTag(2));
				mTexts.add(e.getTextContent());
			}
			if (e.hasAttribute("Name") && !e.getAttribute("Name").equals(req.getName())) {
				nTags.add(req.getTag(2));
				nNames.add(e.getAttribute("Name"));
			}
		}
		List<Object> dTags = new ArrayList<Object>();
		for (_Requirement req : reqs.toList()) {
			if (!kept.contains(Integer.valueOf(req.getKey()))) {
				dTags.add(req.getTag(2));
				parentsDeleted |= req.isHasChildren(new int[1]);
			}
		}
		modTags = mTags.toArray();
		modTexts = mTexts.toArray();
		nameModTags = nTags.toArray();
		nameModNames = nNames.toArray();
		newTags = cTags.toArray();
		newTexts = cTexts.toArray();
		newNames = cNames.toArray();
		delTags = dTags.toArray();
	}

	/** Tags of the requirements whose text changed. */
	public Object[] GetModReqTags() {
		return modTags;
	}

	/** Their new texts. */
	public Object[] GetModReqTexts() {
		return modTexts;
	}

	/** Tags of the requirements whose name changed. */
	public Object[] GetNameModReqTags() {
		return nameModTags;
	}

	/** Their new names. */
	public Object[] GetNameModReqNames() {
		return nameModNames;
	}

	/** The new requirements, shown by their bookmark in the offline copy. */
	public Object[] GetNewReqTags() {
		return newTags;
	}

	public Object[] GetNewReqTexts() {
		return newTexts;
	}

	/** Tags of the document's requirements the offline copy no longer has. */
	public Object[] GetDelReqTags() {
		return delTags;
	}

	/** True when a deleted requirement has children. */
	public boolean IsParentReqsDeleted() {
		return parentsDeleted;
	}

	public void releaseGetBringOnlineReportData() {
		setBringOnlineReportData(null);
	}

	/** The report, to be kept between the report and processBringOnline. */
	public Object getBringOnlineReportData() {
		return new Object[] { modTags, modTexts, nameModTags, nameModNames, newTags, newTexts, newNames, delTags, Boolean.valueOf(parentsDeleted) };
	}

	/** Puts a report of getBringOnlineReportData back; null empties the report. */
	public void setBringOnlineReportData(Object data) {
		Object[] lists = data == null ? new Object[] { NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, Boolean.FALSE } : (Object[]) data;
		modTags = (Object[]) lists[0];
		modTexts = (Object[]) lists[1];
		nameModTags = (Object[]) lists[2];
		nameModNames = (Object[]) lists[3];
		newTags = (Object[]) lists[4];
		newTexts = (Object[]) lists[5];
		newNames = (Object[]) lists[6];
		delTags = (Object[]) lists[7];
		parentsDeleted = ((Boolean) lists[8]).booleanValue();
	}

	public void setDocToReadOrWrite(String path, boolean readOnly) throws Exception {
		File file = new File(path);
		if (!(readOnly ? file.setReadOnly() : file.setWritable(true))) {
			throw new Exception("The document " + path + " could not be made " + (readOnly ? "read-only." : "writable."));
		}
	}

	/** 0 deletes the children of deleted requirements too, 2 keeps them as root requirements. */
	public void setChildReqsDelOption(int option) {
		childReqsDelOption = option;
	}

	/**
	 * Applies the report to the project: new texts and names are saved as new revisions, new
	 * requirements are created in the document at bookmark "_" + tag, deleted ones are deleted.
	 * Then writes the offline copy, with the new requirements' tags and bookmarks, as the document
	 * and records a revision of it.
	 */
	public void processBringOnline(Document doc, String offlinePath) throws Exception {
		Project project = rpx.getProject();
		Document document = project.getDocument(doc.getKey());
		org.w3c.dom.Document content = read(offlinePath);
		for (int i = 0; i < modTags.length; i++) {
			_Requirement req = project.GetRequirement(modTags[i], 2, 0, 0);
			if (req != null) {
				req.setText((String) modTexts[i]);
			}
		}
		for (int i = 0; i < nameModTags.length; i++) {
			_Requirement req = project.GetRequirement(nameModTags[i], 2, 0, 0);
			if (req != null) {
				req.setName((String) nameModNames[i]);
			}
		}
		List<Object> changed = new ArrayList<Object>(Arrays.asList(modTags));
		changed.addAll(Arrays.asList(nameModTags));
		for (Object tag : changed) {
			_Requirement req = project.GetRequirement(tag, 2, 0, 0);
			if (req != null && req.IsModified()) {
				req.Save();
			}
		}

		_ReqType type = project.getReqType(Integer.valueOf(document.getDocType().getDefReqTypeKey()), 1);
		Package pkg = project.getPackage(document.getPackageKey());
		List<Element> elements = reqElements(content);
		newKeys = new Object[newTags.length];
		newBookmarks = new Object[newTags.length];
		oldBookmarks = new Object[newTags.length];
		for (int i = 0; i < newTags.length; i++) {
			_Requirement req = project.CreateRequirement(type, pkg, null, (String) newNames[i], (String) newTexts[i]);
			String bookmark = "_" + req.getTag(2);
			project.SetRequirementLocation(req, document, bookmark);
			req.Save();
			newKeys[i] = Integer.valueOf(req.getKey());
			newBookmarks[i] = bookmark;
			oldBookmarks[i] = newTags[i];
			for (Element e : elements) {
				if (e.getAttribute("Tag").length() == 0 && e.getAttribute("Bookmark").equals(newTags[i])) {
					e.setAttribute("Tag", req.getTag(2));
					e.setAttribute("Bookmark", bookmark);
					break;
				}
			}
		}

		for (Object tag : delTags) {
			_Requirement req = project.GetRequirement(tag, 2, 0, 0);
			if (req != null) {
				project.DeleteRequirement(req, childReqsDelOption == 0);
			}
		}
		// children deleted with their parent leave the document too
		for (Element e : elements) {
			if (project.GetRequirement(e.getAttribute("Tag"), 2, 0, 0) == null) {
				e.getParentNode().removeChild(e);
			}
		}

		File file = new File(document.getFullPath());
		try (OutputStream out = new FileOutputStream(file)) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(content), new StreamResult(out));
		}
		file.setReadOnly();
		document.addRevision(project.getUser(), "Brought online");
		project.Save();
	}

	/** Keys of the requirements processBringOnline created. */
	public Object[] GetNewReqsKeys() {
		return newKeys;
	}

	/** Their bookmarks in the document, parallel to the keys. */
	public Object[] GetNewReqNewBookMarks() {
		return newBookmarks;
	}

	/** Their bookmarks in the offline copy, parallel to the keys. */
	public Object[] GetNewReqOldBookMarks() {
		return oldBookmarks;
	}

	private static org.w3c.dom.Document read(String path) throws Exception {
		org.w3c.dom.Document content = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		if (!"WebDoc".equals(content.getDocumentElement().getTagName())) {
			throw new Exception("The file " + new File(path).getName() + " is not a document of this application.");
		}
		return content;
	}

	private static List<Element> reqElements(org.w3c.dom.Document content) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = content.getElementsByTagName("Req");
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
