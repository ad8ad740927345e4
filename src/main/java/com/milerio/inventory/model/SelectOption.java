/*
 * Represents one value/label choice and turns arrays of choices into and out of a single
 * semicolon-separated string, where each entry is either a label or value=label.
 */
package com.milerio.inventory.model;

import com.milerio.commons.datetime.CsvReader;
import com.milerio.inventory.model.Template.ValueOption;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SelectOption implements ValueOption {
	private Object value;
	private String label;

	public SelectOption(String aLabel) {
		this(null, aLabel);
	}

	public SelectOption(Object aValue, String aLabel) {
		this.value = aValue;
		this.label = aLabel;
	}
	
	/**
	 * Returns null for a null or empty array; otherwise, e.g., values '1','2' with labels
	 * 'Red','Blue' give '1=Red;2=Blue;'.
	 */
	public static String encode(ValueOption[] options, boolean autoCompact) {
		if (options == null || options.length == 0)
			return null;
		
		if (autoCompact) {
			/* Only the first label is kept */
			return options[0].getLabel();
		}
		
		StringBuffer buf = new StringBuffer(); 
		for (int i=0; i<options.length; i++) {
			Object value = options[i].getValue();
			if (value != null)
				buf.append(value + "=");

			buf.append(options[i].getLabel());
			buf.append(';');
		}
		
		return buf.toString();
	}
	
	/**
	 * Only the first record is read, and each field is split at its first '=', so 'a=b=c' yields
	 * value 'a' and label 'b=c'.
	 */
	public static SelectOption[] decode(String encoded) throws IOException {
		if (encoded == null || encoded.length() == 0)
			return null;
		
		ByteArrayInputStream getValues = new ByteArrayInputStream(encoded.getBytes());
		CsvReader values = new CsvReader(getValues, ';');
		if (!values.readRecord()) {
			values.close();
			return null;
		}

		int nv = values.getFieldCount();
		SelectOption[] options = new SelectOption[nv];
		for (int i=0, ci=-1; i<nv; i++) {
			String value = values.getField(i);
			 if ((ci = value.indexOf('=')) < 0) 
				 options[i] = new SelectOption(value);
			 else 
				 options[i] = new SelectOption(value.substring(0, ci), value.substring(ci+1));
		}
		
		values.close();
		return options;
	}

	@Override
	public Object getValue() {
		// A label-only option reports its label as its value.
		return value != null ? value : label;
	}

	@Override
	public String getLabel() {
		return label;
	}
}
