/*
 * Checked exception passed through by Parser.processNode from the final tree check.
 */
package com.braredex.client.calculator.parser;

public class CheckException extends Exception {
}
