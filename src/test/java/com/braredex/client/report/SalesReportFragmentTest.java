/*
 * End-to-end tests of the sales report screens, driven through MainActivity and checked against
 * the stub backend's store and Robolectric shadows. One test sells in cash, then opens the X
 * report and prints and shares it. Another exports the current month to an Excel report, and a
 * third shows that the export button is disabled for ranges other than Today. The last two cover
 * ending the shift: logout produces a Z report with a note, or is refused while receipts are still
 * unsynced. Every backend read takes the store's own lock, and share checks read the next started
 * activity from the application shadow.
 */
package com.braredex.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptSender;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class SalesReportFragmentTest {

    @Test
    public void printsAndSharesXReportOfTheShift() {
        MainActivity activity = TestApp.startLoggedIn();
        // Both drinks go on one receipt, so the report must show Receipts: 1. The 104,00Kč total
        // fits 45 for an Espresso (the Z report test) plus 59 for a Cappuccino (118 for two in
        // SelectorTest).
        sellInCash(activity, "Espresso", "Cappuccino");

        TestApp.drawer(activity, R.id.menu_export);
        assertEquals(R.id.salesReportFragment, TestApp.destination(activity));
        String shown = TestApp.textWithPlainSpaces(activity, R.id.reportText);
        assertTrue(shown, shown.contains("X report") && shown.contains("Cash: 104,00Kč")
                && shown.contains("Total: 104,00Kč") && shown.contains("Receipts: 1"));

        // Clearing the log first means printedText holds only this print.
        PrintedLog.clear();
        TestApp.click(activity, R.id.printReport);
        String printed = TestApp.plainText(TestApp.printedText());
        assertTrue(printed, printed.contains("X report") && printed.contains("104,00Kč"));

        TestApp.click(activity, R.id.shareReport);
        // sharedIntent consumes the chooser that the share button started.
        Intent send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Total: 104,00Kč"));
    }

    @Test
    public void exportsChosenRangeToExcelReport() {
        MainActivity activity = TestApp.startLoggedIn();
        sellInCash(activity, "Limonáda 0,4 l");
        TestApp.drawer(activity, R.id.menu_export);
        // The export is only asked for once the receipt has reached the backend, so the report can
        // count it as 1.
        TestApp.waitFor(() -> receiptCount() == 1);
        TestApp.click(activity, R.id.excelReport);
        assertEquals(R.id.reportFragment, TestApp.destination(activity));
        assertEquals("demo@shop.example", TestApp.textWithPlainSpaces(activity, R.id.reportEmail));

        // The first report the backend gets is checked; it must span the first of this month to
        // the first of the next.
        TestApp.click(activity, R.id.radioButtonThisMonth);
        TestApp.click(activity, R.id.buttonReport);
        TestApp.waitFor(() -> !reports().isEmpty());
        JsonObject report = reports().get(0);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // LocalDateTime.toString omits zero seconds, so midnight prints as exactly 16 characters
        // ("yyyy-MM-ddT00:00"). Cutting the server's value to 16 characters compares date, hour
        // and minute only.
        assertEquals(first.atStartOfDay().toString(), report.get("from").getAsString().substring(0, 16));
        assertEquals(first.plusMonths(1).atStartOfDay().toString(), report.get("to").getAsString().substring(0, 16));
        assertEquals(1, report.get("receipts").getAsInt());
        // The cash total may come as "49", "49.0" or "49.00". The regex strips a trailing dot plus
        // zeros, so "49.00" becomes "49", which is the lemonade's price.
        assertEquals("49", report.getAsJsonObject("totals").get("CASH").getAsString().replaceAll("\\.0+$", ""));
        TestApp.waitFor(() -> "The report was sent to your email".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutPremiumOnlyTodayCanBeExported() {
        // This test logs in through the form rather than startLoggedIn. The assertions expect that
        // only the Today range keeps the report button enabled.
        MainActivity activity = TestApp.start();
        TestApp.logInWaitingForCalculator(activity);
        TestApp.drawer(activity, R.id.menu_export);
        TestApp.click(activity, R.id.excelReport);

        assertTrue(activity.findViewById(R.id.buttonReport).isEnabled());
        TestApp.click(activity, R.id.radioButtonLastWeek);
        assertFalse(activity.findViewById(R.id.buttonReport).isEnabled());
        assertTrue(activity.findViewById(R.id.premiumInfo).isShown());
        TestApp.click(activity, R.id.radioButtonToday);
        assertTrue(activity.findViewById(R.id.buttonReport).isEnabled());
    }

    @Test
    public void endOfShiftLogsOutAndOffersZReport() {
        MainActivity activity = TestApp.startLoggedIn();
        sellInCash(activity, "Espresso");
        // The key is read before logout because logout must clear it locally (asserted null below)
        // and end its session on the backend.
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        // Logout is refused while receipts are unsent (see the next test), so all of them must
        // reach the backend first.
        TestApp.waitFor(ReceiptSender::isEverythingSend);

        TestApp.drawer(activity, R.id.menu_logout);
        EditText note = TestApp.topShownDialog().findViewById(R.id.reportNote);
        note.setText("Konec směny");
        TestApp.tapInTopShownDialog(R.id.cont);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.loginFragment);
        // The session map is read under the store's lock, the same lock every backend read here
        // takes.
        synchronized (TestApp.backend().store()) {
            assertFalse(TestApp.backend().store().sessions.containsKey(apiKey));
        }
        assertEquals(null, PosApplication.get().getSettingsStorage().getApiKey());

        PrintedLog.clear();
        // After logout the Z report dialog stays on top; the typed note must show up in both the
        // print and the share text.
        TestApp.tapInTopShownDialog(R.id.printReport);
        String printed = TestApp.plainText(TestApp.printedText());
        assertTrue(printed, printed.contains("Z report") && printed.contains("45,00Kč")
                && printed.contains("Konec směny") && printed.contains("Z-Report ID:"));
        TestApp.tapInTopShownDialog(R.id.shareReport);
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).contains("Konec směny"));
        // Continue closes the last dialog, so nothing is shown afterwards.
        TestApp.tapInTopShownDialog(R.id.cont);
        assertEquals(null, TestApp.topShownDialog());
    }

    @Test
    public void unsentReceiptsBlockTheEndOfShift() {
        MainActivity activity = TestApp.startLoggedIn();
        // The backend is fetched before stopping it, and again in the finally block, so later code
        // gets a backend after this stop.
        TestApp.backend();
        stubs.backend.StubBackend.stop();
        try {
            sellInCash(activity, "Espresso");
            TestApp.drawer(activity, R.id.menu_logout);
            // With the backend down the sale cannot sync. Logout is expected to show this toast,
            // open no dialog and keep the API key.
            assertEquals("Not all receipts are synchronized yet. Try again later.", ShadowToast.getTextOfLatestToast());
            assertEquals(null, TestApp.topShownDialog());
            assertNotNull(PosApplication.get().getSettingsStorage().getApiKey());
        } finally {
            TestApp.backend();
        }
    }

    // ---- helpers

    /** The text sent through the share chooser. */
    private static Intent sharedIntent() {
        // Sharing is expected to start an ACTION_CHOOSER that wraps the ACTION_SEND.
        // getNextStartedActivity removes it from the queue, so each share click can be read only
        // once.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static java.util.List<JsonObject> reports() {
        synchronized (TestApp.backend().store()) {
            // The list is copied while the lock is held, so callers can read it after release
            // while the backend keeps adding to it.
            return new java.util.ArrayList<>(TestApp.backend().store().companies.get(Store.COMPANY_ID).reports);
        }
    }

    private static int receiptCount() {
        synchronized (TestApp.backend().store()) {
            // The receipt count is read under the same lock as every store read.
            return TestApp.backend().store().companies.get(Store.COMPANY_ID).receipts.size();
        }
    }

    /** Sells the drinks from the grid for the exact amount in cash and starts a new receipt. */
    private static void sellInCash(MainActivity activity, String... items) {
        TestApp.createReceiptFromGrid(activity, items);
        TestApp.payExactCash(activity);
        TestApp.click(activity, R.id.buttonNewReceipt);
        // Waiting for the calculator leaves the next step on the screen that a fresh start would
        // show.
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment);
    }
}
