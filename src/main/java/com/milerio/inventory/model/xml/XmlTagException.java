/*
 * XmlParseException that also records the tag or attribute name involved and a recoverable flag.
 * XmlItemSource sets the flag for bad attribute values and clears it for structure errors.
 */
package com.milerio.inventory.model.xml;

import org.xmlpull.v1.XmlPullParser;

public class XmlTagException extends XmlParseException {

	private String tagName;

	private boolean recoverable;

	public XmlTagException(XmlPullParser parser, String message, String tagName,
		boolean recoverable) {
		super(parser, message);
		this.tagName = tagName;
		this.recoverable = recoverable;
	}

	public String getTagName() {
		return this.tagName;
	}

	public boolean isRecoverable() {
		return this.recoverable;
	}

}
