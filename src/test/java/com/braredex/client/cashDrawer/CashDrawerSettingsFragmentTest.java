/*
 * Checks that the cash drawer opening choice is written to PrintStorage the moment a radio button
 * is tapped. It also checks that reopening the screen shows that stored choice. checked reads the
 * group's selection, and openCashDrawer navigates there and asserts the destination.
 */
package com.braredex.client.cashDrawer;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CashDrawerSettingsFragmentTest {

    /** A tapped choice is stored at once and shown checked when the screen opens again. */
    @Test
    public void storesChoiceAtOnce() {
        MainActivity activity = TestApp.startLoggedIn();
        openCashDrawer(activity);
        // With nothing chosen yet, the "no" option is checked.
        assertEquals(R.id.radioButtonDrawerNo, checked(activity));

        TestApp.click(activity, R.id.radioButtonDrawerCashCard);
        assertEquals(CashDrawerOpenType.cashCard, PrintStorage.getInstance(activity).getOpenDrawer());
        TestApp.click(activity, R.id.radioButtonDrawerCash);
        assertEquals(CashDrawerOpenType.cash, PrintStorage.getInstance(activity).getOpenDrawer());

        // Two back presses leave the screen before it is reopened, so the checked button then
        // comes from storage, not the old view.
        activity.onBackPressed();
        TestApp.idle();
        activity.onBackPressed();
        TestApp.idle();
        openCashDrawer(activity);
        assertEquals(R.id.radioButtonDrawerCash, checked(activity));
    }

    private static int checked(MainActivity activity) {
        return ((RadioGroup) activity.findViewById(R.id.radioGroupDrawer)).getCheckedRadioButtonId();
    }

    private static void openCashDrawer(MainActivity activity) {
        TestApp.openSettingsRowFor(activity, R.id.cashDrawerSettings);
        assertEquals(R.id.cashDrawerSettings, TestApp.destination(activity));
    }
}
