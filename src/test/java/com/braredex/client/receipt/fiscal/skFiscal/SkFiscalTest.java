package com.braredex.client.receipt.fiscal.skFiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.EkasaServer;
import stubs.backend.Store;

/** Slovak eKasa through the local fiscal unit on 127.0.0.1:3010. */
@RunWith(AppTestRunner.class)
public class SkFiscalTest {

    @Test
    public void connectedUnitRegistersAndPrintsCashReceipt() {
        MainActivity a = openUnitSettings();
        Store store = TestApp.backend().store();
        saveUnit(a, EkasaServer.CASH_REGISTER_CODE);

        // The unit's identity differs from the company's IČO/DIČ: take the unit's.
        TestApp.waitFor(() -> TestApp.shownDialogMessage().contains("Chcete prepísať IČO a DIČ"));
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.shownDialogMessage().startsWith("Prepojené s Nine Digit"));
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        synchronized (store) {
            assertEquals("36123456", store.companies.get(Store.COMPANY_ID).companyNumber);
            assertEquals("2020202020", store.companies.get(Store.COMPANY_ID).taxNumber);
        }

        TestApp.navigate(a, R.id.calculatorFragment);
        TestApp.sellItemM1InCash(a);

        EkasaServer unit = TestApp.backend().ekasa();
        TestApp.waitFor(() -> {
            synchronized (unit) {
                return unit.documents.size() == 1 && !unit.printed.isEmpty();
            }
        });
        synchronized (unit) {
            assertEquals(EkasaServer.CASH_REGISTER_CODE,
                unit.documents.values().iterator().next().getAsJsonObject("data").get("cashRegisterCode").getAsString());
            assertTrue(unit.printed.get(0), unit.printed.get(0).contains("Espresso"));
        }
    }

    @Test
    public void cashRegisterCodeOfWrongLengthIsRefused() {
        MainActivity a = openUnitSettings();
        saveUnit(a, "8881234567890000");

        assertEquals("Chyba. Kód pokladnice musí mať 17 číslic.", TestApp.shownDialogMessage());
        assertFalse(SkFiscalSettingsStorage.isEnabled());
        assertEquals(R.id.settingsSkFiscal, TestApp.destination(a));
    }

    /** A Slovak company logged in, on the eKasa connection screen. */
    private static MainActivity openUnitSettings() {
        MainActivity a = TestApp.start();
        Store store = TestApp.backend().store();
        synchronized (store) {
            Store.Company company = store.companies.get(Store.COMPANY_ID);
            company.locale = "sk-SK";
            company.currency = "EUR";
        }
        TestApp.logInWaitingForApiKey(a);
        TestApp.openSettingsRowFor(a, R.id.settingsSkFiscal);
        return a;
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
