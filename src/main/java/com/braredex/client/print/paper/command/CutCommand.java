/*
 * Writes the paper-cut bytes only when the printer description enables cutting, and writes nothing
 * for HTML or text. Bitmap mode reuses the raw path, so the same cut rule applies there.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;

import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.PrintBytes;

import java.io.IOException;
import java.io.OutputStream;

public class CutCommand extends Command {

    @Override
    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context) throws IOException {
        // With cutting off nothing is written, so a cut can be appended to every receipt
        // regardless of the printer.
        if (printerDescription.isCutPaper()) {
            posOutputStream.write(PrintBytes.cutPaper());
        }
    }

    @Override
    public void generateHtml(StringBuilder builder, Context context) {
    }

    @Override
    public void generateText(StringBuilder builder, Context context) {
    }

    @Override
    public void generatePOSBitmapBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context, BitmapPrinter bitmapPrinter) throws IOException {
        generatePOSBytes(printerDescription, posOutputStream, context);
    }
}
