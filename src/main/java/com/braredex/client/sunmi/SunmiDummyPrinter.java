/*
 * Satisfies SunmiPrinterInterface with no-op init, print and drawer-opening methods, so nothing is
 * printed or opened.
 */
package com.braredex.client.sunmi;

import android.content.Context;

import com.braredex.client.print.paper.Paper;

public class SunmiDummyPrinter implements SunmiPrinterInterface {
	@Override
	public void init(Context context) {

	}

	@Override
	public void print(Paper paper, Context context) {

	}

	@Override
	public void openDrawer() {

	}
}
