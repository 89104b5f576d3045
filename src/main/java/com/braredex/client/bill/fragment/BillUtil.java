/*
 * Static helpers that turn bill lists into the tile grid used by both bill list fragments. A
 * caller first orders the list so that temporary bills come before permanent ones, may narrow it
 * with filterSearch, then passes it to generateGrid. generateGrid rebuilds rows of up to three
 * BillView tiles. Colour numbers 1 to 8 map to colour resources that are painted into the first
 * layer of a tile's background, with a per-call cache keyed by DrawableKey so each base-and-colour
 * pair is built once.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.country.DisplayCurrencyFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BillUtil {

    /**
     * Permanent bills whose number equals this value are drawn without a number.
     */
    public static int NO_NUM;

    /**
     * Stable partition in place: temporary and any other non-permanent bills go first and
     * permanent ones last, each group keeping its order. Example: [P1, T1, P2, T2] becomes [T1,
     * T2, P1, P2]. The list must be modifiable.
     */
    public static void orderBillList(List<Bill> bills) {
        List<Bill> permanentBills = new ArrayList<>();
        List<Bill> temporaryBills = new ArrayList<>();
        for(Bill bill : bills) {
            if(bill.getBillType() == BillType.permanent) {
                permanentBills.add(bill);
            } else {
                temporaryBills.add(bill);
            }
        }
        bills.clear();
        bills.addAll(temporaryBills);
        bills.addAll(permanentBills);
    }

    /**
     * Rebuilds the whole grid on every call. The drawable cache lives for one call, so bills with
     * the same base and colour share one coloured drawable state, each view getting its own copy.
     */
    public static void generateGrid(Context context, LinearLayout variableGrid, List<Bill> billList, BillId addedBillId, View.OnClickListener listener) {
        PosApplication.get().getSettingsStorage();

        // Old tiles are removed, so a second call replaces the grid instead of adding to it.
        variableGrid.removeAllViews();

        Map<DrawableKey, Drawable> drawableCache = new HashMap<>();

        LinearLayout horizontalPanel = null;
        int numBillsInRow = 0;

        for(int i = 0; i < billList.size(); i++) {
            Bill bill = billList.get(i);
            // A row is started only when a bill needs it, so no empty row is added after the last
            // bill.
            if(horizontalPanel == null) {
                horizontalPanel = new LinearLayout(context);
                horizontalPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                horizontalPanel.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 3 with weight 1 per tile keeps every tile one third wide, even
                // in a row with fewer than three tiles.
                horizontalPanel.setWeightSum(3);
                variableGrid.addView(horizontalPanel);
            }

            BillView billView = new BillView(context);
            billView.setBillId(bill.getBillId());
            billView.setTimestamp(bill.getTimestamp());
            // A bill with customer data shows the customer's name instead of its own name.
            billView.setName(bill.getCustomerData() == null ? bill.getName() : null);
            billView.setBillCustomer(bill.getCustomerData() != null ? bill.getCustomerData().getCustomerName() : null);
            billView.setBillTotal(DisplayCurrencyFormat.formatAmount(bill.getTotal()));

            int originalDrawable;
            // Any type other than temporary gets the permanent background and an empty type label.
            if(bill.getBillType() == BillType.temporary) {
                billView.setBillType(context.getString(R.string.bill_temporary));
                billView.setBillNum(bill.getBillNum(), true);
                originalDrawable = R.drawable.bill_item_temporary;
            } else {
                billView.setBillType("");
                if(bill.getBillNum() == NO_NUM) {
                    billView.setBillNum(null, false);
                } else {
                    billView.setBillNum(bill.getBillNum(), false);
                }
                originalDrawable = R.drawable.bill_item_permanent;
            }

            // Colour numbers outside 1 to 8 map to no resource, and the tile keeps the uncoloured
            // background.
            if (bill.getColor() != null) {
                Integer colour = getResourceBillColor(bill.getBillType() == BillType.temporary, bill.getColor());
                if (colour != null) {
                    Drawable backgroundDrawable = drawableCache.get(new DrawableKey(originalDrawable, bill.getColor()));
                    if (backgroundDrawable == null) {
                        // createModifiedBackground returns null when the resource is not a
                        // LayerDrawable with a GradientDrawable first layer; the tile then gets a
                        // null background.
                        backgroundDrawable = createModifiedBackground(context, originalDrawable, colour);
                        drawableCache.put(new DrawableKey(originalDrawable, bill.getColor()), backgroundDrawable);
                    }
                    
                    // A Drawable is attached to one view at a time, so each tile gets a new
                    // Drawable from the cached one's constant state instead of the cached
                    // instance.
                    billView.setBackground(backgroundDrawable != null && backgroundDrawable.getConstantState() != null
                            ? backgroundDrawable.getConstantState().newDrawable(context.getResources()) : backgroundDrawable);
                } else {
                    billView.setBackground(ContextCompat.getDrawable(context, originalDrawable));                    
                }
            } else {
                billView.setBackground(ContextCompat.getDrawable(context, originalDrawable));                    
            }

            // Only the tile matching addedBillId fades in; a null id matches no bill.
            if(bill.getBillId().equals(addedBillId)) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                billView.startAnimation(anim);
            }

            // A width of 0 with weight 1 lets the row share its width out by weight.
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            itemLayoutParams.weight = 1;
            itemLayoutParams.setMargins(5,5,5,5);
            billView.setLayoutParams(itemLayoutParams);

            billView.setOnClickListener(listener);

            horizontalPanel.addView(billView);

            // Three bills to a row. If the next bill is the first permanent bill after a temporary one, the line is finished,
            // so that the permanent bills start at the very left on a new line.
            boolean finishLine = (i + 1 < billList.size() && bill.getBillType() == BillType.temporary && billList.get(i + 1).getBillType() == BillType.permanent);

            // Example: with temporaries T1 to T4 followed by P1 and P2, the rows are [T1 T2 T3],
            // then [T4], closed early because P1 follows, then [P1 P2].
            numBillsInRow++;
            if(numBillsInRow >= 3 || finishLine) {
                horizontalPanel = null;
                numBillsInRow = 0;
            }

        }
    }
    
    /**
     * Case-insensitive: the search text is lowercased and trimmed. Customer, bill and user names
     * match when they contain it, while the bill number must equal it exactly. For example, '12'
     * matches bill number 12 by number but not 112, though 112 can still match through a name.
     * Returns a new list and leaves the input unchanged.
     */
    public static List<Bill> filterSearch(List<Bill> billList, String findText) {
        List<Bill> filteredBillList = new ArrayList<>();
        String find = findText.toLowerCase().trim();
        for(Bill bill : billList) {
            if((bill.getCustomerData() != null && bill.getCustomerData().getCustomerName() != null && bill.getCustomerData().getCustomerName().toLowerCase().contains(find))
                    || (Integer.toString(bill.getBillNum()).equals(find))
                    || (bill.getName().toLowerCase().contains(find))
                    || (bill.getUserName().toLowerCase().contains(find))) {
                filteredBillList.add(bill);
            }
        }
        return filteredBillList;
    }

    /**
     * Value key for the grid's drawable cache; equals and hashCode both use the base drawable id
     * and the colour number, so equal pairs find the same entry.
     */
    private static class DrawableKey {
        int originalDrawable;
        int color;
        
        public DrawableKey(int originalDrawable, int color) {
            this.originalDrawable = originalDrawable;
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            DrawableKey that = (DrawableKey) o;
            return originalDrawable == that.originalDrawable && color == that.color;
        }

        @Override
        public int hashCode() {
            return Objects.hash(originalDrawable, color);
        }
    }
    
    /**
     * Maps colour numbers 1 to 8 to colour resource ids, using the _light variants for temporary
     * bills; any other number returns null. Example: (true, 3) gives m3_light and (false, 3) gives
     * m3.
     */
    public static Integer getResourceBillColor(boolean temporary, int colorOrdinal) {
        if (temporary) {
            switch (colorOrdinal) {
                case 1: return R.color.m1_light;
                case 2: return R.color.m2_light;
                case 3: return R.color.m3_light;
                case 4: return R.color.m4_light;
                case 5: return R.color.m5_light;
                case 6: return R.color.m6_light;
                case 7: return R.color.m7_light;
                case 8: return R.color.m8_light;
            }
        } else {
            switch (colorOrdinal) {
                case 1: return R.color.m1;
                case 2: return R.color.m2;
                case 3: return R.color.m3;
                case 4: return R.color.m4;
                case 5: return R.color.m5;
                case 6: return R.color.m6;
                case 7: return R.color.m7;
                case 8: return R.color.m8;
            }
        }
        return null;
    }
    
    private static Drawable createModifiedBackground(Context context, int originalDrawable, int colorResource) {
        Drawable drawable = ContextCompat.getDrawable(context, originalDrawable);
        if (drawable instanceof LayerDrawable) {
            // mutate gives this drawable its own state, so recolouring it leaves other drawables
            // loaded from the same resource unchanged.
            LayerDrawable layerDrawable = (LayerDrawable) drawable.mutate();
            Drawable firstLayer = layerDrawable.getDrawable(0);
            if (firstLayer instanceof GradientDrawable) {
                ((GradientDrawable) firstLayer).setColor(ContextCompat.getColor(context, colorResource));
                return layerDrawable;
            }
        }
        // Null tells the caller that the resource could not be recoloured.
        return null;
    }
}
