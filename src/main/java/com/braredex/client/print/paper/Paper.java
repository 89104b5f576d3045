/*
 * Builds a receipt as an ordered list of commands and renders it as raw printer bytes, as printer
 * bytes through a BitmapPrinter, as HTML or as plain text. Each append method adds one command and
 * returns this, so calls can be chained. Every render walks the list in insertion order without
 * changing it, so the same paper can be rendered more than once.
 */
package com.braredex.client.print.paper;

import android.content.Context;
import android.util.Log;

import com.braredex.client.connector.info.order.OrderId;
import com.braredex.client.country.CountryService;
import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.paper.command.BitmapCommand;
import com.braredex.client.print.paper.command.Command;
import com.braredex.client.print.paper.command.CutCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.PrinterDescription;
import com.braredex.client.print.paper.command.SeparatorCommand;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Paper {
    /**
     * Insertion order is print order, and every render method reads this one list.
     */
    private final List<Command> commands = new ArrayList<>();


    /**
     * Private, so instances are only made through create().
     */
    private Paper() {
    }

    public static Paper create() {
        return new Paper();
    }

    public Paper append(Command command) {
        commands.add(command);
        return this;
    }

    public Paper appendText(String text) {
        commands.add(new TextCommand(text, false, FontSize.NORMAL));
        return this;
    }

    public Paper appendText(String text, FontSize fontSize) {
        commands.add(new TextCommand(text, false, fontSize));
        return this;

    }

    public Paper appendSeparator() {
        commands.add(new SeparatorCommand());
        return this;
    }

    /**
     * false selects the bundled logo and true the stored custom logo, as resolved in
     * BitmapCommand.loadBitmap.
     */
    public Paper appendLogo(boolean customerLogo) {
        commands.add(new BitmapCommand(customerLogo, null));
        return this;
    }

    public Paper appendQRCode(ReceiptId receiptPublicId) {
        // The QR encodes a fixed receipt address with the id's string form as the id query
        // parameter, and the OrderId overload below builds the same form.
        String qrData = "https://receipt.shop.example/receipt" +
                "?id=" + receiptPublicId.toString();
        commands.add(new BitmapCommand(null, qrData));
        return this;
    }

    public Paper appendQRCode(OrderId orderPublicId) {
        String qrData = "https://receipt.shop.example/receipt" +
                "?id=" + orderPublicId.toString();
        commands.add(new BitmapCommand(null, qrData));
        return this;
    }

    /**
     * The string is encoded as given, with no address added.
     */
    public Paper appendQRCode(String qr) {
        commands.add(new BitmapCommand(null, qr));
        return this;
    }

    public Paper appendCut() {
        commands.add(new CutCommand());
        return this;
    }

    public Paper appendBankQRCode(Receipt receipt) {

        // The bank code comes from the current country's generator; when that returns null, no
        // command is added and the receipt simply has no bank QR.
        String bankQR = CountryService.getInstance().findCountry().generateBankQRCode(receipt);
        if (bankQR != null) {
            commands.add(new BitmapCommand(null,bankQR));
        }
        return this;
    }

    public Paper appendEol() {
        // A newline is added as ordinary normal-size text, so it is encoded and stripped like any
        // other text.
        commands.add(new TextCommand("\n", false, FontSize.NORMAL));
        return this;
    }

    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context) {
        // An IOException from one command is logged and the loop moves on, so the rest of the
        // receipt is still written after one element fails.
        for (Command r : commands) {
            try {
                r.generatePOSBytes(printerDescription, posOutputStream, context);
            } catch (IOException e) {
                Log.e("paper", e.getMessage(), e);
            }
        }
    }

    public void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                       OutputStream posOutputStream, Context context,
                                       BitmapPrinter bitmapPrinter) {
        // Failures are handled the same way as in generatePOSBytes: log the error and continue
        // with the next command.
        for (Command r : commands) {
            try {
                r.generatePOSBitmapBytes(printerDescription, posOutputStream, context, bitmapPrinter);
            } catch (IOException e) {
                Log.e("paper", e.getMessage(), e);
            }
        }
    }

    public void generateHtml(StringBuilder b, Context context) {
        b.append("<html>");
        b.append("<body>");
        // The content sits in a bordered 300px-wide box, which matches the max-width that
        // BitmapCommand gives embedded images.
        b.append("<div style=\"border-style: solid;border-width: 1px;padding: 10px;width: 300px;\">");
        for (Command r : commands) {
            r.generateHtml(b, context);
        }
        b.append("</div>");
        b.append("</body>");
        b.append("</html>");
    }

    public void generateText(StringBuilder b, Context context) {
        // The command outputs are joined with no separators of their own, so line breaks come only
        // from the commands themselves.
        for (Command r : commands) {
            r.generateText(b, context);
        }
    }

    public List<Command> getCommands() {
        // Returns the live list, not a copy, so changes made through it affect later renders.
        return commands;
    }
}
