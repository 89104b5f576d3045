/*
 * Fetches a receipt PDF by POSTing the receipt id as JSON to the current server link with the API
 * key header, then writes the body to files/shared/invoice.pdf. downloadAsync runs this on a new
 * thread and posts the file or the error text to the main looper. A 400 response yields the
 * server's message; other failures yield a fixed text. generatePDFLink builds a document URL on
 * the primary server instead of the current link.
 */
package com.braredex.client.connector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.braredex.client.PosApplication;
import com.braredex.client.receipt.model.ReceiptId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFReceiptDownload {
    private static final byte RECEIPT_TOKEN = 0;

    public static void downloadAsync(final String apiKey, final ReceiptId receiptId, Context context, AfterDownload afterDownload, OnError onError) {
        // The handler is bound to the main looper, so both callbacks run on the UI thread whatever
        // thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            try {
                final File fileResult = downloadInvoice(apiKey, receiptId, context);
                handler.post(() -> afterDownload.onDownload(fileResult));
            } catch (Exception e) {
                // The message is the text downloadInvoice put into its RuntimeException.
                handler.post(() -> onError.OnError(e.getMessage()));
            }
        }).start();
    }

    public static File downloadInvoice(String apiKey, ReceiptId receiptId, Context context) {
        try {
            // Uses the current link, which may be a failover link after markError, unlike
            // generatePDFLink.
            ServerLink serverLink = PosApplication.get().getServerLinkProvider().getServerLink();
            URL url = new URL(serverLink.getApiServer() + "/receipt/get-pdf-receipt");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty(HttpRequest.API_KEY, apiKey);
            // The custom factory and verifier apply only to HTTPS connections on links that carry
            // them, such as the pre-O primary and the tertiary link.
            if ((con instanceof HttpsURLConnection && serverLink.getSslSocketFactory() != null)) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) con;
                httpsConn.setSSLSocketFactory(serverLink.getSslSocketFactory());
                if (serverLink.getHostnameVerifier() != null) {
                    httpsConn.setHostnameVerifier(serverLink.getHostnameVerifier());
                }
            }
            // Sends a body such as {"receiptId":"<id>"}, encoded with the platform default
            // charset.
            con.getOutputStream().write(("{\"receiptId\":\"" + receiptId.getId().toString() + "\"}").getBytes());
            int code = con.getResponseCode();
            if (code == 200) {
                File sharedDirectory = new File(context.getFilesDir(), "shared");
                sharedDirectory.mkdirs();
                File file = new File(sharedDirectory, "invoice.pdf");
                // The file name is fixed, so each download replaces the previous PDF.
                file.delete();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                     InputStream inputStream = con.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int number;
                    while ((number = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, number);
                    }
                    return file;
                } finally {
                    // Disconnects after the copy, including when the copy throws.
                    con.disconnect();
                }
            } else if (code == 400) {
                InputStream inputStream = con.getErrorStream();
                StringBuffer content = new StringBuffer();
                String line;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                    while ((line = br.readLine()) != null) {
                        content.append(line);
                    }
                } finally {
                    con.disconnect();
                }
                try {
                    // The 400 body must be JSON with a "message" field; an unparseable body or
                    // missing field gives "Problem with server" instead.
                    String message = (new JSONObject(content.toString())).getString("message");
                    throw new RuntimeException(message);
                } catch (JSONException e) {
                    throw new RuntimeException("Problem with server");
                }
            } else {
                throw new RuntimeException("Problem with server");
            }
        } catch (MalformedURLException e) {
            // Malformed URLs and I/O failures both give the same "Problem with internet" text.
            throw new RuntimeException("Problem with internet");
        } catch (IOException e) {
            throw new RuntimeException("Problem with internet");
        }
    }

    public static String generatePDFLink(ReceiptId receiptId) {
        ServerLink serverLink = PosApplication.get().getServerLinkProvider().getPrimaryServerLink();
        return serverLink.getApiServer() + "/doc/receipt/" + receiptId.getId().toString();
    }

    private static void writeUUID(ByteBuffer buffer, UUID uuid) {
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
    }

    @FunctionalInterface
    public interface AfterDownload {
        void onDownload(File file);
    }

    @FunctionalInterface
    public interface OnError {
        /**
         * Receives the error text, on the main thread when called through downloadAsync.
         */
        void OnError(String error);
    }
}
