package com.braredex.client.order.qrCode;

import com.braredex.client.barcode.IBarcodeRepeatTester;

public class ReceiptBarcodeTester implements IBarcodeRepeatTester {
    String lastBarcode = null;
    private long timestamp = 0;

    /**
     * Proverava da li je barkod validan za obradu.
     * Ako je novi barkod → prihvata se i resetuje timestamp.
     * Ako je isti barkod → prihvata se tek ako je prošlo 4 sekunde.
     */
    public boolean isBarcodeUsable(String barcode) {
        // Anything other than an http or https URL is rejected without touching the repeat state.
        if (barcode == null || !(barcode.startsWith("https://") || barcode.startsWith("http://"))) {
            return false;
        }

        long now = System.currentTimeMillis();

        if (barcode.equals(lastBarcode)) {
            boolean usable = timeStampTest(now);

            if (usable) {
                // Only an accepted repeat restarts the 4 s window. Scans of the same code at 0, 3
                // and 5 s are accepted at 0 and 5 only.
                lastBarcode = barcode;
                timestamp = now;
            }

            return usable;
        } else {
            lastBarcode = barcode;
            timestamp = now;
            return true;
        }
    }

    /**
     * Vraća true ako je prošlo makar 4000 ms od poslednjeg validnog skeniranja istog barkoda.
     */
    private boolean timeStampTest(long now) {
        long diff = now - timestamp;
        return diff >= 4000;
    }
}
