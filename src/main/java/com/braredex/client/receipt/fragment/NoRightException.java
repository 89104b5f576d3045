/*
 * Checked exception naming the single right whose absence blocked an action, so a dialog can
 * request it.
 */
package com.braredex.client.receipt.fragment;

import com.braredex.client.rights.Right;

public class NoRightException extends Exception {
    Right missingRight;

    public NoRightException(Right missingRight) {
        this.missingRight = missingRight;
    }

    public Right getMissingRight() {
        return missingRight;
    }
}
