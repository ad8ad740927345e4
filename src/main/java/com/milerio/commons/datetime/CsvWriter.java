package com.milerio.commons.datetime;

import java.io.OutputStream;
import java.io.PrintStream;

public class CsvWriter {

	private PrintStream out;

	private int recordCount;

	private int fieldsInRecord;

	private char separator;

	private boolean escapeNewlines;

	public CsvWriter(PrintStream out, char separator) {
		super();
		this.out = out;
		this.recordCount = 0;
		this.fieldsInRecord = 0;
		this.separator = separator;
		this.escapeNewlines = true;
	}

	public CsvWriter(OutputStream out, char separator) {
		this(new PrintStream(out), separator) ;
	}

	public void close() {
		out.close() ;
	}

	/**
	 * @return the recordCount
	 */
	public int getRecordCount() {
		return recordCount;
	}

	/** Ends the current record (if any) with a newline, flushes
	 * the output and starts a new record.
	 * 
	 * @return the number of the new current record
	 */
	public int newRecord() {
		// The first newRecord writes no leading newline, so output never starts with an empty
		// line.
		if (recordCount > 0)
		{
			 out.println(); 
			 out.flush() ;
		}
		this.fieldsInRecord = 0 ;
		return ++recordCount;
	}

	/**
	 * Writes a string surrounded by double quotes.
	 * 
	 * Newlines and carriage returns within the string are written
	 * as the sequences '&#92;n' and '&#92;r', a backslash as '&#92;&#92;', double quotes are doubled.
	 * 
	 * @return the number of the current field. 
	 */
	public int writeField(String text) {

		// Separator only between fields; the first field of a record also marks record 1 as
		// started.
		writeSeparator();

		out.print("\"");

		if (escapeNewlines) {
			char ch;
			// A null text is written as an empty quoted field "" in this branch.
			for (int i = 0; text != null && i < text.length(); i++) {
				ch = text.charAt(i);
				if (ch == '\n') {
					out.print("\\n");
				} else if (ch == '\r') {
					out.print("\\r");
				} else if (ch == '\"') {
					out.print("\"\"");
				} else if (ch == '\\') {
					out.print("\\\\");
				} else {
					out.print(ch);
				}
			}
		} else {
			// Here newlines stay raw and a null text throws a NullPointerException.
			out.print(text.replaceAll("\"", "\"\""));
		}

		out.print("\"");
		// Field numbers start at 1.
		return fieldsInRecord;
	}

	private void writeSeparator() {
		if (recordCount == 0)
			recordCount = 1;
		if (fieldsInRecord > 0)
			out.print(separator);
		fieldsInRecord++;
	}
}
