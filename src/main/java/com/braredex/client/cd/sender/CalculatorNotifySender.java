/*
 * Mirrors the calculator's current input on the customer display. displayUpdated debounces calls
 * on a shared static Handler, so only the last call within 500 ms starts the send Runnable. The
 * Runnable reads the model's display text and node, parses them into receipt items with Parser and
 * ParserUtil, totals them, and formats one line per item. It then sends the result as an
 * "enterCalculator" event. Nothing is scheduled unless the customer display is enabled.
 */
package com.braredex.client.cd.sender;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.braredex.client.PosApplication;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CalculatorNotifySender {
    /**
     * Static and shared by every instance, so a newer call from any instance cancels an older
     * pending send.
     */
    private static final Handler postDelayedHandled = new Handler();
    private CalculatorModel calculatorModel;
    private Context context;

    public CalculatorNotifySender(CalculatorModel calculatorModel, Context context) {
        this.calculatorModel = calculatorModel;
        this.context = context;
    }

    public void displayUpdated() {
        if (PosApplication.get().getSettingsStorage().getCompany().isCustomerDisplayEnabled()) {
            // debounce: only the last update within 500 ms is sent
            postDelayedHandled.removeCallbacksAndMessages(null);
            postDelayedHandled.postDelayed(sendNotificationToServer, 500);
        }
    }

    private final Runnable sendNotificationToServer = () -> {
        // The model is read when the Runnable runs, not when displayUpdated was called, so the
        // values reflect the state after the debounce.
        String displayData = calculatorModel.getDisplayData().getValue();
        Node node = (Node) calculatorModel.getNodeData().getValue();
        try {
            ReceiptList receiptLists;
            // A null display or a display of exactly "0" skips parsing and uses an empty item
            // list, so the total is computed over no items.
            if (displayData != null && !displayData.equals("0")) {
                Node parse = Parser.processNode(displayData, node);
                receiptLists = ParserUtil.getReceiptItem(parse, calculatorModel, context);
            } else {
                receiptLists = new ReceiptList(new ArrayList<>());
            }
            BigDecimal total = ParserUtil.calculateTotal(receiptLists);

            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

            StringBuilder linesb = new StringBuilder();
            for (ReceiptItem receiptList : receiptLists.getReceiptLists()) {
                String formattedPrice = "";
                // An item without a price gets an empty price part, so its line is just the
                // quantity, "x", a space and the name.
                if (receiptList.getItemPrice() != null) {
                    formattedPrice = DisplayCurrencyFormat.formatAmount(receiptList.getItemPrice());
                }
                // For quantity 3 with a price, the line is "3x", then the formatted price, a space
                // and the item name.
                linesb.append(receiptList.getQuantity().toPlainString() + "x" + formattedPrice + " " + receiptList.getName());
                linesb.append("\n");
            }

            CalculatorNotifyData billNotifyData = new CalculatorNotifyData(DisplayCurrencyFormat.formatAmount(total), linesb.toString());
            String apiKey = settingsStorage.getApiKey();
            PosApplication.get().getConnectorService().sendCustomEvent(apiKey, "enterCalculator", billNotifyData.serialize());
        } catch (Exception e) {
            // Parse and send failures alike are logged, and that update is dropped; the next
            // displayUpdated call schedules a fresh attempt.
            Log.e("CalculatorNotifySender", "Failed to send calculator update to customer display", e);
        }
    };


}
