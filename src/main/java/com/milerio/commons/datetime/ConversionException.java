package com.milerio.commons.datetime;

/** 
 * The converter detected a wrong value and could not convert it into the
 * destination type.
 */
public class ConversionException extends Exception {

	/** The value that could not be converted */
	private Object value;
	
	public ConversionException(String message, Object value) {
		super (message) ;
		this.value = value;
	}
	
	@Override
	public String getMessage() {
		if (value == null) {
			// Message gets the value and its class appended, e.g. "No long value abc
			// [java.lang.String]".
			return super.getMessage()+" null" ;
		} else {
			return super.getMessage()+" "+value+" ["+value.getClass().getName()+"]" ;
		}
	}
}
