/*
 * Shows and edits the stock change recorded for one recipe item during an inventory check. The
 * item id arrives as a string argument, and the matching company item supplies the title and
 * colour. The change is read from, and written back to, the inventory check held in settings
 * storage. Tapping the quantity box opens a number dialog that accepts only zero or negative
 * values. The delete button removes the entry and returns to the previous screen.
 */
package com.braredex.client.inventory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.dialog.NumDialog;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.inventory.InventoryUtil;
import com.braredex.client.inventory.StockMixDataItem;
import com.braredex.client.selector.SelectorFragment;

import java.math.BigDecimal;
import java.util.Iterator;

public class InventoryStockMixDetailFragment extends Fragment {
    /**
     * Argument key for the item id string, parsed with ItemId.fromString.
     */
    public static final String STOCK_MIX_ID = "stockMixId";

    private TextView quantityView;
    /**
     * Null until refreshChange first runs, which sets it to zero if it is still null after the
     * lookup.
     */
    private BigDecimal quantity = null;
    private Item foundItem = null;
    private ItemId itemId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_stockmix_detail, container, false);
        LinearLayout changeFormBox = view.findViewById(R.id.boxQuantityChange);
        Bundle bundle = getArguments();
        itemId = null;
        if (bundle != null) {
            itemId = ItemId.fromString(bundle.getString(STOCK_MIX_ID));
        }
        // Without an id, no item is looked up and the title is left empty.
        if (itemId != null) {
            foundItem = PosApplication.get().getSettingsStorage().getCompany().getItemByItemId(itemId);
        }

        final TextView item = view.findViewById(R.id.salesItem);
        final LinearLayout itemFormBox = view.findViewById(R.id.salesItemBox);
        PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();

        quantityView = view.findViewById(R.id.change);

        if (foundItem != null) {
            item.setText(foundItem.getText());
            SelectorFragment.setViewColor(itemFormBox, foundItem.getColor());
        } else {
            item.setText("");
        }

        refreshChange();

        changeFormBox.setOnClickListener(view1 -> {
            showNumDialogQuantity();
        });

        Button buttonBack = view.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.popBackStack();
            }
        });
        Button buttonDelete = view.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                InventoryData inventoryData = PosApplication.get().getSettingsStorage().getInventoryCheck();
                // Only the first entry with this id is removed. The whole inventory check is then
                // stored again, even when nothing matched, and the screen closes either way.
                Iterator<StockMixDataItem> iterator = inventoryData.getStockMixItems().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getItemId().equals(itemId)) {
                        iterator.remove();
                        break;
                    }
                }
                PosApplication.get().getSettingsStorage().setInventoryCheck(inventoryData);
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.popBackStack();
            }
        });

        return view;
    }

    private void refreshChange() {
        // The loop does not stop at a match, so with duplicate ids the last entry's change is
        // shown.
        for (StockMixDataItem item : PosApplication.get().getSettingsStorage().getInventoryCheck().getStockMixItems()) {
            if (item.getItemId().equals(itemId)) {
                quantity = item.getChange();
            }
        }
        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }
        InventoryUtil.quantitySet(quantityView, getResources(), quantity, "");
    }

    /**
     * Replaces the change of an existing entry in place, or else appends a new entry, and then
     * stores the inventory check. The early return stops an id already present from being appended
     * again.
     */
    private void updateChange(ItemId itemId, BigDecimal newChange) {
        InventoryData inventory = PosApplication.get().getSettingsStorage().getInventoryCheck();

        for (int i = 0; i < inventory.getStockMixItems().size(); i++) {
            StockMixDataItem item = inventory.getStockMixItems().get(i);
            if (item.getItemId().equals(itemId)) {
                inventory.getStockMixItems().set(i, new StockMixDataItem(itemId, newChange));
                PosApplication.get().getSettingsStorage().setInventoryCheck(inventory);
                return;
            }
        }
        inventory.getStockMixItems().add(new StockMixDataItem(itemId, newChange));
        PosApplication.get().getSettingsStorage().setInventoryCheck(inventory);
    }

    private void showNumDialogQuantity() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            NumDialog dialog = NumDialog.create(null, null, activity.getResources().getString(R.string.inventory_enter_quantity));
            // NumDialog.create can return null, and then nothing is shown.
            if (dialog != null) {
                dialog.setOnEnterNumber(value -> {
                    try {
                        // The input is parsed as an expression, and only a result that is a
                        // constant node is used. Parse errors are swallowed without feedback.
                        final Node node = Parser.processNode(value, null);
                        if (node instanceof ConstNode) {
                            final BigDecimal enteredNumber = ((ConstNode) node).getValue();
                            // Zero or negative values are stored and shown. For example, -3 is
                            // saved, while 2 only shows a toast.
                            if (enteredNumber.compareTo(BigDecimal.ZERO) <= 0) {
                                updateChange(itemId, enteredNumber);
                                refreshChange();
                            } else {
                                Toast.makeText(activity, R.string.inventory_recipe_stock_out_quantity, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                });
                dialog.show(activity);
            }
        }
    }
}
