/*
 * Lets the user pick a bill number from a paged 4 by 4 grid and reports the renamed bill through
 * OnNumberChange. create() stores the current bill name in the arguments and tracks the latest
 * instance statically, dismissing any previous one. onCreateView builds the first page starting at
 * 1, and the arrow buttons rebuild the grid sixteen numbers back or forward. Numbers already used
 * by locally stored bills get a different background. Picking a number replaces the trailing
 * integer of the name, notifies the listener and dismisses the dialog.
 */
package com.braredex.client.bill.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;

import java.util.HashSet;
import java.util.List;

public class BillChangeNumDialog extends DialogFragment implements View.OnClickListener {
    public interface OnNumberChange {
        void onNumberChange(String newBillName, int oldBillNumber);
    }

    private OnNumberChange onNumberChange;

    private String billName;

    private TableLayout tableLayout;

    private static BillChangeNumDialog justOneDialog;

    public BillChangeNumDialog() {
        // Required empty public constructor
    }

    /**
     * Dismisses any earlier tracked dialog, swallowing exceptions. It passes billName through the
     * arguments bundle, which onCreateView reads back.
     */
    public static BillChangeNumDialog create(String billName) {
        if (justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        justOneDialog = new BillChangeNumDialog();
        Bundle args = new Bundle();
        args.putSerializable("billName", billName);
        justOneDialog.setArguments(args);
        return justOneDialog;
    }

    public void show(FragmentActivity context) {
        this.show(context.getSupportFragmentManager(), "bill_rename_dialog");
    }

    public void setOnNumberChange(OnNumberChange onNumberChange) {
        this.onNumberChange = onNumberChange;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bill_change_num_dialog, container);

        billName = getArguments().getString("billName");
        tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
        tableLayout.setLayoutParams(new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        tableLayout.setStretchAllColumns(true);
        createTableLayout(1);

        return view;
    }

    /**
     * Rebuilds the whole table for the page starting at fromNumber: four rows of four numbers,
     * then a fifth row holding the back and forward arrows. For example, fromNumber 17 shows 17 to
     * 32. Returns without change when the fragment has no context, such as after detach.
     */
    private void createTableLayout(int fromNumber) {
        if (getContext() == null) {
            return;
        }

        // Existing numbers are read synchronously from local storage each time a page is built, so
        // the marking reflects that snapshot.
        List<Bill> bills = PosApplication.get().getBillsStorage().loadFromLocal();
        HashSet<Integer> existingBillNumbers = new HashSet<>();
        for (Bill bill : bills) {
            existingBillNumbers.add(bill.getBillNum());
        }

        // Clearing first keeps rows from piling up when an arrow rebuilds the page.
        tableLayout.removeAllViews();

        int currentNumber = fromNumber;
        for (int row = 0; row < 4; row++) {
            TableRow tableRow = new TableRow(getContext());
            tableRow.setLayoutParams(new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            tableLayout.addView(tableRow, row);
            for (int col = 0; col < 4; col++) {
                TextView tv = createTv(currentNumber, existingBillNumbers.contains(currentNumber));
                tableRow.addView(tv);
                currentNumber++;
            }
        }

        TableRow tableRow = new TableRow(getContext());
        tableRow.setLayoutParams(new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Index 4 places the arrow row after the four number rows.
        tableLayout.addView(tableRow, 4);

        tableRow.addView(createMoveButton(R.drawable.ic_baseline_arrow_back_24, fromNumber, false));
        tableRow.addView(createMoveButton(R.drawable.ic_baseline_arrow_forward_24, fromNumber, true));
    }

    /**
     * Builds one equal-width number cell. alreadyExists only changes its background, and the cell
     * stays clickable.
     */
    private TextView createTv(int billForNumber, boolean alreadyExists) {
        TextView tv = new TextView(getContext());
        TableRow.LayoutParams tvParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv.setLayoutParams(tvParams);

        tv.setText(Integer.toString(billForNumber));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34.0f);
        tv.setGravity(Gravity.CENTER);
        if (getContext() != null) {
            tv.setBackground(ContextCompat.getDrawable(getContext(), alreadyExists ? R.drawable.bill_number_exists : R.drawable.bill_number));
        }
        // Converts dp to pixels with rounding. At density 1.5, 10 dp gives (int)(15 + 0.5) = 15 px
        // and 5 dp gives (int)(7.5 + 0.5) = 8 px.
        final float scale = getResources().getDisplayMetrics().density;
        int dpAsPixelsPadding = (int) (10 * scale + 0.5f);
        tv.setPadding(0, dpAsPixelsPadding, 0, dpAsPixelsPadding);
        int dpAsPixelsMargin = (int) (5 * scale + 0.5f);
        tvParams.setMargins(dpAsPixelsMargin, dpAsPixelsMargin, dpAsPixelsMargin, dpAsPixelsMargin);

        // The rename and the callback run only when a listener is set, but the dialog is dismissed
        // either way. The listener receives the rewritten name and the tapped number.
        tv.setOnClickListener((v) -> {
            if (this.onNumberChange != null) {
                billName = BillChangeNumDialog.changeNumber(billName, billForNumber);
                this.onNumberChange.onNumberChange(billName, billForNumber);
            }
            justOneDialog = null;
            dismiss();
        });

        return tv;
    }
    
    /**
     * Builds an icon-only arrow cell. moveNumber is the first number of the page the cell belongs
     * to.
     */
    private TextView createMoveButton(int drawableId, int moveNumber, boolean forward) {
        TextView tv = new TextView(getContext());
        TableRow.LayoutParams tvParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv.setLayoutParams(tvParams);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
        tv.setGravity(Gravity.CENTER);
        tv.setText("");
        tv.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);

        if (getContext() != null) {
            tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bill_number_range));
        }
        final float scale = getResources().getDisplayMetrics().density;
        int dpAsPixelsPadding = (int) (10 * scale + 0.5f);
        tv.setPadding(0, dpAsPixelsPadding, 0, dpAsPixelsPadding);
        int dpAsPixelsMargin = (int) (5 * scale + 0.5f);
        tvParams.setMargins(dpAsPixelsMargin, dpAsPixelsMargin, dpAsPixelsMargin, dpAsPixelsMargin);

