/*
 * Shows each bill in a list as one row with its name and its total, where the total is formatted
 * with the currency format from the application's settings storage.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;

import java.text.NumberFormat;
import java.util.List;

public class BillAdapter extends ArrayAdapter<Bill> {

    public BillAdapter(Context context, List<Bill> items) {
        super(context, R.layout.item_bill, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.item_bill, parent, false);
        // The format is read from settings on every row, so a changed currency setting shows up
        // the next time rows are drawn.
        NumberFormat currencyFormat = PosApplication.get().getSettingsStorage().getCurrencyFormat();
        TextView nameText = mView.findViewById(R.id.billName);
        TextView totalText = mView.findViewById(R.id.billAmount);
        // The position comes from the list view, so the item is taken from the list handed to the
        // constructor.
        Bill bill = this.getItem(position);
        nameText.setText(bill.getName());
        totalText.setText(currencyFormat.format(bill.getTotal()));
        return mView;
    }

}
