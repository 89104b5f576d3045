/*
 * Builds printer output for orders as Paper command lists and sends each finished paper to
 * GeneralPrint in a single call. There are three layouts: a ticket for one order, a ticket for a
 * whole bill group, and a customer slip showing the bill number or per-order QR codes, chosen by
 * settings. printOrdersWhenCreated saves the orders and receipt id as JSON in settings before
 * printing. printLastOrders reads that JSON back and runs the same printOrders step, so a reprint
 * follows the settings in force at reprint time.
 */
package com.braredex.client.order;

import android.content.Context;
import android.util.Log;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderModifier;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.SeparatorCommand;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.receipt.model.ReceiptId;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintOrderUtil {

    /**
     * JSON keys shared by storeLastPrintRequest and printLastOrders; renaming one stops requests
     * already stored from being read.
     */
    private static final String LAST_PRINT_ORDERS = "orders";
    private static final String LAST_PRINT_RECEIPT_ID = "receiptId";

    /**
     * Single-order ticket: three blank lines, the order number and bill name at size S3, then the
     * quantity and text at S2. Each modifier name and a non-empty note go on their own S2 lines,
     * followed by three blank lines.
     */
    public static void print(Context context, Order order) {
        Paper paper = Paper.create();
        paper.appendText("\n");
        paper.appendText("\n");
        paper.appendText("\n");
        paper.append(new TextCommand("#" + order.getOrderNum() + " " + order.getBillName(), false, FontSize.S3));
        paper.appendText("\n");
        String orderText = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat().format(order.getQuantity())
                + " x " + order.getText();
        paper.appendText("\n");
        paper.append(new TextCommand(orderText, true, FontSize.S2));
        // A null modifier list is skipped, and an empty note is treated like no note.
        if (order.getOrderModifiers() != null) {
            for (OrderModifier orderModifier : order.getOrderModifiers()) {
                paper.appendText("\n", FontSize.S2);
                paper.appendText(orderModifier.getName(), FontSize.S2);
            }
        }
        if (order.getNote() != null && !order.getNote().isEmpty()) {
            paper.appendText("\n", FontSize.S2);
            paper.appendText(order.getNote(), FontSize.S2);
        }

        paper.appendText("\n");
        paper.appendText("\n");
        paper.appendText("\n");
        GeneralPrint.getInstance(context).print(paper);
    }
    /**
     * Bill group ticket between two separators: the bill number and bill name centred, then every
     * order with its modifiers and note in brackets. Each order is followed by a blank S2 line.
     */
    public static void print(Context context, BillGroup billGroup) {
        Paper paper = Paper.create();
        paper.appendText("\n");
        paper.appendText("\n");
        paper.appendSeparator();
        paper.appendText("\n");
        paper.append(new CenterCommand(new TextCommand(billGroup.getBillNum() + "\n", true, FontSize.S3)));
        paper.appendText("\n");
        paper.append(new CenterCommand(new TextCommand(billGroup.getBillName() + "\n", false, FontSize.S2)));
        NumberFormat simpleDecimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        for (Order order : billGroup.getOrders()) {
            String orderText = simpleDecimalFormat.format(order.getQuantity())
                    + " x " + order.getText();
            paper.appendText("\n", FontSize.S2);
            paper.append(new TextCommand(orderText, false, FontSize.S2));
            if (order.getOrderModifiers() != null) {
                for (OrderModifier orderModifier : order.getOrderModifiers()) {
                    paper.appendText("\n", FontSize.S2);
                    paper.appendText("[" + orderModifier.getName() + "]", FontSize.S2);
                }
            }
            if (order.getNote() != null && !order.getNote().isEmpty()) {
                paper.appendText("\n", FontSize.S2);
                paper.appendText("[" + order.getNote() + "]", FontSize.S2);
            }
            paper.appendText("\n", FontSize.S2);
        }

        paper.appendText("\n");
        paper.appendSeparator();
        paper.appendText("\n");
        paper.appendText("\n");
        GeneralPrint.getInstance(context).print(paper);
    }

    /**
     * Customer slip in one of two modes. With the per-order setting off, it prints a header with
     * the bill number and all items, an optional receipt QR code and one footer. With it on, each
     * order gets its own section ending in a QR code of its order id and a footer.
     */
    public static void printForCustomer(Context context, BillGroup billGroup, ReceiptId receiptId) {
        Paper paper = Paper.create();
        NumberFormat simpleDecimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        boolean printPickUpNumForOrderId = PosApplication.get().getSettingsStorage().isOrderPrintForCustomerPickUpQROrderCodeWhenCreate();
        // Records whether anything has been put on the paper yet, so a cut is appended only before
        // an order section that follows earlier content.
        boolean didPrint = false;
        if (!printPickUpNumForOrderId) {
            paper.appendText("\n");
            paper.appendText("\n");
            paper.appendText("\n");
            paper.append(new SeparatorCommand());
            paper.appendText("\n");
            paper.append(new CenterCommand(new TextCommand(context.getString(R.string.order_number_for_customer) + "\n", false, FontSize.NORMAL)));
            paper.append(new CenterCommand(new TextCommand(Integer.toString(billGroup.getBillNum()) + "\n", true, FontSize.S3)));
            paper.append(new SeparatorCommand());
            paper.appendText("\n");
            for (Order order : billGroup.getOrders()) {
                String orderText = simpleDecimalFormat.format(order.getQuantity())
                        + " x " + order.getText();
                paper.appendText("\n");
                paper.append(new TextCommand(orderText, false, FontSize.NORMAL));
                if (order.getOrderModifiers() != null) {
                    for (OrderModifier orderModifier : order.getOrderModifiers()) {
                        paper.appendText("\n");
                        paper.appendText("[" + orderModifier.getName() + "]");
                    }
                }
                if (order.getNote() != null && !order.getNote().isEmpty()) {
                    paper.appendText("\n");
                    paper.appendText("[" + order.getNote() + "]");
                }
            }
            didPrint = true;
        }

        // The receipt QR code needs both its setting and a receipt id. In per-order mode it can
        // come first, in which case the first order section starts with a cut.
        if (PosApplication.get().getSettingsStorage().isOrderPrintForCustomerPickUpQRCodeWhenCreate() && receiptId != null) {
            paper.appendText("\n");
            paper.appendQRCode(receiptId);
            paper.appendText("\n");
            didPrint = true;
        }

        if (printPickUpNumForOrderId) {
            paper.appendText("\n");
            paper.appendText("\n");
            // Example: with the receipt QR off and two orders, the first section gets no cut and
            // the second does, giving two pieces from one print job.
            for (Order order : billGroup.getOrders()) {
                if (didPrint) {
                    paper.appendCut();
                }
                paper.appendText("\n");
                paper.appendText("\n");
                String orderText = simpleDecimalFormat.format(order.getQuantity())
                        + " x " + order.getText();
                paper.appendText("\n");
                paper.append(new TextCommand(orderText, false, FontSize.NORMAL));
                if (order.getOrderModifiers() != null) {
                    for (OrderModifier orderModifier : order.getOrderModifiers()) {
                        paper.appendText("\n");
                        paper.appendText("[" + orderModifier.getName() + "]");
                    }
                }
                if (order.getNote() != null && !order.getNote().isEmpty()) {
                    paper.appendText("\n");
                    paper.appendText("[" + order.getNote() + "]");
                }

                paper.appendText("\n");
                paper.appendText("\n");
                paper.appendQRCode(order.getOrderId());
                paper.appendText("\n");
                paper.appendText("\n");
                paper.append(new CenterCommand(new TextCommand(context.getString(R.string.scan_qr_code_for_digital_receipt) + "\n", false, FontSize.NORMAL)));
                paper.append(new CenterCommand(new TextCommand("Powered by Elementary POS\n", false, FontSize.NORMAL)));
                didPrint = true;
            }
        }

        // In per-order mode each section already carries its own footer, so the shared footer is
        // added only in the other mode.
        if (!printPickUpNumForOrderId) {
            paper.appendText("\n");
            paper.appendText("\n");
            paper.appendText("\n");
            paper.append(new CenterCommand(new TextCommand(context.getString(R.string.scan_qr_code_for_digital_receipt) + "\n", false, FontSize.NORMAL)));
            paper.append(new CenterCommand(new TextCommand("Powered by Elementary POS\n", false, FontSize.NORMAL)));
            paper.appendText("\n");
        }
        GeneralPrint.getInstance(context).print(paper);
    }

    /**
     * Null or empty input neither stores nor prints anything. Otherwise the request is saved
     * first, so printLastOrders can replay exactly this request, and then printed.
     */
    public static void printOrdersWhenCreated(Context context, List<Order> orders, ReceiptId receiptId) {
        if (orders == null || orders.isEmpty()) {
            return;
        }
        storeLastPrintRequest(context, orders, receiptId);
        printOrders(context, orders, receiptId);
    }

    private static void printOrders(Context context, List<Order> orders, ReceiptId receiptId) {
        // The customer slip also needs a receipt id, while the group ticket prints whenever its
        // setting is on. Both use only the first group returned by GroupOrderUtil.groupOrders,
        // which is computed separately for each call.
        if (PosApplication.get().getSettingsStorage().isOrderPrintForCustomerWhenCreate() && receiptId != null) {
            printForCustomer(context, GroupOrderUtil.groupOrders(orders).get(0), receiptId);
        }
        if (PosApplication.get().getSettingsStorage().isOrderPrintWhenCreate()) {
            print(context, GroupOrderUtil.groupOrders(orders).get(0));
        }
    }

    /**
     * Stored shape is {"orders": [serialized orders], "receiptId": "..."}, with receiptId left out
     * when null. On a JSON error nothing is written, so any earlier stored request stays in place.
     */
    private static void storeLastPrintRequest(Context context, List<Order> orders, ReceiptId receiptId) {
        try {
            JSONArray orderArray = new JSONArray();
            for (Order order : orders) {
                orderArray.put(order.serialize());
            }
            JSONObject rootObject = new JSONObject();
            rootObject.put(LAST_PRINT_ORDERS, orderArray);
            if (receiptId != null) {
                rootObject.put(LAST_PRINT_RECEIPT_ID, receiptId.toString());
            }
            PosApplication.get().getSettingsStorage().setOrderLastPrintRequest(rootObject.toString());
        } catch (JSONException e) {
            Log.e("printOrder", "Cannot store last print request " + e.getMessage(), e);
        }
    }

    /**
     * Reprints the stored request through printOrders without storing it again. Nothing prints
     * when no request is stored, when parsing fails with a JSON or IllegalArgumentException (which
     * is logged), or when the stored order array is empty.
     */
    public static void printLastOrders(Context context) {
        String orderLastPrintRequest = PosApplication.get().getSettingsStorage().getOrderLastPrintRequest();
        if (orderLastPrintRequest == null || orderLastPrintRequest.isEmpty()) {
            return;
        }
        List<Order> orders = new ArrayList<>();
        ReceiptId receiptId = null;
        try {
            JSONObject rootObject = new JSONObject(orderLastPrintRequest);
            JSONArray jsonArray = rootObject.getJSONArray(LAST_PRINT_ORDERS);
            for (int i = 0; i < jsonArray.length(); i++) {
                orders.add(Order.deserialize(jsonArray.getJSONObject(i)));
            }
            // A missing or JSON-null receiptId leaves receiptId null, which skips the customer
            // slip in printOrders.
            if (rootObject.has(LAST_PRINT_RECEIPT_ID) && !rootObject.isNull(LAST_PRINT_RECEIPT_ID)) {
                receiptId = ReceiptId.fromString(rootObject.getString(LAST_PRINT_RECEIPT_ID));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("printOrder", "Cannot read last print request " + e.getMessage(), e);
            return;
        }
        if (orders.isEmpty()) {
            return;
        }
        printOrders(context, orders, receiptId);
    }
}
