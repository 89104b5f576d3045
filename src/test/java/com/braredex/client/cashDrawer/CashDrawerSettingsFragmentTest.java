package com.braredex.client.cashDrawer;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.RadioGroup;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.fragment.SettingItem;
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
        assertEquals(R.id.radioButtonDrawerNo, checked(activity));

        TestApp.click(activity, R.id.radioButtonDrawerCashCard);
        assertEquals(CashDrawerOpenType.cashCard, PrintStorage.getInstance(activity).getOpenDrawer());
        TestApp.click(activity, R.id.radioButtonDrawerCash);
        assertEquals(CashDrawerOpenType.cash, PrintStorage.getInstance(activity).getOpenDrawer());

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
        TestApp.drawer(activity, R.id.menu_settings);
        ListView list = TestApp.fragment(activity).getView().findViewById(R.id.settingsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).getFragment() == R.id.cashDrawerSettings) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                break;
            }
        }
        assertEquals(R.id.cashDrawerSettings, TestApp.destination(activity));
    }
}
