/*
 * Renders a piece of text with optional bold and size. Raw output first replaces non-breaking
 * spaces and may strip accents. On the modern style it then wraps the encoded text in style on/off
 * commands, and on other styles it writes the encoded text alone. HTML escapes angle brackets and
 * turns newlines into breaks, and bitmap mode passes text, size and bold to the BitmapPrinter.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;

import com.braredex.Util;
import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.PrintBytes;
import com.braredex.client.print.paper.ReceiptPresentment;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TextCommand extends Command {

    private final String text;
    private final boolean bold;
    private final FontSize fontSize;

    public TextCommand(String text, boolean bold, FontSize fontSize) {
        // Null text becomes empty, so no renderer needs its own null check.
        this.text = text == null ? "" : text;
        this.bold = bold;
        this.fontSize = fontSize;
    }

    @Override
    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream,
                                 Context context) throws IOException {
        // Char 160 is the non-breaking space; it is turned into a plain space before encoding.
        String text = this.text.replace((char)160, ' ');
        if (printerDescription.isRemoveDiacritics()) {
            text = Util.stripAccents(text);
        }
        // Only the modern style gets style commands; any other type prints the encoded text with
        // bold and size ignored.
        if (printerDescription.getPrinterType() == ReceiptPresentment.modern) {
            if (bold) {
                posOutputStream.write(PrintBytes.generateBoldCommand(true));
            }
            if (fontSize == FontSize.S2) {
                posOutputStream.write(PrintBytes.generateBigCommand(true));
            }
            if (fontSize == FontSize.S3) {
                posOutputStream.write(PrintBytes.generateLargeCommand(true));
            }
            posOutputStream.write(textToBytes(text, printerDescription.getEncoding()));
            // Styles are switched off in reverse order of switching on (size, then bold), so each
            // on command is closed by its matching off.
            if (fontSize == FontSize.S3) {
                posOutputStream.write(PrintBytes.generateLargeCommand(false));
            }
            if (fontSize == FontSize.S2) {
                posOutputStream.write(PrintBytes.generateBigCommand(false));
            }
            if (bold) {
                posOutputStream.write(PrintBytes.generateBoldCommand(false));
            }
        } else {
            posOutputStream.write(textToBytes(text, printerDescription.getEncoding()));
        }
    }

    @Override
    public void generateHtml(StringBuilder builder, Context context) {
        // Angle brackets become entities so the text cannot open tags, and newlines become breaks
        // because HTML would otherwise fold them into spaces.
        String htmlText = text
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>");

        if (bold) {
            builder.append("<b>");
        }
        if (fontSize == FontSize.S2) {
            builder.append("<font size=\"+1\">");
        }
        if (fontSize == FontSize.S3) {
            builder.append("<font size=\"+2\">");
        }
        builder.append(htmlText);
        // One closing tag serves both S2 and S3, because each of them opens exactly one font tag.
        if (fontSize != FontSize.NORMAL) {
            builder.append("</font>");
        }
        if (bold) {
            builder.append("</b>");
        }
    }

    @Override
    public void generateText(StringBuilder builder, Context context) {
        builder.append(text);
    }

    @Override
    public void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                       OutputStream posOutputStream,
                                       Context context, BitmapPrinter bitmapPrinter) throws IOException {
        // The text goes to the BitmapPrinter as stored, with no space replacement, accent
        // stripping or encoding.
        bitmapPrinter.print(posOutputStream, text, fontSize, bold);
    }

    private byte[] textToBytes(String text, String encoding) {
        try {
            // An unknown encoding name falls back to the platform default charset, so the print
            // goes ahead instead of failing.
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public String getText() {
        return text;
    }

    public boolean isBold() {
        return bold;
    }

    public FontSize getFontSize() {
        return fontSize;
    }
}
