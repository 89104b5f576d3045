/*
 * Checked exception with a message, thrown when a database insert fails.
 */
package com.braredex.client.storage;

public class DbInsertException extends Exception {
    public DbInsertException(String s) {
        super(s);
    }
}
