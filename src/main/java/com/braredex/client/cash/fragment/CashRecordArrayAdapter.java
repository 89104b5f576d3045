/*
 * Turns each CashRecord into one list row. The row shows a sync status marker, the weekday and
 * date, the user's name, a signed and coloured amount, the note and the shift code. The weekday
 * name uses the locale of the company's country, and the user name is looked up by id in the
 * company settings. The row layout is inflated anew on every getView call.
 */
package com.braredex.client.cash.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.cash.CashRecord;
import com.braredex.client.dialog.CashUtil;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.util.List;

import org.threeten.bp.format.TextStyle;

public class CashRecordArrayAdapter extends ArrayAdapter<CashRecord> {

    public CashRecordArrayAdapter(Context context, List<CashRecord> array) {
        // The given list backs the adapter, and getItem(position) reads records from it.
        super(context, R.layout.item_cash_record, array);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with parent for layout params only and is not attached; the ListView
        // adds it itself.
        View rowView = inflater.inflate(R.layout.item_cash_record, parent, false);
        final SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        TextView dateTime = rowView.findViewById(R.id.dateTime);
        TextView userName = rowView.findViewById(R.id.userName);
        TextView amount = rowView.findViewById(R.id.amount);
        TextView note = rowView.findViewById(R.id.note);
        TextView shiftCode = rowView.findViewById(R.id.shiftCode);

        ImageView iconOk = rowView.findViewById(R.id.iconOk);
        ImageView iconError = rowView.findViewById(R.id.iconError);
        ProgressBar progressBar = rowView.findViewById(R.id.progressBar);

        final CashRecord cashRecord = getItem(position);

        // hide all icons
        iconOk.setVisibility(View.GONE);
        iconError.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Since all three markers were hidden first, at most one is visible. SYNCED shows the
        // tick, ERROR the error icon and SYNC_REQUIRED the spinner; any other status shows none.
        switch (cashRecord.getSyncCreateStatus()) {
            case SYNCED:
                iconOk.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                iconError.setVisibility(View.VISIBLE);
                break;
            case SYNC_REQUIRED:
                progressBar.setVisibility(View.VISIBLE);
                break;
            default: // do nothing
                break;
        }

        StringBuilder sb = new StringBuilder();
        // The text is a short weekday name in the company country's locale, a space, and then the
        // date as formatted by the settings storage.
        sb.append(cashRecord.getDate().getDayOfWeek().
                getDisplayName(TextStyle.SHORT, settingsStorage.getCompany().getCountry().getLocale())
        );
        sb.append(" ");
        sb.append(settingsStorage.format(cashRecord.getDate()));
        dateTime.setText(sb.toString());

        // The user returned for the record's user id is used directly; only a null user name is
        // replaced with an empty string.
        String userNameString = settingsStorage.getCompany().getUserById(cashRecord.getUserId()).getUserName();
        if (userNameString == null) {
            userNameString = "";
        }
        userName.setText(userNameString);

        // positive amount gets a plus sign
        String amountText = CashUtil.formatAmount(cashRecord.getAmount(), cashRecord.getCurrency());
        // Only a positive amount gets a plus sign and the positive colour, and a negative amount
        // gets the negative colour. Zero keeps the layout's default colour and no sign. Example:
        // an amount of 25 shows as "+" followed by formatAmount's text for 25.
        if (cashRecord.getAmount().compareTo(BigDecimal.ZERO) < 0) {
            amount.setTextColor(getContext().getResources().getColor(R.color.negative));
        } else if (cashRecord.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            amountText = "+" + amountText;
            amount.setTextColor(getContext().getResources().getColor(R.color.positive));
        }
        amount.setText(amountText);

        // Note and shift code are shown exactly as stored on the record.
        note.setText(cashRecord.getNote());

        shiftCode.setText(cashRecord.getShiftCode());

        return rowView;
    }

}
