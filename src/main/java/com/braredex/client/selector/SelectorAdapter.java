/*
 * Shows items and categories as tiles in a RecyclerView, with an optional stock quantity.
 * getItemViewType picks one of five layout codes from the item's stock or inventory state,
 * onCreateViewHolder inflates and styles the matching layout, and onBindViewHolder fills in the
 * text, stock, background and click handlers. In inventory mode, stock comes from
 * StockDataListSingleton and the stored inventory check, looked up by SKU. Otherwise it comes from
 * stockStatusMap, looked up by item id. getItemViewType and onBindViewHolder repeat the same
 * lookups, so a change to one must be mirrored in the other, or rows will get a layout that does
 * not match their data.
 */
package com.braredex.client.selector;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Selectable;
import com.braredex.client.connector.info.StockStatus;
import com.braredex.client.connector.info.category.Category;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.settings.SettingsStorage;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.ViewHolder> {

    private final List<Selectable> boxes;
    private final OnClickSelectable onClickSelectable;
    private final Map<ItemId, StockStatus> stockStatusMap;
    private final boolean inventoryMode;
    private final InventoryData inventoryData;
    private final NumberFormat nf;
    /**
     * These view-type codes only need to differ from each other and from the 0 that
     * super.getItemViewType returns for plain tiles.
     */
    private final int HAS_STOCK_INFO = 90;
    private final int HAS_STOCK_INFO_LOW = 91;
    private final int IS_CATEGORY = 92;
    private final int INVENTORY = 93;
    private final int INVENTORY_SELECTED = 94;

    /**
     * stockStatusMap may be null, in which case normal-mode items show no stock layout.
     * inventoryData is loaded only in inventory mode, and every use of it sits behind an
     * inventoryMode check.
     */
    public SelectorAdapter(List<Selectable> selectables, OnClickSelectable onClickSelectable, Map<ItemId, StockStatus> stockStatusMap, boolean inventoryMode) {
        this.boxes = selectables;
        this.onClickSelectable = onClickSelectable;
        this.stockStatusMap = stockStatusMap;
        this.inventoryMode = inventoryMode;
        // Used to format inventory quantities, which arrive as numbers rather than text.
        this.nf = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        if (inventoryMode) {
            inventoryData = PosApplication.get().getSettingsStorage().getInventoryCheck();
        } else {
            inventoryData = null;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        boolean bigFont = PosApplication.get().getSettingsStorage().isBigFontSelector();
        View v;
        // Items with stock data get the stock layouts, using the low variant when the quantity is
        // low. Categories and items without stock data get the plain layouts.
        if (viewType == HAS_STOCK_INFO) {
            v = LayoutInflater.from(parent.getContext()).inflate(bigFont ? R.layout.custom_variable2_stock : R.layout.custom_variable_stock, parent, false);
        } else if (viewType == HAS_STOCK_INFO_LOW) {
            v = LayoutInflater.from(parent.getContext()).inflate(bigFont ? R.layout.custom_variable2_stock_low : R.layout.custom_variable_stock_low, parent, false);
        } else if (viewType == INVENTORY) {
            v = LayoutInflater.from(parent.getContext()).inflate(bigFont ? R.layout.custom_variable2_stock : R.layout.custom_variable_stock, parent, false);
        } else if (viewType == INVENTORY_SELECTED) {
            // INVENTORY and INVENTORY_SELECTED share a layout. An already inventoried item differs
            // only by this strike-through on its stock number, which is set once per created view.
            v = LayoutInflater.from(parent.getContext()).inflate(bigFont ? R.layout.custom_variable2_stock : R.layout.custom_variable_stock, parent, false);
            TextView stock = v.findViewById(R.id.custom_variable_stock);
            stock.setPaintFlags(stock.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (viewType == IS_CATEGORY) {
            v = LayoutInflater.from(parent.getContext()).inflate(bigFont ? R.layout.custom_variable2 : R.layout.custom_variable, parent, false);
            TextView name = v.findViewById(R.id.custom_variable_note);
            name.setPaintFlags(name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(bigFont ? R.layout.custom_variable2 : R.layout.custom_variable, parent, false);
        }
        // This applies to every view type, so no tile shows a price in inventory mode.
        if (inventoryMode) {
            // inventory does not need price
            TextView price = v.findViewById(R.id.custom_variable_price);
            price.setVisibility(View.GONE);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Selectable selectable = boxes.get(position);
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        boolean inventoryColor = false;
        if (selectable instanceof Item) {
            Item item = ((Item) selectable);
            // For example, an mCode of 42 is shown as "M42".
            holder.setCode('M' + Integer.toString(item.getmCode()));
            holder.setNote(item.getText());
            // A null price shows the placeholder from Util.generateQuestionPrice instead of an
            // amount.
            holder.setPrice(item.getPrice() != null ? DisplayCurrencyFormat.formatAmount(item.getPrice()) : Util.generateQuestionPrice(settingsStorage));
            // Resets the stock text, which a recycled holder may still carry from an earlier row,
            // and leaves "???" when no stock data is found below.
            holder.setStock("???");
            if (inventoryMode) {
                // Inventory mode shows the quantity for the item's SKU. An SKU already recorded in
                // the inventory check also gets the inventory background, and inventoryColor stops
                // the colour step below from overwriting it.
                StockDataItem itemBySku = StockDataListSingleton.getInstance().getItemBySku(item.getSku());
                if (itemBySku != null) {
                    holder.setStock(nf.format(itemBySku.getQuantity()));
                    if (inventoryData.isSkuExist(item.getSku())) {
                        holder.getLinearLayout().setBackgroundResource(R.color.inventory);
                        inventoryColor = true;
                    }
                }
            } else if (stockStatusMap != null) {
                // Normal mode shows the quantity text from stockStatusMap for this item id, if
                // there is an entry.
                StockStatus stockStatus = stockStatusMap.get(item.getItemId());
                if (stockStatus != null) {
                    holder.setStock(stockStatus.getQuantity());
                }
            }
        } else {
            // Any selectable that is not an Item is cast to Category, so any other Selectable type
            // would throw ClassCastException.
            Category category = (Category) selectable;
            holder.setCode("");
            holder.setNote(category.getName());
            holder.setPrice("");
        }
        // inventoried items keep the inventory background
        if (!inventoryColor) {
            // A colour of 0 falls back to the stockItem colour resource. Any other value is
            // applied through SelectorFragment.setViewColor.
            if (selectable.getColor() == 0) {
                holder.getLinearLayout().setBackgroundResource(R.color.stockItem);
            } else {
                SelectorFragment.setViewColor(holder.getLinearLayout(), selectable.getColor());
            }
        }
        if (selectable instanceof Item) {
            // Only items get a long-click handler. It reports isLong as true and returns true to
            // consume the event.
            holder.getLinearLayout().setOnLongClickListener(v -> {
                onClickSelectable.onClick(selectable, true);
                return true;
            });
        }
        // Every row reports a short click with isLong false.
        holder.getLinearLayout().setOnClickListener(v -> onClickSelectable.onClick(selectable, false));
    }

    @Override
    public int getItemCount() {
        return boxes.size();
    }

    @Override
    public int getItemViewType(int position) {
        Selectable selectable = boxes.get(position);
        if (selectable instanceof Item) {
            if (inventoryMode) {
                String sku = ((Item) selectable).getSku();
                StockDataItem itemBySku = StockDataListSingleton.getInstance().getItemBySku(sku);
                if (itemBySku != null) {
                    if (inventoryData.isSkuExist(sku)) {
                        return INVENTORY_SELECTED;
                    } else {
                        return INVENTORY;
                    }
                }
            } else if (stockStatusMap != null) {
                StockStatus stockStatus = stockStatusMap.get(((Item) selectable).getItemId());
                if (stockStatus != null) {
                    if (stockStatus.isLowQuantity()) {
                        return HAS_STOCK_INFO_LOW;
                    } else {
                        return HAS_STOCK_INFO;
                    }
                }
            }
        }
        if (selectable instanceof Category) {
            return IS_CATEGORY;
        }
        return super.getItemViewType(position);
    }

    /**
     * Caches one tile's views. setCode and setStock do nothing when their view is missing from the
     * inflated layout, while setNote and setPrice expect their views to exist.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mCode;
        private final TextView note;
        private final TextView price;
        private final TextView stock;
        private final LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            mCode = itemView.findViewById(R.id.custom_variable_mcode);
            note = itemView.findViewById(R.id.custom_variable_note);
            price = itemView.findViewById(R.id.custom_variable_price);
            linearLayout = itemView.findViewById(R.id.custom_variable_layout);
            stock = itemView.findViewById(R.id.custom_variable_stock);
        }

        public void setCode(String code) {
            if (mCode != null) {
                this.mCode.setText(code);
            }
        }

        public void setNote(String string) {
            this.note.setText(string);
        }

        public void setPrice(String string) {
            this.price.setText(string);
        }

        public void setStock(String string) {
            if (stock != null) {
                this.stock.setText(string);
            }
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }
    }

    /**
     * Receives the tapped selectable. isLong is true only for a long click on an item.
     */
    public interface OnClickSelectable {

        void onClick(Selectable selectable, boolean isLong);
    }
}
