// Stands for DeviceEngine of the payment terminal maker's device SDK (com.dorvovan.oaf.apiv3): the
// device handles the app asks for; the app only uses the printer.
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.printer.Printer;

public interface DeviceEngine {
    Printer getPrinter();
}
