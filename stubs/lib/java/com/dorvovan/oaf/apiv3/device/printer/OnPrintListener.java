// Stands for the print result listener of the payment terminal maker's device SDK.
package com.dorvovan.oaf.apiv3.device.printer;

public interface OnPrintListener {
    /** @param retCode 0 when the job printed, otherwise an error code */
    void onPrintResult(int retCode);
}
