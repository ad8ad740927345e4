package com.milerio.commons.datetime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CsvReader {

	private BufferedReader reader ;

	private boolean trimValues;

	private char separator;

	private int lineNumber;

	private ArrayList<String> fields;

	private int fieldCount;

	public CsvReader(InputStream input, char separator) {
		super();
		this.reader = new BufferedReader(new InputStreamReader(input)) ;
		lineNumber = 0;
		this.fields = new ArrayList<String>();
		this.fieldCount = 0;
		this.trimValues = true ;
		this.separator = separator;
	}

	public void close() throws IOException {
		reader.close() ;
	}

	/** Reads the next non-empty line; returns false at the end of the input */
	public boolean readRecord() {
		try {
			String line = null;
			int fieldsInLine = 0 ;

			// Skips lines that yield no fields; only an empty line does, since any other line
			// gives at least one field.
			while (fieldsInLine == 0) {
				line = reader.readLine() ;
				if (line == null)
					return false ; // EOF
				lineNumber++;

				fieldsInLine = parseLine(line) ;
			}

			// The first record fixes the expected field count for all later records.
			if (fieldCount == 0) { 
				fieldCount = fieldsInLine ;
			} else if (fieldCount != fieldsInLine) 
			{
				// Allows one field fewer only when the line ends with a separator, e.g. "a;b;"
				// against 3 fields gets an empty third field.
				if (fieldCount == fieldsInLine + 1 && separator == line.charAt(line.length()-1)) 
				{
					fields.add("");
				} else {
					throw new ParseException("Waited "+fieldCount+" tokens", fieldsInLine, lineNumber, line.length()) ;
				}
			}
			return true ;
		} catch (IOException | ParseException e) {
			// Parse and I/O errors leave readRecord undeclared as checked exceptions.
			throw sneakyThrow(e);
		}
	}
	
	/** Returns the fields of current record */ 
	public String[] getFields() {
		
		final int size = fields.size() ;
		// Null rather than an empty array when no record has been read.
		if (size == 0)
			return null ;
	
		String[] tokens = new String[size];
		fields.toArray(tokens) ;
		return tokens ;
	}
	
	/** Returns a field of current record */ 
	public String getField(int i) {
		return fields.get(i) ;
	}
	
	public int getFieldCount() 
	{
		return fieldCount ;
	}
	
	public int getLineNumber() 
	{
		return lineNumber ;
	}

	private int parseLine(String line) throws ParseException {
		
		char c;
		boolean stop, quoted ;
		StringBuilder sb = new StringBuilder() ;
		
		// Fields are shared across calls, so getFields reflects only the last parsed line.
		fields.clear() ;

		int lenghtLine = line.length(), x, y;

		for (x = 0; x < lenghtLine; ) { 
			sb.delete(0, sb.length()) ;
			
			stop = false ;
			quoted = false ;
			for (y = x; !stop && y < lenghtLine; y++) {
				c = line.charAt(y) ;

				if (c == '"') {	
					// Either we start with quoted text or we have
					// a double-quoted text within
					if (y == x) { 
						// A quote opens quoting only as the first character of a field; elsewhere
						// in an unquoted field it is kept as text.
						quoted = true ; // Starts quoted
					} else if (quoted) {
						// At the end of the line or at the last position before 
						// a separator, we ignore the second double quote 
						if (y == lenghtLine-1 || separator == line.charAt(y+1)) {
							stop = true ;
							y++ ; // increment the index to continue after reading a separator
						} else if (line.charAt(y+1) == '"') {
							y++ ; 
							c = line.charAt(y) ;
							sb.append(c) ;
						} else 
							throw new ParseException("Invalid character", fields.size(), lineNumber, y+1) ;
					} else sb.append(c) ;
				} else if (c == '\\') {
					// Backslash escapes apply in quoted and unquoted fields; a trailing backslash
					// is kept as itself.
					y++;
					c = (y < lenghtLine) ?  line.charAt(y) : c ;
					switch (c) {
					case 'n' : c = '\n' ; break ;
					case 'r' : c = '\r' ; break ;
					case 't' : c = '\t' ; break ;
					} ;
					sb.append(c) ;
				} else if (!quoted && separator == c) {
					stop = true;
				} else { 
					sb.append(c);
				}
			}

			// Trimming also strips spaces from inside quoted values at their ends.
			if (trimValues)
				fields.add(sb.toString().trim()) ;
			else
				fields.add(sb.toString()) ;

			// y already points past the separator, so the next field starts right after it.
			x = y ;
		}
		return fields.size() ;
	}

	/** Rethrows the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
