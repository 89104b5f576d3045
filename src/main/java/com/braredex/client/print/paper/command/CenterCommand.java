/*
 * Wraps another command and centres it. On the modern style, raw output places centre and
 * left-alignment bytes around the inner command's bytes. HTML wraps it in a centred div, and plain
 * text passes it through unchanged.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;

import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.PrintBytes;
import com.braredex.client.print.paper.ReceiptPresentment;

import java.io.IOException;
import java.io.OutputStream;

public class CenterCommand extends Command{

    Command command;

    public CenterCommand(Command command) {
        this.command = command;
    }

    @Override
    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context) throws IOException {
        // Alignment bytes are sent only for the modern style; any other type gets the inner bytes
        // alone.
        if (printerDescription.getPrinterType() == ReceiptPresentment.modern) {
            posOutputStream.write(PrintBytes.generateCenter());
            command.generatePOSBytes(printerDescription, posOutputStream, context);
            // Left alignment is restored afterwards so that commands which follow are not centred
            // too.
            posOutputStream.write(PrintBytes.generateLeft());
        } else {
            command.generatePOSBytes(printerDescription, posOutputStream, context);
        }
    }

    @Override
    public void generateHtml(StringBuilder builder, Context context) {
        builder.append("<div style=\"text-align: center;\">");
        command.generateHtml(builder, context);
        builder.append("</div>");
    }

    @Override
    public void generateText(StringBuilder builder, Context context) {
        command.generateText(builder, context);
    }

    @Override
    public void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                       OutputStream posOutputStream,
                                       Context context, BitmapPrinter bitmapPrinter) throws IOException {
        // Bitmap mode adds the alignment bytes for every printer type, with no style check.
        posOutputStream.write(PrintBytes.generateCenter());
        command.generatePOSBitmapBytes(printerDescription, posOutputStream, context, bitmapPrinter);
        posOutputStream.write(PrintBytes.generateLeft());
    }

    public Command getCommand() {
        return command;
    }
}
