/*
 * Cursor over a string's characters for reading numeric date and time fields. position starts
 * before the first character, advance moves forward and then peeks, and peek yields 0 outside the
 * text. parseNumber consumes digits up to the first non-digit and checks length and range.
 * parseNumberAndSeparator then requires the expected separator. Errors are ConversionExceptions
 * carrying the whole text.
 */
package com.milerio.commons.datetime;

import java.util.Calendar;

/** Simple helper class
 * 
 */
public class TimeParser 
{
	private String text ;
	private char[] chars;
	
	private int position ;
	
	public TimeParser(String text) 
	{
		this.text = text ;
		this.chars = text.toCharArray() ;
		// -1 means nothing has been consumed yet, so the first advance lands on index 0.
		this.position = -1 ;	
	}
	
	/**
	 * @return true if another character follows
	 */
	public boolean hasMore() 
	{
		return position+1 < chars.length;
	}
	
	public char advance() 
	{
		position++ ;
		return peek() ;
	}
	
	public char peek() 
	{
		return (position < 0 || position >= chars.length) ? 0 : chars[position] ;
	}

	public int parseNumberAndSeparator(int token, final int expectedLength,	char separator) throws ConversionException 
	{
	    int value = parseNumber(token, expectedLength) ;
	    
	    // The character after the number, if any, must be the separator
	    char c = peek();
	    // A 0 here means the number ran to the end of the text, which is accepted without a
	    // separator. For "12:30" the current char after the hour is ':', which must equal the
	    // separator. For "12:" the separator is last, so it throws "Missing value".
	    if (c != 0) {
	    	if (!hasMore()) {
	    		throw new ConversionException("Missing value after " + describeElement(token), text);
	    	}
	        if (c != separator) {
	            throw new ConversionException("Invalid separator for " + describeElement(token), text);
	        }
	    }
	    return value ;
	}
	
	public int parseNumber(int token, final int expectedLength) throws ConversionException 
	{
	    if (!hasMore()) {
	    	return 0;
	    }
	    int value = 0, digits = 0;
	    
	    char c ;
	    boolean stop = false;
	    while (!stop) {
	    	switch (c = advance()) {
	    	case '0' : value =  value * 10; break;
	    	case '1' : value = (value * 10) + 1 ; break;
	    	case '2' : value = (value * 10) + 2 ; break;
	    	case '3' : value = (value * 10) + 3 ; break;
	    	case '4' : value = (value * 10) + 4 ; break;
	    	case '5' : value = (value * 10) + 5 ; break;
	    	case '6' : value = (value * 10) + 6 ; break;
	    	case '7' : value = (value * 10) + 7 ; break;
	    	case '8' : value = (value * 10) + 8 ; break;
	    	case '9' : value = (value * 10) + 9 ; break;
	    	// The non-digit that stops the loop is still counted by digits++, so it is subtracted
	    	// first. The cursor stays on that character for the caller; for example, "07:" gives
	    	// value 7 with 2 digits.
	    	default : digits -- ; stop = true ;
	    	}
	    	digits++ ;
	    }
	    if (expectedLength > 0 && digits != expectedLength) {
		    throw new ConversionException("Wrong length of " + describeElement(token), this.text);
	    }
		
	    // Now we have to check the correctness of the value
	    switch (token) 
	    {
	    case Calendar.HOUR_OF_DAY:
	    case 9999990:	// timezone hour
	    	// Hours allow up to 24 inclusive, and minutes and seconds up to 59; other tokens are
	    	// not range-checked.
	    	if (value > 24) {
	    		throw new ConversionException("Invalid " + describeElement(token), text);
	    	}
	    	break ;
	    case Calendar.MINUTE:
	    case 9999991:	// timezone minute
	    case Calendar.SECOND:
	    	if (value > 59) {
	    		throw new ConversionException("Invalid " + describeElement(token), text);
	    	}
	    	break ;
	    }
		return value;
	}
	
	private String describeElement(int token) 
	{
		switch (token) {
		case Calendar.YEAR : return "year" ;
		case Calendar.MONTH : return "month" ;
		case Calendar.DAY_OF_MONTH : return "day" ;
		
		case Calendar.HOUR_OF_DAY : return "hour" ;
		case Calendar.MINUTE : return "minute" ;
		case Calendar.SECOND : return "second" ;
		case Calendar.MILLISECOND : return "millisecond" ;
		case 9999990: return "timezone hour" ;
		case 9999991: return "timezone minute" ;
		}
		return "element "+token ;
	}
}
