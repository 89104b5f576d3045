/*
 * Types calculator expressions on the keypad, presses the receipt key and checks the
 * prepare-receipt basket, the total or the refusal toast. The rows helper flattens each table row
 * to quantity|x|name|total from cells 0, 1, 3 and 4, skipping cell 2. The key helper clicks a
 * keypad button and lets the looper settle.
 */
package com.braredex.client.calculator;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Prices entered on the keypad as expressions (+, ×, M item codes) and the basket they give.
 */
@RunWith(AppTestRunner.class)
public class KeyPadTest {

    @Test
    public void expressionWithItemCodeBecomesBasketLines() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // M1 is Espresso at 45 Kč, so 2 × 45 = 90 on one line, plus a free amount of 10 on an
        // "Item" line, for a total of 100.
        TestApp.typeOnKeyPad(activity, "2×M1+10");
        key(activity, R.id.buttonReceipt);

        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        assertEquals(List.of("2|x|Espresso|90,00 Kč", "1|x|Item|10,00 Kč"), rows(activity));
        assertEquals("100,00 Kč", TestApp.plainText(((TextView) activity.findViewById(R.id.amount)).getText()));
    }

    @Test
    public void subtractedAmountLowersTheTotal() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // M1 is 45 Kč, so 45 − 10 = 35,00 Kč.
        TestApp.typeOnKeyPad(activity, "M1-10");
        key(activity, R.id.buttonReceipt);

        assertEquals("35,00 Kč", TestApp.plainText(((TextView) activity.findViewById(R.id.amount)).getText()));
    }

    @Test
    public void leadingMinusGivesReturnLine() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // A leading minus negates the item, giving quantity −1 and a total of −45,00 Kč.
        TestApp.typeOnKeyPad(activity, "-M1");
        key(activity, R.id.buttonReceipt);

        assertEquals(List.of("-1|x|Espresso|-45,00 Kč"), rows(activity));
    }

    @Test
    public void operatorReplacesTrailingOperator() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // The × typed right after + replaces it, so the input reads 2×M1 and yields one line of 2
        // × 45 = 90 with no extra line.
        TestApp.typeOnKeyPad(activity, "2+×M1");
        key(activity, R.id.buttonReceipt);

        assertEquals(List.of("2|x|Espresso|90,00 Kč"), rows(activity));
    }

    @Test
    public void unknownItemCodeIsRefused() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // The toast comes as soon as the code is typed, before the receipt key; its text is the
        // resource string, a space and the unknown code.
        TestApp.typeOnKeyPad(activity, "M9");

        assertEquals(activity.getString(R.string.error_missing_m_item) + " 9", ShadowToast.getTextOfLatestToast());
        key(activity, R.id.buttonReceipt);
        // The destination stays the calculator, so the refused code left nothing to turn into a
        // receipt.
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
    }

    @Test
    public void zeroAmountStaysOnCalculator() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // 5 − 5 = 0, and a zero total is refused with the errorZero toast instead of opening the
        // prepare screen.
        TestApp.typeOnKeyPad(activity, "5-5");
        key(activity, R.id.buttonReceipt);

        assertEquals(activity.getString(R.string.errorZero), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
    }

    /** Basket rows of the prepare screen as quantity|x|name|total. */
    private static List<String> rows(MainActivity activity) {
        TableLayout table = activity.findViewById(R.id.receiptTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Every child of the table is cast to TableRow, so a child of any other type fails the
            // cast.
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(TestApp.plainCellText(row, 0) + "|" + TestApp.plainCellText(row, 1) + "|"
                    + TestApp.plainCellText(row, 3) + "|" + TestApp.plainCellText(row, 4));
        }
        return rows;
    }

    private static void key(MainActivity activity, int id) {
        TestApp.keyPad(activity).findViewById(id).performClick();
        TestApp.idle();
    }
}
