/*
 * Row view for a single order on a bill. The constructor inflates the layout, binds the three text
 * views and the background, then calls setData once to fill them. updateTime later rewrites only
 * the time label.
 */
package com.braredex.client.order;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderModifier;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class OrderBillView extends LinearLayout {

    Order order;
    TextView orderStartTime;
    TextView orderText;
    TextView orderTime;
    ConstraintLayout background;

    public OrderBillView(Context context, Order order) {
        super(context, null);
        inflate(context, R.layout.order_view_bill, this);
        this.orderStartTime = findViewById(R.id.order_start_time);
        this.orderText = findViewById(R.id.order_text);
        this.orderTime = findViewById(R.id.order_time);
        this.background = findViewById(R.id.order_background);
        setData(order);
    }

    private void setData(Order order) {
        this.order = order;

        NumberFormat nf = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();

        String text;

        // A negative quantity marks a cancelled order and changes only the background; the text is
        // built the same way in both cases.
        if (order.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
            this.background.setBackgroundResource(R.color.cancelledOrder);
        }
        // The text is the quantity, " x ", the item text, then the note in brackets, any non-empty
        // item note appended without brackets, and then each modifier in brackets. For example,
        // quantity 2, text Soup, note hot and modifier large give "2 x Soup[hot][large]" when the
        // format prints 2 as "2".
        text = nf.format(order.getQuantity()) + " x " + order.getText();
        this.orderTime.setText(Util.formatTime(order.getTimestamp()));
        this.orderStartTime.setText(order.getTime());
        if (order.getNote() != null) {
            text += "[" + order.getNote() + "]";
        }
        if (order.getOrderId() != null) {
        Item item = PosApplication.get().getSettingsStorage().getCompany().getItemByItemId(order.getItemId());
        if(item != null && item.getNote()!=null && !item.getNote().isEmpty()) {
            text += item.getNote();
        }
        }
        for (OrderModifier mod : order.getOrderModifiers()) {
            text += "[" + mod.getName() + "]";
        }
        orderText.setText(text);
    }

    public void updateTime() {
        if (order != null)
            this.orderTime.setText(Util.formatTime(order.getTimestamp()));
    }
}
