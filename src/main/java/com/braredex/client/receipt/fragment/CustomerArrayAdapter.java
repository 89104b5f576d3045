/*
 * List adapter that renders each Customer into a newly inflated item_customer row. Each detail row
 * whose value is missing is hidden, so only the details the customer has are shown.
 */
package com.braredex.client.receipt.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braredex.client.R;
import com.braredex.client.connector.info.subject.Customer;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.receipt.generator.ReceiptGenerator;

import java.math.BigDecimal;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

public class CustomerArrayAdapter extends ArrayAdapter<Customer> {

    public CustomerArrayAdapter(@NonNull Context context, @NonNull List<Customer> objects) {
        super(context, R.layout.item_customer, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so rows start fully
        // visible and the code below only needs to hide rows, never show them again.
        View rowView = inflater.inflate(R.layout.item_customer, parent, false);

        ImageView plusIcon = rowView.findViewById(R.id.plusIcon);
        ImageView okIcon = rowView.findViewById(R.id.okIcon);
        TextView name = rowView.findViewById(R.id.name);
        LinearLayout emailRow = rowView.findViewById(R.id.emailRow);
        LinearLayout phoneRow = rowView.findViewById(R.id.phoneRow);
        LinearLayout customIdRow = rowView.findViewById(R.id.customIdRow);
        LinearLayout noteRow = rowView.findViewById(R.id.noteRow);
        LinearLayout pointsRow = rowView.findViewById(R.id.pointsRow);
        LinearLayout lastVisitRow = rowView.findViewById(R.id.lastVisitRow);
        LinearLayout lastPurchaseRow = rowView.findViewById(R.id.lastPurchaseRow);
        TextView email = rowView.findViewById(R.id.email);
        TextView phone = rowView.findViewById(R.id.phone);
        TextView customId = rowView.findViewById(R.id.customId);
        TextView note = rowView.findViewById(R.id.note);
        TextView points = rowView.findViewById(R.id.points);
        TextView lastVisit = rowView.findViewById(R.id.lastVisit);
        TextView lastPurchase = rowView.findViewById(R.id.lastPurchase);

        Customer customer = getItem(position);
        // Both icons are hidden for every row in this list.
        plusIcon.setVisibility(View.GONE);
        okIcon.setVisibility(View.GONE);
        name.setText(customer.getName());
        // A null or empty string hides the row; the same rule applies to email, phone and custom
        // id.
        if (customer.getNote() != null && !customer.getNote().isEmpty()) {
            note.setText(customer.getNote());
        } else {
            noteRow.setVisibility(View.GONE);
        }
        if (customer.getEmail() != null && !customer.getEmail().isEmpty()) {
            email.setText(customer.getEmail());
        } else {
            emailRow.setVisibility(View.GONE);
        }
        if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
            phone.setText(customer.getPhone());
        } else {
            phoneRow.setVisibility(View.GONE);
        }
        if (customer.getCustomId() != null && !customer.getCustomId().isEmpty()) {
            customId.setText(customer.getCustomId());
        } else {
            customIdRow.setVisibility(View.GONE);
        }
        // Zero or null points hide the row. Shown values drop trailing zeros in plain notation, so
        // 12.50 shows as "12.5" and 100.00 as "100", not "1E+2".
        if (customer.getLoyaltyPoints() != null && customer.getLoyaltyPoints().compareTo(BigDecimal.ZERO) != 0) {
            points.setText(customer.getLoyaltyPoints().stripTrailingZeros().toPlainString());
        } else {
            pointsRow.setVisibility(View.GONE);
        }
        if (customer.getLastVisit() != null) {
            // Counts whole calendar days between the dates, ignoring the time. A visit yesterday
            // at 23:59 gives 1, and a visit later today gives 0.
            long dayCount = ChronoUnit.DAYS.between(customer.getLastVisit().toLocalDate(), LocalDate.now());
            String visit = getContext().getString(R.string.last_visit_days_count, dayCount);
            lastVisit.setText(ReceiptGenerator.formatDate(customer.getLastVisit()) + " " + visit);
        } else {
            lastVisitRow.setVisibility(View.GONE);
        }
        // Unlike the points, an amount of zero is still shown; only null hides the row.
        if (customer.getLastAmount() != null) {
            lastPurchase.setText(DisplayCurrencyFormat.formatAmount(customer.getLastAmount()));
        } else {
            lastPurchaseRow.setVisibility(View.GONE);
        }
        return rowView;
    }
}
