package com.braredex.client.settings.remoteOrder;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.fragment.SettingItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import stubs.backend.Store;

/** The web menu's order mode, switched from the remote order settings. */
@RunWith(AppTestRunner.class)
public class RemoteOrderFragmentTest {

    /** DEBUG: what background work is still running when the test ends. */
    @After
    public void workLeft() throws Exception {
        WorkManager work = WorkManager.getInstance(PosApplication.get().getAppContext());
        WorkQuery running = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build();
        long start = System.currentTimeMillis();
        while (!work.getWorkInfos(running).get().isEmpty() && System.currentTimeMillis() < start + 10000) {
            TestApp.idle();
            Thread.sleep(20);
        }
        System.out.println("DRAIN " + (System.currentTimeMillis() - start) + " " + work.getWorkInfos(running).get());
    }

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
