// Part of the device stand-in for the payment terminal's built-in printer: what StandInPrinter
// printed, in order, for the start runner and tests to read and clear.
package com.dorvovan.oaf.apiv3.device.printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PrintedLog {
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private PrintedLog() {
    }

    /** A copy of everything printed since the last clear(), oldest first. */
    public static synchronized List<Entry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(ENTRIES));
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    static synchronized void add(List<Entry> entries) {
        ENTRIES.addAll(entries);
    }

    /** One printed text line or image. */
    public static final class Entry {
        private final boolean image;
        private final String text;
        private final int fontSize;
        private final boolean bold;
        private final int width;
        private final int height;
        private final AlignEnum align;

        private Entry(boolean image, String text, int fontSize, boolean bold, int width, int height, AlignEnum align) {
            this.image = image;
            this.text = text;
            this.fontSize = fontSize;
            this.bold = bold;
            this.width = width;
            this.height = height;
            this.align = align;
        }

        static Entry text(String text, int fontSize, AlignEnum align, boolean bold) {
            return new Entry(false, text, fontSize, bold, 0, 0, align);
        }

        static Entry image(int width, int height, AlignEnum align) {
            return new Entry(true, null, 0, false, width, height, align);
        }

        public boolean isImage() {
            return image;
        }

        /** The text of a line; null for an image. */
        public String getText() {
            return text;
        }

        public int getFontSize() {
            return fontSize;
        }

        public boolean isBold() {
            return bold;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public AlignEnum getAlign() {
            return align;
        }

        /** "TEXT size=20 LEFT bold: Total" or "IMAGE 250x250 CENTER". */
        @Override
        public String toString() {
            if (image) {
                return "IMAGE " + width + "x" + height + " " + align;
            }
            return "TEXT size=" + fontSize + " " + align + (bold ? " bold" : "") + ": " + text;
        }
    }
}
