/*
 * Renders one row per card transaction of a receipt in the payment screen's list and lets the user
 * print from a row. getView inflates a fresh row on each call and fills it from the transaction's
 * stored SumUp JSON when that JSON parses. Otherwise it falls back to the stored status code,
 * hides the detail rows and disables printing. The print button prints the full receipt for a
 * successful transaction, or a slip from TransactionReceiptGenerator for any other status. The
 * fragment fills the adapter through clear and add.
 */
package com.braredex.client.sumup.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.PrintUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.generator.ReceiptPrint;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.SumUpTransactionStatus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionArrayAdapter extends ArrayAdapter<CardTransaction> {
    private final Context context;
    /**
     * Receipt the listed transactions belong to; used to print the receipt and to count prints.
     */
    private final ReceiptId receiptId;

    public TransactionArrayAdapter(Context context, ReceiptId receiptId) {
        // The resource id -1 is never inflated by ArrayAdapter because getView is overridden and
        // inflates its own layout.
        super(context, -1, new ArrayList<>());
        this.context = context;
        this.receiptId = receiptId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call inflates a new row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_transaction, parent, false);

        final CardTransaction transaction = getItem(position);

        ImageView iconOk = rowView.findViewById(R.id.transactionIconOk);
        ImageView iconError = rowView.findViewById(R.id.transactionIconError);
        ProgressBar progressBar = rowView.findViewById(R.id.transactionProgressTransaction);

        TextView statusView = rowView.findViewById(R.id.transactionStatus);

        TextView amountView = rowView.findViewById(R.id.transactionAmount);
        TableRow amountRow = rowView.findViewById(R.id.transactionAmountRow);

        TextView dateView = rowView.findViewById(R.id.transactionDate);

        TextView codeView = rowView.findViewById(R.id.transactionCode);
        TableRow codeRow = rowView.findViewById(R.id.transactionCodeRow);

        TextView cardTypeView = rowView.findViewById(R.id.transactionCardType);
        TableRow cardTypeRow = rowView.findViewById(R.id.transactionCardTypeRow);

        TextView cardNumberView = rowView.findViewById(R.id.transactionCardNumber);
        TableRow cardNumberRow = rowView.findViewById(R.id.transactionCardNumberRow);

        TextView pinInfo = rowView.findViewById(R.id.transactionPINInfo);
        TableRow pinInfoRow = rowView.findViewById(R.id.transactionPINInfoRow);

        TextView merchantCodeView = rowView.findViewById(R.id.transactionMerchantCode);
        TableRow merchantCodeRow = rowView.findViewById(R.id.transactionMerchantCodeRow);

        Button printButton = rowView.findViewById(R.id.transactionPrintButton);

        // Stays true when the transaction has no usable JSON data yet
        boolean transactionReady = true;

        // A parsed record fills every field; a JSON parse failure leaves transactionReady true, so
        // the status-code branch below draws the row.
        if (transaction.getJsonData() != null) {
            try {
                TransactionRecord transactionRecord = TransactionRecord.fromJson(new JSONObject(transaction.getJsonData()));
                progressBar.setVisibility(View.INVISIBLE);
                // Only FAILED shows the error icon; any other simple status, including CANCELLED,
                // REFUNDED or NONE, shows the OK icon.
                if (transactionRecord.getSimpleStatus() == SimpleStatus.FAILED) {
                    iconError.setVisibility(View.VISIBLE);
                    iconOk.setVisibility(View.INVISIBLE);
                } else {
                    iconError.setVisibility(View.INVISIBLE);
                    iconOk.setVisibility(View.VISIBLE);
                }

                statusView.setText(transactionRecord.getSimpleStatusText(getContext()));

                amountRow.setVisibility(View.VISIBLE);
                amountView.setText(transactionRecord.getAmmount().toPlainString() + " " + transactionRecord.getCurrency());

                // The record's own time is preferred, and the local creation time is the fallback.
                if (transactionRecord.getDateTime() != null) {
                    dateView.setText(PosApplication.get().getSettingsStorage().format(transactionRecord.getDateTime()));
                } else {
                    dateView.setText(PosApplication.get().getSettingsStorage().format(transaction.getCreated()));
                }

                codeRow.setVisibility(View.VISIBLE);
                codeView.setText(transactionRecord.getTransactionCode());

                if (transactionRecord.getCardType() == null || transactionRecord.getCardType().isEmpty()) {
                    cardTypeRow.setVisibility(View.GONE);
                } else {
                    cardTypeRow.setVisibility(View.VISIBLE);
                    cardTypeView.setText(transactionRecord.getCardType());
                }

                if (transactionRecord.getCardNumberLastDigits() == null || transactionRecord.getCardNumberLastDigits().isEmpty()) {
                    cardNumberRow.setVisibility(View.GONE);
                } else {
                    // Only the last digits are stored, so the card number is shown masked behind
                    // an XXX- prefix.
                    cardNumberView.setText("XXX-" + transactionRecord.getCardNumberLastDigits());
                    cardNumberRow.setVisibility(View.VISIBLE);
                }

                if (transactionRecord.isPinEntered()) {
                    pinInfo.setText("PIN zad\u00e1n");
                    pinInfoRow.setVisibility(View.VISIBLE);
                } else {
                    pinInfoRow.setVisibility(View.GONE);
                }

                if (transactionRecord.getMerchantCode() != null ) {
                    merchantCodeView.setText(transactionRecord.getMerchantCode());
                    merchantCodeRow.setVisibility(View.VISIBLE);
                } else {
                    merchantCodeRow.setVisibility(View.GONE);
                }

                printButton.setEnabled(true);
                transactionReady = false;

            } catch (JSONException e) {

            }
        }

        // Without a usable record, the icons follow the stored SumUp status code. FAILED shows the
        // error icon, while SUCCESS and OTHER show a spinner with waiting or unknown text until
        // the fragment fetches the record.
        if (transactionReady) {
            iconOk.setVisibility(View.INVISIBLE);

            SumUpTransactionStatus status = SumUpTransactionStatus.fromSumUpApiValue(transaction.getStatus());

            if (status == SumUpTransactionStatus.FAILED) {
                iconError.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                statusView.setText(R.string.sumup_state_failed);
            }

            if (status == SumUpTransactionStatus.OTHER) {
                iconError.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusView.setText(R.string.sumup_state_unknown);
            }

            if (status == SumUpTransactionStatus.SUCCESS) {
                iconError.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusView.setText(R.string.sumup_state_waiting);
            }

            // Detail rows are hidden and printing is disabled because there is no record to show
            // or print.
            amountRow.setVisibility(View.GONE);

            dateView.setText(PosApplication.get().getSettingsStorage().format(transaction.getCreated()));

            codeRow.setVisibility(View.GONE);
            cardTypeRow.setVisibility(View.GONE);
            cardNumberRow.setVisibility(View.GONE);
            pinInfoRow.setVisibility(View.GONE);
            merchantCodeRow.setVisibility(View.GONE);

            printButton.setEnabled(false);
        }

        // The listener is set on every row, but the button is enabled only when the JSON parsed; a
        // parse failure on click prints nothing.
        printButton.setOnClickListener(v -> {


            try {
                TransactionRecord transactionRecord = TransactionRecord.fromJson(new JSONObject(transaction.getJsonData()));

                Paper paper;
                // A successful payment prints the whole receipt; any other status prints only the
                // transaction details on fresh paper, after a leading newline.
                if (transactionRecord.getSimpleStatus() == SimpleStatus.SUCCESSFUL) {
                    paper = ReceiptPrint.generateReceiptPaper(getContext(), receiptId, true);
                } else {
                    paper = Paper.create();
                    String t = TransactionReceiptGenerator.generateTransactionText(getContext(), transactionRecord);
                    paper.appendText("\n" + t);
                }
                GeneralPrint.getInstance(getContext()).print(paper);
                // The receipt's print count rises in both cases.
                PrintUtil.increasePrintCount(receiptId, getContext());
            } catch (JSONException e) {

            }
        });

        return rowView;
    }
}
