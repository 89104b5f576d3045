/*
 * Logs in as the EET start company, sells M1 in cash and waits until the backend has a fiscal code
 * for that company. The receipt screen must then show that code under the EET POK label.
 */
package com.braredex.client.receipt.fiscal;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** Czech EET: the server fiscalises a paid receipt and the receipt shows its fiscal code. */
@RunWith(AppTestRunner.class)
public class FiscalCzTest {

    @Test
    public void cashReceiptGetsEetCodeFromServer() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demoeet", Store.ADMIN_PASSWORD);

        TestApp.sellItemM1InCash(a);

        // The fiscal code is created by the backend, so the receipt text is checked only after the
        // code exists.
        TestApp.waitFor(() -> TestApp.fiscalCode(Store.EET_COMPANY_ID) != null);
        assertEquals(R.id.receiptFragment, TestApp.destination(a));
        TextView receipt = a.findViewById(R.id.receiptText);
        TestApp.waitFor(() -> receipt.getText().toString().contains("EET POK:\n" + TestApp.fiscalCode(Store.EET_COMPANY_ID)));
    }
}
