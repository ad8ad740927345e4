package com.milerio.license2;

/**
 * Exception thrown by the MOAS implementation, which has a message to be
 * presented to the end-user.
 */
@SuppressWarnings("serial")
public class MoasException extends Exception {

	private String serverMessage;

	public MoasException(String message) {
		super(message);
	}

	public MoasException(String message, String serverMessage) {
		super(message);
		this.serverMessage = serverMessage;
	}

	public MoasException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Prefers the server's own text over the local message.
	 */
	public String getDisplayMessage() {
		return serverMessage != null ? serverMessage : super.getMessage();
	}

	public String getServerMessage() {
		return serverMessage;
	}

}
