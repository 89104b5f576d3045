/*
 * Logs in as the Swedish start company, sells M1 in cash and waits for the backend's fiscal code
 * for that company. The receipt text must show that code after the Kontrollkod label and also
 * print the company's organisation number.
 */
package com.braredex.client.receipt.fiscal;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** Swedish control unit: the server fiscalises a paid receipt and the receipt shows its control code. */
@RunWith(AppTestRunner.class)
public class FiscalSeTest {

    @Test
    public void swedishReceiptShowsControlCodeFromServer() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demose", Store.ADMIN_PASSWORD);

        TestApp.sellItemM1InCash(a);

        TestApp.waitFor(() -> TestApp.fiscalCode(Store.SE_COMPANY_ID) != null);
        TextView receipt = a.findViewById(R.id.receiptText);
        // The code follows the label after a line break, so the two appear on consecutive lines.
        TestApp.waitFor(() -> receipt.getText().toString().contains("Kontrollkod:\n" + TestApp.fiscalCode(Store.SE_COMPANY_ID)));
        assertTrue(receipt.getText().toString().contains("Org.nr.: SE556677889901"));
    }
}
