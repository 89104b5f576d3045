/*
 * Callback the camera wrapper runs on the UI thread for each accepted barcode.
 */
package com.braredex.client.barcode;

public interface OnBarcodeReceive {

    void onReceive(String barcode);

}
