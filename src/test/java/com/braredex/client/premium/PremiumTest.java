/*
 * Exercises the premium screens reached from the drawer. A company made paid before login sees its
 * plan overview. The unpaid start company is offered a purchase that e-mails payment details, and
 * a partner-code dialog that refuses each code tried. Results are checked in the views, in toasts
 * and in the backend store, which is read under its lock.
 */
package com.braredex.client.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;

/**
 * Premium screen of the built edition: the purchase offer of the unpaid start company (payment info e-mail, partner
 * codes refused) and the overview of a company a test has made paid.
 */
@RunWith(AppTestRunner.class)
public class PremiumTest {

    @Test
    public void overviewOpensOfficePremiumPage() {
        // makePaid changes the server's start data before login, so the app loads a paid company.
        MainActivity a = TestApp.startLoggedInWithCompanyChange(TestApp::makePaid);
        TestApp.drawer(a, R.id.menu_premium);

        assertEquals(R.id.premiumFragment, TestApp.destination(a));
        TextView type = a.findViewById(R.id.textPremiumBusiness);
        TestApp.waitFor(() -> "BUSINESS".equals(type.getText().toString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPremium).getVisibility());
        // For a paid company buy1 is hidden and buy2 is shown.
        assertEquals(View.GONE, a.findViewById(R.id.buy1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buy2).getVisibility());

        // Leads to the back office (Util.goToOffice).
        TestApp.click(a, R.id.buy2);
        assertTrue(TestApp.shownDialogMessage().startsWith(a.getString(R.string.open_office)));
    }

    @Test
    public void purchaseOfferSendsPaymentInfoEmail() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.drawer(a, R.id.menu_get_premium);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutFree).getVisibility());

        TestApp.click(a, R.id.buy_account);

        // The mail goes to the start company's admin address with a fixed subject, and the toast
        // names that address.
        TestApp.waitFor(() -> TestApp.backend().mails().stream()
            .anyMatch(m -> m.to.equals(Store.ADMIN_EMAIL) && m.subject.equals("Premium payment details")));
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
            && ShadowToast.getTextOfLatestToast().contains(Store.ADMIN_EMAIL));
    }

    @Test
    public void partnerCodesAreRefused() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.drawer(a, R.id.menu_get_premium);
        TestApp.click(a, R.id.partnerRegistrationLink);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("partner_registration_dialog");
        View form = dialog.getView();

        // Both codes get the same refusal; the dialog stays open and the company's premium type
        // stays none.
        for (String code : new String[] {"PARTNER-DEMO-1", "PARTNER-WRONG"}) {
            ((EditText) form.findViewById(R.id.coupon)).setText(code);
            form.findViewById(R.id.ok).performClick();
            // The ok button becoming enabled again marks that the answer for this code has been
            // handled, so the toast is read only after that.
            TestApp.waitFor(() -> form.findViewById(R.id.ok).isEnabled());
            assertEquals("Unknown or used activation code", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isAdded());
            assertEquals("none", premiumType());
        }
    }

    private static String premiumType() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).premiumType;
        }
    }
}
