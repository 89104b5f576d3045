/*
 * Builds and advances shift numbers, which settings keep separately for each receipt code.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.SettingsStorage;

public class ShiftNumberGenerator {

    public static String getShiftCode() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        String receiptCode = settingsStorage.getReceiptCode();
        if (receiptCode == null)
            return "";
        // With code "A" and stored shift 7 this gives "S-A-0007". %04d pads to four digits but
        // keeps longer numbers whole, and a null code gives an empty string.
        return "S-" + receiptCode + "-" + String.format("%04d", settingsStorage.getShiftNumber(receiptCode));
    }

    public static void generateNewShiftNumber(String receiptCode) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        if (receiptCode == null)
            return;
        int shiftNumber = settingsStorage.getShiftNumber(receiptCode);
        // Stores the current shift number plus one, and a null code changes nothing.
        settingsStorage.setShiftNumber(receiptCode, shiftNumber + 1);
    }

}
