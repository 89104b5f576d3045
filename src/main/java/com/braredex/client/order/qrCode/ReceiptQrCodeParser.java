/*
 * Extracts a UUID from the id parameter of a scanned receipt QR code's URI query, returning null
 * when parsing fails or no such parameter exists.
 */
package com.braredex.client.order.qrCode;

import java.net.URI;
import java.util.UUID;

public class ReceiptQrCodeParser {
    public static UUID extractUUID(String qrData) {
        try {
            URI uri = new URI(qrData.trim());
            String query = uri.getQuery(); // např. "id=aa27d431..."
            if (query != null && query.contains("id=")) {
                String[] params = query.split("&");
                for (String param : params) {
                    // This is an exact prefix match, so in "uid=1&id=x" only the second param
                    // counts, and the first match returns.
                    if (param.startsWith("id=")) {
                        String uuidStr = param.substring(3);
                        return UUID.fromString(uuidStr);
                    }
                }
            }
        } catch (Exception e) {
            // Neplatný formát QR kódu
        }
        return null;
    }
}
