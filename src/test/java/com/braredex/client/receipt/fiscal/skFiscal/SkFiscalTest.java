/*
 * Drives the Slovak eKasa settings and sales against the backend's EkasaServer, which records
 * documents, printouts and locations that tests read while holding its lock. Most tests go through
 * connectedUnit, which opens the eKasa settings, saves a valid cash register code with the unit's
 * address and confirms the connection dialog. The wrong-length test stops at saveUnit instead. The
 * tax test needs no unit and only checks how the receipt splits the price.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.EkasaServer;
import stubs.backend.Store;

/** Slovak eKasa through the local fiscal unit on 127.0.0.1:3010. */
@RunWith(AppTestRunner.class)
public class SkFiscalTest {

    @Test
    public void connectedUnitRegistersAndPrintsCashReceipt() {
        MainActivity a = connectedUnit();
        TestApp.navigate(a, R.id.calculatorFragment);
        // The sale starts from the calculator screen.
        TestApp.sellItemM1InCash(a);

        EkasaServer unit = TestApp.backend().ekasa();
        TestApp.waitFor(() -> {
            synchronized (unit) {
                // One registered document and at least one printout show that the sale passed
                // through the unit.
                return unit.documents.size() == 1 && !unit.printed.isEmpty();
            }
        });
        synchronized (unit) {
            assertEquals(EkasaServer.CASH_REGISTER_CODE,
                unit.documents.values().iterator().next().getAsJsonObject("data").get("cashRegisterCode").getAsString());
            assertTrue(unit.printed.get(0), unit.printed.get(0).contains("Káva"));
        }
    }

    @Test
    public void cashInvoiceAndItsReturnRegisterInUnit() {
        MainActivity a = connectedUnit();
        TestApp.drawer(a, R.id.menu_cash_record);

        // Adding with digits 2 and 0 records 20.00 and removing with 5 records -5.00, both under
        // the same invoice number.
        enterInvoice(a, R.id.buttonInvoiceAdd, new int[] {R.id.button2, R.id.button0}, "FA-2026-7");
        enterInvoice(a, R.id.buttonInvoiceRemove, new int[] {R.id.button5}, "FA-2026-7");

        EkasaServer unit = TestApp.backend().ekasa();
        TestApp.waitFor(() -> {
            synchronized (unit) {
                return unit.documents.size() == 2;
            }
        });
        // The app stores each record once the unit has answered, then lists it.
        TestApp.waitFor(() -> ((ListView) a.findViewById(R.id.cashRecordList)).getCount() == 2);
        List<String> invoices = new ArrayList<>();
        synchronized (unit) {
            for (JsonObject document : unit.documents.values()) {
                JsonObject data = document.getAsJsonObject("data");
                invoices.add(document.get("kind").getAsString() + " " + data.get("invoiceNumber").getAsString() + " "
                    + data.get("amount").getAsString());
            }
        }
        // The expected list follows the iteration order of the unit's documents, with the addition
        // first.
        assertEquals(List.of("invoice FA-2026-7 20.00", "invoice FA-2026-7 -5.00"), invoices);
    }

    @Test
    public void placeOfBusinessRegistersInUnit() {
        MainActivity a = connectedUnit();
        TestApp.openSettingsRowFor(a, R.id.settingsSkFiscalLocality);
        TestApp.type(a, R.id.streetName, "Hlavná");
        TestApp.type(a, R.id.municipality, "Bratislava");
        TestApp.type(a, R.id.buildingNumber, "12");
        TestApp.type(a, R.id.postalCode, "81101");
        TestApp.click(a, R.id.buttonSave);

        EkasaServer unit = TestApp.backend().ekasa();
        TestApp.waitFor(() -> {
            synchronized (unit) {
                return unit.locations.size() == 1;
            }
        });
        synchronized (unit) {
            JsonObject location = unit.locations.get(0);
            assertEquals("address", location.get("type").getAsString());
            JsonObject data = location.getAsJsonObject("data");
            assertEquals(EkasaServer.CASH_REGISTER_CODE, data.get("cashRegisterCode").getAsString());
            assertEquals("Hlavná", data.getAsJsonObject("location").get("streetName").getAsString());
        }
        // After a successful registration the app leaves the locality screen.
        TestApp.waitFor(() -> TestApp.destination(a) != R.id.settingsSkFiscalLocality);
    }

    @Test
    public void receiptTakesIncludedTaxOutOfThePrice() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demosk", Store.ADMIN_PASSWORD);
        TestApp.createReceipt(a, "M1");

        String receipt = TestApp.textWithPlainSpaces(a, R.id.receiptText);
        // 1,80 EUR with 20 % included splits into a 1,50 base and 0,30 tax, since 1,50 × 1,2 =
        // 1,80.
        assertTrue(receipt, receipt.contains("20% 1,80EUR 0,30EUR 1,50EUR"));
    }

    @Test
    public void cashRegisterCodeOfWrongLengthIsRefused() {
        MainActivity a = openUnitSettings();
        // The code has 16 digits, one short of the 17 required, so an error dialog appears, the
        // connection stays off and the screen stays open.
        saveUnit(a, "8881234567890000");

        assertEquals("Chyba. Kód pokladnice musí mať 17 číslic.", TestApp.shownDialogMessage());
        assertFalse(SkFiscalSettingsStorage.isEnabled());
        assertEquals(R.id.settingsSkFiscal, TestApp.destination(a));
    }

    /** The Slovak start company logged in, on the eKasa connection screen. */
    private static MainActivity openUnitSettings() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demosk", Store.ADMIN_PASSWORD);
        TestApp.openSettingsRowFor(a, R.id.settingsSkFiscal);
        return a;
    }

    /** The Slovak start company connected to the unit stand-in (its identity is the company's IČO/DIČ). */
    private static MainActivity connectedUnit() {
        MainActivity a = openUnitSettings();
        // Saved with the unit's own cash register code, the connection succeeds and a dialog
        // reports it; the positive button closes that dialog.
        saveUnit(a, EkasaServer.CASH_REGISTER_CODE);
        TestApp.waitFor(() -> TestApp.shownDialogMessage().startsWith("Prepojené s Nine Digit"));
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    /** Taps an invoice button of the cash screen, types the amount on the dialog's keypad, then the invoice number. */
    private static void enterInvoice(MainActivity a, int button, int[] digits, String number) {
        TestApp.click(a, button);
        // Each digit is tapped in the top dialog, then buttonReceipt leads on to the note field
        // where the invoice number goes.
        for (int digit : digits) {
            TestApp.tapInTopShownDialog(digit);
        }
        TestApp.tapInTopShownDialog(R.id.buttonReceipt);
        ((EditText) TestApp.topShownDialog().findViewById(R.id.note)).setText(number);
        TestApp.tapInTopShownDialog(R.id.ok);
        // Waits until no dialog is shown, so the next entry starts from the cash screen.
        TestApp.waitFor(() -> TestApp.topShownDialog() == null);
    }

    /** Turns the connection on with the unit on this machine and saves. */
    private static void saveUnit(MainActivity a, String cashRegisterCode) {
        TestApp.click(a, R.id.switchEnable);
        TestApp.type(a, R.id.cashRegisterCode, cashRegisterCode);
        TestApp.type(a, R.id.username, "admin");
        TestApp.type(a, R.id.password, "unit1234");
        TestApp.type(a, R.id.ipAddress, "127.0.0.1");
        TestApp.click(a, R.id.buttonSave);
    }
}
