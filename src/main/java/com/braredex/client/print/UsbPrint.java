/*
 * Sends raw bytes to a USB printer. The one shared instance reads the selected device from
 * PrintStorage. If the app lacks permission, print only asks the user for it and returns without
 * printing, so the job must be sent again after permission is granted. With permission, a new
 * thread runs the synchronized transfer. That transfer finds a bulk OUT endpoint on the first
 * interface, claims the interface and writes all data in one bulk transfer. If there is no such
 * endpoint, the endpoint details are shown as toasts on the main thread.
 */
package com.braredex.client.print;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braredex.client.settings.print.PrintStorage;

public class UsbPrint {
    /**
     * The instance is created lazily on first use and keeps the context from that first call;
     * contexts passed later are ignored.
     */
    private static UsbPrint instance;
    private Context context;
    /**
     * This action is put on the broadcast that is sent when the user answers the USB permission
     * prompt.
     */
    String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PrintStorage printStorage;

    private UsbPrint(Context context) {
        this.printStorage = PrintStorage.getInstance(context);
        this.context = context;
    }

    public static UsbPrint getInstance(Context context) {
        if (instance == null) {
            instance = new UsbPrint(context);
        }
        return instance;
    }

    public void print(byte[] data) {
        UsbDevice actualUsbDevice = this.printStorage.getActualUsbDevice();
        // With no stored device, the call does nothing.
        if (actualUsbDevice != null) {
            print(actualUsbDevice, data);
        }
    }

    public void print(UsbDevice usbDevice, byte[] data) {
        // The handler is bound to the main looper so the worker thread can post toasts, which must
        // be shown on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) {
            // FLAG_IMMUTABLE is set because newer Android versions require every PendingIntent to
            // declare whether it is mutable.
            PendingIntent broadcast = PendingIntent.getBroadcast(this.context, 0, new Intent(this.ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(usbDevice, broadcast);
            return;
        }
        // The transfer and its sleeps run off the calling thread, so print returns at once and
        // does not report success or failure.
        new Thread(new Runnable() {
            public void run() {
                UsbPrint.this.print(usbDevice, data, handler, usbManager);
            }
        }).start();
    }

    /**
     * The method is synchronized on the instance, so jobs from several threads are sent one at a
     * time and never interleave on the device.
     */
    private synchronized void print(UsbDevice usbDevice, byte[] data, Handler handler, UsbManager usbManager) {
        UsbInterface usbInterface = usbDevice.getInterface(0);
        UsbEndpoint usbEndpoint = null;
        // Use the bulk endpoint going to the device
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // If several endpoints match, the last one found is used.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbEndpoint = endpoint;
            }
        }
        if (usbEndpoint != null) {
            // openDevice returns null when the device cannot be opened, and in that case the job
            // is dropped without notice.
            UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (usbDeviceConnection != null) {
                // Passing true forces the claim, detaching any kernel driver bound to the
                // interface.
                usbDeviceConnection.claimInterface(usbInterface, true);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // All of the data goes in a single bulk transfer with a 25-second timeout.
                usbDeviceConnection.bulkTransfer(usbEndpoint, data, data.length, 25000);
                try {
                    // The 2-second pause happens while the lock is held, so each queued job waits
                    // at least that long after the previous transfer.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                usbDeviceConnection.close();
            }
        } else {
            // The diagnostics are posted to the main thread: first the endpoint count, then one
            // toast per endpoint with its type and direction constants.
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(UsbPrint.this.context, "Error " + usbInterface.getEndpointCount(), Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        Toast.makeText(UsbPrint.this.context, "Err " + endpoint.getType() + " " + endpoint.getDirection(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
