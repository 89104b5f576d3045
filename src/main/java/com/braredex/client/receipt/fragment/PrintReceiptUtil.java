package com.braredex.client.receipt.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.elcom.ElcomPrint;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.PrintUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.generator.ReceiptPrint;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.settings.NumberingMode;
import com.braredex.client.settings.print.PrintStorage;

public class PrintReceiptUtil {

    /**
     * Passes no card info and a null print type, so the stored eco setting picks the path.
     */
    public static void print(final Context context, final ReceiptId receiptId) {
        print(context, receiptId, false, null);
    }

    public enum PrintType {
        standard, eco
    }

    public static void print(final Context context, final ReceiptId receiptId, final boolean printCardInfo,
                             PrintType printType) {
        // With completed set to false, a number is added only in the onlyPrinted numbering mode.
        addNumberingIfNecessary(context, receiptId, false);

        if (Edition.getEdition() == Edition.ELCOM) {
            ElcomPrint elcomPrint = PosApplication.get().getElcomPrint();
            elcomPrint.showOnDisplay(context.getResources().getString(R.string.receipt_total), 1);
            elcomPrint.showOnDisplay(ReceiptPrint.getAmountText(receiptId), 2);
        }

        // A null type defers to the stored eco flag, and an explicit eco forces eco. An explicit
        // standard takes the threaded path even when eco is stored.
        if ((printType == null && PrintStorage.getInstance(context).isEcoPrint())
                || PrintType.eco == printType) {
            GeneralPrint.getInstance(context).print(ReceiptPrint.getEcoReceiptPaper(context, receiptId));
            PrintUtil.increasePrintCount(receiptId, context);

        } else {
            // Bound to the main looper, so GeneralPrint.print runs on the main thread while the
            // polling runs on the worker.
            Handler handler = new Handler(Looper.getMainLooper());

            // Waits up to 10 x 500 ms for the fiscal result and the order before printing
            new Thread(() -> {
                for (int i = 0; i < 10; i++) {
                    // A good fiscal result is needed on every attempt, but the order is waived on
                    // the last one (i == 9). If the fiscal result never succeeds, the loop ends
                    // and nothing is printed.
                    if (PostReceiptUtil.isFiscalOk(receiptId)
                            && (PostReceiptUtil.isOrderCreated(receiptId) || (i == 9))) {
                        Paper paper = ReceiptPrint.generateReceiptPaper(context, receiptId, true);

                        // In this mode the paper is generated and the count is increased, but
                        // nothing is passed to GeneralPrint.
                        if (Fiscal.getFiscalMode() == FiscalMode.skLocalNine) {
                            PrintUtil.increasePrintCount(receiptId, context);
                            return;
                        }

                        if (printCardInfo) {
                            String cardInfo = ReceiptPrint.generateCardTransactionInfo(receiptId, context);
                            paper.appendText("\n\n" + cardInfo);
                        }
                        handler.post(() -> {
                            GeneralPrint.getInstance(context).print(paper);
                            PrintUtil.increasePrintCount(receiptId, context);
                        });
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker with an unchecked exception and prints
                        // nothing.
                        throw new RuntimeException(e);
                    }
                }
            }).start();
        }
    }

    /**
     * The condition reduces to mode == onlyPrinted or completed. For example, onlyPrinted with
     * false adds a number, another mode with true adds one, and another mode with false skips it.
     */
    public static void addNumberingIfNecessary(Context context, ReceiptId receiptId, boolean completed) {
        if (!(PosApplication.get().getSettingsStorage().getNumberingMode() != NumberingMode.onlyPrinted
                && !completed)) {
            ReceiptUtil.addNumberToReceipt(context, receiptId);
        }
    }
}
