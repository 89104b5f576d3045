/*
 * Immutable terminal entry from a store's terminal list. terminalId is required when parsed from a
 * reply, while the name and serial number are null whenever the reply omits them.
 */
package com.braredex.client.teya.connector;

public class Terminal {
    private final String terminalId;
    private final String terminalName;
    private final String serialNumber;

    public Terminal(String terminalId, String terminalName, String serialNumber) {
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.serialNumber = serialNumber;
    }

    public String getTerminalId() { return terminalId; }
    public String getTerminalName() { return terminalName; }
    public String getSerialNumber() { return serialNumber; }
}
