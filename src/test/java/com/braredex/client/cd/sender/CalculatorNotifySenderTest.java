/*
 * Taps a category and then the same item twice on the calculator. It checks that the stub backend
 * got exactly one enterCalculator event whose JSON data holds the combined line and total. events
 * filters the store's events under its lock.
 */
package com.braredex.client.cd.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.TestApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class CalculatorNotifySenderTest {

    @Test
    public void pickedItemsAreMirroredToCustomerDisplay() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        TestApp.tapShownText(activity, "Nápoje");
        TestApp.tapShownText(activity, "Cappuccino");
        TestApp.tapShownText(activity, "Cappuccino");
        TestApp.advance(600);
        TestApp.waitFor(() -> !events().isEmpty());

        List<JsonObject> events = events();
        // Two taps yield one event with the merged line: 2 × 59,00 = 118,00 Kč.
        assertEquals(1, events.size());
        JsonObject data = JsonParser.parseString(events.get(0).get("data").getAsString()).getAsJsonObject();
        // Non-breaking spaces in the formatted amounts become plain spaces before the contains
        // checks.
        String text = data.toString().replace('\u00a0', ' ');
        assertTrue(text, text.contains("2x59,00 Kč Cappuccino"));
        assertTrue(text, text.contains("118,00 Kč"));
    }

    private static List<JsonObject> events() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.events.stream().filter(e -> "enterCalculator".equals(e.get("eventType").getAsString()))
                    .collect(Collectors.toList());
        }
    }
}
