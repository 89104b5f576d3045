package com.braredex.client.calculator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/**
 * Prices entered on the keypad as expressions (+, ×, M item codes) and the basket they give.
 */
@RunWith(AppTestRunner.class)
public class KeyPadTest {

    @Test
    public void expressionWithItemCodeBecomesBasketLines() {
        MainActivity activity = login(null);
        keys(activity, "2×M1+10");
        key(activity, R.id.buttonReceipt);

        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        assertEquals(List.of("2|x|Espresso|90,00 Kč", "1|x|Item|10,00 Kč"), rows(activity));
        assertEquals("100,00 Kč", plain(((TextView) activity.findViewById(R.id.amount)).getText()));
    }

    @Test
    public void subtractedAmountLowersTheTotal() {
        MainActivity activity = login(null);
        keys(activity, "M1-10");
        key(activity, R.id.buttonReceipt);

        assertEquals("35,00 Kč", plain(((TextView) activity.findViewById(R.id.amount)).getText()));
    }

    @Test
    public void leadingMinusGivesReturnLine() {
        MainActivity activity = login(null);
        keys(activity, "-M1");
        key(activity, R.id.buttonReceipt);

        assertEquals(List.of("-1|x|Espresso|-45,00 Kč"), rows(activity));
    }

    @Test
    public void operatorReplacesTrailingOperator() {
        MainActivity activity = login(null);
        keys(activity, "2+×M1");
        key(activity, R.id.buttonReceipt);

        assertEquals(List.of("2|x|Espresso|90,00 Kč"), rows(activity));
    }

    @Test
    public void unknownItemCodeIsRefused() {
        MainActivity activity = login(null);
        keys(activity, "M9");

        assertEquals(activity.getString(R.string.error_missing_m_item) + " 9", ShadowToast.getTextOfLatestToast());
        key(activity, R.id.buttonReceipt);
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
    }

    @Test
    public void zeroAmountStaysOnCalculator() {
        MainActivity activity = login(null);
        keys(activity, "5-5");
        key(activity, R.id.buttonReceipt);

        assertEquals(activity.getString(R.string.errorZero), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
    }

    private interface CompanyChange {
        void change(Store.Company company);
    }

    /** TestApp.startLoggedIn with a change of the server's start data before the login; waits for the company's items. */
    private static MainActivity login(CompanyChange change) {
        MainActivity activity = TestApp.start();
        if (change != null) {
            Store store = TestApp.backend().store();
            synchronized (store) {
                change.change(store.companies.get(Store.COMPANY_ID));
            }
        }
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.type(activity, R.id.editLoginName, "demo");
        TestApp.type(activity, R.id.editPassword, "demo1234");
        TestApp.click(activity, R.id.loginButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment
                && !PosApplication.get().getSettingsStorage().getCompany().getItems().isEmpty());
        TestApp.idle();
        return activity;
    }

    /** Basket rows of the prepare screen as quantity|x|name|total. */
    private static List<String> rows(MainActivity activity) {
        TableLayout table = activity.findViewById(R.id.receiptTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(text(row, 0) + "|" + text(row, 1) + "|" + text(row, 3) + "|" + text(row, 4));
        }
        return rows;
    }

    private static String text(TableRow row, int index) {
        return plain(((TextView) row.getChildAt(index)).getText());
    }

    /** Screen text with plain spaces and minus signs. */
    private static String plain(CharSequence text) {
        return text.toString().replace('\u2212', '-').replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    private static View keyPad(MainActivity activity) {
        for (Fragment f : TestApp.fragment(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof KeyPadFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no keypad");
    }

    private static void key(MainActivity activity, int id) {
        keyPad(activity).findViewById(id).performClick();
        TestApp.idle();
    }

    private static void keys(MainActivity activity, String text) {
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : text.toCharArray()) {
            switch (c) {
                case '+': key(activity, R.id.buttonPlus); break;
                case '-': key(activity, R.id.buttonMinus); break;
                case '×': key(activity, R.id.buttonMulti); break;
                case '.': key(activity, R.id.buttonDot); break;
                case 'M': key(activity, R.id.buttonM); break;
                default: key(activity, digits[c - '0']);
            }
        }
    }
}
