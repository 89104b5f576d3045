// Stands for the cash drawer API of the SUNMI printer SDK com.sunmi.printerx, which no registry
// serves: the stand-in has no drawer to kick and reports success.
package com.sunmi.printerx.api;

import android.os.RemoteException;
import android.util.Log;

public class CashDrawerApi {
    public void open(PrintResult result) {
        if (result != null) {
            try {
                result.onResult(0, "success");
            } catch (RemoteException e) {
                Log.w("printerx", "Drawer result listener failed", e);
            }
        }
    }
}
