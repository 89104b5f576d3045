/*
 * Exercises the customer screens against the backend. The tests create a company customer from a
 * registry lookup and find, edit and share the loyalty card of a seeded customer. They set or
 * clear the customer on a new receipt, a stored receipt and a bill, and check the offline fallback
 * to a typed buyer name. Each test drives the UI through TestApp, then checks the backend store
 * inside a block synchronized on the store. onlyCustomer and receipts return deep copies. onlyBill
 * and onlyCustomer also assert that exactly one record exists.
 */
package com.braredex.client.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.start.LoadingWebView;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.StubBackend;
import stubs.backend.Store;

@RunWith(AppTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class CustomerFragmentTest {

    /**
     * Subject id under which seedJana stores its customer. Tests compare it with the customerId
     * saved on receipts and bills.
     */
    private static final String JANA_ID = "5a1e0000-0000-4000-8004-000000000001";

    @Test
    public void createsCompanyCustomerFromRegistryAndPrintsItsCard() {
        MainActivity activity = TestApp.startLoggedIn();
        prepare(activity, "Espresso");
        TestApp.menu(activity, R.id.menu_add_buyer);
        assertEquals(R.id.customerFragment, TestApp.destination(activity));
        TestApp.click(activity, R.id.newCustomer);

        // Typing the company id starts a registry lookup that replaces the field with a multi-line
        // name and address block. The wait uses startsWith because only the first line is known
        // before the lookup fills the rest.
        TestApp.type(activity, R.id.editCompanyReceiptName, "11223344");
        TestApp.waitFor(() -> text(activity, R.id.editCompanyReceiptName).startsWith("Ukázková Firma a.s."));
        String name = text(activity, R.id.editCompanyReceiptName);
        assertEquals("Ukázková Firma a.s.\nDlouhá 15, 60200 Brno\nIČ:11223344\nDIČ:CZ11223344", name);
        TestApp.click(activity, R.id.buttonGenerateId);
        String cardId = text(activity, R.id.editCustomId);
        // The generated card id is kept to compare with what the backend stores. The assertion
        // message shows the actual id on failure.
        assertTrue(cardId, cardId.startsWith("EP"));
        TestApp.type(activity, R.id.editCustomerEmail, "ucetni@firma.example");
        TestApp.click(activity, R.id.createUpdateCustomer);
        // Saving shows an AlertDialog. The wait polls until it is the top dialog so its button can
        // be clicked.
        TestApp.waitFor(() -> TestApp.topShownDialog() instanceof AlertDialog);

        // Clearing the print log first means the checks below see only what this confirmation
        // prints.
        PrintedLog.clear();
        ((AlertDialog) TestApp.topShownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        String printed = TestApp.printedText();
        assertTrue(printed, printed.contains("Loyalty card") && printed.contains("Ukázková Firma a.s."));
        // The card print is checked for an image entry as well as for its text.
        assertTrue(PrintedLog.getEntries().stream().anyMatch(PrintedLog.Entry::isImage));

        // Back on the new receipt, which now has the customer.
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> text(activity, R.id.customerView).startsWith("Ukázková Firma a.s."));
        // onlyCustomer fails unless the store holds exactly one customer, so the save created no
        // duplicate.
        JsonObject customer = onlyCustomer();
        assertEquals(name, customer.get("name").getAsString());
        assertEquals(cardId, customer.get("customId").getAsString());
        assertEquals("ucetni@firma.example", customer.get("email").getAsString());

        TestApp.click(activity, R.id.create_receipt);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);
        TestApp.waitFor(() -> receipts().size() == 1);
        // The receipt made from this sale carries the new customer's subjectId as its customerId.
        assertEquals(customer.get("subjectId").getAsString(), receipts().get(0).get("customerId").getAsString());
    }

    @Test
    public void findsEditsSharesAndClearsTheCustomerOfASale() {
        MainActivity activity = TestApp.start();
        // Seeding happens before login, so the customer is already in the backend when the app
        // first reaches it.
        seedJana(0);
        TestApp.logInWaitingForCalculator(activity);
        prepare(activity, "Espresso");
        TestApp.menu(activity, R.id.menu_add_buyer);
        TestApp.click(activity, R.id.findCustomer);
        TestApp.type(activity, R.id.search, "nová");
        // Moves the clock 600 ms so work delayed after typing, such as the search, can run before
        // the result is looked for.
        TestApp.advance(600);
        TestApp.waitFor(() -> TestApp.findShownText(activity.getWindow().getDecorView(), "Jana Nováková") != null);
        TestApp.tapShownText(activity, "Jana Nováková");
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> text(activity, R.id.customerView).startsWith("Jana Nováková"));

        // Edit the customer from its screen.
        TestApp.menu(activity, R.id.menu_add_buyer);
        // Waiting for the custom id shows the customer screen is filled before its update menu is
        // used.
        TestApp.waitFor(() -> "JANA-7".equals(text(activity, R.id.customerCustomId)));
        TestApp.menu(activity, R.id.menu_update_customer);
        TestApp.waitFor(() -> "Jana Nováková".equals(text(activity, R.id.editCompanyReceiptName)));
        TestApp.type(activity, R.id.editCustomerPhone, "+420 777 123 456");
        TestApp.click(activity, R.id.createUpdateCustomer);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.customerFragment);
        // The backend is checked for the new phone before the screen is. The map key is JANA_ID
        // because seedJana stores the customer under its subject id.
        synchronized (TestApp.backend().store()) {
            assertEquals("+420 777 123 456",
                    TestApp.backendCompany().customers.get(JANA_ID).get("phone").getAsString());
        }
        TestApp.waitFor(() -> "+420 777 123 456".equals(text(activity, R.id.customerPhone)));

        // Share the loyalty card as an image.
        TestApp.menu(activity, R.id.menu_share_card);
        // Moves the clock so the card image can be made and the share intent started before it is
        // read.
        TestApp.advance(400);
        // Robolectric records started activities instead of launching them. The first one is a
        // chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The recipient comes from the email that seedJana gave the customer.
        assertEquals("jana@example.cz", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString(), image.toString().endsWith("loyaltyCard.png"));

        // Clear it again.
        TestApp.click(activity, R.id.buttonClear);
        // Clearing leaves the customer screen showing its no-customer title. Going back then shows
        // the prepared receipt without a customer row.
        assertTrue(activity.findViewById(R.id.titleNoCustomer).isShown());
        activity.onBackPressed();
        TestApp.idle();
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        assertFalse(activity.findViewById(R.id.customerView).isShown());
    }

    @Test
    public void setsTheCustomerOfAStoredReceipt() {
        MainActivity activity = TestApp.start();
        seedJana(0);
        TestApp.logInWaitingForCalculator(activity);
        prepare(activity, "Cappuccino");
        TestApp.click(activity, R.id.create_receipt);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);
        // The receipt must exist in the backend before a customer is set on it, so this test
        // covers the stored-receipt path rather than the prepared one.
        TestApp.waitFor(() -> receipts().size() == 1);

        TestApp.menu(activity, R.id.menu_add_buyer);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.customerFragment);
        TestApp.click(activity, R.id.findCustomer);
        TestApp.waitFor(() -> TestApp.findShownText(activity.getWindow().getDecorView(), "Jana Nováková") != null);
        TestApp.tapShownText(activity, "Jana Nováková");
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));

        // The customer id is stored before the buyer's name, and a send may carry the id alone: wait for the name.
        TestApp.waitFor(() -> receipts().get(0).has("buyer") && !receipts().get(0).get("buyer").isJsonNull());
        // The receipt is read once after the wait, so both checks below see the same copy.
        JsonObject receipt = receipts().get(0);
        assertEquals(JANA_ID, receipt.get("customerId").getAsString());
        assertEquals("Jana Nováková", receipt.get("buyer").getAsString());
        assertTrue(text(activity, R.id.receiptText).contains("Jana Nováková"));
    }

    @Test
    public void setsAndClearsTheCustomerOfABill() {
        MainActivity activity = TestApp.start();
        seedJana(0);
        TestApp.logInWaitingForCalculator(activity);
        prepare(activity, "Espresso");
        TestApp.click(activity, R.id.addToBill);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);

        TestApp.menu(activity, R.id.menu_add_buyer);
        assertEquals(R.id.customerFragment, TestApp.destination(activity));
        TestApp.click(activity, R.id.findCustomer);
        TestApp.waitFor(() -> TestApp.findShownText(activity.getWindow().getDecorView(), "Jana Nováková") != null);
        TestApp.tapShownText(activity, "Jana Nováková");
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        // onlyBill fails unless there is exactly one bill. That bill's customerId must be the
        // seeded customer's id.
        assertEquals(JANA_ID, onlyBill().customerId);
        TestApp.waitFor(() -> "Jana Nováková".equals(text(activity, R.id.customerView)));

        TestApp.menu(activity, R.id.menu_add_buyer);
        TestApp.waitFor(() -> "Jana Nováková".equals(text(activity, R.id.customerName)));
        TestApp.click(activity, R.id.buttonClear);
        TestApp.waitFor(() -> activity.findViewById(R.id.titleNoCustomer).isShown());
        // Clearing sets the bill's customerId to null in the backend, not just on screen.
        assertEquals(null, onlyBill().customerId);
    }

    @Test
    public void offlineTheBuyerIsPickedFromEarlierBuyers() {
        MainActivity activity = TestApp.startLoggedIn();
        prepare(activity, "Cappuccino");
        TestApp.click(activity, R.id.create_receipt);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);
        TestApp.waitFor(() -> receipts().size() == 1);
        // With the backend stopped, adding a buyer opens the plain buyer form instead of the
        // customer search. The finally block calls TestApp.backend() whatever the outcome.
        StubBackend.stop();
        try {
            TestApp.menu(activity, R.id.menu_add_buyer);
            TestApp.waitFor(() -> TestApp.destination(activity) == R.id.selectBuyerFragment);
            TestApp.type(activity, R.id.editCompanyReceiptName, "Pekařství U Mostu");
            TestApp.click(activity, R.id.save);
            assertEquals(R.id.receiptFragment, TestApp.destination(activity));
            // The activity-scoped ReceiptModel holds the id of the shown receipt. The receipt is
            // then read from the local database rather than from the backend.
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(
                    new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue());
            assertEquals("Pekařství U Mostu", receipt.getBuyer());
            // A typed buyer name gives no customer id.
            assertEquals(null, receipt.getCustomerId());
        } finally {
            TestApp.backend();
        }
    }

    // ---- helpers

    /** A customer the office created earlier. */
    static void seedJana(int loyaltyPoints) {
        // The subjectId property and the map key are both JANA_ID, so lookups by key and by
        // subjectId agree.
        JsonObject jana = new JsonObject();
        jana.addProperty("subjectId", JANA_ID);
        jana.addProperty("type", "customer");
        jana.addProperty("name", "Jana Nováková");
        jana.addProperty("email", "jana@example.cz");
        jana.addProperty("customId", "JANA-7");
        // Every call in this file passes 0.
        jana.addProperty("loyaltyPoints", loyaltyPoints);
        synchronized (TestApp.backend().store()) {
            TestApp.backend().store().companies.get(Store.COMPANY_ID).customers.put(JANA_ID, jana);
        }
    }

    private static Store.Bill onlyBill() {
        synchronized (TestApp.backend().store()) {
            assertEquals(1, TestApp.backendCompany().bills.size());
            // Returns the store's own bill object, where the two helpers below return copies.
            return TestApp.backendCompany().bills.values().iterator().next();
        }
    }

    private static JsonObject onlyCustomer() {
        synchronized (TestApp.backend().store()) {
            assertEquals(1, TestApp.backendCompany().customers.size());
            // deepCopy hands the caller a snapshot that later backend changes do not alter while
            // it is checked.
            return TestApp.backendCompany().customers.values().iterator().next().deepCopy();
        }
    }

    private static java.util.List<JsonObject> receipts() {
        synchronized (TestApp.backend().store()) {
            java.util.List<JsonObject> list = new java.util.ArrayList<>();
            for (Store.Receipt r : TestApp.backendCompany().receipts.values()) {
                // Each receipt's data is deep-copied under the lock. The list follows the map's
                // iteration order, which is why callers use get(0) only after waiting for a single
                // receipt.
                list.add(r.data.deepCopy());
            }
            return list;
        }
    }

    /** Picks drinks from the grid and opens the new receipt. */
    private static void prepare(MainActivity activity, String... items) {
        // Opens the drinks category, then taps each named item and skips its modifier step. With
        // no names it just opens the new receipt.
        TestApp.tapShownText(activity, "Nápoje");
        for (String item : items) {
            TestApp.tapShownText(activity, item);
            TestApp.continueWithoutModifiers(activity);
        }
        TestApp.click(activity, R.id.buttonReceipt);
        // Fails unless the new-receipt screen is shown, so callers can rely on starting there.
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
    }

    private static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the view is not a TextView. A missing id makes findViewById
        // return null, and getText then throws NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
