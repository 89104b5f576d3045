/*
 * Wraps a command so that its raw printer bytes appear only on the modern style. HTML still
 * renders the inner command, and plain text drops it entirely.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;

import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.paper.ReceiptPresentment;

import java.io.IOException;
import java.io.OutputStream;

public class ModernCommand extends Command{

    Command command;

    public ModernCommand(Command command) {
        this.command = command;
    }

    @Override
    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context) throws IOException {
        // On any other type the inner command is skipped completely, including any formatting
        // bytes it would write.
        if (printerDescription.getPrinterType() == ReceiptPresentment.modern) {
            command.generatePOSBytes(printerDescription, posOutputStream, context);
        }
    }

    @Override
    public void generateHtml(StringBuilder builder, Context context) {
        command.generateHtml(builder, context);
    }

    @Override
    public void generateText(StringBuilder builder, Context context) {

    }

    @Override
    public void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                       OutputStream posOutputStream,
                                       Context context, BitmapPrinter bitmapPrinter) throws IOException {
        // Bitmap mode passes through on every printer type, so the modern-only rule applies just
        // to raw output.
        command.generatePOSBitmapBytes(printerDescription, posOutputStream, context, bitmapPrinter);
    }

    public Command getCommand() {
        return command;
    }
}
