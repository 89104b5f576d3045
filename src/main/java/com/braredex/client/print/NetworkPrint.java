/*
 * Sends raw printer bytes over TCP to the address saved in print storage. print parses the address
 * on a new thread, taking host and port from "host:port" or using port 9100 when no port is given.
 * The private print then opens a socket, writes the bytes and closes it. A malformed address ends
 * the job silently, while connection and write failures are logged and shown as a toast.
 */
package com.braredex.client.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braredex.client.R;
import com.braredex.client.settings.print.PrintStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class NetworkPrint {

    private final PrintStorage ps;
    private final Context context;
    private static NetworkPrint instance;

    public static NetworkPrint getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkPrint(context);
        }
        return instance;
    }

    private NetworkPrint(Context context) {
        ps = PrintStorage.getInstance(context);
        this.context = context;
    }

    public void print(final byte[] commands) {
        String address = ps.getNetworkIpAddress();
        if (address == null) {
            return;
        }
        new Thread(() -> {
            String ip = address;
            int port;
            if (address.contains(":")) {
                // IP address stored is IP:port
                String[] tmp = address.split(":");
                // Exactly one colon is allowed; e.g. "printer:9101" gives host "printer" and port
                // 9101, while an address with several colons or a non-numeric port ends the job
                // without printing.
                if (tmp.length != 2) return;
                ip = tmp[0];
                try {
                    port = Integer.parseInt(tmp[1]);
                } catch (NumberFormatException e) {
                    return;
                }
            } else {
                // IP address stored is IP only, use the default raw printing port
                port = 9100;
            }
            print(ip, port, commands);
        }).start();
    }

    private void print(String ipAddress, int port, byte[] commands) {
        // Connection and write errors are logged and shown as a toast on the main thread.
        try (Socket socket = new Socket(ipAddress, port)) {
            OutputStream os = socket.getOutputStream();
            os.write(commands);
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("NetworkPrint", "Network print to " + ipAddress + ":" + port + " failed", e);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.print_error, Toast.LENGTH_SHORT).show());
        }
    }
}
