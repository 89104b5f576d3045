/*
 * Defines the device printer contract: initialise with a context, print a Paper, open the drawer.
 */
package com.braredex.client.sunmi;

import android.content.Context;

import com.braredex.client.print.paper.Paper;

public interface SunmiPrinterInterface {
  void init(Context context);

  void print(Paper paper, Context context);

  void openDrawer();
}
