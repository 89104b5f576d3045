// Stands for the raw command API of the SUNMI printer SDK com.sunmi.printerx, which no registry
// serves: ESC/POS bytes are noted by their length in the stand-in printer's in-memory list.
package com.sunmi.printerx.api;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

public class CommandApi {
    private final PrinterSdk.Printer printer;

    public CommandApi(PrinterSdk.Printer printer) {
        this.printer = printer;
    }

    public void sendEscCommand(byte[] command) throws SdkException {
        printer.record("[ESC " + command.length + " bytes]");
    }
}
