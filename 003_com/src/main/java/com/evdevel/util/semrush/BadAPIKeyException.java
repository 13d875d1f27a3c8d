package com.evdevel.util.semrush;

/**
 * The SEMrush service refused the API key.
 */
public class BadAPIKeyException extends Exception {

	public static final long serialVersionUID = 1111111;

	/**
	 * SemrushClient passes the service's ERROR line as the message.
	 */
	public BadAPIKeyException(String message) {
		super(message);
	}
}
