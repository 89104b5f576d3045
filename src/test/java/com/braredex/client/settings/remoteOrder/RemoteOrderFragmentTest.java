/*
 * Opens the remote order settings and presses the change button twice. The shown mode must go from
 * Open to Scheduled to Closed, and after each press the stub backend's company record must hold
 * the matching lower-case state.
 */
package com.braredex.client.settings.remoteOrder;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** The web menu's order mode, switched from the remote order settings. */
@RunWith(AppTestRunner.class)
public class RemoteOrderFragmentTest {

    @Test
    public void buttonCyclesWebMenuMode() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(a, R.id.remoteOrderSettingsFragment);
        TextView mode = a.findViewById(R.id.modeRemoteOrder);
        // The first mode comes from the backend, so the test waits for it before pressing.
        TestApp.waitFor(() -> "Open".equals(mode.getText().toString()));

        TestApp.click(a, R.id.changeRemoteOrder);
        TestApp.waitFor(() -> "Scheduled".equals(mode.getText().toString()));
        assertEquals("scheduled", state());

        TestApp.click(a, R.id.changeRemoteOrder);
        TestApp.waitFor(() -> "Closed".equals(mode.getText().toString()));
        assertEquals("closed", state());
    }

    /**
     * Reads the company's remoteOrderState under the store's lock, since backend threads write it.
     */
    private static String state() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).remoteOrderState;
        }
    }
}
