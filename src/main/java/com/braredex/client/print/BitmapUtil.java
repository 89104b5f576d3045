/*
 * Converts bitmaps into the ESC/POS raster image command. bitmapToBytes builds the GS v 0 header
 * through initGSv0Command and fills one bit per pixel, eight pixels per byte, most significant bit
 * first. Whether a dot prints is decided by an ordered dither threshold rather than a fixed
 * cutoff. mmToPx converts millimetres to printer dots at 203 dpi.
 */
package com.braredex.client.print;

import android.graphics.Bitmap;

public class BitmapUtil {

    private static final float INCH_TO_MM = 25.4f; // mm in 1 inch
    private static final float printerDpi = 203.0f; // pixels per inch

    /**
     * x is the row width in bytes and y the height in rows, each split into a low and a high byte;
     * e.g. x=48 gives 48,0 and y=300 gives 44,1. The array also reserves the x*y data bytes that
     * bitmapToBytes fills after the 8-byte header.
     */
    private static byte[] initGSv0Command(int x, int y) {
        final int xL = x % 256;
        final int xH = x / 256;
        final int yL = y % 256;
        final int yH = y / 256;
        byte[] commands = new byte[8 + x * y];
        commands[0] = (byte) 0x1d;
        commands[1] = (byte) 0x76;
        commands[2] = (byte) 0x30;
        commands[3] = (byte) 0x000;
        commands[4] = (byte) xL;
        commands[5] = (byte) xH;
        commands[6] = (byte) yL;
        commands[7] = (byte) yH;
        return commands;
    }

    /**
     * e.g. 58 mm gives round(203 * 58 / 25.4) = round(463.5) = 464 dots.
     */
    public static int mmToPx(float mmSize) {
        return Math.round(printerDpi * mmSize / INCH_TO_MM);
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int xWidth = bitmap.getWidth();
        int yWidth = bitmap.getHeight();

        // A width that is not a multiple of eight is rounded up, and the unused low bits of the
        // last byte in each row stay zero.
        byte[] command = initGSv0Command((int) Math.ceil(xWidth / 8f), yWidth);
        // The threshold is (countX * 6 + countH) * alphaMap. countX steps by 5 along a row and
        // wraps by -11, staying in 0..15, while countH goes 0..5 down the rows. The threshold
        // therefore spans 0 to 95 * alphaMap = 765, the full range of red + green + blue.
        double alphaMap = (255.0 * 3 / 95);

        int index = 8;
        int aveIndex = 0;
        int countH = 0;
        for (int i = 0; i < yWidth; i++) {
            int countX = aveIndex;
            for (int j = 0; j < xWidth; j += 8) {
                int value = 0;
                for (int k = 0; k < 8; k++) {
                    if (j + k < xWidth) {
                        int pixelColor = bitmap.getPixel(j + k, i);
                        int red, green, blue;

                        red = (pixelColor >> 16) & 0xff;
                        green = (pixelColor >> 8) & 0xff;
                        blue = pixelColor & 0xff;
                        int alpha = (pixelColor >> 24) & 0xff;
                        // Nearly transparent pixels count as white, so they never print.
                        if (alpha < 10) {
                            red = green = blue = 255;
                        }
                        if ((red + green + blue) < (countX * 6 + countH) * alphaMap) {
                            byte b = (byte) (1 << (7 - k));
                            value |= b;
                        }
                        if (countX + 5 > 15) {
                            countX -= 11;
                        } else {
                            countX += 5;
                        }
                    }
                }
                command[index] = (byte) value;
                index += 1;
            }
            // Each row starts countX two positions further, which shifts the pattern from row to
            // row.
            if (aveIndex + 2 > 15) {
                aveIndex = 0;
            } else {
                aveIndex += 2;
            }
            if (countH + 1 > 5) {
                countH = 0;
            } else {
                countH += 1;
            }
        }
        return command;
    }
}
