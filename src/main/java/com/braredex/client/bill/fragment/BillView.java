/*
 * A bill tile: a LinearLayout that inflates the bill_view layout into itself and offers setters
 * that fill or hide its text fields. It also carries the bill id and timestamp, which click
 * handlers read back to load the bill.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braredex.client.R;
import com.braredex.client.bill.model.BillId;

public class BillView extends LinearLayout {

    TextView billName;
    TextView billTotal;
    TextView billType;
    TextView billCustomer;
    TextView billTemporaryNum;
    TextView billPermanentNum;
    BillId billId;
    long timestamp;
    
    public BillView(Context context) {
        this(context, null);
    }
    
    /**
     * Inflating with this view as root attaches the layout's children directly, so the
     * findViewById calls below find them.
     */
    public BillView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.bill_view, this);

        billName = this.findViewById(R.id.bill_name);
        billTotal = this.findViewById(R.id.bill_total);
        billType = this.findViewById(R.id.bill_type);
        billCustomer = this.findViewById(R.id.bill_customer);
        billTemporaryNum = this.findViewById(R.id.billTemporaryNum);
        billPermanentNum = this.findViewById(R.id.billPermanentNum);
    }

    /**
     * A null name hides the field instead of showing empty text.
     */
    public void setName(String name) {
        if (name != null) {
            billName.setText(name);
            billName.setVisibility(VISIBLE);
        } else {
            billName.setVisibility(GONE);
        }
    }

    public void setBillTotal(String total) {
        billTotal.setText(total);
    }

    public void setBillType(String type) {
        billType.setText(type);
    }

    /**
     * Only the first line of a multi-line customer name is shown, trimmed; for example 'Acme
     * Ltd\nMain St' shows 'Acme Ltd'. A string of only newlines splits into an empty array and
     * hides the field. An empty string splits into one empty part and shows empty text.
     */
    public void setBillCustomer(String customer) {
        if (customer != null) {
            String[] customerRows = customer.split("\n");
            if (customerRows.length > 0) {
                billCustomer.setText(customerRows[0].trim());
                billCustomer.setVisibility(VISIBLE);
            } else {
                billCustomer.setVisibility(GONE);
            }
        } else {
            billCustomer.setVisibility(GONE);
        }
    }

    public BillId getBillId() {
        return billId;
    }

    public void setBillId(BillId billId) {
        this.billId = billId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Both number fields are hidden first, so at most one is visible, and a null number leaves
     * both hidden; the flag picks the temporary or the permanent field.
     */
    public void setBillNum(Integer number, boolean temporary) {
        billTemporaryNum.setVisibility(GONE);
        billPermanentNum.setVisibility(GONE);

        if (number != null) {
            if (temporary) {
                billTemporaryNum.setText(Integer.toString(number));
                billTemporaryNum.setVisibility(VISIBLE);
            } else {
                billPermanentNum.setText(Integer.toString(number));  
                billPermanentNum.setVisibility(VISIBLE);
            }
        }
    }
}
