package com.milerio.license;

/**
 * Generalized interface to a software license.
 * 
 * @param <T> The type of the payload that can be assigned to the license
 */
public interface License<T> {

	/**
	 * Receives the result of validate together with a status message and an optional error.
	 */
	public static interface ValidationListener
	{
		/**
		 * Callback to be notified once the license validation completed.
		 * @param source The license that validated the key
		 * @param message A status message
		 * @param error Any {@link Throwable} that could have occurred for information purpose
		 */
		void onValidation(License<?> source, String message, Throwable error);
	}
	
	/**
	 * Sets the payload to be assigned to the license. The type of the payload
	 * is licence type-specific. 
	 * @param payload The payload
	 */
	void setPayload(T payload);
	
	/**
	 * Gets the payload previously assigned to the license.
	 * @return The payload assigned to the license
	 */
	T getPayload();
	
	/**
	 * Gets the type code of the license.
	 * @return A type code
	 */
	int getType();
	
	/**
	 * Gets the expiration date for the license
	 * @return The expiration date in milliseconds since 1.1.1970 UTC
	 */
	long getExpiration();

	/**
	 * Validates the license.
	 * @param listener A listener that is notified about the validation result.
	 * @return <code>false</code> if validation is impossible or not enabled
	 */
	boolean validate(ValidationListener listener);

	/**
	 * Releases this particular license. After release the instance should not be used anymore.
	 */
	void release();
	
}
