/*
 * Shows a read-only card for a bill's group of orders in a pickup layout, with no action buttons.
 * The constructor inflates one fixed layout and picks a background from the station flag and the
 * order state. setData then fills in the bill name, the earliest order's creator and time, the
 * customer, the bill number and the normal and cancelled item texts.
 */
package com.braredex.client.order;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderId;
import com.braredex.client.connector.info.order.OrderModifier;
import com.braredex.client.connector.info.order.OrderState;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderViewGroupedPickup extends LinearLayout {
    TextView billName;
    TextView userName;
    TextView orderText;
    TextView orderCancelledText;
    TextView orderTime;
    TextView billTemporaryNum;
    TextView orderCustomer;
    Order firstOrder;
    BillGroup billGroup;
    /**
     * Root area whose background drawable marks the card's status.
     */
    View background;

    public OrderViewGroupedPickup(Context context, BillGroup billGroup, OrderState orderState, boolean otherStation) {
        super(context, null);
        inflate(context, R.layout.order_view_grouped_qr_pickup, this);
        billName = findViewById(R.id.bill_name);
        userName = findViewById(R.id.user_name);
        orderText = findViewById(R.id.order_text);
        orderCancelledText = findViewById(R.id.order_text_cancelled);
        orderTime = findViewById(R.id.order_time);
        billTemporaryNum = findViewById(R.id.billTemporaryNum);
        orderCustomer = findViewById(R.id.order_customer);
        background = findViewById(R.id.order_background);
        // otherStation is checked first, so it wins even for a deleted state. Of the remaining
        // cases only deleted gets the delivered background; every other state gets the ok one.
        if (otherStation) {
            changeBackground(R.drawable.qr_pickup_other_station);
        }
        else if (orderState == OrderState.deleted) {
            changeBackground(R.drawable.qr_pickup_delivered);
        }
        else {
            changeBackground(R.drawable.qr_pickup_ok);
        }
        setData(billGroup);
    }

    private void changeBackground(int drawableId) {
        background.setBackgroundResource(drawableId);
    }

    private void setData(BillGroup billGroup) {
        this.billGroup = billGroup;
        // The group must hold at least one order. The earliest timestamp picks the order whose
        // creator and time are shown, and on a tie the order listed first wins.
        firstOrder = billGroup.getOrders().get(0);
        long firstTimestamp = firstOrder.getTimestamp();
        for (Order order : billGroup.getOrders()) {
            if (order.getTimestamp() < firstTimestamp) {
                firstTimestamp = order.getTimestamp();
                firstOrder = order;
            }
        }

        billName.setText(billGroup.getBillName());
        userName.setText(firstOrder.getCreateUserName());
        if (billGroup.getCustomerName() != null) {
            orderCustomer.setText(billGroup.getCustomerName());
            orderCustomer.setVisibility(VISIBLE);
        }
        else {
            orderCustomer.setVisibility(GONE);
        }

        // Zero or positive quantities form the main text; negative ones go to the cancelled text,
        // which is hidden when empty.
        orderText.setText(getContent(false));
        String cancelledText = getContent(true);
        if (!cancelledText.isEmpty()) {
            orderCancelledText.setText(cancelledText);
            orderCancelledText.setVisibility(VISIBLE);
        }
        else {
            orderCancelledText.setVisibility(GONE);
        }
        orderTime.setText(Util.formatTime(firstOrder.getTimestamp()));

        List<OrderId> orderIds = new ArrayList<>();
        for (Order order : billGroup.getOrders()) {
            orderIds.add(order.getOrderId());
        }

        // The number keeps its space and is hidden only for a non-temporary bill numbered 0.
        if (billGroup.getBillType() != BillType.temporary && billGroup.getBillNum() == 0) {
            billTemporaryNum.setVisibility(View.INVISIBLE);
        }
        else {
            billTemporaryNum.setVisibility(View.VISIBLE);
            billTemporaryNum.setText(Integer.toString(billGroup.getBillNum()));
        }
    }

    private String getContent(boolean cancelled) {
        NumberFormat simpleDecimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        StringBuilder contentBuilder = new StringBuilder();
        for (Order order : billGroup.getOrders()) {
            // Selects (cancelled and negative) or (not cancelled and zero or positive), since &&
            // binds tighter than ||.
            if (cancelled && order.getQuantity().compareTo(BigDecimal.ZERO) < 0
                    || !cancelled && order.getQuantity().compareTo(BigDecimal.ZERO) >= 0) {
                // The quantity is padded to three characters, e.g. 1 gives "  1 x ". Modifiers and
                // a non-null note follow on indented, bracketed lines.
                contentBuilder.append(String.format("%3s", simpleDecimalFormat.format(order.getQuantity())));
                contentBuilder.append(" x ").append(order.getText());
                for (OrderModifier orderModifier : order.getOrderModifiers()) {
                    contentBuilder.append("\n      [").append(orderModifier.getName()).append("]");
                }
                if (order.getNote() != null) {
                    contentBuilder.append("\n      [").append(order.getNote()).append("]");
                }
                contentBuilder.append("\n");
            }
        }
        return contentBuilder.toString();
    }
}
