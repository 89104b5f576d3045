// Stands for PrintResult of the SUNMI printer SDK com.sunmi.printerx, which no registry serves:
// the result callback of a printer job.
package com.sunmi.printerx.api;

import android.os.RemoteException;

public abstract class PrintResult {
    public abstract void onResult(int code, String msg) throws RemoteException;
}
