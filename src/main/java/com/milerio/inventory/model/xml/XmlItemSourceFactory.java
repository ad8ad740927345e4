/*
 * Creates an XmlItemSource on the file: readMode opens a FileInputStream for parsing, otherwise a
 * FileOutputStream, which truncates the file before writing.
 */
package com.milerio.inventory.model.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSourceFactory;

public class XmlItemSourceFactory implements ItemSourceFactory {

	private File file;

	public XmlItemSourceFactory(File file) {
		this.file = file;
	}

	@Override
	public ItemSource create(boolean readMode) throws IOException,
		XmlPullParserException {
		if (readMode) {
			return new XmlItemSource(new FileInputStream(this.file), this.file);
		} else {
			return new XmlItemSource(new FileOutputStream(this.file), this.file);
		}
	}
}
