/*
 * Thrown with a string resource id that the cancel screen shows as a short toast.
 */
package com.braredex.client.receipt.fragment;

public class CancelReceiptException extends Throwable {
    private int code;

    public CancelReceiptException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
