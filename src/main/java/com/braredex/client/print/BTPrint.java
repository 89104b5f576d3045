/*
 * Sends raw printer bytes to a Bluetooth printer over an RFCOMM socket. A lazily created singleton
 * holds the print storage, which supplies the saved device. The public print overloads check
 * Bluetooth permissions, stop discovery and start a new thread. The synchronized private print
 * then connects, writes the bytes, waits, and closes everything. Because that method locks the
 * singleton, concurrent jobs run one after another, and failures are logged with a device
 * description and, when requested, reported by a toast posted to the main thread.
 */
package com.braredex.client.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.R;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.print.bt.PermissionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BTPrint {

    private PrintStorage ps;
    private Context context;
    private static BTPrint instance;
    private static final String TAG = "BTPrint";

    public static BTPrint getInstance(Context context) {
        if (instance == null) {
            instance = new BTPrint(context);
        }
        return instance;
    }

    private BTPrint(Context context) {
        this.ps = PrintStorage.getInstance(context);
        this.context = context;
    }

    /**
     * Convenience overload that shows errors to the user.
     */
    public void print(byte[] byteArray) {
        print(byteArray, true);
    }

    /**
     * Uses the device saved in print storage. Without permission it returns, showing a toast only
     * when showError is set; with no saved device it returns silently.
     */
    public void print(byte[] byteArray, boolean showError) {
        if (!PermissionHelper.isPermissionOk(context, PermissionHelper.getRequiredBTPermissions(false))) {
            if (showError) {
                Toast.makeText(context, "No Bluetooth permission", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        BluetoothDevice device = ps.getActualBtDevice();
        if (device == null) {
            return;
        }
        print(device, byteArray, showError);
    }

    public void print(BluetoothDevice device, byte[] byteArray, boolean showError) {
        if (!PermissionHelper.isPermissionOk(context, PermissionHelper.getRequiredBTPermissions(false))) {
            Toast.makeText(context, "No Bluetooth permission", Toast.LENGTH_SHORT).show();
            return;
        }

        // Discovery is cancelled before connecting because an ongoing scan slows Bluetooth
        // connections. The main-looper handler is created here so the worker thread can post
        // toasts back to the UI.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        btAdapter.cancelDiscovery();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        new Thread(() -> print(device, byteArray, handler, showError)).start();
    }

    /**
     * Runs on the worker thread. Being synchronized on the singleton, two jobs never share the
     * printer connection at the same time.
     */
    private synchronized void print(BluetoothDevice device, byte[] byteArray, android.os.Handler handler, boolean showError) {
        BluetoothSocket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ListenerThread listener = null;
        try {
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));

                // Connect and possibly retry using a fallback rfcomm socket on channel 1
                try {
                    socket.connect();
                } catch (IOException connectException) {
                    Log.w(TAG, "Connect failed, trying fallback socket, " + describeDevice(device), connectException);

                    try {
                        socket.close();
                    } catch (IOException closeException) {
                    }

                    // The fallback reflectively calls createRfcommSocket to open channel 1
                    // directly instead of using the service-record lookup. If that also fails, the
                    // first connect exception becomes the cause and the fallback one is added as
                    // suppressed, so both appear in the log.
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    try {
                        socket.connect();
                    } catch (Exception fallbackException) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                        }

                        IOException exception = new IOException("Cannot connect to BT printer, " + describeDevice(device), connectException);
                        exception.addSuppressed(fallbackException);
                        throw exception;
                    }
                }

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // The listener reads whatever the printer sends back while the job runs, and it is
                // stopped in the innermost finally block.
                listener = new ListenerThread(inputStream);
                listener.start();

                outputStream.write(byteArray);
                // Closing happens only after this fixed five-second wait, which gives the printer
                // time to take the data before the socket goes away.
                Thread.sleep(5000);
            } finally {
                // The nested finally blocks make each close run even if an earlier one throws, in
                // the order output stream, input stream, socket, then listener.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } finally {
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } finally {
                            if (listener != null) {
                                listener.stopWorker();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception lands here, including one from connecting, writing or closing. The
            // toast must go through the handler because this code runs off the main thread.
            if (showError) {
                handler.post(() -> Toast.makeText(context, R.string.print_error, Toast.LENGTH_SHORT).show());
            }
            Util.logException(context, "Print error, " + describeDevice(device), e);
        }
    }

    /**
     * Reading the name and bond state can throw, for example a SecurityException without Bluetooth
     * permission, so the catch falls back to the address alone.
     */
    private static String describeDevice(BluetoothDevice device) {
        try {
            return "device: " + device.getName() + " (" + device.getAddress() + "), bondState: " + device.getBondState();
        } catch (Exception e) {
            return "device: " + device.getAddress();
        }
    }
}
