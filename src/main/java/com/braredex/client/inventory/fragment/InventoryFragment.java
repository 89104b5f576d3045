/*
 * Main inventory-check screen. It lists every pending plain and stock-mix change from the stored
 * check, shows the value total, and navigates to the scanner, search and per-entry detail screens.
 * finish sends all entries, with a note the user enters, through the connector service. Only on
 * success is the stored check replaced with an empty one and the screen closed. While the request
 * runs, showProgress swaps the buttons for a progress bar.
 */
package com.braredex.client.inventory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.connector.info.stock.StockMixRecordSet;
import com.braredex.client.connector.info.stock.StockRecordSet;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.inventory.InventoryDataItem;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.inventory.StockMixDataItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class InventoryFragment extends Fragment {

    /**
     * View references set in onCreateView; showProgress and refresh assume they are already
     * assigned.
     */
    LinearLayout gridLayout;
    TextView totalView;
    ProgressBar progressBar;
    Button buttonScan;
    Button buttonSearch;
    Button buttonFinish;
    Button buttonBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inventory, container, false);

        gridLayout = view.findViewById(R.id.gridInventory);
        totalView = view.findViewById(R.id.total);
        progressBar = view.findViewById(R.id.progressBar);
        buttonScan = view.findViewById(R.id.buttonScan);
        buttonScan.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                navController.navigate(R.id.inventoryScanner);
            }
        });

        buttonSearch = view.findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                navController.navigate(R.id.inventorySearch);
            }
        });

        buttonFinish = view.findViewById(R.id.buttonFinish);
        buttonFinish.setOnClickListener(v -> {
            finish();
        });

        buttonBack = view.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(v -> {
            if (getActivity() != null) {
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.popBackStack();
            }
        });

        // Starts in the idle state and builds the list once, so rows reflect the stored check at
        // the time the view is created.
        showProgress(false);
        refresh();
        return view;
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout, and hidden buttons cannot be clicked, so
     * finish cannot be triggered twice during a request. GONE frees the progress bar's space when
     * idle.
     */
    private void showProgress(boolean isVisible) {

        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
            buttonScan.setVisibility(View.INVISIBLE);
            buttonSearch.setVisibility(View.INVISIBLE);
            buttonFinish.setVisibility(View.INVISIBLE);
            buttonBack.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            buttonScan.setVisibility(View.VISIBLE);
            buttonSearch.setVisibility(View.VISIBLE);
            buttonFinish.setVisibility(View.VISIBLE);
            buttonBack.setVisibility(View.VISIBLE);
        }
    }

    private void finish() {

        // Request records are built from the stored check at click time, before the note is asked
        // for.
        List<InventoryDataItem> inventory = PosApplication.get().getSettingsStorage().getInventoryCheck().getItems();
        List<StockRecordSet> records = new ArrayList<>();
        for (InventoryDataItem item : inventory) {
            StockRecordSet rec = new StockRecordSet(item.getSku(), item.getChange(), item.getPrice(), item.getUnitCode());
            records.add(rec);
        }

        List<StockMixDataItem> stockMixList = PosApplication.get().getSettingsStorage().getInventoryCheck().getStockMixItems();
        List<StockMixRecordSet> recordsStockMix = new ArrayList<>();
        for (StockMixDataItem item : stockMixList) {
            StockMixRecordSet rec = new StockMixRecordSet(item.getItemId(), item.getChange());
            recordsStockMix.add(rec);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {

            // Entries in either list are enough to send; with both lists empty, only a message is
            // shown.
            if (!inventory.isEmpty() || !stockMixList.isEmpty()) {

                InventoryNoteDialog inventoryNoteDialog = InventoryNoteDialog.create();
                inventoryNoteDialog.setOnNote(note -> {
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    showProgress(true);

                    PosApplication.get().getConnectorService().addStockRecords(apiKey, note, records, recordsStockMix,
                            () -> {

                                showProgress(false);
                                // The check is cleared only after the server accepted it. On error
                                // the entries stay stored, so finishing can be retried.
                                PosApplication.get().getSettingsStorage().setInventoryCheck(InventoryData.empty());
                                Toast.makeText(activity, activity.getResources().getString(R.string.inventory_stock_change_saved), Toast.LENGTH_SHORT).show();

                                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                                navController.popBackStack();
                            }, (error) -> {

                                showProgress(false);
                                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                            });
                });

                inventoryNoteDialog.show(activity);

            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.inventory_nothing_to_save), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refresh() {

        // Clearing first keeps rows from being duplicated when refresh runs again.
        gridLayout.removeAllViews();

        InventoryData inventoryCheck = PosApplication.get().getSettingsStorage().getInventoryCheck();
        BigDecimal total = BigDecimal.ZERO;
        for (InventoryDataItem inventoryItem : inventoryCheck.getItems()) {

            // May be null when the stock list has not been loaded or lacks the SKU; it is passed
            // to the row as is.
            StockDataItem stockDataItem = StockDataListSingleton.getInstance().getItemBySku(inventoryItem.getSku());
            // The total is the sum of change times price over plain entries only; stock-mix
            // entries add nothing. For example, +3 at 2.50 and -1 at 4 give 7.50 - 4 = 3.50.
            total = total.add(inventoryItem.getChange().multiply(inventoryItem.getPrice()));

            InventoryView itemView = new InventoryView(getContext());
            itemView.setData(inventoryItem, stockDataItem);

            gridLayout.addView(itemView);
            itemView.setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    Bundle bundle = new Bundle();
                    // Passes the SKU under the key InventoryDetailFragment reads.
                    bundle.putString(InventoryDetailFragment.SKU, inventoryItem.getSku());
                    navController.navigate(R.id.inventoryDetail, bundle);
                }
            });
        }

        List<StockMixDataItem> stockMixItems = inventoryCheck.getStockMixItems();

        for (StockMixDataItem stockMixItem : stockMixItems) {
            // Stock-mix rows take their display data from the company's item list, looked up by
            // item id.
            Item item = PosApplication.get().getSettingsStorage().getCompany().getItemByItemId(stockMixItem.getItemId());

            InventoryView itemView = new InventoryView(getContext());
            itemView.setData(stockMixItem, item);

            gridLayout.addView(itemView);
            itemView.setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    Bundle bundle = new Bundle();
                    // The stock-mix detail screen gets the item id's toString() under the
                    // "stockMixId" key.
                    bundle.putString("stockMixId", stockMixItem.getItemId().toString());
                    navController.navigate(R.id.inventoryStockMixDetail, bundle);
                }
            });
        }


        totalView.setText(DisplayCurrencyFormat.formatAmount(total));
    }
}
