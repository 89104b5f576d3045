// Stand-in of a USB serial barcode scanner (a device): its UsbDevice, and the connection whose bulk IN transfer reads the scans.
package com.braredex.client.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A scanner with one CDC data interface and a bulk IN endpoint. Robolectric's connection shadow only writes; here a
 * bulk transfer on the IN endpoint waits (up to its timeout) for the next scan, TEXT CR LF.
 */
@Implements(UsbDeviceConnection.class)
public class UsbScanner extends ShadowUsbDeviceConnection {
    private static final BlockingQueue<byte[]> SCANS = new LinkedBlockingQueue<>();
    private static UsbDevice device;

    /** Plugs the scanner in (once, with the attach broadcast), then it scans text. */
    public static void scan(Context context, String text) {
        if (device == null) {
            UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            data.setEndpoints(new Parcelable[]{in});
            UsbConfiguration configuration = new UsbConfiguration(1, "scanner", 0x80, 50);
            configuration.setInterfaces(new Parcelable[]{data});
            device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0c2e, 0x0b61, 0, 0, 0, "Stub", "USB Barcode Scanner",
                    "1.00", new UsbConfiguration[]{configuration}, "S0001", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "S0001";
                        }
                    });
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(context.getPackageName()));
        }
        SCANS.add((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        try {
            byte[] scan = SCANS.poll(timeout, TimeUnit.MILLISECONDS);
            if (scan == null) {
                return -1;
            }
            int n = Math.min(length, scan.length);
            System.arraycopy(scan, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
