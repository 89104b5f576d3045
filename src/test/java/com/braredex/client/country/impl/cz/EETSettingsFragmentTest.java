/*
 * Checks the status text and premise row of the EET settings page for three company setups. setEet
 * changes the backend's company under the store's lock, forces a company refresh, and waits until
 * the app reports the server fiscal mode. openEet therefore shows a page built from the refreshed
 * data. The first test uses the logged-in company unchanged.
 */
package com.braredex.client.country.impl.cz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class EETSettingsFragmentTest {

    /** A Czech company without server-side EET is told so. */
    @Test
    public void reportsEetNotSet() {
        MainActivity activity = TestApp.startLoggedIn();
        openEet(activity);
        assertEquals("EET není nastaveno.", status(activity));
        // With no EET set, the premise row is removed from the layout entirely, not merely left
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.eetPremiseLayout).getVisibility());
    }

    /** EET mode without a premise id is reported as incomplete. */
    @Test
    public void reportsMissingPremise() {
        MainActivity activity = TestApp.startLoggedIn();
        setEet(null);
        openEet(activity);
        assertEquals("EET není kompletně nastaveno. Je nutné nastavit evidenční jednotku.", status(activity));
    }

    /** With EET mode and a premise the page shows both, and its button leads to the back office (Util.goToOffice). */
    @Test
    public void showsCompleteSetupAndOpensOffice() {
        MainActivity activity = TestApp.startLoggedIn();
        setEet(11);
        openEet(activity);
        assertTrue(status(activity).startsWith("EET je v pořádku nastaveno."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eetPremiseLayout).getVisibility());
        // Shows the premise id from setEet(11) as plain text.
        assertEquals("11", ((TextView) activity.findViewById(R.id.eetPremiseIdText)).getText().toString());

        TestApp.click(activity, R.id.eetSettingsButton);
        // The button's effect is checked through the shown dialog, whose message starts with the
        // open_office string.
        assertTrue(TestApp.shownDialogMessage().startsWith(activity.getString(R.string.open_office)));
    }

    private static void setEet(Integer premiseId) {
        Store store = TestApp.backend().store();
        // The change is made while holding the store's monitor, the same lock these tests take
        // whenever they read or write the backend store.
        synchronized (store) {
            Store.Company company = store.companies.get(Store.COMPANY_ID);
            company.fiscalMode = "cz";
            // Passing null gives EET mode without a premise. A number sets the premise that the
            // page later shows.
            company.eetPremiseId = premiseId;
        }
        // The backend change reaches the app only through this refresh. The wait returns once the
        // app's company reports the cz mode.
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getServerFiscalMode()
                == com.braredex.client.connector.info.FiscalMode.cz);
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.eetStatusText)).getText().toString();
    }

    private static void openEet(MainActivity activity) {
        TestApp.openSettingsRowFor(activity, R.id.EETSettingsFragment);
        // Fails at once if the row led elsewhere, so a wrong page does not show up later as a
        // missing view.
        assertEquals(R.id.EETSettingsFragment, TestApp.destination(activity));
    }
}
