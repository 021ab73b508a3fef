package com.bravoria.reqweb.service.xml;

import com.bravoria.reqpro.rpx.Project;
import com.bravoria.reqpro.rpx._Attr;
import com.bravoria.reqpro.rpx._AttrValue;
import com.bravoria.reqpro.rpx._Attrs;
import com.bravoria.reqpro.rpx._ListItem;
import com.bravoria.reqpro.rpx._ListItemValue;
import com.bravoria.reqpro.rpx._ListItems;
import com.bravoria.reqpro.rpx._ReqType;
import com.bravoria.reqpro.rpx._Requirement;
import com.bravoria.reqpro.rpx._Resource;
import com.bravoria.reqpro.rpx._Revision;
import com.bravoria.reqweb.service.rpx.RPXUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Serializer {

	public String getRequirementData(_Requirement[] reqs, boolean isMetadataOnly, boolean addHistory, boolean stripControlChars) throws ParserConfigurationException, DOMException, IOException, TransformerException {
		
		Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElement = xmlDoc.createElement("Requirements");
		xmlDoc.appendChild(rootElement);
		
		for (int i=0; i<reqs.length; i++) {
			_Requirement req = reqs[i];
			// write requirement XML element
			Element reqElem = xmlDoc.createElement("Requirement");			
			buildAttribute(reqElem, "Name",req.getName());
			buildAttribute(reqElem, "FullName", req.getName());
			buildAttribute(reqElem, "Tag",req.getTag(2));
			
			buildAttribute(reqElem, "TagPrefix",req.getTag(3));
			buildAttribute(reqElem, "HasChildren",req.isHasChildren(new int[]{0}));
			buildAttribute(reqElem, "Key",req.getKey());
			
			// rich text only for non-document-based requirements whose table flag has bit 2 set
			boolean hasRichText = (!req.IsDocBased() && (req.getTableFlag() & 2) == 2);
			buildAttribute(reqElem, "hasRichText",hasRichText);
			if (!isMetadataOnly && hasRichText) {
			  buildAttribute(reqElem, "FullText",req.getRichText(),stripControlChars);
			}
			else if (!isMetadataOnly) {
			  buildAttribute(reqElem, "FullText",req.getText(),stripControlChars);
			}
			addExternalLocation(reqElem, req);
			if (!isMetadataOnly) {
				getAttributeValues(xmlDoc, reqElem, req);
			}
			buildAttribute(reqElem, "VersionNumber",req.getVersionNumber());
			buildAttribute(reqElem,"VersionDateTime",req.getVersionDateTime());
			buildAttribute(reqElem,"VersionLabel",req.getVersionLabel());
	     	buildAttribute(reqElem,"VersionUser",req.getVersionUser().getName());
			// get requirement history
			if (addHistory) {
		  			getHistory(xmlDoc,reqElem,req);
			}
	    
	 		rootElement.appendChild(reqElem);
	 	}
	 	return writeDocument(xmlDoc);
}
		
	// get requirement history
	private void getHistory(Document xmlDoc, Element reqElem, _Requirement req) throws IOException {
		Element versionElem =xmlDoc.createElement("Versions");
		_Revision[] revisions = RPXUtils.collectionToArray(req.getRevisions());
		for (int i=0; i<revisions.length; i++) {
			_Revision rev = revisions[i];
			Element revElement = xmlDoc.createElement("Version");
			buildAttribute(revElement, "Number",rev.getVersionNumber());
			buildAttribute(revElement, "Label",rev.getVersionLabel());
			buildAttribute(revElement, "UserName",rev.getVersionUser().getName());
			buildAttribute(revElement, "DateTime",rev.getVersionDateTime());
			buildAttribute(revElement, "Reason",rev.getVersionReason());
			versionElem.appendChild(revElement);
		}
		// add only if there are revisions
		if (versionElem.hasChildNodes()) {
			reqElem.appendChild(versionElem);
		}
	}
		
	private void addExternalLocation(Element reqElem, _Requirement req) throws IOException {
		// the last resource with flags 2 wins
		String value = "";
		String[] resources = req.getProject().getResourcesList(new Integer[]{new Integer(req.getKey())});
		if (resources != null) {
			for (int i=0; i< resources.length; i++) {
				_Resource res = req.getProject().GetResource(new String[]{resources[i]});
				if (res.getFlags() == 2) {
					value = new String(res.getContent());
				}
			}
		}
		buildAttribute(reqElem, "ExternalLocation",value);
	}
		
	private void getAttributeValues(Document xmlDoc, Element reqElem, _Requirement req) throws IOException {
		Element fvsElem = xmlDoc.createElement("FVs");
		Element lvsElem = xmlDoc.createElement("LVs");
		_AttrValue[] attrValues = RPXUtils.collectionToArray(req.getAttrValues());
		for (int i=0; i<attrValues.length; i++) {
			_AttrValue attrValue = attrValues[i];
			if (attrValue.getDataType() == 0) {
				Element listElement = xmlDoc.createElement("LV");
				buildAttribute(listElement,"LLbl",attrValue.getLabel());
				buildAttribute(listElement, "LITxt",attrValue.getText());
				lvsElem.appendChild(listElement);
			}
			// for list-type, get attributes for each selected list item
			else if (attrValue.getDataType() == 10 /*rpListMulti*/) {
				_ListItemValue[] listItems = RPXUtils.collectionToArray(attrValue.getListItemValues());
				for (int k=0; k<listItems.length; k++) {
					_ListItemValue listItem = listItems[k];
					if (listItem.isSelected()) {
						Element listElement = xmlDoc.createElement("LV");
						buildAttribute(listElement,"LLbl",attrValue.getLabel());
						buildAttribute(listElement,"LITxt",listItem.getText());
						lvsElem.appendChild(listElement);
					}
				}
			} 
			else {
				Element fieldElement = xmlDoc.createElement("FV");
	   			buildAttribute(fieldElement, "FLbl",attrValue.getLabel());
	   			buildAttribute(fieldElement, "FTxt",attrValue.getText());
	      		fvsElem.appendChild(fieldElement);
	   		}
	  	}
	  	// add only if there are values
		if (fvsElem.hasChildNodes()) {
			reqElem.appendChild(fvsElem);
		}
		if (lvsElem.hasChildNodes()) {
			reqElem.appendChild(lvsElem);
		}
		
	}
		
	private void getAttributeDefinitions(Document xmlDoc, Element parentElem, _ReqType reqType) throws DOMException, IOException {
		 Element parent = xmlDoc.createElement("Attributes");

	  	_Attrs attrs = reqType.getAttrs();
	    // get the attribute definitions from attributes
	   	for (int i=1; i<= attrs.getCount(); i++){
	   		_Attr attr = attrs.getItem(new Integer(i),3);
	   		getAttributeDefinition(xmlDoc, parent, attr);
	   	}
	   	if (parent.hasChildNodes()) {
	   		if (parentElem != null) {
		   		parentElem.appendChild(parent);
		   	}
		   	else {
		   		xmlDoc.appendChild(parent);
		   	}
	   	}
	}
		
	   // get a single attribute definition
	   private void getAttributeDefinition(Document xmlDoc, Element parent, _Attr attr) throws IOException {
		   Element attrElem = xmlDoc.createElement("Attribute");
		   
	      buildAttribute(attrElem,"Label",attr.getLabel());
	      buildAttribute(attrElem,"Rank",attr.getRank());
	      buildAttribute(attrElem,"AutoSuspect",attr.isAutoSuspect());
	      buildAttribute(attrElem,"DataTypeName",attr.getDataTypeName());
	      buildAttribute(attrElem,"DataType",attr.getDataType());
	      buildAttribute(attrElem,"DefaultValue",attr.getDefText());
	      
	      if ((attr.getDataType() == 0) || (attr.getDataType() == 10)) {
				getListItemDefinitions(xmlDoc, attrElem, attr);
			}
			parent.appendChild(attrElem);
		}

		private void getListItemDefinitions(Document xmlDoc, Element parentElem, _Attr attr) throws IOException {
			Element parent = xmlDoc.createElement("ListItems");
			_ListItems listItems = attr.getListItems();
		   	for (int i=1; i<=  listItems.getCount(); i++) {
		   		_ListItem li = listItems.getItem(new Integer(i),3);
		   		getListItemDefinition(xmlDoc,parent, li);
		   	}
		   	if (parent.hasChildNodes()) {
		  		if (parentElem != null) {
		   			parentElem.appendChild(parent);
		   		}
		   		else {
		   			xmlDoc.appendChild(parent);
		   		}
		   	}
		}
		
		// get a single list item definition
		private void getListItemDefinition(Document xmlDoc, Element parent, _ListItem listItem) throws IOException {
		 	
			Element itemElem = xmlDoc.createElement("ListItem");
		   	buildAttribute(itemElem, "ItemText",listItem.getText());
		   	buildAttribute(itemElem, "ItemRank",listItem.getRank());
		   	buildAttribute(itemElem, "Default",listItem.isDefault());
		   	parent.appendChild(itemElem);	
		}

		public String getRequirementTypeData(_ReqType[] reqTypes) throws IOException, ParserConfigurationException, TransformerException {
				      	
			Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rootElement = xmlDoc.createElement("RequirementTypes");
			xmlDoc.appendChild(rootElement);
						
	      	// for each requirement type, create XML element
	      	for (int i=0; i<reqTypes.length; i++) {
	      		_ReqType reqType = reqTypes[i];
	      		Element reqTypeElem = xmlDoc.createElement("RequirementType");
	      		rootElement.appendChild(reqTypeElem);
	         		        	
	        	buildAttribute(reqTypeElem,"Name",reqType.getName());
		      	buildAttribute(reqTypeElem,"Description",reqType.getDescription());
		      	buildAttribute(reqTypeElem,"Prefix",reqType.getReqPrefix());
		      	buildAttribute(reqTypeElem,"RequirementMustContain",reqType.getMustContain());
		      	buildAttribute(reqTypeElem,"AllowExternalReferences",reqType.isAllowExternalReferences());
		      	getAttributeDefinitions(xmlDoc,reqTypeElem,reqType);
			}
			return writeDocument(xmlDoc);
		}
		
		public String getAttributeData(_ReqType reqType) throws IOException, ParserConfigurationException, TransformerException {
		
			Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			getAttributeDefinitions(xmlDoc,null,reqType);
			return writeDocument(xmlDoc);
		}
		
		public String getAttributeData(_Attr[] attrs) throws IOException, ParserConfigurationException, TransformerException {
		
			Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rootElement = xmlDoc.createElement("Attributes");
			xmlDoc.appendChild(rootElement);
			for (int i=0; i<attrs.length; i++) {
				getAttributeDefinition(xmlDoc,rootElement,attrs[i]);
			}
			return writeDocument(xmlDoc);
		}
		
		public String getListItemData(_Attr attr) throws IOException, ParserConfigurationException, TransformerException {
		
			Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			getListItemDefinitions(xmlDoc,null,attr);
			return writeDocument(xmlDoc);
		}
		
		public String getListItemData(_ListItem[] listItems) throws IOException, ParserConfigurationException, TransformerException {
		
			Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rootElement = xmlDoc.createElement("ListItems");
			xmlDoc.appendChild(rootElement);
			for (int i=0; i<listItems.length; i++) {
				getListItemDefinition(xmlDoc,rootElement,listItems[i]);
			}
			return writeDocument(xmlDoc);
		}
		public String getProjectData(Project project) throws IOException, ParserConfigurationException, TransformerException {
		
				String composerName = project.GetMetadataProperty(new String[]{"RequisitePro Composer"},
						new String[]{"Name"});
	
				String composerServer = project.GetMetadataProperty(
						new String[]{"RequisitePro Composer"},
						new String[]{"Server"});
				
				Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			
				Element rootElement = xmlDoc.createElement("Projects");
				xmlDoc.appendChild(rootElement);
			
				Element projElem = xmlDoc.createElement("Project");
				buildAttribute(projElem,"Name",project.getName());
				buildAttribute(projElem,"ComposerName",composerName);
				buildAttribute(projElem,"ComposerServer",composerServer);
				rootElement.appendChild(projElem);
			
			   	return writeDocument(xmlDoc);
		}
		
		public String getCatalogData(LinkedHashMap cpList) throws TransformerException, ParserConfigurationException {
			    Iterator iterator = cpList.keySet().iterator();
			    String  key ;
				
			    Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			    
				Element rootElement = xmlDoc.createElement("Projects");
				xmlDoc.appendChild(rootElement);
			    
			    while (iterator.hasNext()) {
			      key = (String) iterator.next();
			      if (key != null) {
			      	Element projElem = xmlDoc.createElement("Project");
					buildAttribute(projElem,"Name",(String)cpList.get(key));
					rootElement.appendChild(projElem);
			      }
			    }

			    return writeDocument(xmlDoc);
	    }
		
		public static String writeDocument(Document xmlDoc)
		throws TransformerException {
		   	Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
			DOMSource source = new DOMSource(xmlDoc);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			return result.getWriter().toString();
		}

		private static void buildAttribute(Element elem, String attr, int value)  {
			buildAttribute(elem,attr,String.valueOf(value));
		}
		
		private static void buildAttribute(Element elem, String attr, boolean value)  {
			buildAttribute(elem,attr,value ? "1" : "0");
		}
		
		private static void buildAttribute(Element elem, String attr, String value)  {
			elem.setAttribute(attr,value); 
		}

		private static void buildAttribute(Element elem, String attr, String value, boolean stripControlChars)  {
			if (value != null && stripControlChars) {
				// remove all control chars U+0001
				value = value.replaceAll(String.valueOf('\u0001'),"");
			}
			buildAttribute(elem, attr, value);			
		}	
		
		public static void buildPackagePermissions(Element elem, int packPerm, int reqPerm) throws IOException {
			  	buildAttribute(elem,"PackPermission", packPerm);
			   	buildAttribute(elem,"ReqPermission",reqPerm);
		}
	   
}