        tv.setOnClickListener((v) -> {
            // Steps one page of sixteen and clamps the start to 1..65, so the last reachable page
            // is 65 to 80. From page 1, back gives -15, which becomes 1. From page 65, forward
            // gives 81, which becomes 65.
            int newNumber = forward ? moveNumber + 16 : moveNumber - 16;
            if (newNumber < 1) {
                newNumber = 1;
            }
            if (newNumber > 65) {
                newNumber = 65;
            }
            createTableLayout(newNumber);
        });

        return tv;
    }

    /**
     * Replaces the last space-separated token with number when that token parses as an int,
     * rejoining the earlier tokens with single spaces. "Table 7" with 12 gives "Table 12", and a
     * bare "7" with 12 gives "12". When the last token is not an integer, as in "Bar" or an empty
     * name, the name is returned unchanged.
     */
    private static String changeNumber(String billName, int number) {
        String[] tmp = billName.split(" ");
        String proposedNumString = tmp[tmp.length - 1];
        try {
            // The parsed value is not used; parsing only decides whether the last token is a
            // number.
            int proposedNum = Integer.parseInt(proposedNumString);
            StringBuilder newBillName = new StringBuilder();
            for (int i = 0; i < tmp.length - 1; i++) {
                if (i != 0) {
                    newBillName .append(" ");
                }
                newBillName.append(tmp[i]);
            }
            // With a single token there is no prefix, so no separating space is added.
            if (tmp.length != 1) {
                newBillName.append(" ");
            }
            newBillName.append(number);
            return newBillName.toString();
        } catch (NumberFormatException e) {
        }

        return billName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points to this instance, so a newer dialog
        // stays tracked.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }

    @Override
    public void onClick(View v) {

    }
}
