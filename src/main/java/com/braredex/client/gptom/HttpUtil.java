/*
 * Static helpers for HTTP exchanges: read a response body as a UTF-8 string, build a URL-encoded
 * form body from a map, read whatever body a connection offers after an error, and pass an error
 * report to the application's connector service. The methods share no state and need no call
 * order; each takes what it works on as arguments, and logError reads the API key from application
 * settings.
 */
package com.braredex.client.gptom;

import com.braredex.client.PosApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, and does not close the stream.
     */
    public static String readResultFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
            result.write(buffer, 0, length);
        }
        result.flush();
        byte[] bytes = result.toByteArray();
        // The whole body is decoded once at the end, so a multi-byte UTF-8 character split across
        // two chunks still decodes correctly.
        String str = new String(bytes, StandardCharsets.UTF_8);
        return str;
    }

    /**
     * Joins entries as key=value pairs separated by '&', in the map's iteration order, each part
     * URL-encoded as UTF-8; for example {"a b": "x&y"} becomes "a+b=x%26y", and an empty map
     * yields a zero-length array.
     */
    public static byte[] prepareParams(Map<String,String> params) throws IOException {
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String,String> param : params.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
        return postDataBytes;
    }

    public static void logError(String msg, Exception e, String eventCode) {
        try {
            final PosApplication app = PosApplication.get();
            final String apiKey = app.getSettingsStorage().getApiKey();
            if (apiKey != null) {
                // The exception message comes first and msg follows after a space; with e null and
                // msg "sync" the text becomes " sync", with a leading space.
                String message = (e != null && e.getMessage() != null) ? "" + e.getMessage() : "";
                message = (msg != null) ? message + " " + msg : message;
                // Sending happens only when an API key is stored, and any exception from the
                // lookup or the send is swallowed, so logging never throws into the caller.
                PosApplication.get().getConnectorService().logError(apiKey, eventCode, message, e);
            }
        } catch (Exception ee) {
            // ignore
        }
    }

    public static String processError(HttpURLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The error stream is preferred; the input stream is the fallback, and getting it can
        // throw the IOException this method declares.
        InputStream is = conn.getErrorStream();
        if (is == null) is = conn.getInputStream();
        if (is != null) {
            try {
                // This reader uses the platform default charset, unlike the explicit UTF-8 in
                // readResultFromStream, and appends lines without separators.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine);
                }
                br.close();
            } catch (Exception e) {
                // A read failure keeps whatever lines were already read and appends the failure
                // text after them.
                sb.append("Cannot read response " + e.getMessage());
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
        return sb.toString();
    }

}
