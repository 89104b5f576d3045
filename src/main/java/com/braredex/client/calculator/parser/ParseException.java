/*
 * Checked exception thrown when calculator text cannot be tokenized or parsed.
 */
package com.braredex.client.calculator.parser;

public class ParseException extends Exception {
}
