package com.bravoria.reqweb.webclasses;

/**
 * HTML helpers of the pages.
 */
public class BeanHTMLUtils extends BeanTrace {

	public void initialize() {
		m_bInitialized = true;
	}

	/** Encodes text for HTML content and attribute values. */
	public String getHTMLEncode(String sText) {
		if (sText == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sText.length(); i++) {
			char c = sText.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getHTMLInputHidden(String sName, String sValue) {
		return "<input type=\"hidden\" name=\"" + getHTMLEncode(sName) + "\" value=\"" + getHTMLEncode(sValue) + "\">";
	}

	public String getHTMLInputRadio(String sName, String sValue, String sLabel, boolean bChecked) {
		return "<input type=\"radio\" name=\"" + getHTMLEncode(sName) + "\" value=\"" + getHTMLEncode(sValue) + "\""
				+ (bChecked ? " checked" : "") + ">" + getHTMLEncode(sLabel);
	}

	/**
	 * Makes a JavaScript string literal of a data field. bHTMLEncode encodes the value for HTML
	 * first, bSingleQuotes quotes it with ' instead of ", bKeepLineBreaks keeps line breaks as \n
	 * instead of dropping them.
	 */
	public String getDataFieldEncode(String sValue, boolean bHTMLEncode, boolean bSingleQuotes, boolean bKeepLineBreaks) {
		String sText = bHTMLEncode ? getHTMLEncode(sValue) : (sValue == null ? "" : sValue);
		char cQuote = bSingleQuotes ? '\'' : '"';
		StringBuffer sb = new StringBuffer().append(cQuote);
		for (int i = 0; i < sText.length(); i++) {
			char c = sText.charAt(i);
			if (c == '\n') {
				sb.append(bKeepLineBreaks ? "\\n" : "");
			} else if (c == '\r') {
				continue;
			} else if (c == '\\' || c == cQuote) {
				sb.append('\\').append(c);
			} else if (c == '<') {
				sb.append("\\x3C");
			} else if (c == '\u2028' || c == '\u2029') {
				sb.append(c == '\u2028' ? "\\u2028" : "\\u2029");
			} else {
				sb.append(c);
			}
		}
		return sb.append(cQuote).toString();
	}
}
