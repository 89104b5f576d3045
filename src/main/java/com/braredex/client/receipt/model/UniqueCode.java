/*
 * Generates random four-character codes with SecureRandom.
 */
package com.braredex.client.receipt.model;

import java.security.SecureRandom;

public class UniqueCode {
    private static SecureRandom random = new SecureRandom();
    private static String TABLE = "ABCDEFGHIJKLMNPQRSTUVWXYZ0123456789";

    public static String generateUniqueCode() {
        StringBuffer result = new StringBuffer();
        // Each draw picks one of 35 characters, so there are 35^4 = 1,500,625 possible codes.
        for (int i = 0; i < 4; i++) {
            result.append(TABLE.charAt(random.nextInt(TABLE.length())));
        }
        return result.toString();
    }
}
