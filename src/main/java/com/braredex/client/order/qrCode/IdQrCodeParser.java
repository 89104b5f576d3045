/*
 * Reads the first id query parameter of a scanned URL as a UUID; null text, a bad URI, no id
 * parameter or a malformed UUID all yield null.
 */
package com.braredex.client.order.qrCode;

import java.net.URI;
import java.util.UUID;

public class IdQrCodeParser {
    public static UUID extractUUID(String barcodeText) {
        try {
            URI uri = new URI(barcodeText.trim());
            String query = uri.getQuery();

            if (query != null && query.contains("id=")) {
                String[] params = query.split("&");
                for (String param : params) {
                    if (param.startsWith("id=")) {
                        // substring(3) drops the three-character "id=" prefix, so "id=abc" gives
                        // "abc".
                        String idStr = param.substring(3);
                        return UUID.fromString(idStr);
                    }
                }
            }
        } catch (Exception ignored) {}

        return null;
    }
}
