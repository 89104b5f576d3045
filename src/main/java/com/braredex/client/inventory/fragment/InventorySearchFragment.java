/*
 * Lets the user find stock items by typing. While the search field is empty, two pager tabs
 * holding selector fragments are shown; once text is entered, a scrolling list of matching rows
 * replaces them. Typing restarts a 500 ms timer whose runnable filters the stock list by SKU or
 * item text and rebuilds the rows. Tapping a row, or receiving a "sku" fragment result, navigates
 * to the inventory detail screen with that SKU.
 */
package com.braredex.client.inventory.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentResultListener;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.braredex.Util;
import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.selector.SelectorFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class InventorySearchFragment extends Fragment {
    /**
     * Container that refreshList fills with one InventorySearchItemView per match.
     */
    LinearLayout gridLayout;
    EditText searchText;
    ViewPager viewPager;
    TabLayout tabLayout;
    ScrollView scrollView;
    private final Handler searchHandler = new Handler();

    /**
     * An empty field shows the tabs, and any text shows the result list instead.
     */
    private void refreshVisibility() {
        if (searchText.getText().length() == 0) {
            scrollView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity thisActivity = getActivity();
        // Listens for a result under key "sku" on the parent fragment manager and copies its SKU
        // into a fresh bundle for the detail action.
        getParentFragmentManager().setFragmentResultListener("sku", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                String sku = bundle.getString("sku");
                Bundle bundle2 = new Bundle();
                bundle2.putString("sku", sku);
                if (thisActivity != null) {
                    NavController navController = Navigation.findNavController(thisActivity, R.id.nav_host_fragment);
                    navController.navigate(R.id.action_inventorySearch_to_inventoryDetail, bundle2);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_search, container, false);

        gridLayout = view.findViewById(R.id.gridInventory);
        searchText = view.findViewById(R.id.search);
        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabLayout);
        scrollView = view.findViewById(R.id.scrollView);

        // Page order must match getPageTitle: index 0 is the sales-mode selector and index 1 the
        // stock-mode selector.
        final List<Fragment> fragments = new ArrayList<>();
        {
            SelectorFragment fragment = new SelectorFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("inventoryModeSales", true);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        {
            SelectorFragment fragment = new SelectorFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("inventoryModeStock", true);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        final Resources res = getResources();
        // Only the visible page is resumed. The page fragments are built once above and returned
        // by position.
        FragmentPagerAdapter adapterViewPager = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return res.getString(R.string.inventory_item);
                } else {
                    return res.getString(R.string.inventory_stock);
                }
            }
        };
        viewPager.setAdapter(adapterViewPager);
        tabLayout.setupWithViewPager(viewPager);

        refreshVisibility();

        final Runnable onSearchRequest = () -> {
            // The query is lower-cased and accent-stripped. Item text gets the same treatment,
            // while SKUs are only lower-cased.
            String searchTextString = Util.stripAccents(searchText.getText().toString().toLowerCase());
            List<StockDataItem> items = StockDataListSingleton.getInstance().getList();
            // With no stock list loaded, the search produces an empty result list.
            if (items == null) {
                items = new ArrayList<>();
            }
            List<StockDataItem> itemsFounded = new ArrayList<>();
            for (StockDataItem item : items) {
                if (item.getSku().toLowerCase().contains(searchTextString) || Util.stripAccents(item.getItemText().toLowerCase()).contains(searchTextString)) {
                    itemsFounded.add(item);
                    // The check runs after adding, so at most 41 rows appear; 50 matches stop at
                    // the 41st.
                    if (itemsFounded.size() > 40) {
                        break;
                    }
                }
            }
            refreshList(itemsFounded);
        };

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text schedules no search and only switches back to the tabs. Rows from the
                // last search stay in the hidden list.
                if (s.length() > 0) {
                    searchHandler.removeCallbacks(onSearchRequest);
                    // Removing the pending runnable first makes this a debounce: typing "abc"
                    // quickly runs one search for "abc", 500 ms after the last key.
                    searchHandler.postDelayed(onSearchRequest, 500);
                }
                refreshVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchText.requestFocus();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still waiting its 500 ms would build rows for a view that is gone.
        searchHandler.removeCallbacksAndMessages(null);
    }

    private void refreshList(List<StockDataItem> items) {
        // Rows from the previous search are discarded before the new matches are added.
        gridLayout.removeAllViews();

        // Read once per refresh and shared by all rows, which use it to mark SKUs already present
        // in the inventory check.
        final InventoryData inventoryData = PosApplication.get().getSettingsStorage().getInventoryCheck();

        for (final StockDataItem item : items) {
            InventorySearchItemView itemView = new InventorySearchItemView(getContext(), item, inventoryData);
            itemView.setGravity(Gravity.CENTER);
            gridLayout.addView(itemView);

            itemView.setOnClickListener(view -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The keyboard is hidden before navigating, so it does not stay open over the
                    // detail screen.
                    HideKeyboard.hideKeyboard(activity);
                    Bundle bundle = new Bundle();
                    bundle.putString("sku", item.getSku());
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    navController.navigate(R.id.action_inventorySearch_to_inventoryDetail, bundle);
                }
            });
        }
    }
}
