/*
 * Sells two espressos and a cappuccino to a customer with loyalty points and checks how points are
 * gained and spent: on the customer view, the amount, the receipt sent to the backend and the
 * customer's points there. With a paid plan points buy discounts; without one they are only
 * gained, and a toast says why. Helpers put the customer in the stub backend before login, build
 * the sale, and turn the receipt lines with negative points into readable strings.
 */
package com.braredex.client.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/**
 * Points gained per item and discounts bought with points, on a sale to a customer. Espresso (45) gains 5 points and
 * 20 points buy 50 % off one; Cappuccino (59) gains 2 points and 30 points buy it whole.
 */
@RunWith(AppTestRunner.class)
public class LoyaltyCalculatorTest {

    /**
     * Subject id of the test customer, used as the key in the backend customers map and matched on
     * the receipt.
     */
    private static final String JANA_ID = "5a1e0000-0000-4000-8004-000000000001";

    @Test
    public void pointsBuyTheCostliestRewardsFirstAndTheRestGoesOn() {
        // 40 starting points and a paid plan.
        MainActivity activity = startWithJana(40, true);
        sellToJana(activity);

        // 40 + 12 gained = 52: the cappuccino (30) first, then one espresso (20) of the two; 2 points are left over.
        TestApp.waitFor(() -> TestApp.textWithPlainSpaces(activity, R.id.customerView).contains("40 +12-50"));
        // 45 + 45 + 59 = 149; minus 59 for the cappuccino and 22.50 for half an espresso leaves
        // 67.50.
        assertEquals("67,50 Kč", TestApp.textWithPlainSpaces(activity, R.id.amount));
        List<String> discounts = createReceiptAndGetDiscounts(activity);
        // Each entry is count x price to pay with its points; the cappuccino's line comes first.
        assertEquals(List.of("1 x -59 (-30 points)", "1 x -22.5 (-20 points)"), discounts);
        // 52 - 30 - 20 = 2 points are left on the backend.
        TestApp.waitFor(() -> janaPoints().compareTo(new BigDecimal("2")) == 0);

        // The receipt tells the customer what was gained and spent.
        String receipt = TestApp.textWithPlainSpaces(activity, R.id.receiptText);
        // Each espresso is its own line and gains 5, the cappuccino 2, for 12; 30 + 20 = 50 points
        // are used for 59 + 22.50 = 81,50 off.
        assertTrue(receipt, receipt.contains("Espresso : +5\nEspresso : +5") && receipt.contains("Cappuccino : +2")
                && receipt.contains("Points used: -50") && receipt.contains("Loyalty discount total: 81,50")
                && receipt.contains("Current points: 2"));
    }

    @Test
    public void withoutBusinessSubscriptionPointsAreOnlyGained() {
        // The same 40 points, without a paid plan.
        MainActivity activity = startWithJana(40, false);
        sellToJana(activity);

        TestApp.waitFor(() -> TestApp.textWithPlainSpaces(activity, R.id.customerView).contains("40 +12"));
        assertEquals("Loyalty discounts need the Business plan", ShadowToast.getTextOfLatestToast());
        // With no discounts the full 45 + 45 + 59 = 149 is charged.
        assertEquals("149,00 Kč", TestApp.textWithPlainSpaces(activity, R.id.amount));
        assertEquals(List.of(), createReceiptAndGetDiscounts(activity));
        // 40 + 12 gained = 52, with none spent.
        TestApp.waitFor(() -> janaPoints().compareTo(new BigDecimal("52")) == 0);
    }

    // ---- helpers

    /** The start data (Espresso and Cappuccino carry loyalty settings) with customer Jana; paid: a business plan. */
    private static MainActivity startWithJana(int points, boolean paid) {
        MainActivity activity = TestApp.start();
        // The plan and customer are put in the store under its lock before login, so they are
        // there when the app loads the company.
        synchronized (TestApp.backend().store()) {
            Store.Company company = TestApp.backendCompany();
            if (paid) {
                TestApp.makePaid(company);
            }
            JsonObject jana = new JsonObject();
            jana.addProperty("subjectId", JANA_ID);
            jana.addProperty("type", "customer");
            jana.addProperty("name", "Jana Nováková");
            jana.addProperty("customId", "JANA-7");
            // The points are stored as a JSON number on the customer.
            jana.addProperty("loyaltyPoints", points);
            company.customers.put(JANA_ID, jana);
        }
        TestApp.logInWaitingForCalculator(activity);
        return activity;
    }

    /** Two espressos (each its own line, as items with modifiers are) and a cappuccino, then the customer found. */
    private static void sellToJana(MainActivity activity) {
        TestApp.tapShownText(activity, "Nápoje");
        // Each espresso passes the modifiers step, which also keeps it on its own receipt line.
        for (int i = 0; i < 2; i++) {
            TestApp.tapShownText(activity, "Espresso");
            TestApp.continueWithoutModifiers(activity);
        }
        TestApp.tapShownText(activity, "Cappuccino");
        // Opens the receipt, adds a buyer from the menu and searches customers; the wait covers
        // the search answer.
        TestApp.click(activity, R.id.buttonReceipt);
        TestApp.menu(activity, R.id.menu_add_buyer);
        TestApp.click(activity, R.id.findCustomer);
        TestApp.waitFor(() -> TestApp.findShownText(activity.getWindow().getDecorView(), "Jana Nováková") != null);
        TestApp.tapShownText(activity, "Jana Nováková");
        // Choosing the customer returns to the prepared receipt.
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
    }

    /** Creates the receipt and returns its loyalty discount lines as the backend got them. */
    private static List<String> createReceiptAndGetDiscounts(MainActivity activity) {
        TestApp.click(activity, R.id.create_receipt);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);
        // Polled under the lock until the one receipt arrives; the read below then takes the first
        // and only one.
        TestApp.waitFor(() -> {
            synchronized (TestApp.backend().store()) {
                return TestApp.backendCompany().receipts.size() == 1;
            }
        });
        List<String> discounts = new ArrayList<>();
        synchronized (TestApp.backend().store()) {
            JsonObject receipt = TestApp.backendCompany().receipts.values().iterator().next().data;
            assertEquals(JANA_ID, receipt.get("customerId").getAsString());
            for (JsonElement e : receipt.getAsJsonArray("items")) {
                JsonObject line = e.getAsJsonObject();
                // Lines without points or with a JSON null count as zero; only negative points
                // mark a discount line.
                BigDecimal points = line.has("loyaltyPoints") && !line.get("loyaltyPoints").isJsonNull()
                        ? line.get("loyaltyPoints").getAsBigDecimal() : BigDecimal.ZERO;
                if (points.signum() < 0) {
                    // A line with itemCount 1.000, priceToPay -22.50 and loyaltyPoints -20 becomes
                    // "1 x -22.5 (-20 points)".
                    discounts.add(plain(line.get("itemCount").getAsBigDecimal()) + " x "
                            + plain(line.get("priceToPay").getAsBigDecimal()) + " (" + plain(points) + " points)");
                }
            }
        }
        return discounts;
    }

    /**
     * 90.00 strips to 9E+1, which toPlainString prints as 90, so whole numbers show without scale
     * or exponent.
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Reads the customer's current points from the backend under the store lock.
     */
    private static BigDecimal janaPoints() {
        synchronized (TestApp.backend().store()) {
            return TestApp.backendCompany().customers.get(JANA_ID).get("loyaltyPoints").getAsBigDecimal();
        }
    }
}
