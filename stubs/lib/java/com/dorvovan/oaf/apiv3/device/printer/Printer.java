// Stands for Printer of the payment terminal maker's device SDK: the built-in printer. Content is
// appended to a job and printed by startPrint. Methods return 0 on success.
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public interface Printer {
    int initPrinter();

    int setTypeface(Typeface typeface);

    int appendPrnStr(String text, int fontSize, AlignEnum align, boolean isBoldFont);

    int appendImage(Bitmap bitmap, AlignEnum align);

    int startPrint(boolean rollPaperEnd, OnPrintListener listener);
}
