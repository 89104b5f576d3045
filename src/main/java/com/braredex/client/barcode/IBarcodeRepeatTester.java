/*
 * Filter the camera wrapper consults; values it rejects are dropped.
 */
package com.braredex.client.barcode;

public interface IBarcodeRepeatTester {

    boolean isBarcodeUsable(String checkData);

}
