package com.braredex.client.settings.print.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A Bluetooth device in the printer list. The name and address are read once, when the item is
 * built; the callers hold the Bluetooth permissions by then. Two items are equal when their
 * addresses are.
 */
public class BTItem {
    private final BluetoothDevice device;
    private final String name;
    private final String address;

    @SuppressLint("MissingPermission")
    public BTItem(BluetoothDevice device) {
        this.device = device;
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * May be null for a bonded device whose name is not known.
     */
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getNameWithAddress() {
        return name == null ? address : name + " (" + address + ")";
    }

    @Override
    public String toString() {
        return getNameWithAddress();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        BTItem btItem = (BTItem) o;
        return Objects.equals(address, btItem.address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }
}
