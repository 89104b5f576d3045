/*
 * Keypad dialog for entering a discount, either as a fixed amount or as a percentage, with limits
 * passed in through the fragment arguments. The typed text is checked against the maximum for the
 * chosen kind. Over the limit, a toast shows that maximum and the dialog stays open; otherwise
 * onEnterNumber receives the text, with a trailing "%" for percentages, and the dialog closes.
 * create keeps one dialog in a static reference and dismisses the previous one, and onDestroy
 * clears that reference when it still points here. Entry always uses free decimal typing.
 */
package com.braredex.client.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;

import java.math.BigDecimal;

public class DiscountDialog extends BaseNumberDialog {

    private static DiscountDialog justOneDialog;
    TextView display;
    Button buttonC;
    Button buttonDiscount;
    Button buttonDiscountPercent;

    /**
     * When allowConstant is false the fixed-amount button is hidden, leaving only the percentage
     * path.
     */
    public static DiscountDialog create(BigDecimal maxDiscount, BigDecimal maxPercent, boolean allowConstant) {
        if (justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            } catch (Exception e) {
                // just ignore
            }
        }
        justOneDialog = new DiscountDialog();
        Bundle args = new Bundle();
        args.putSerializable("maxDiscount", maxDiscount);
        args.putSerializable("maxPercent", maxPercent);
        args.putSerializable("allowConstant", allowConstant);
        justOneDialog.setArguments(args);
        return justOneDialog;
    }

    private BigDecimal getMaxDiscount() {
        return (BigDecimal) getArguments().getSerializable("maxDiscount");
    }

    private BigDecimal getMaxPercent() {
        return (BigDecimal) getArguments().getSerializable("maxPercent");
    }

    private boolean isAllowConstant() {
        return (Boolean) getArguments().getSerializable("allowConstant");
    }

    public void show(FragmentActivity fragmentActivity) {
        this.show(fragmentActivity.getSupportFragmentManager(), "discount_dialog");
    }

    /**
     * Only the display resets; the dialog stays open.
     */
    private void clearDisplay() {
        display.setText("0");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_discount_dialog, container);

        display = root.findViewById(R.id.display);
        clearDisplay();

        setupNumberButtons(root);

        buttonC = root.findViewById(R.id.buttonC);
        addButtonListener(buttonC);
        buttonC.setOnLongClickListener(v -> {
            clearDisplay();
            return true;
        });

        buttonDiscount = root.findViewById(R.id.buttonDiscount);
        addButtonListener(buttonDiscount);
        // Visibility is decided once, when the view is created.
        if(!isAllowConstant()){
            buttonDiscount.setVisibility(View.GONE);
        }

        buttonDiscountPercent = root.findViewById(R.id.buttonPercentDiscount);
        addButtonListener(buttonDiscountPercent);

        return root;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Pressing C on a "0" display closes without calling onEnterNumber, unlike the cash
        // dialog, which reports null.
        if (view == buttonC) {
            if (this.removeChar()) {
                justOneDialog = null;
                dismiss();
            }
        }

        if (view == buttonDiscount) {
            if (onEnterNumber != null) {
                // Keypad input here is digits with at most one dot, so parsing succeeds. compareTo
                // ignores scale, so "10.0" against a maximum of 10 passes.
                BigDecimal discountD = new BigDecimal(display.getText().toString());
                if (discountD.compareTo(getMaxDiscount()) > 0) {
                    Toast.makeText(getContext(), getResources().getText(R.string.discount_too_high) + " " + getMaxDiscount().toString(), Toast.LENGTH_SHORT).show();
                } else {
                    onEnterNumber.onEnterNumber(display.getText().toString());
                    justOneDialog = null;
                    dismiss();
                }
            }
        }

        if (view == buttonDiscountPercent) {
            if (onEnterNumber != null) {
                BigDecimal discountD = new BigDecimal(display.getText().toString());
                if (discountD.compareTo(getMaxPercent()) > 0) {
                    Toast.makeText(getContext(), getResources().getText(R.string.discount_too_high) + " " + getMaxPercent() + " %", Toast.LENGTH_SHORT).show();
                } else {
                    // The "%" suffix marks the value as a percentage for the receiver, e.g. "15%".
                    onEnterNumber.onEnterNumber(display.getText().toString() + "%");
                    justOneDialog = null;
                    dismiss();
                }
            }
        }
    }

    @Override
    protected String getDisplay() {
        return display.getText().toString();
    }

    @Override
    protected void setDisplay(CharSequence text) {
        display.setText(text);
    }

    @Override
    protected boolean isFixedDecimalPoint() {
        // Fixed to free decimal entry regardless of the application setting, which keeps the dot
        // button visible.
        return false;
    }

    /**
     * Clears the static reference only if no newer dialog has replaced it, so destroying an old
     * instance cannot drop the current one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }
}
