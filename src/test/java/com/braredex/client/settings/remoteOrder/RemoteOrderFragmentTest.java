package com.braredex.client.settings.remoteOrder;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import com.braredex.client.AppTestRunner;
import com.braredex.client.Init;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.fragment.SettingItem;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Collections;

import stubs.backend.Store;

/** The web menu's order mode, switched from the remote order settings. */
@RunWith(AppTestRunner.class)
public class RemoteOrderFragmentTest {

    private MainActivity app;

    /** Drops event subscribers that earlier tests' activities left behind. */
    @Before
    public void freshEventBus() {
        clearEventBus();
    }

    /** Leaves the app as pausing it does (websockets closed), so nothing of it outlives this test. */
    @After
    public void closeApp() {
        if (app != null) {
            Init.finish(app);
        }
        // Background work still running (receipt upload waiting for its replies) would hold up the next test's.
        WorkManager work = WorkManager.getInstance(PosApplication.get().getAppContext());
        WorkQuery running = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build();
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!work.getWorkInfos(running).get().isEmpty() && System.currentTimeMillis() < end) {
                TestApp.idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        TestApp.idle();
        clearEventBus();
    }

    private MainActivity opened(MainActivity activity) {
        app = activity;
        return activity;
    }

    private static void clearEventBus() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buttonCyclesWebMenuMode() {
        MainActivity a = opened(TestApp.startLoggedIn());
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
