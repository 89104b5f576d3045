// Stands for APIProxy of the payment terminal maker's device SDK (com.dorvovan.oaf.apiv3), whose
// sources stay out of the build: the entry point that hands out the device engine, here a device
// stand-in whose printer keeps what it printed in PrintedLog.
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {
    private static DeviceEngine deviceEngine;

    private APIProxy() {
    }

    /** One engine for the process, like the device's. */
    public static synchronized DeviceEngine getDeviceEngine(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        if (deviceEngine == null) {
            deviceEngine = new StandInDeviceEngine();
        }
        return deviceEngine;
    }
}
