/*
 * Renders one card for a bill's group of orders and lets staff move the whole group between order
 * states. The constructor picks a finished or active layout from the group's state, binds the
 * views, and hands the group to setData. setData fills the texts and wires each action button the
 * inflated layout contains. Every button acts on the same list of order ids through the connector
 * service's setOrderStates. On success a button hides itself and posts an orderNotify event on the
 * default EventBus.
 */
package com.braredex.client.order;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderId;
import com.braredex.client.connector.info.order.OrderModifier;
import com.braredex.client.connector.info.order.OrderState;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OrderViewGrouped extends LinearLayout {
    TextView billName;
    TextView userName;
    TextView orderText;
    TextView orderCancelledText;
    TextView orderTime;
    Button finishButton;
    Button upButton;
    Button deliverButton;
    Button deleteButton;
    TextView billTemporaryNum;
    TextView orderCustomer;
    /**
     * Earliest-created order of the group; its creator and timestamp stand for the whole card, and
     * updateTime reads it again.
     */
    Order firstOrder;
    BillGroup billGroup;

    /**
     * Every action button is null-checked, so a layout may leave any of them out; hideDeleteButton
     * only matters when a delete button exists.
     */
    public OrderViewGrouped(Context context, BillGroup billGroup, boolean hideDeleteButton) {
        super(context, null);
        // Only a group whose state is finished gets the finished layout; any other state, such as
        // created or deleted, uses the active one.
        if (billGroup.getOrderState() == OrderState.finished) {
            inflate(context, R.layout.order_view_grouped_finished, this);
        } else {
            inflate(context, R.layout.order_view_grouped_active, this);
        }
        billName = findViewById(R.id.bill_name);
        userName = findViewById(R.id.user_name);
        orderText = findViewById(R.id.order_text);
        orderCancelledText = findViewById(R.id.order_text_cancelled);
        orderTime = findViewById(R.id.order_time);
        finishButton = findViewById(R.id.button_finish);
        upButton = findViewById(R.id.button_up);
        deliverButton = findViewById(R.id.button_deliver);
        deleteButton = findViewById(R.id.button_delete);
        billTemporaryNum = findViewById(R.id.billTemporaryNum);
        orderCustomer = findViewById(R.id.order_customer);
        if (hideDeleteButton && deleteButton != null) {
            deleteButton.setVisibility(GONE);
        }
        else if (deleteButton != null) {
            deleteButton.setVisibility(VISIBLE);
        }
        // setData writes into the views found above, so it must run after the findViewById calls.
        setData(billGroup);
    }

    private void setData(BillGroup billGroup) {
        this.billGroup = billGroup;
        // get(0) throws on an empty group, so callers must pass at least one order. The loop keeps
        // the smallest timestamp with a strict comparison, so on a tie the order listed first
        // wins. For example, timestamps 500, 300, 300 select the second order.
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
        // With no customer name the row is set to GONE, so it takes no space.
        if (billGroup.getCustomerName() != null) {
            orderCustomer.setText(billGroup.getCustomerName());
            orderCustomer.setVisibility(VISIBLE);
        }
        else {
            orderCustomer.setVisibility(GONE);
        }

        // Orders are split by quantity sign: zero or positive lines go to the main text, negative
        // ones to the cancelled text, which is hidden when empty.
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

        // The ids are collected once and captured by all button listeners, so a click acts on the
        // group as it was when setData ran.
        List<OrderId> orderIds = new ArrayList<>();
        for (Order order : billGroup.getOrders()) {
            orderIds.add(order.getOrderId());
        }

        if (finishButton != null) {
            // Each action checks the orders right, then disables its button so a second tap cannot
            // send a second request. It hides the button on success, or enables it again on error
            // so the user can retry.
            finishButton.setOnClickListener(view -> {
                if (RightUtil.testRight(Right.orders)) {
                    finishButton.setEnabled(false);
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    PosApplication.get().getConnectorService().setOrderStates(apiKey, orderIds, OrderState.finished,
                            () -> {
                                finishButton.setVisibility(GONE);
                                sendOrderChanged();
                            }, errorCode -> {
                                finishButton.setEnabled(true);
                            }
                    );
                }
                else {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (deliverButton != null) {
            deliverButton.setOnClickListener(view -> {
                if (RightUtil.testRight(Right.orders)) {
                    deliverButton.setEnabled(false);
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    // Deliver sends the deleted state, the same target as the delete button, but
                    // without asking for confirmation.
                    PosApplication.get().getConnectorService().setOrderStates(apiKey, orderIds, OrderState.deleted,
                            () -> {
                                deliverButton.setVisibility(GONE);
                                sendOrderChanged();
                            }, errorCode -> {
                                deliverButton.setEnabled(true);
                            }
                    );
                }
                else {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (upButton != null) {
            upButton.setOnClickListener(view -> {
                if (RightUtil.testRight(Right.orders)) {
                    upButton.setEnabled(false);
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    // The up button moves the group back to created.
                    PosApplication.get().getConnectorService().setOrderStates(apiKey, orderIds, OrderState.created,
                            () -> {
                                upButton.setVisibility(GONE);
                                sendOrderChanged();
                            },
                            errorCode -> {
                                upButton.setEnabled(true);
                            }
                    );
                }
                else {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Delete asks for confirmation first and disables the button only once Yes is pressed; No
        // just closes the dialog. Without the orders right the click has no effect.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(view -> {
                if (RightUtil.testRight(Right.orders)) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                    builder2.setMessage(getResources().getString(R.string.order_delete_confirm));
                    builder2.setPositiveButton(R.string.dialog_yes, (dialog1, which) -> {
                        deleteButton.setEnabled(false);
                        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                        PosApplication.get().getConnectorService().setOrderStates(apiKey, orderIds, OrderState.deleted,
                                () -> {
                                    deleteButton.setVisibility(GONE);
                                    sendOrderChanged();
                                },
                                errorCode -> {
                                    deleteButton.setEnabled(true);
                                }
                        );
                    });
                    builder2.setNegativeButton(R.string.dialog_no, (dialog1, which) -> {});
                    builder2.show();
                }
            });
        }

        // INVISIBLE rather than GONE keeps the number's space in the row. The number is hidden
        // only for a non-temporary bill numbered 0; a temporary bill always shows it, even as "0".
        if (billGroup.getBillType() != BillType.temporary && billGroup.getBillNum() == 0) {
            billTemporaryNum.setVisibility(View.INVISIBLE);
        }
        else {
            billTemporaryNum.setVisibility(View.VISIBLE);
            billTemporaryNum.setText(Integer.toString(billGroup.getBillNum()));
        }
    }

    /**
     * Posted after every successful state change for orderNotify subscribers; this view does not
     * rebuild its own content.
     */
    private void sendOrderChanged() {
        EventBus.getDefault().post(new Event(EventType.orderNotify));
    }

    /**
     * Re-formats the stored earliest timestamp, so callers can refresh the time text without
     * rebuilding the card.
     */
    public void updateTime() {
        if (firstOrder != null) {
            orderTime.setText(Util.formatTime(firstOrder.getTimestamp()));
        }
    }

    /**
     * Builds the text for either the cancelled (negative quantity) or the remaining orders in list
     * order, and returns an empty string when none match.
     */
    private String getContent(boolean cancelled) {
        NumberFormat simpleDecimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        StringBuilder contentBuilder = new StringBuilder();
        for (Order order : billGroup.getOrders()) {
            // && binds tighter than ||, so this reads as (cancelled and negative) or (not
            // cancelled and zero or positive).
            if (cancelled && order.getQuantity().compareTo(BigDecimal.ZERO) < 0
                    || !cancelled && order.getQuantity().compareTo(BigDecimal.ZERO) >= 0) {
                // %3s right-aligns the formatted quantity in three characters without cutting
                // longer values, e.g. 2 becomes "  2" and the line "  2 x Soup". Modifiers and a
                // non-null note follow on lines indented by six spaces, each in brackets.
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
