/*
 * Pairs a USB device with the label shown in the selection list. toString returns the label, and
 * equals and hashCode compare only the label, so two devices with the same label count as equal.
 */
package com.braredex.client.settings.print.usb;

import android.hardware.usb.UsbDevice;

public class UsbItem {
    private final UsbDevice usbDevice;
    private final String name;

    public UsbItem(UsbDevice usbDevice, String name) {
        this.usbDevice = usbDevice;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UsbItem item = (UsbItem) o;

        return name.equals(item.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
