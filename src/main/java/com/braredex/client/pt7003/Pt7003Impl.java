/*
 * Prints text on the device's built-in printer: it opens the printer, checks its state, and either
 * shows a toast with the error or sends the text line by line, closing the printer afterwards in
 * every case.
 */
package com.braredex.client.pt7003;

import android.content.Context;
import android.pt.printer.Printer;
import android.widget.Toast;

public class Pt7003Impl implements Pt7003Interface {
    @Override
    public void print(Context context, String text) {
        // split drops trailing empty strings, so the added dot keeps final blank lines; "A\n\n"
        // becomes "A", " ", ".".
        String text_safe = text + ".";
        Printer pr = new Printer();
        pr.open();
        try {
            String error = "";
            // Any state not listed, such as 0, leaves error empty, so printing goes ahead.
            switch (pr.queState()) {
                case -2: error = "Timeout. Battery low?"; break;
                case -1: error = "Query fail"; break;
                case 1: error = "No paper"; break;
                case 2: error = "Hot printer"; break;
                case 3: error = "Hot and no paper"; break;
            }
            if (!error.isEmpty()) {
                Toast.makeText(context, "PRINT Error: " + error, Toast.LENGTH_LONG).show();
            }
            else {
                pr.init();
                String[] lines = text_safe.split("\n");
                for (String line : lines) {
                    if (line.isEmpty()) {
                        // Empty lines are sent as a single space rather than an empty string.
                        pr.printString(" ");
                    }
                    else {
                        pr.printString(line);
                    }
                }
            }
        }
        finally {
            // Runs after the toast, after printing, or when an exception is thrown.
            pr.close();
        }
    }
}
