/*
 * Shows one receipt per cursor row in the receipt list. newView inflates an empty row layout, and
 * bindView turns the row the cursor is on into a Receipt through the app's receipt storage, then
 * fills every field of the row from it. The company locale, date format and user lookup come from
 * the app-wide settings storage. Rows are recycled by the list, so each visual setting
 * (strike-through, colours, badge and status-icon visibility) is set explicitly in both branches;
 * otherwise a row would keep the look of the receipt it showed before.
 */
package com.braredex.client.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.user.User;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptStatus;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.model.SyncCreateStatus;
import com.braredex.client.receipt.model.SyncUpdateStatus;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.format.TextStyle;

public class ReceiptCursorAdapter extends CursorAdapter {

    public ReceiptCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 turn off auto-requery and content-observer registration, so the adapter never
        // reloads by itself; new data arrives only when the owning fragment hands it a new cursor
        // through changeCursor.
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself, while passing the parent
        // still lets the layout params of the root element resolve.
        return LayoutInflater.from(context).inflate(R.layout.item_receipt, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        // CursorAdapter has already moved the cursor to this row before calling bindView, so the
        // conversion reads the current position only.
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().cursorToReceipt(cursor, null);

        String buyerName = "";
        if (receipt.getBuyer() != null && !receipt.getBuyer().isEmpty()) {
            // Only the first line of the buyer text is shown, cut to 16 characters, so "Very Long
            // Company Name Ltd\nStreet 1" becomes "Very Long Compan".
            String[] nameList = receipt.getBuyer().split("\n");
            // The length check matters because a buyer made only of line breaks, such as "\n",
            // splits into an empty array once trailing empty strings are dropped.
            if (nameList.length > 0) {
                buyerName = nameList[0];
                if (buyerName.length() > 16) {
                    buyerName = buyerName.substring(0,16);
                }
            }
        }
        TextView tvName = view.findViewById(R.id.buyer);
        tvName.setText(buyerName);

        StringBuilder billNumberSb = new StringBuilder();
        // A bill number of null or 0 counts as no number, so 42 shows as "[42]" while 0 falls back
        // to the bill name, and the title is empty if that is null too.
        if (receipt.getBillNum() != null && receipt.getBillNum() != 0) {
            billNumberSb.append("[");
            billNumberSb.append(receipt.getBillNum());
            billNumberSb.append("]");
        }
        else {
            if (receipt.getBillName() != null) {
                billNumberSb.append(receipt.getBillName());
            }
        }
        TextView tvTitle = view.findViewById(R.id.billNumber);
        tvTitle.setText(billNumberSb.toString());

        TextView priceTextView = view.findViewById(R.id.price);
        priceTextView.setText(DisplayCurrencyFormat.formatAmount(receipt.getAmount()));
        // Deleted receipts get their amount struck through; the else branch clears the flag so a
        // recycled row does not keep it.
        if (receipt.getReceiptStatus() == ReceiptStatus.DELETED) {
            priceTextView.setPaintFlags(priceTextView.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            priceTextView.setPaintFlags(priceTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Only amounts below zero use the negative colour; zero counts as positive.
        if (receipt.getAmount().compareTo(BigDecimal.ZERO) < 0) {
            priceTextView.setTextColor(context.getResources().getColor(R.color.negative));
        }
        else {
            priceTextView.setTextColor(context.getResources().getColor(R.color.positive));
        }

        TextView tvDateTime = view.findViewById(R.id.dateTime);
        DayOfWeek dayOfWeek = receipt.getDateTime().getDayOfWeek();
        // The short weekday name is localised with the company country's locale and placed before
        // the date-time text produced by the settings formatter.
        tvDateTime.setText(dayOfWeek.getDisplayName(TextStyle.SHORT, settingsStorage.getCompany().getCountry().getLocale()) + " " + settingsStorage.format(receipt.getDateTime()));

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.receiptItemLayout);
        TextView tvPaymentType = (TextView) view.findViewById(R.id.cashCard);
        // The payment type supplies the label text resource, the label background colour and the
        // drawable for the whole row.
        tvPaymentType.setText(receipt.getPaymentType().getPaymentTypeResourceId());
        tvPaymentType.setBackgroundColor(context.getResources().getColor(receipt.getPaymentType().getLightColor()));
        relativeLayout.setBackground(ContextCompat.getDrawable(context, receipt.getPaymentType().getDrawable()));

        TextView tvUserName = view.findViewById(R.id.userName);
        User user = PosApplication.get().getSettingsStorage().getCompany().getUserById(receipt.getUserId());
        String userName = "";
        if (user != null) {
            userName = user.getUserName();
        }
        // A user name that is the literal text "null" is shown as blank, the same as an unknown
        // user id.
        if (userName.equals("null")) {
            userName = "";
        }
        tvUserName.setText(userName);

        TextView tvFiscalBadge = view.findViewById(R.id.fiscalBadge);
        // A null result means the receipt has no fiscal info; GONE, rather than INVISIBLE, lets
        // the badge take up no room.
        String fiscalInfo = Fiscal.getFiscalReceiptInfo(receipt);
        if (fiscalInfo != null) {
            tvFiscalBadge.setText(fiscalInfo);
            tvFiscalBadge.setVisibility(View.VISIBLE);
        }
        else {
            tvFiscalBadge.setVisibility(View.GONE);
        }
        
        ImageView iconOk = view.findViewById(R.id.iconOk);
        ImageView iconError = view.findViewById(R.id.iconError);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        SyncCreateStatus syncCreateStatus = receipt.getSyncCreateStatus();
        SyncUpdateStatus syncUpdateStatus = receipt.getSyncUpdateStatus();
        boolean isFiscalOk = Fiscal.isFiscalOk(receipt.getFiscalStatus());
        // Exactly one of the three status views is visible: the OK icon only when creation and
        // update are both synced and the fiscal status is OK, the error icon when the fiscal
        // status is fatal, and the progress bar in every other case, such as a pending sync.
        if (syncCreateStatus == SyncCreateStatus.SYNCED && syncUpdateStatus == SyncUpdateStatus.SYNCED && isFiscalOk) {
            iconOk.setVisibility(View.VISIBLE);
            iconError.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        else {
            if (Fiscal.isFiscalFatal(receipt.getFiscalStatus())) {
                iconOk.setVisibility(View.INVISIBLE);
                iconError.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                iconOk.setVisibility(View.INVISIBLE);
                iconError.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        TextView tvReceiptNumber = view.findViewById(R.id.receiptNumber);
        // Only valid receipts show their number; any other validity shows the "not assigned" text.
        if (receipt.getValidity() == ReceiptValidity.valid) {
            tvReceiptNumber.setText(receipt.getReceiptNumber());
            tvReceiptNumber.setTextColor(context.getResources().getColor(R.color.black_overlay));
        }
        else {
            tvReceiptNumber.setText(context.getResources().getText(R.string.receipt_number_not_assigned));
            tvReceiptNumber.setTextColor(context.getResources().getColor(R.color.black_overlay));
        }

    }

}
