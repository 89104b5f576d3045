/*
 * Builds receipts and cash records through the screens, then calls ReportCalculator.calculate
 * directly and compares the figures it returns. These are totals, receipt counts, cancelled and
 * deleted counts, payment types, period bounds and the cash in each currency's drawer. Sales are
 * made from the product grid or the keypad and paid exactly in cash, and newReceipt returns to the
 * calculator between sales. Shift reports follow the login, so one test logs out and back in to
 * start a new shift.
 */
package com.braredex.client.report;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.report.ReportCalculator.ReportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.math.BigDecimal;

import stubs.backend.Store;

/** The figures of the X, Z and calendar reports, from receipts and cash records made through the screens. */
@RunWith(AppTestRunner.class)
public class ReportCalculatorTest {

    @Test
    public void cancelledAndDeletedReceiptsAreCountedApart() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.createReceiptFromGrid(activity, "Espresso");
        TestApp.payExactCash(activity);
        newReceipt(activity);
        TestApp.createReceiptFromGrid(activity, "Cappuccino");
        TestApp.payExactCash(activity);
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        // The Cappuccino is cancelled with a negative receipt, so the sale and its negative add
        // nothing to the total.
        TestApp.click(activity, R.id.cancel_negative_button);
        newReceipt(activity);
        TestApp.createReceiptFromGrid(activity, "Limonáda 0,4 l");
        TestApp.payExactCash(activity);
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        // The lemonade is deleted, and a deleted receipt also drops out of the total.
        TestApp.click(activity, R.id.cancel_remove_button);
        newReceipt(activity);

