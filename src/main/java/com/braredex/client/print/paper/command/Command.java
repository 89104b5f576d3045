/*
 * Base type for one receipt element, which can render four ways: raw printer bytes, bytes through
 * a BitmapPrinter, HTML and plain text. Paper calls one of these on each element in order.
 * CenterCommand and ModernCommand wrap an inner command and delegate to it.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;

import com.braredex.client.print.BitmapPrinter;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Command {
    public abstract void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream,
                                          Context context) throws IOException;

    public abstract void generateHtml(StringBuilder builder, Context context);

    public abstract void generateText(StringBuilder builder, Context context);

    public abstract void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                                OutputStream posOutputStream,
                                                Context context, BitmapPrinter bitmapPrinter) throws IOException;
}
