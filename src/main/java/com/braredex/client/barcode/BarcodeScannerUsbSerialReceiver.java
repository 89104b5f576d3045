/*
 * Reads barcode text from a USB scanner attached to the device and posts each completed line as a
 * barcodeKeyboard Event on the default EventBus. init registers a receiver for attach and detach
 * broadcasts and then calls start once. start opens the first device that looks like a scanner,
 * claims the interface owning its first bulk IN endpoint and launches a ReadRunnable thread. stop
 * clears keepReading, waits for that thread, then releases the interface and closes the
 * connection. start does nothing while keepReading is true, and the read thread loops only while
 * it is true.
 */
package com.braredex.client.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class BarcodeScannerUsbSerialReceiver {

    private static final BarcodeScannerUsbSerialReceiver instance = new BarcodeScannerUsbSerialReceiver();
    /**
     * Written by start and stop on the caller's thread and read by the read loop; volatile makes a
     * false written by stop visible to the loop.
     */
    private volatile boolean keepReading = false;
    private Thread readThread;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint inEndpoint = null;
    private UsbInterface dataInterface = null;


    public static BarcodeScannerUsbSerialReceiver getInstance() {
        return instance;
    }

    /**
     * Clearing keepReading first makes the read loop exit after its current transfer, which waits
     * at most 1000 ms; the connection is closed only after that, so the loop never reads from a
     * closed one. The interface is released before the connection that claimed it is closed.
     */
    public void stop() {
        keepReading = false;
        try {
            if (readThread != null) {
                readThread.join(2000);
                readThread.interrupt();
            }
            if (usbConnection != null) {
                if (dataInterface != null) {
                    usbConnection.releaseInterface(dataInterface);
                    dataInterface = null;
                }
                usbConnection.close();
                usbConnection = null;
            }
        } catch (InterruptedException e) {
            Log.e("sc", "Interrupted");
        }
    }


    public void init(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Below API 26 no receiver is registered, so only the final start call runs and later
        // plugging or unplugging is not followed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // isScanner returns false when the device extra is missing, so such a
                        // broadcast is ignored; start does nothing while a read thread is already
                        // running.
                        if (isScanner(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                            start(context);
                        }
                    }
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        if (isScanner(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                            stop();
                        }
                    }
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        start(activity);
    }

    /**
     * Matches case-insensitively on the product name, so "USB Barcode Reader" matches through
     * "barcode". A null device or a null product name gives false.
     */
    public static boolean isScanner(UsbDevice device) {

        if (device != null) {
            String productName = device.getProductName();
            if (productName != null) {
                return productName.toLowerCase().contains("scanner") || productName.toLowerCase().contains("barcode");
            }
        }
        return false;
    }

    public void start(Context context) {
        if (!keepReading) {
            keepReading = false;

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            UsbDevice device = null;
            // HashMap iteration order is unspecified, so with two matching scanners which one is
            // used is not fixed.
            for (UsbDevice d : deviceList.values()) {
                if (isScanner(d)) {
                    device = d;
                    break;
                }
            }

            if (device != null) {
                // openDevice returns null when the device cannot be opened, for instance without
                // USB permission; keepReading then stays false.
                usbConnection = usbManager.openDevice(device);
                if (usbConnection != null) {
                    inEndpoint = null;
                    dataInterface = null;
                    // Scans interfaces in index order and stops at the first bulk IN endpoint; the
                    // inner break leaves the endpoint loop and the check after it leaves the
                    // interface loop.
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface iface = device.getInterface(i);
                        for (int j = 0; j < iface.getEndpointCount(); j++) {
                            UsbEndpoint ep = iface.getEndpoint(j);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                    ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                dataInterface = iface;
                                inEndpoint = ep;
                                break;
                            }
                        }
                        if (inEndpoint != null) {
                            break;
                        }
                    }

                    if (dataInterface != null && inEndpoint != null) {
                        // Forcing the claim detaches any kernel driver bound to the interface so
                        // bulk reads can reach it.
                        usbConnection.claimInterface(dataInterface, true);

                        keepReading = true;
                        readThread = new Thread(new ReadRunnable());
                        readThread.start();
                    } else {
                        // Without a bulk IN endpoint the connection is closed and keepReading
                        // stays false, so a later attach or start can try again.
                        usbConnection.close();
                    }
                }
            }
        }
    }


    /**
     * Collects chunks until one holds CR or LF, then posts everything gathered so far, trimmed.
     * Chunks "1234" and "567\r\n" post "1234567". Text after the line break in that same chunk
     * ends up in the same barcode.
     */
    private class ReadRunnable implements Runnable {
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytesRead;
            StringBuilder sb = new StringBuilder();
            while (keepReading) {
                // Blocks for up to 1000 ms; a timeout or error returns a negative value, which is
                // skipped, so keepReading is re-checked at least once a second.
                bytesRead = usbConnection.bulkTransfer(inEndpoint, buffer, buffer.length, 1000);
                if (bytesRead > 0) {
                    String content = new String(buffer, 0, bytesRead);
                    sb.append(content);
                    if (content.contains("\r") || content.contains("\n")) {
                        String barcode = sb.toString().trim();
                        sb.setLength(0);
                        EventBus.getDefault().post(new Event(EventType.barcodeKeyboard, barcode));
                    }
                }
            }
        }
    }
}
