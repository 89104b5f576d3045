/*
 * Renders one order as a card. The constructor picks one of four layouts from the order's state
 * and bill, binds the widgets, trims them for compact or delete-hidden use, and passes the order
 * to setData. setData fills the texts, notes, color and modifier tags and wires the action
 * buttons. Each action button checks Right.orders, asks the connector service to move the order to
 * a new OrderState, and on success hides itself and posts an orderNotify event. updateTime later
 * redraws only the time text.
 */
package com.braredex.client.order;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderModifier;
import com.braredex.client.connector.info.order.OrderState;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.selector.SelectorFragment;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;

public class OrderView extends LinearLayout {
    TextView billName;
    TextView userName;
    TextView orderText;
    TextView orderTime;
    Button finishButton;
    Button upButton;
    Button deliverButton;
    Button deleteButton;
    TextView billTemporaryNum;
    TextView orderNote;
    TextView orderItemNote;
    LinearLayout modifiersLayout;
    Order order;
    ConstraintLayout background;

    /**
     * The plain layout is used only for a non-temporary bill whose number is 0. Anything else gets
     * the _tb variant, for example a temporary bill or a bill numbered 7.
     */
    public OrderView(Context context, Order order, boolean compact, boolean deleteHidden) {
        super(context, null);
        if (order.getOrderState() == OrderState.finished) {
            if (order.getBillType() != BillType.temporary && order.getBillNum() == 0)
                inflate(context, R.layout.order_view_finished, this);
            else
                inflate(context, R.layout.order_view_finished_tb, this);
        } else {
            if (order.getBillType() != BillType.temporary && order.getBillNum() == 0)
                inflate(context, R.layout.order_view_active, this);
            else
                inflate(context, R.layout.order_view_active_tb, this);
        }
        billName = findViewById(R.id.bill_name);
        userName = findViewById(R.id.user_name);
        orderText = findViewById(R.id.order_text);
        orderTime = findViewById(R.id.order_time);
        // The four buttons and billTemporaryNum can be absent from a layout and are null-checked
        // wherever they are used. The other views are used without checks, so all four layouts
        // must contain them.
        finishButton = findViewById(R.id.button_finish);
        upButton = findViewById(R.id.button_up);
        deliverButton = findViewById(R.id.button_deliver);
        deleteButton = findViewById(R.id.button_delete);
        billTemporaryNum = findViewById(R.id.billTemporaryNum);
        orderNote = findViewById(R.id.order_note);
        orderItemNote = findViewById(R.id.order_item_note);
        modifiersLayout = findViewById(R.id.modifiersLayout);
        background = findViewById(R.id.order_background);

        // Compact mode keeps the header, time and bill number. It hides the text, user, notes,
        // modifiers and every action button.
        if (compact) {
            orderText.setVisibility(GONE);
            userName.setVisibility(GONE);
            orderNote.setVisibility(GONE);
            orderItemNote.setVisibility(GONE);
            modifiersLayout.setVisibility(GONE);
            if (finishButton != null)
                finishButton.setVisibility(GONE);
            if (upButton != null)
                upButton.setVisibility(GONE);
            if (deliverButton != null)
                deliverButton.setVisibility(GONE);
            if (deleteButton != null)
                deleteButton.setVisibility(GONE);
        }
        // This runs after the compact block, so deleteHidden alone decides the delete button. With
        // deleteHidden false, the button is shown again even in compact mode.
        if (deleteHidden) {
            if (deleteButton != null)
                deleteButton.setVisibility(GONE);
        } else {
            if (deleteButton != null)
                deleteButton.setVisibility(VISIBLE);
        }
        setData(order);
    }

