/*
 * Printer operations implemented by NextGoImpl and obtained through NextGoFactory.
 */
package com.braredex.client.comgate;

import android.content.Context;

import com.braredex.client.print.paper.Paper;

public interface NextGoInterface {
    void init(Context ctx);
    void print(Paper paper, Context ctx);
}
