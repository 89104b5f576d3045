/*
 * Prints the file at filePath using an Android Context.
 */
package com.braredex.client.pt7003;

import android.content.Context;

public interface Pt7003Interface {

   void print(Context context, String filePath);

}
