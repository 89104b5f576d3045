/*
 * Keeps eight on/off color toggles, one button per color number 1 to 8, and uses them to narrow a
 * list of bills. initFilter must run first: it finds the buttons and the filter row and wires each
 * click to flip its flag. refreshFilterButtons then makes each selected button taller and runs the
 * caller's refresh callback, and the caller re-reads applyColorFilter. applyColorFilter keeps only
 * bills whose color is selected, or returns every bill when nothing is selected.
 * refreshVisibilityFilter hides the whole row when no bill has a color.
 */
package com.braredex.client.bill.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;

import java.util.ArrayList;
import java.util.List;

public class ColorFilter {
    /**
     * fN set means bills with color N pass applyColorFilter; all start false, so at first every
     * bill is shown.
     */
    private boolean f1 = false;
    private boolean f2 = false;
    private boolean f3 = false;
    private boolean f4 = false;
    private boolean f5 = false;
    private boolean f6 = false;
    private boolean f7 = false;
    private boolean f8 = false;

    private Button f1Button ;
    private Button f2Button ;
    private Button f3Button ;
    private Button f4Button ;
    private Button f5Button ;
    private Button f6Button ;
    private Button f7Button ;
    private Button f8Button ;
   LinearLayout buttonFilterLayout;

    /**
     * Base button height read from button 1 at init and used for all eight; a selected button gets
     * 1.3 times this value.
     */
    private int filterHeight;
    /**
     * Supplied by initFilter and run after every toggle so the caller can re-filter its list.
     */
    private Runnable refresh;

    public void initFilter(View rootView, Runnable refresh) {
        this.refresh = refresh;
        f1Button = rootView.findViewById(R.id.buttonFilter1);
        // Read before any click can change it, so it holds the unselected height even after button
        // 1 is later enlarged.
        filterHeight = f1Button.getLayoutParams().height;
        f1Button.setOnClickListener(view -> {
            f1 = !f1;
            refreshFilterButtons();
        });
        f2Button = rootView.findViewById(R.id.buttonFilter2);
        f2Button.setOnClickListener(view -> {
            f2 = !f2;
            refreshFilterButtons();
        });
        f3Button = rootView.findViewById(R.id.buttonFilter3);
        f3Button.setOnClickListener(view -> {
            f3 = !f3;
            refreshFilterButtons();
        });
        f4Button = rootView.findViewById(R.id.buttonFilter4);
        f4Button.setOnClickListener(view -> {
            f4 = !f4;
            refreshFilterButtons();
        });
        f5Button = rootView.findViewById(R.id.buttonFilter5);
        f5Button.setOnClickListener(view -> {
            f5 = !f5;
            refreshFilterButtons();
        });
        f6Button = rootView.findViewById(R.id.buttonFilter6);
        f6Button.setOnClickListener(view -> {
            f6 = !f6;
            refreshFilterButtons();
        });
        f7Button = rootView.findViewById(R.id.buttonFilter7);
        f7Button.setOnClickListener(view -> {
            f7 = !f7;
            refreshFilterButtons();
        });
        f8Button = rootView.findViewById(R.id.buttonFilter8);
        f8Button.setOnClickListener(view -> {
            f8 = !f8;
            refreshFilterButtons();
        });

         buttonFilterLayout = rootView.findViewById(R.id.buttonFilterLayout);
    }

    /**
     * The row is shown only if at least one bill has a non-null color; a null or empty list hides
     * it. GONE also frees the row's space in the layout.
     */
    public void refreshVisibilityFilter(List<Bill> bills){
        boolean colorfilterVisible = false;
        if (bills != null){
            for (Bill bill : bills){
                if (bill.getColor() != null){
                    colorfilterVisible = true;
                    break;
                }
            }
        }
        buttonFilterLayout.setVisibility(colorfilterVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after each toggle and sets all eight heights from the flags, so every button matches
     * its current state.
     */
    private void refreshFilterButtons(){

        if (f1){
            // The cast truncates: a 40 px base gives 52, and a 45 px base gives 58.5, which
            // becomes 58.
            f1Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f1Button.getLayoutParams().height = filterHeight;
        }

        if (f2){
            f2Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f2Button.getLayoutParams().height = filterHeight;
        }

        if (f3){
            f3Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f3Button.getLayoutParams().height = filterHeight;
        }

        if (f4){
            f4Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f4Button.getLayoutParams().height = filterHeight;
        }

        if (f5){
            f5Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f5Button.getLayoutParams().height = filterHeight;
        }

        if (f6){
            f6Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f6Button.getLayoutParams().height = filterHeight;
        }

        if (f7){
            f7Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f7Button.getLayoutParams().height = filterHeight;
        }

        if (f8){
            f8Button.getLayoutParams().height = (int)(filterHeight * 1.3);
        } else {
            f8Button.getLayoutParams().height = filterHeight;
        }

        // Heights were changed on the existing layout params, so a layout pass is requested for
        // them to take effect.
        f1Button.requestLayout();

        // Runs after the buttons are resized, so the caller's refresh sees the new flags in
        // applyColorFilter.
        refresh.run();


    }

    /**
     * When any flag is set, builds a new list in input order holding the bills whose color is
     * selected. Bills with a null color are dropped. A bill has one color, so it is added at most
     * once. Example: with f2 and f5 set, colors [2, null, 5, 3] give the bills with 2 and 5.
     */
    public List<Bill> applyColorFilter(List<Bill> bills) {
        if (f1 || f2 || f3 || f4 || f5 || f6 || f7 || f8){
            List<Bill> outputBills = new ArrayList<>();
            for (Bill bill : bills){
                if (bill.getColor() != null){
                    if (bill.getColor() == 1 && f1){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 2 && f2){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 3 && f3){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 4 && f4){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 5 && f5){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 6 && f6){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 7 && f7){
                        outputBills.add(bill);
                    }
                    if (bill.getColor() == 8 && f8){
                        outputBills.add(bill);
                    }
                }

            }

            return outputBills;
        } else {
            // With no flag set, the same list object is returned, not a copy.
            return bills;
        }
    }
}
