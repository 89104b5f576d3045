// Stands for the line printing API of the SUNMI printer SDK com.sunmi.printerx, which no registry
// serves: each text line goes to the stand-in printer's in-memory list.
package com.sunmi.printerx.api;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.style.TextStyle;

public class LineApi {
    private final PrinterSdk.Printer printer;

    public LineApi(PrinterSdk.Printer printer) {
        this.printer = printer;
    }

    public void printText(String text, TextStyle style) throws SdkException {
        printer.record("[size " + style.getTextSize() + (style.isBold() ? " bold" : "") + "] " + text);
    }
}
