/*
 * Checked exception that a country's validate throws when receipt items break its rules, carrying
 * the message for the user.
 */
package com.braredex.client.country;

public class ValidateException extends Exception {

	public ValidateException(String msg) {
		super(msg);
	}
}
