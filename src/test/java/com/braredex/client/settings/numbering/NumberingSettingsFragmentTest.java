/*
 * Tests the receipt numbering screen, where a changed mode only takes effect after a warning
 * dialog is confirmed. openNumbering reaches the screen from the drawer through the company
 * submenu. One test confirms and expects the mode stored locally and sent as a device setting; the
 * other cancels and expects nothing to change.
 */
package com.braredex.client.settings.numbering;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.NumberingMode;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NumberingSettingsFragmentTest {

    /** After the warning is confirmed the mode is stored, sent to the server and the screen closes. */
    @Test
    public void confirmedModeIsStoredAndSent() {
        MainActivity activity = openNumbering();
        String code = PosApplication.get().getSettingsStorage().getReceiptCode();
        // The example shows three numbers, each made of this device's receipt code, a dash and a
        // counter from 1 to 3.
        assertEquals(code + "-1, " + code + "-2, " + code + "-3",
                ((TextView) activity.findViewById(R.id.numberExample)).getText().toString());

        TestApp.click(activity, R.id.radioButtonPrinted);
        TestApp.click(activity, R.id.save);
        // Confirming the warning stores the mode, and the screen goes back to the settings list.
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(R.id.settingsFragment, TestApp.destination(activity));
        assertEquals(NumberingMode.onlyPrinted, PosApplication.get().getSettingsStorage().getNumberingMode());
        // The upload finishes later, so the sent value, the mode's name as a string, is polled.
        TestApp.waitFor(() -> "onlyPrinted".equals(TestApp.sentDeviceSetting("numberingMode")));
    }

    /** Cancelling the warning keeps the stored mode and the screen. */
    @Test
    public void cancelKeepsMode() {
        MainActivity activity = openNumbering();
        TestApp.click(activity, R.id.radioButtonNone);
        TestApp.click(activity, R.id.save);
        // The neutral button cancels the warning.
        TestApp.dialogButton(DialogInterface.BUTTON_NEUTRAL);

        assertEquals(R.id.numberingSettingsFragment, TestApp.destination(activity));
        // allReceipts is the starting mode, left unchanged.
        assertEquals(NumberingMode.allReceipts, PosApplication.get().getSettingsStorage().getNumberingMode());
    }

    private static MainActivity openNumbering() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_settings);
        TestApp.clickSettingsRow(activity, activity.getString(R.string.company_settings) + "...");
        TestApp.clickSettingsRow(activity, activity.getString(R.string.receipt_numbering));
        assertEquals(R.id.numberingSettingsFragment, TestApp.destination(activity));
        return activity;
    }
}
