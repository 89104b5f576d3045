/*
 * Draws a dashed line whose length comes from the stored character width, capped at 64. Raw output
 * appears only on the modern style and goes through TextCommand, so the encoding and accent
 * settings apply to it. HTML output is a horizontal rule and text output is a blank line.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;

import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.settings.print.PrintStorage;

import java.io.IOException;
import java.io.OutputStream;

public class SeparatorCommand extends Command{

    @Override
    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context) throws IOException {
        if (printerDescription.getPrinterType() == ReceiptPresentment.modern) {
            PrintStorage storage = PrintStorage.getInstance(context);
            int charactersWidth = storage.getCharactersWidth();
            charactersWidth = Math.min(charactersWidth, 64);
            StringBuilder b = new StringBuilder();
            // One dash fewer than the width, followed by a newline: width 32 gives 31 dashes,
            // width 80 is capped to 64 and gives 63, and a width of zero or less gives only the
            // newline.
            for (int i = 0; i < charactersWidth - 1; i++) {
                b.append("-");
            }
            b.append("\n");
            new TextCommand(b.toString(),false, FontSize.NORMAL).generatePOSBytes(printerDescription, posOutputStream, context);
        }
    }

    @Override
    public void generateHtml(StringBuilder builder, Context context) {
        builder.append("<hr>");
    }

    @Override
    public void generateText(StringBuilder builder, Context context) {
        builder.append("\n");
    }

    @Override
    public void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                       OutputStream posOutputStream, Context context,
                                       BitmapPrinter bitmapPrinter) throws IOException {
        PrintStorage storage = PrintStorage.getInstance(context);
        int charactersWidth = storage.getCharactersWidth();
        charactersWidth = Math.min(charactersWidth, 64);
        StringBuilder b = new StringBuilder();
        // Bitmap mode draws the full width with no newline, so width 32 gives 32 dashes, and it
        // has no printer-type check.
        for (int i = 0; i < charactersWidth; i++) {
            b.append("-");
        }
        new TextCommand(b.toString(),false, FontSize.NORMAL).generatePOSBitmapBytes(printerDescription, posOutputStream,
                context, bitmapPrinter);
    }
}
