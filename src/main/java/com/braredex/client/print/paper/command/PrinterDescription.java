/*
 * Holds the fixed printer settings that commands read while rendering: receipt style, text
 * encoding, whether to strip accents and whether to cut.
 */
package com.braredex.client.print.paper.command;

import com.braredex.client.print.paper.ReceiptPresentment;

public class PrinterDescription {

    private final ReceiptPresentment receiptPresentment;
    private final String encoding;
    private final boolean removeDiacritics;
    private final boolean cutPaper;

    public PrinterDescription(ReceiptPresentment receiptPresentment, String encoding,
                              boolean removeDiacritics, boolean cutPaper) {
        mmSize = 48.0F;
        this.receiptPresentment = receiptPresentment;
        this.encoding = encoding;
        this.removeDiacritics = removeDiacritics;
        this.cutPaper = cutPaper;
    }

    private final float mmSize;

    public ReceiptPresentment getPrinterType() {
        return receiptPresentment;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isRemoveDiacritics() {
        return removeDiacritics;
    }

    public boolean isCutPaper() {
        return cutPaper;
    }

    /**
     * Always reports 48 mm as a literal, whatever the constructor was given.
     */
    public float getMmSize() {
        return 48.0F;
    }
}
