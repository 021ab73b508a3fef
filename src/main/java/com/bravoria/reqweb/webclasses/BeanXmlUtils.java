package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.Document;
import com.bravoria.reqpro.rpx.Requirements;
import com.bravoria.reqpro.rpx._Requirement;

import javax.servlet.http.HttpSession;

/**
 * The XML responses the pages send to the document client.
 */
public class BeanXmlUtils {

	/**
	 * A REQWEBRESPONSE element of the type and message, with the document (key, name, version) and
	 * one REQUIREMENT element a requirement. Encoded, it is written with &LT; &GT; &QUOT; and &AMP;
	 * in place of the markup characters, e.g. &LT;REQWEBRESPONSE Type=&QUOT;normal&QUOT; ...&GT;.
	 */
	public String getReqWebResponseXML(String sType, String sMessage, HttpSession session, Requirements reqs, boolean bEncoded, Document doc) {
		StringBuffer l_sbXml = new StringBuffer();
		l_sbXml.append("<REQWEBRESPONSE Type=\"").append(getXmlEncode(sType)).append("\" Message=\"").append(getXmlEncode(sMessage)).append("\">");
		if (doc != null) {
			l_sbXml.append("<DOCUMENT Key=\"").append(doc.getKey()).append("\" Name=\"").append(getXmlEncode(doc.getName()))
					.append("\" Version=\"").append(getXmlEncode(doc.getVersionNumber())).append("\"/>");
		}
		if (reqs != null) {
			for (int i = 1; i <= reqs.getCount(); i++) {
				_Requirement l_req = reqs.getItem(Integer.valueOf(i), 3);
				l_sbXml.append("<REQUIREMENT Key=\"").append(l_req.getKey()).append("\" Tag=\"").append(getXmlEncode(l_req.getTag(2)))
						.append("\" Name=\"").append(getXmlEncode(l_req.getName())).append("\" Text=\"").append(getXmlEncode(l_req.getText()))
						.append("\" Bookmark=\"").append(getXmlEncode(l_req.getBookmark())).append("\"/>");
			}
		}
		l_sbXml.append("</REQWEBRESPONSE>");
		if (!bEncoded) {
			return l_sbXml.toString();
		}
		return l_sbXml.toString().replace("&", "&AMP;").replace("<", "&LT;").replace(">", "&GT;").replace("\"", "&QUOT;");
	}

	/** Encodes text for an XML attribute value. */
	private String getXmlEncode(String sText) {
		if (sText == null) {
			return "";
		}
		return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
	}
}
