/*
 * Print hook whose implementation TeyaSdkFactory loads by reflection.
 */
package com.braredex.client.teyasdk;

import android.content.Context;

import com.braredex.client.print.paper.Paper;

public interface TeyaPrinterInterface {
    public void print(Paper p, Context context);
}
