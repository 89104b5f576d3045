/*
 * Shows a picker of eight numbered colour buttons plus a no-colour button and reports the choice
 * through OnColorChange. Callers get an instance from create(), set the listener, then call
 * show(). A static reference tracks the latest instance, and creating a new one dismisses the
 * previous one. Tapping any button reports 1 to 8, or null for no colour, and then dismisses the
 * dialog.
 */
package com.braredex.client.bill.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;

public class BillChangeColorDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Receives 1 to 8 for the numbered buttons, or null for the no-colour button.
     */
    public interface OnColorChange {
        void onColorChange(Integer color);
    }

    Button color1;
    Button color2;
    Button color3;
    Button color4;
    Button color5;
    Button color6;
    Button color7;
    Button color8;
    Button noColor;

    private OnColorChange onColorChange;

    /**
     * Shared by all nine buttons, this listener matches the clicked view by identity against the
     * fields bound in onCreateView, so those fields must be set before any click. A view that
     * matches none of them leaves color null, the same result as noColor. The listener is called
     * before dismiss, and only if one was set.
     */
    private View.OnClickListener changeColor = (v) -> {
        Integer color = null;
        if (v == color1) {
            color = 1;
        }
        if (v == color2) {
            color = 2;
        }
        if (v == color3) {
            color = 3;
        }
        if (v == color4) {
            color = 4;
        }
        if (v == color5) {
            color = 5;
        }
        if (v == color6) {
            color = 6;
        }
        if (v == color7) {
            color = 7;
        }
        if (v == color8) {
            color = 8;
        }
        if (v == noColor) {
            color = null;
        }
        Integer finalColor = color;
        if (onColorChange != null) {
            onColorChange.onColorChange(finalColor);
        }
        // Cleared before dismissing so that a later create() does not try to dismiss this closed
        // dialog.
        justOneDialog = null;
        dismiss();
    };

    /**
     * Most recently created dialog, shared across the class. It is reset to null on a pick, or
     * when that same instance is destroyed.
     */
    private static BillChangeColorDialog justOneDialog;

    public BillChangeColorDialog() {
        // Required empty public constructor
    }

    /**
     * Dismisses any tracked earlier dialog and ignores any exception from that dismiss. It then
     * creates and tracks a new dialog with an empty arguments bundle.
     */
    public static BillChangeColorDialog create() {
        if (justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        justOneDialog = new BillChangeColorDialog();
        Bundle args = new Bundle();
        justOneDialog.setArguments(args);
        return justOneDialog;
    }

    public void show(FragmentActivity context) {
        this.show(context.getSupportFragmentManager(), "bill_color_dialog");
    }

    public void setOnColorChange(OnColorChange onColorChange) {
        this.onColorChange = onColorChange;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.color_picker_dialog, container);

        color1 = (Button) view.findViewById(R.id.color1);
        color2 = (Button) view.findViewById(R.id.color2);
        color3 = (Button) view.findViewById(R.id.color3);
        color4 = (Button) view.findViewById(R.id.color4);
        color5 = (Button) view.findViewById(R.id.color5);
        color6 = (Button) view.findViewById(R.id.color6);
        color7 = (Button) view.findViewById(R.id.color7);
        color8 = (Button) view.findViewById(R.id.color8);
        noColor = (Button) view.findViewById(R.id.noColor);

        color1.setOnClickListener(changeColor);
        color2.setOnClickListener(changeColor);
        color3.setOnClickListener(changeColor);
        color4.setOnClickListener(changeColor);
        color5.setOnClickListener(changeColor);
        color6.setOnClickListener(changeColor);
        color7.setOnClickListener(changeColor);
        color8.setOnClickListener(changeColor);
        noColor.setOnClickListener(changeColor);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so destroying an older dialog
        // after create() replaced it does not drop the newer one.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }

    @Override
    public void onClick(View v) {

    }
}
