package com.milerio.inventory.model.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Position is captured from the parser when the exception is built, so it points where parsing
 * stopped, not where the element began.
 */
public class XmlParseException extends Exception {

	private int line;

	private int column;

	public XmlParseException(XmlPullParser parser, String message) {
		this(parser, message, null);
	}

	public XmlParseException(XmlPullParser parser, String message, Throwable t) {
		super("At line " + parser.getLineNumber() + ":"
			+ parser.getColumnNumber() + ": " + message, t);
		this.line = parser.getLineNumber();
		this.column = parser.getColumnNumber();
	}

	public int getLine() {
		return this.line;
	}

	public int getColumn() {
		return this.column;
	}

}
