/*
 * Printing contract: init with an activity, print a Paper in a context, then cut paper.
 */
package com.braredex.client.icod;

import android.app.Activity;
import android.content.Context;

import com.braredex.client.print.paper.Paper;

public interface IcodPrinterInterface {

    void init(Activity activity);

    void print(Paper paper, Context context);

    void cutPaper();
}