        // The shift X report and today's report give the same figures here because every receipt
        // falls into both.
        for (ReportType type : new ReportType[] {ReportType.shiftX, ReportType.today}) {
            ReportData report = ReportCalculator.calculate(type);
            // 45 is the Espresso alone.
            assertAmount("45", report.getTotal());
            assertEquals(2, report.getReceiptNum());
            assertEquals(1, report.getCancelled());
            assertEquals(1, report.getDeleted());
            // Every sale was paid in cash, so there is one payment type carrying the same 45.
            assertEquals(1, report.getPaymentTypes().size());
            assertEquals(PaymentType.CASH, report.getPaymentTypes().get(0).getPaymentType());
            assertAmount("45", report.getPaymentTypes().get(0).getTotal());
        }
    }

    @Test
    public void calendarReportsCoverWholeDaysWeeksAndMonths() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.createReceiptFromGrid(activity, "Espresso");
        TestApp.payExactCash(activity);
        LocalDate today = LocalDate.now();
        // DayOfWeek values run from 1 for Monday to 7 for Sunday, so going back value − 1 days
        // gives this week's Monday; on a Wednesday that is 3 − 1 = 2 days back.
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);

        ReportData report = ReportCalculator.calculate(ReportType.today);
        assertEquals(today.atStartOfDay(), report.getStart());
        // Each period ends at the start of the next day, week or month, and that instant is
        // excluded from the period.
        assertEquals(today.plusDays(1).atStartOfDay(), report.getEnd());
        assertAmount("45", report.getTotal());

        report = ReportCalculator.calculate(ReportType.yesterday);
        assertEquals(today.minusDays(1).atStartOfDay(), report.getStart());
        assertEquals(today.atStartOfDay(), report.getEnd());
        assertAmount("0", report.getTotal());
        assertEquals(0, report.getReceiptNum());

        // A Czech week starts on Monday.
        report = ReportCalculator.calculate(ReportType.thisWeek);
        assertEquals(DayOfWeek.MONDAY, report.getStart().getDayOfWeek());
        assertEquals(monday.atStartOfDay(), report.getStart());
        assertEquals(monday.plusWeeks(1).atStartOfDay(), report.getEnd());
        assertAmount("45", report.getTotal());

        report = ReportCalculator.calculate(ReportType.lastWeek);
        assertEquals(monday.minusWeeks(1).atStartOfDay(), report.getStart());
        assertEquals(monday.atStartOfDay(), report.getEnd());
        assertAmount("0", report.getTotal());

        report = ReportCalculator.calculate(ReportType.thisMonth);
        assertEquals(today.withDayOfMonth(1).atStartOfDay(), report.getStart());
        assertEquals(today.withDayOfMonth(1).plusMonths(1).atStartOfDay(), report.getEnd());
        assertAmount("45", report.getTotal());

        report = ReportCalculator.calculate(ReportType.lastMonth);
        assertEquals(today.withDayOfMonth(1).minusMonths(1).atStartOfDay(), report.getStart());
        assertEquals(today.withDayOfMonth(1).atStartOfDay(), report.getEnd());
        assertAmount("0", report.getTotal());
    }

    @Test
    public void shiftReportStartsAtLoginWhileTheDrawerKeepsItsCash() {
        MainActivity activity = TestApp.startLoggedIn();
        // The 100 Kč is a cash record: it counts as a drawer change but not as a sale.
        addHundredCrowns(activity);
        TestApp.createReceiptFromGrid(activity, "Espresso");
        TestApp.payExactCash(activity);
        newReceipt(activity);

        ReportData report = ReportCalculator.calculate(ReportType.shiftX);
        assertAmount("45", report.getTotal());
        CashCurrency czk = report.getCashCurrencies().get(0);
        assertEquals("CZK", czk.getCurrency().getCurrencyCode());
        assertAmount("100", czk.getCashChange());
        assertEquals(1, czk.getCashChangeList().size());
        // The drawer holds the 100 put in plus the 45 received for the Espresso.
        assertAmount("145", czk.getCashRecordTotal());

        // End of shift, then the next shift begins with the next login.
        TestApp.waitFor(() -> com.braredex.client.receipt.ReceiptSender.isEverythingSend());
        TestApp.drawer(activity, R.id.menu_logout);
        TestApp.tapInTopShownDialog(R.id.cont);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.loginFragment);
        TestApp.tapInTopShownDialog(R.id.cont);
        TestApp.type(activity, R.id.editLoginName, "demo");
        TestApp.type(activity, R.id.editPassword, "demo1234");
        TestApp.click(activity, R.id.loginButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment);

        report = ReportCalculator.calculate(ReportType.shiftX);
        assertAmount("0", report.getTotal());
        assertEquals(0, report.getReceiptNum());
        czk = report.getCashCurrencies().get(0);
        assertAmount("0", czk.getCashChange());
        assertEquals(0, czk.getCashChangeList().size());
        // The new shift starts with no sales and no changes, yet the drawer keeps the 145 Kč from
        // the earlier shift.
        assertAmount("145", czk.getCashRecordTotal());
        // Today's report follows the calendar, so the earlier shift's sale still counts.
        assertAmount("45", ReportCalculator.calculate(ReportType.today).getTotal());
    }

    @Test
    public void cashPaidInEuroGoesToTheEuroDrawerAndTheChangeLeavesTheCrownDrawer() {
        MainActivity activity = TestApp.start();
        TestApp.logInWaitingForCalculator(activity);
        addHundredCrowns(activity);

        // 45 Kč paid with 2 € (50 Kč): 5 Kč change.
        TestApp.createReceiptFromGrid(activity, "Espresso");
        TestApp.click(activity, R.id.left1);
        // Switches the received amount to euros; button2 then enters 2.
        TestApp.tapInTopShownDialog(R.id.moneyReceivedCurrencyButton);
        TestApp.tapInTopShownDialog(R.id.button2);
        TestApp.tapInTopShownDialog(R.id.buttonReceipt);
        newReceipt(activity);

        ReportData report = ReportCalculator.calculate(ReportType.shiftX);
        assertAmount("45", report.getTotal());
        // There are now two drawers, crowns first and euros second.
        assertEquals(2, report.getCashCurrencies().size());
        CashCurrency czk = report.getCashCurrencies().get(0);
        CashCurrency eur = report.getCashCurrencies().get(1);
        assertEquals("EUR", eur.getCurrency().getCurrencyCode());
        assertAmount("100", czk.getCashChange());
        // The crown drawer holds the 100 put in, less the change given back in crowns.
        assertAmount("95", czk.getCashRecordTotal());
        assertAmount("0", eur.getCashChange());
        // The 2 € received go into the euro drawer and are counted in euros.
        assertAmount("2", eur.getCashRecordTotal());
    }

    /** The Swedish report's sold items count the pieces sold, not the receipt lines. */
    @Test
    public void swedishReportCountsPiecesSold() {
        MainActivity activity = TestApp.start();
        TestApp.logInWaitingForApiKey(activity, "demose", Store.ADMIN_PASSWORD);
        // 3×M1 is one receipt line with a quantity of 3, which the report counts as 3 pieces.
        TestApp.createReceipt(activity, "3×M1");
        TestApp.payExactCash(activity);

        assertAmount("3", ReportCalculator.calculate(ReportType.today).getReportDataAdditional().getSoldItems());
    }

    // ---- helpers

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 45 matches 45.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /** Puts 100 Kč into the drawer on the cash records screen and goes back to the calculator. */
    private static void addHundredCrowns(MainActivity activity) {
        TestApp.drawer(activity, R.id.menu_cash_record);
        TestApp.click(activity, R.id.buttonAdd);
        TestApp.tapInTopShownDialog(R.id.button1);
        TestApp.tapInTopShownDialog(R.id.button0);
        TestApp.tapInTopShownDialog(R.id.button0);
        TestApp.tapInTopShownDialog(R.id.buttonReceipt);
        TestApp.tapInTopShownDialog(R.id.ok);
        // Goes back from the cash records screen to the calculator; the idle lets that navigation
        // finish.
        activity.onBackPressed();
        TestApp.idle();
    }

    private static void newReceipt(MainActivity activity) {
        TestApp.click(activity, R.id.buttonNewReceipt);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment);
    }
}
