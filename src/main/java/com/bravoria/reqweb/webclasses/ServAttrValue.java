package com.bravoria.reqweb.webclasses;

import com.bravoria.reqpro.rpx.Requirement;
import com.bravoria.reqpro.rpx._AttrValue;
import com.bravoria.rjcb.ComException;

import javax.servlet.jsp.PageContext;

/**
 * Changes the name, text and attribute values of a requirement; they are saved with it.
 */
public class ServAttrValue extends ServReqWebServlet {

	/** Pseudo attribute keys: the label and the reason of the revision the save makes. */
	public static final int ATTR_KEY_REVISION_LABEL = -42503;
	public static final int ATTR_KEY_REVISION_REASON = -12;

	/** Sets the name and, when given, the text. Errors go to sbErrors, or are shown when it is null. */
	public boolean updateReqNameAndText(PageContext pageContext, Requirement req, String sName, String sText, StringBuffer sbErrors) {
		try {
			req.setName(sName);
			if (sText != null) {
				req.setText(sText);
			}
			return true;
		} catch (ComException e) {
			reportError(sbErrors, req.getTag(1) + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sets the value of the attribute with this key: a list attribute takes its selected item
	 * texts, any other the first value. Nothing posted leaves the value as it is.
	 */
	public boolean updateAttrValue(PageContext pageContext, Requirement req, int nAttrKey, String[] sValues, StringBuffer sbErrors) {
		if (sValues == null || sValues.length == 0) {
			return true;
		}
		try {
			if (nAttrKey == ATTR_KEY_REVISION_LABEL) {
				req.setVersionLabel(sValues[0]);
			} else if (nAttrKey == ATTR_KEY_REVISION_REASON) {
				req.setVersionReason(sValues[0]);
			} else {
				_AttrValue attrValue = getAttrValue(req, nAttrKey);
				if (attrValue == null) {
					reportError(sbErrors, req.getTag(1) + ": the requirement has no attribute " + nAttrKey);
					return false;
				}
				attrValue.setText(String.join("\n", sValues));
			}
			return true;
		} catch (ComException e) {
			reportError(sbErrors, req.getTag(1) + ": " + e.getMessage());
			return false;
		}
	}

	public _AttrValue getAttrValue(Requirement req, int nAttrKey) {
		return req.getAttrValue(Integer.valueOf(nAttrKey));
	}
}
