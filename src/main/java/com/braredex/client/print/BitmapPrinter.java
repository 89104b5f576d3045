/*
 * Renders text as bitmaps, one printed line at a time, and writes them to a stream as raster
 * commands built by BitmapUtil. Text arrives in pieces through print. The last, possibly
 * unfinished line of each call is kept in previousText together with its font size and bold flag.
 * That held line is joined to the next piece when the style matches, or drawn on its own when the
 * style changes. flush must be called at the end to emit the held line.
 */
package com.braredex.client.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.braredex.client.print.paper.command.FontSize;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapPrinter {

    /**
     * The held tail line and the style it was written in. flush, or the next print with a
     * different style, turns it into a bitmap.
     */
    String previousText = "";
    FontSize previousFontSize = FontSize.NORMAL;
    boolean previousBold = false;
    /**
     * Characters per line at normal font size; the larger sizes divide it.
     */
    int width;

    public BitmapPrinter(int width) {
        this.width = width;
    }

    /**
     * Each bitmap is recycled right after its bytes are written, so none of them is kept.
     */
    public void print(OutputStream os, String text, FontSize fontSize, boolean bold) throws IOException {
        List<Bitmap> images = printToBitmap(text, fontSize, bold);
        for (Bitmap img : images) {
            byte[] commands = BitmapUtil.bitmapToBytes(img);
            os.write(commands);
            img.recycle();
        }
    }

    /**
     * The held line is cleared before drawing, so a second flush writes nothing.
     */
    public void flush(OutputStream os) throws IOException {
        String text = previousText;
        previousText = "";
        if (!text.isEmpty()) {
            Bitmap img = generateBitmap(text, previousFontSize, previousBold);
            os.write(BitmapUtil.bitmapToBytes(img));
            img.recycle();
        }
    }

    /**
     * For example, with width 32, NORMAL size, held text "ab" and new text "cd\nef": the style is
     * the same, so lineText2 becomes "abcd\nef" and is split into "abcd" and "ef". "abcd" becomes
     * a bitmap and "ef" is held. With a different style, "ab" would first be drawn in the old
     * style.
     */
    private List<Bitmap> printToBitmap(String text, FontSize fontSize, boolean bold) {
        List<Bitmap> images = new ArrayList<>();
        String lineText1 = previousText;
        String lineText2 = text;

        if (previousFontSize != fontSize || previousBold != bold) {
            // Flush previous line
            if (!lineText1.isEmpty()) {
                images.add(generateBitmap(lineText1, previousFontSize, previousBold));
            }
        } else {
            lineText2 = previousText + text;
        }

        // The -1 limit keeps trailing empty strings. Text ending in a newline therefore leaves an
        // empty held line, so the next piece starts on a fresh line.
        String[] textLines = lineText2.split("\n", -1);
        List<String> realLines = new ArrayList<>();
        for (String textLine : textLines) {
            realLines.addAll(splitLine(textLine, getWidth(fontSize)));
        }

        // print lines and hold the last to be merged with the next print if necessary
        for (int i = 0; i < realLines.size(); i++) {
            if (i == realLines.size() - 1) {
                previousText = realLines.get(i);
            } else {
                images.add(generateBitmap(realLines.get(i), fontSize, bold));
            }
        }

        previousBold = bold;
        previousFontSize = fontSize;
        return images;
    }

    /**
     * Chops a line into pieces of at most maxLength characters; e.g. "abcdefghij" with maxLength 4
     * gives "abcd", "efgh", "ij". An empty line yields one empty string, so blank lines still
     * print.
     */
    private List<String> splitLine(String line, int maxLength) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (int i = 0; i < line.length(); i++, counter++) {
            if (counter >= maxLength) {
                result.add(sb.toString());
                sb = new StringBuilder();
                counter = 0;
            }
            sb.append(line.charAt(i));
        }
        result.add(sb.toString());
        return result;
    }

    private Bitmap generateBitmap(String text, FontSize fontSize, boolean bold) {
        return generateBitmap(text, getWidth(fontSize), bold);
    }

    /**
     * Integer division: width 48 gives 24 characters for S2 and 16 for S3.
     */
    private int getWidth(FontSize fontSize) {
        int realWidth = width;
        if (fontSize == FontSize.S2) {
            realWidth = width / 2;
        } else if (fontSize == FontSize.S3) {
            realWidth = width / 3;
        }
        return realWidth;
    }

    /**
     * The dash string has as many characters as a line may hold. The text size starts at 50 and
     * drops by one until that string measures under 380 pixels, so a full line fits the paper. The
     * bitmap is one line tall and as wide as the text, capped at 380, while empty text gives a
     * blank 10-pixel strip that still advances the paper.
     */
    private Bitmap generateBitmap(String text, int width, boolean bold) {
        StringBuilder refString = new StringBuilder();
        final int H_MARGIN = 10;

        for (int i = 0; i < width; i++) {
            refString.append("-");
        }
        String refStr = refString.toString();

        Paint p = new Paint();
        if (bold) {
            p.setFakeBoldText(true);
        }
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.MONOSPACE);
        int textSize = 50;
        final int maxWidth = 380;

        // shrink the font until a full line of characters fits into the paper width
        while (true) {
            p.setTextSize(textSize);
            if ((int) p.measureText(refStr) < maxWidth) {
                break;
            }
            textSize--;
        }

        Paint.FontMetrics fm = p.getFontMetrics();
        int bitmapHeight = (int) (fm.descent - fm.ascent);
        int bitmapWidth = 0;
        if (!text.isEmpty()) {
            bitmapWidth = (int) p.measureText(text);
        }

        Bitmap bitmap = Bitmap.createBitmap(text.isEmpty() ? H_MARGIN : Math.min(bitmapWidth, maxWidth), bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint();
        background.setColor(Color.WHITE);
        background.setStyle(Paint.Style.FILL);
        canvas.drawPaint(background);

        if (!text.isEmpty()) {
            // The baseline sits descent above the bottom, so descenders stay inside the bitmap.
            canvas.drawText(text, 0, bitmapHeight - fm.descent, p);
        }

        return bitmap;
    }
}