    /**
     * Keeps the order for the click handlers and updateTime, then fills every view from it. It is
     * called only from the constructor, so nothing is reset for a second order; the cancelled
     * background, for example, is never cleared.
     */
    private void setData(Order order) {
        this.order = order;
        // The header shows order number, then bill name: order 12 on bill "Bar" gives "#12 Bar".
        billName.setText("#" + order.getOrderNum() + " " + order.getBillName());
        userName.setText(order.getCreateUserName());

        NumberFormat format = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();

        // A negative quantity gets the cancelledOrder background. Zero or positive keeps the
        // layout's own background.
        if(order.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
            background.setBackgroundResource(R.color.cancelledOrder);
        }

        String orderT = format.format(order.getQuantity()) + " x " + order.getText();
        orderText.setText(orderT);
        orderTime.setText(Util.formatTime(order.getTimestamp()));

        if (order.getNote() != null) {
            orderNote.setText("[" + order.getNote() + "]");
            orderNote.setVisibility(View.VISIBLE);
        } else {
            orderNote.setText("");
            orderNote.setVisibility(View.GONE);
        }

        // Hidden first, so it appears only when the order has an id and the item found by itemId
        // has a non-empty note. A missing item or a blank note keeps it hidden.
        orderItemNote.setVisibility(View.GONE);
        if (order.getOrderId() != null) {
            Item item = PosApplication.get().getSettingsStorage().getCompany().getItemByItemId(order.getItemId());
            if (item != null && item.getNote() != null && !item.getNote().isEmpty()) {
                orderItemNote.setText(item.getNote());
                orderItemNote.setVisibility(View.VISIBLE);
            }
        }

        Integer color = order.getColor();
        if (color != null)
            SelectorFragment.setViewColor(orderText, color);

        Resources res = getResources();
        // getDimension returns pixels, which is why the text size is applied with COMPLEX_UNIT_PX.
        // The same spacing is used both as the vertical margin and as the inner padding of each
        // tag.
        int padding = (int)res.getDimension(R.dimen.order_modifier_spacing);
        float textSize = res.getDimension(R.dimen.order_modifier_text_size);

        // Cleared before adding one bracketed, colored tag per modifier, so the list always
        // matches the order's modifiers.
        modifiersLayout.removeAllViews();
        for (OrderModifier modifier : order.getOrderModifiers()) {
            TextView textView = new TextView(getContext());
            textView.setText("[" + modifier.getName() + "]");
            SelectorFragment.setViewColor(textView, modifier.getColor());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding, 0, padding);
            textView.setPadding(padding, padding, padding, padding);
            textView.setLayoutParams(layoutParams);
            modifiersLayout.addView(textView);
        }

        // Finish, deliver and up share one pattern. Without Right.orders, only a toast appears.
        // Otherwise the button is disabled while the request runs, hidden on success with an
        // orderNotify event, and enabled again on error.
        if (finishButton != null) {
            finishButton.setOnClickListener(v -> {
                if(!RightUtil.testRight(Right.orders)) {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                } else {
                    finishButton.setEnabled(false);
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    PosApplication.get().getConnectorService().setOrderState(apiKey, order.getOrderId(), OrderState.finished,
                            () -> {
                                finishButton.setVisibility(View.GONE);
                                sendOrderChanged();
                            },
                            error -> finishButton.setEnabled(true));
                }
            });
        }

        if (deliverButton != null) {
            deliverButton.setOnClickListener(v -> {
                if(!RightUtil.testRight(Right.orders)) {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                } else {
                    deliverButton.setEnabled(false);
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    // Deliver sends OrderState.deleted, the same state as the delete button, but
                    // without a confirmation dialog.
                    PosApplication.get().getConnectorService().setOrderState(apiKey, order.getOrderId(), OrderState.deleted,
                            () -> {
                                deliverButton.setVisibility(View.GONE);
                                sendOrderChanged();
                            },
                            error -> deliverButton.setEnabled(true));
                }
            });
        }

        if (upButton != null) {
            upButton.setOnClickListener(v -> {
                if(!RightUtil.testRight(Right.orders)) {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                } else {
                    upButton.setEnabled(false);
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    // Up moves the order back to OrderState.created.
                    PosApplication.get().getConnectorService().setOrderState(apiKey, order.getOrderId(), OrderState.created,
                            () -> {
                                upButton.setVisibility(View.GONE);
                                sendOrderChanged();
                            },
                            error -> upButton.setEnabled(true));
                }
            });
        }

        // Unlike the other buttons, a user without Right.orders gets no toast; the tap does
        // nothing. With the right, the request is sent only after the user confirms, and choosing
        // no sends nothing.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(v -> {
                if(RightUtil.testRight(Right.orders)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getResources().getString(R.string.order_delete_confirm));
                    builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                        deleteButton.setEnabled(false);
                        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                        PosApplication.get().getConnectorService().setOrderState(apiKey, order.getOrderId(), OrderState.deleted,
                                () -> {
                                    deleteButton.setVisibility(View.GONE);
                                    sendOrderChanged();
                                },
                                error -> deleteButton.setEnabled(true));
                    });
                    builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> {});

                    builder.show();
                }
            });
        }

        if (billTemporaryNum != null)
            billTemporaryNum.setText(Integer.toString(order.getBillNum()));
    }

    /**
     * Posts a new orderNotify Event on the default EventBus after each successful state change.
     */
    private void sendOrderChanged() {
        EventBus.getDefault().post(new Event(EventType.orderNotify));
    }

    /**
     * Redraws only the time, from the unchanged timestamp, with the same Util.formatTime call as
     * setData. The null check matters only before setData has run.
     */
    public void updateTime() {
        if (order != null)
            orderTime.setText(Util.formatTime(order.getTimestamp()));
    }
}
