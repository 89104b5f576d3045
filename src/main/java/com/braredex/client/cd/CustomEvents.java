/*
 * Names the event types carried by client event messages; the customer display compares each
 * incoming event type against these.
 */
package com.braredex.client.cd;

public class CustomEvents
{
    public static final String NEW_RECEIPT = "newReceipt";
    public static final String ENTER_CALCULATOR = "enterCalculator";
    public static final String BARCODE = "barcode";
    public static final String PAYMENT_TERMINAL_START = "paymentTerminalStart";
    public static final String BILL = "bill";
}
