// Device stand-in for the payment terminal maker's device engine: its only device is a printer
// that records into PrintedLog.
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.StandInPrinter;

class StandInDeviceEngine implements DeviceEngine {
    private final Printer printer = new StandInPrinter();

    @Override
    public Printer getPrinter() {
        return printer;
    }
}
