/*
 * Satisfies Pt7003Interface with a print method that ignores the context and barcode text.
 */
package com.braredex.client.pt7003;

import android.content.Context;

public class Pt7003Dummy implements Pt7003Interface {
    @Override
    public void print(Context context, String upcA) {

    }
}
