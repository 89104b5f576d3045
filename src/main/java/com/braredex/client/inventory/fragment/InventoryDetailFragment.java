/*
 * Detail screen for one SKU in the pending inventory check. It finds the stock item in
 * StockDataListSingleton and shows its name, SKU and stock. The user can edit the counted change
 * and the purchase price through number dialogs, or delete the entry. Each edit goes through
 * updateChange, which writes the entry back to the stored check, and then refreshChange, which
 * rereads the store into the quantity and price fields and redraws them. Those fields therefore
 * mirror the stored entry and supply the unchanged half when only one value is edited.
 */
package com.braredex.client.inventory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.connector.info.stock.ItemType;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.dialog.NumDialog;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.inventory.InventoryDataItem;
import com.braredex.client.inventory.InventoryUtil;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.selector.SelectorFragment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

public class InventoryDetailFragment extends Fragment {

    /**
     * Argument key for the SKU; InventoryFragment passes it when a row is opened.
     */
    public static final String SKU = "sku";

    private TextView quantityView;
    private TextView purchasePriceView;
    /**
     * Null when no SKU was passed, the stock list was never loaded, or no stock item has that SKU.
     */
    private StockDataItem foundItem = null;
    /**
     * Both stay null until the first refreshChange fills them from the stored entry or from
     * defaults.
     */
    private BigDecimal quantity = null;
    private BigDecimal price = null;
    private String sku;
    private String unit;
    private String unitCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_detail, container, false);

        LinearLayout boxPurchasePrice = view.findViewById(R.id.boxPurchasePrice);
        LinearLayout boxQuantityChange = view.findViewById(R.id.boxQuantityChange);

        Bundle bundle = getArguments();
        sku = bundle != null ? bundle.getString(SKU) : null;

        //Ищем товар по коду
        if (sku != null) {
            // getList() is null before StockDataListSingleton.init has succeeded; the first item
            // with an equal SKU is used.
            List<StockDataItem> list = StockDataListSingleton.getInstance().getList();
            if (list != null) {
                for (StockDataItem item : list) {
                    if (item.getSku() != null && item.getSku().equals(sku)) {
                        foundItem = item;
                        break;
                    }
                }
            }
        }

        TextView item = view.findViewById(R.id.salesItem);
        TextView skuView = view.findViewById(R.id.sku);
        TextView inStockView = view.findViewById(R.id.inStock);
        LinearLayout salesItem = view.findViewById(R.id.salesItemBox);

        NumberFormat simpleDecimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        quantityView = view.findViewById(R.id.change);
        purchasePriceView = view.findViewById(R.id.purchasePrice);

        if (foundItem != null) {
            unit = foundItem.getUnit();
            unitCode = foundItem.getUnitCode();

            item.setText(foundItem.getItemText());
            skuView.setText(foundItem.getSku());
            inStockView.setText(simpleDecimalFormat.format(foundItem.getQuantity()) + " " + unit);

            if (foundItem.getItemType() == ItemType.sale) {
                SelectorFragment.setViewColor(salesItem, foundItem.getColor()); //Цвет позиции соответствует цвету в кассовой программе
            } else {
                salesItem.setBackgroundResource(R.color.colorBillS);
            }

        } else {
            // Empty strings rather than null keep the text concatenations and the
            // unitCode.isEmpty() check below working for an unknown SKU.
            unit = "";
            unitCode = "";
            item.setText("");
            skuView.setText("");
            inStockView.setText("");
        }

        // Must run before updateChange, because it fills quantity and price, which would otherwise
        // be passed as null.
        refreshChange();

        // For a known item the entry is saved right away, so merely opening a SKU not yet in the
        // check adds it with change 0 and the current purchase price. For example, a purchase
        // price of 12 stores (sku, 0, 12, unitCode).
        if (!unitCode.isEmpty()) {
            updateChange(sku, quantity, price, unitCode);
        }

        boxQuantityChange.setOnClickListener((View v) -> {
            showNumDialogQuantity();
        });

        boxPurchasePrice.setOnClickListener((View v) -> {
            showNumDialogPrice();
        });

        Button buttonBack = view.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(v -> {

            if (getActivity() != null) {
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.popBackStack();
            }
        });

        Button buttonDelete = view.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                InventoryData inventoryCheck = PosApplication.get().getSettingsStorage().getInventoryCheck();

                // Removes only the first entry with this SKU; stock-mix entries are untouched.
                Iterator<InventoryDataItem> iterator = inventoryCheck.getItems().iterator();
                while (iterator.hasNext()) {
                    InventoryDataItem inventoryItem = iterator.next();

                    if (inventoryItem.getSku().equals(sku)) {
                        iterator.remove();
                        break;
                    }
                }

                // The edited data is written back through setInventoryCheck before leaving the
                // screen.
                PosApplication.get().getSettingsStorage().setInventoryCheck(inventoryCheck);

                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                navController.popBackStack();
            }
        });

        return view;
    }

    /**
     * The loop has no break, so if several entries share the SKU, the last one's values win. When
     * none matches, quantity and price keep whatever they held before; on the first call that is
     * null, which triggers the defaults below.
     */
    private void refreshChange() {

        InventoryData inventoryCheck = PosApplication.get().getSettingsStorage().getInventoryCheck();

        for (InventoryDataItem inventoryItem : inventoryCheck.getItems()) {

            if (inventoryItem.getSku().equals(sku)) {
                quantity = inventoryItem.getChange();
                price = inventoryItem.getPrice();
            }
        }

        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }

        // The default price is the stock item's purchase price, or zero for an unknown SKU.
        if (price == null) {
            if (foundItem != null) {
                price = foundItem.getPurchasePrice();
            } else {
                price = BigDecimal.ZERO;
            }
        }

        InventoryUtil.quantitySet(quantityView, getResources(), quantity, unit);
        // Price is shown per unit: the formatted amount, a slash, then the unit.
        purchasePriceView.setText(DisplayCurrencyFormat.formatAmount(price) + "/" + unit);
    }

    /**
     * Replaces the first entry with the same SKU in place, keeping its position in the list, or
     * appends a new one, then stores the whole check. The parameters shadow the fields of the same
     * names.
     */
    private void updateChange(String sku, BigDecimal quantity, BigDecimal price, String unitCode) {

        InventoryData inventoryCheck = PosApplication.get().getSettingsStorage().getInventoryCheck();
        boolean isAdded = false;

        for (int i = 0; i < inventoryCheck.getItems().size(); i++) {
            InventoryDataItem inventoryItem = inventoryCheck.getItems().get(i);

            if (inventoryItem.getSku().equals(sku)) {
                inventoryCheck.getItems().set(i, new InventoryDataItem(sku, quantity, price, unitCode));
                isAdded = true;
                break;
            }
        }

        if (!isAdded) {
            inventoryCheck.getItems().add(new InventoryDataItem(sku, quantity, price, unitCode));
        }

        PosApplication.get().getSettingsStorage().setInventoryCheck(inventoryCheck);
    }

    private void showNumDialogQuantity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {

            NumDialog numDialog = NumDialog.create(null, null,
                    activity.getResources().getString(R.string.inventory_enter_quantity) + " [" + unit + "]");
            // No dialog is shown when create returns null.
            if (numDialog != null) {

                // Input is evaluated by Parser.processNode, and only a ConstNode result is
                // applied. Any other node type, or a parse exception, leaves the stored values and
                // the display unchanged; the price is kept from the field.
                numDialog.setOnEnterNumber(input -> {
                    try {
                        Node value = Parser.processNode(input, null);
                        if (value instanceof ConstNode) {
                            updateChange(sku, ((ConstNode) value).getValue(), price, unitCode);
                            // Rereads the stored entry so the fields and views match what was just
                            // saved.
                            refreshChange();
                        }
                    } catch (Exception ex) {
                        //Do nothing
                    }
                });

                numDialog.show(activity);
            }
        }
    }

    private void showNumDialogPrice() {
        FragmentActivity activity = getActivity();
        if (activity != null) {

            NumDialog numDialog = NumDialog.create(null, null,
                    activity.getResources().getString(R.string.inventory_enter_price) + " [" + unit + "]");
            if (numDialog != null) {

                numDialog.setOnEnterNumber(input -> {
                    try {
                        Node value = Parser.processNode(input, null);
                        // Same flow as the quantity dialog, but the new value replaces the price
                        // and the current quantity is kept.
                        if (value instanceof ConstNode) {
                            updateChange(sku, quantity, ((ConstNode) value).getValue(), unitCode);
                            refreshChange();
                        }
                    } catch (Exception ex) {
                        //Do nothing
                    }
                });

                numDialog.show(activity);
            }
        }
    }
}
