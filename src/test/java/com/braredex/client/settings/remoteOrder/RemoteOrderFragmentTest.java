package com.braredex.client.settings.remoteOrder;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.fragment.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** The web menu's order mode, switched from the remote order settings. */
@RunWith(AppTestRunner.class)
public class RemoteOrderFragmentTest {

    @Test
    public void buttonCyclesWebMenuMode() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.drawer(a, R.id.menu_settings);
        ListView list = a.findViewById(R.id.settingsList);
        for (int i = 0; i < list.getCount(); i++) {
            SettingItem item = (SettingItem) list.getItemAtPosition(i);
            if (item.getFragment() != null && item.getFragment() == R.id.remoteOrderSettingsFragment) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        TestApp.idle();
        TextView mode = a.findViewById(R.id.modeRemoteOrder);
        TestApp.waitFor(() -> "Open".equals(mode.getText().toString()));

        TestApp.click(a, R.id.changeRemoteOrder);
        TestApp.waitFor(() -> "Scheduled".equals(mode.getText().toString()));
        assertEquals("scheduled", state());

        TestApp.click(a, R.id.changeRemoteOrder);
        TestApp.waitFor(() -> "Closed".equals(mode.getText().toString()));
        assertEquals("closed", state());
    }

    private static String state() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).remoteOrderState;
        }
    }
}
