/*
 * Keeps a file, separator and template name, and opens a CsvProvider over that file in read or
 * write mode on each request.
 */
package com.milerio.inventory.template.csv;

import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSourceFactory;

import java.io.File;
import java.io.FileNotFoundException;

public class CsvProviderFactory implements ItemSourceFactory {
	private File file;
	private char separator;
	private String templateName;

	public CsvProviderFactory(File file, char separator, String templateName) {
		this.file = file;
		this.separator = separator;
		this.templateName = templateName;
	}

	/**
	 * Read mode uses templateName as the loaded template's title; write mode ignores it and
	 * overwrites the file.
	 */
	public CsvProvider openProvider(boolean read) throws FileNotFoundException {
		return read ? new CsvProvider(file, separator, templateName) : new CsvProvider(file, separator);
	}

	@Override
	public ItemSource create(boolean read) throws FileNotFoundException {
		return openProvider(read);
	}
}
