/*
 * Shows a touch grid of categories and items, used to browse the catalogue, search it by text,
 * filter it by colour and put items on the calculator or open inventory screens. onCreateView
 * wires the buttons and reads the mode from the arguments. onResume restores the saved category
 * path and calls refreshFilterButtons, which runs refresh; refresh runs genGrid and
 * generateFavoriteCategories. Every later navigation, search, filter toggle or bus event goes back
 * through refresh. All of these share the parallel path lists, the eight colour flags, findText
 * and the stock status map, and all must run on the main thread because they touch views.
 */
package com.braredex.client.selector;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.ButtonActionUtil;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.CustomerHelper;
import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.ParseException;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.DoubleExprNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.node.VariableNode;
import com.braredex.client.calculator.parser.variable.VariableException;
import com.braredex.client.cd.sender.CalculatorNotifySender;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.Selectable;
import com.braredex.client.connector.info.StockStatus;
import com.braredex.client.connector.info.category.Category;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.connector.info.category.CategoryVisibilityEnum;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.item.StockType;
import com.braredex.client.connector.info.stock.ItemType;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.dialog.QuantityDialog;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.search.SearchModel;
import com.braredex.client.settings.OrderingMode;
import com.braredex.client.settings.SettingsStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment whose behaviour switches on four mutually exclusive modes chosen at view creation:
 * normal, simple select, inventory (sales or stock) and bill; the mode flags are only written in
 * onCreateView.
 */
public class SelectorFragment extends Fragment {

    public static final String DATA = "M";
    /**
     * Boolean argument keys tested in the order simple select, inventory sales, inventory stock,
     * bill; only the first one that is true takes effect, so passing two of them never combines
     * modes.
     */
    public static final String SIMPLE_SELECT = "simpleSelect";
    public static final String INVENTORY_MODE_SALES = "inventoryModeSales";
    public static final String INVENTORY_MODE_STOCK = "inventoryModeStock";
    public static final String BILL_MODE = "billMode";
    private RecyclerView recyclerView, favoriteCategories;
    private View favoriteCategoriesDivider;
    private Button buttonBack, buttonHome;
    private Button f1Button, f2Button, f3Button, f4Button, f5Button, f6Button, f7Button, f8Button;
    private TextView pathInfo;
    private TextView customerView;
    /**
     * Base height of a filter button, taken from the first filter button's layout params and
     * applied to all eight; an active filter's button is drawn 1.3 times taller.
     */
    private int filterHeight;
    /**
     * Each flag fN turns on the filter for selectables whose getColor() returns N; several active
     * flags combine as OR, so an item passes if its colour matches any of them.
     */
    private boolean f1 = false, f2 = false, f3 = false, f4 = false,
            f5 = false, f6 = false, f7 = false, f8 = false;
    private boolean simpleSelect = false;
    /**
     * True in both inventory modes, so inventoryStockMode being true always implies this is true
     * as well; code that tests only inventoryMode therefore also covers stock mode.
     */
    private boolean inventoryMode = false;
    private boolean inventoryStockMode = false;
    private boolean billMode = false;
    /**
     * pathCategoryId and pathCategoryName are parallel lists that must always change together,
     * because storeCategoryIdAndName reads the name at the same index as the id; the last id is
     * the current category and an empty list means the top level.
     */
    private final List<CategoryId> pathCategoryId = new ArrayList<>();//kategória útvonal
    private final List<String> pathCategoryName = new ArrayList<>();//kategória útvonal
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Latest search text from SearchModel; an empty string means no search, and genGrid then shows
     * only the current category instead of every item.
     */
    private String findText = "";
    /**
     * Mirrors the argument of the last refresh call; showStockStatus reads it as a toggle, so any
     * refresh(false) caused by navigation, filtering or search also switches the stock overlay
     * off.
     */
    private boolean stockStatus = false;
    /**
     * Stock status per item id, replaced with a fresh map on each successful fetch and passed to
     * the adapter only while stockStatus is true.
     */
    private Map<ItemId, StockStatus> stockStatusMap = new HashMap<>();
    private Vibrator vibrator;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_selector, container, false);

        recyclerView = view.findViewById(R.id.variableGridMain);
        favoriteCategories = view.findViewById(R.id.favoriteCategories);
        // The favourites row and its divider start hidden and are shown only by
        // generateFavoriteCategories when at least one favourite category resolves.
        favoriteCategories.setVisibility(View.GONE);
        favoriteCategoriesDivider = view.findViewById(R.id.favoriteCategoriesDivider);
        favoriteCategoriesDivider.setVisibility(View.GONE);

        swipeRefreshLayout = view.findViewById(R.id.scrollView3);
        // The spinner is turned off at once instead of waiting for the result; the pull only asks
        // the company refresh to run if it is needed.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        });

        customerView = view.findViewById(R.id.customerView);
        CustomerHelper.setupCustomerView(customerView, getActivity());

        //cím/átvétel gomb
        final Button buttonTaxAddress = view.findViewById(R.id.buttonReceipt);
        buttonTaxAddress.setOnClickListener(v -> ButtonActionUtil.buttonReceipt(SelectorFragment.this, true));

        final Button buttonC = view.findViewById(R.id.buttonC);
        // A short press clears through ButtonActionUtil and then sends the new display state
        // through CalculatorNotifySender, so any listener of that sender sees the cleared value.
        buttonC.setOnClickListener(v -> {
            ButtonActionUtil.buttonClear(SelectorFragment.this, true);
            CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            CalculatorNotifySender notifySender = new CalculatorNotifySender(model, getContext());
            notifySender.displayUpdated();
        });
        // A long press clears the model directly and returns true to consume the event, so the
        // short-click handler does not also run.
        buttonC.setOnLongClickListener(v -> {
            CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            model.clear();
            CalculatorNotifySender notifySender = new CalculatorNotifySender(model, getContext());
            notifySender.displayUpdated();
            return true;
        });

        final Button buttonTutorial = view.findViewById(R.id.buttonTutorial);
        buttonTutorial.setOnClickListener(v -> Util.showUrl(getContext(), getResources().getString(R.string.video_tutorials_url), true));

        buttonBack = view.findViewById(R.id.buttonBack);
        // Back removes the last entry from both path lists, saves the path and redraws; at the top
        // level it does nothing, not even vibrate.
        buttonBack.setOnClickListener(v -> {
            if (pathCategoryId.size() > 0) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(5);
                }
                pathCategoryId.remove(pathCategoryId.size() - 1);
                pathCategoryName.remove(pathCategoryName.size() - 1);
                storeCategoryIdAndName();
                refresh(false);
            }
        });
        buttonHome = view.findViewById(R.id.buttonHome);
        // Home empties the whole path in one step, saves it and redraws the root; as with back,
        // nothing happens when the path is already empty.
        buttonHome.setOnClickListener(v -> {
            if (pathCategoryId.size() > 0) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(5);
                }
                pathCategoryId.clear();
                pathCategoryName.clear();
                storeCategoryIdAndName();
                refresh(false);
            }
        });
        pathInfo = view.findViewById(R.id.pathInfo);

        //oldal teteji szurok
        LinearLayout buttonFiltersLayout = view.findViewById(R.id.buttonFilterLayout);

        //van mar blokk vagy nem kell regisztracio: tutorial helyett szurok
        String receiptCode = PosApplication.get().getSettingsStorage().getReceiptCode();
        // The tutorial button replaces the colour filter row only while no receipt has been issued
        // under the current receipt code and the company still requires registration; in every
        // other case the filter row follows the colour filter setting.
        if ((receiptCode != null && PosApplication.get().getDbStorage().getReceiptStorage().getLastReceiptNumber(receiptCode) > 0) ||
                !PosApplication.get().getSettingsStorage().getCompany().isRegRequired()) {
            buttonTutorial.setVisibility(View.GONE);
            //beállítás alapján szűrő készlet látszik
            if (PosApplication.get().getSettingsStorage().isShowColorFilter()) {
                buttonFiltersLayout.setVisibility(View.VISIBLE);
            } else {
                buttonFiltersLayout.setVisibility(View.GONE);
            }
        } else {
            buttonTutorial.setVisibility(View.VISIBLE);
            buttonFiltersLayout.setVisibility(View.GONE);
        }

        f1Button = view.findViewById(R.id.buttonFilter1);
        // Read before refreshFilterButtons has changed any height, because onResume runs after
        // this; reading it later would give the enlarged value whenever filter 1 is active.
        filterHeight = f1Button.getLayoutParams().height;
        // Each filter button only flips its own flag; refreshFilterButtons then resizes all eight
        // buttons and rebuilds the grid, so the filter takes effect at once.
        f1Button.setOnClickListener(v -> {
            f1 = !f1;
            refreshFilterButtons();
        });
        f2Button = view.findViewById(R.id.buttonFilter2);
        f2Button.setOnClickListener(v -> {
            f2 = !f2;
            refreshFilterButtons();
        });
        f3Button = view.findViewById(R.id.buttonFilter3);
        f3Button.setOnClickListener(v -> {
            f3 = !f3;
            refreshFilterButtons();
        });
        f4Button = view.findViewById(R.id.buttonFilter4);
        f4Button.setOnClickListener(v -> {
            f4 = !f4;
            refreshFilterButtons();
        });
        f5Button = view.findViewById(R.id.buttonFilter5);
        f5Button.setOnClickListener(v -> {
            f5 = !f5;
            refreshFilterButtons();
        });
        f6Button = view.findViewById(R.id.buttonFilter6);
        f6Button.setOnClickListener(v -> {
            f6 = !f6;
            refreshFilterButtons();
        });
        f7Button = view.findViewById(R.id.buttonFilter7);
        f7Button.setOnClickListener(v -> {
            f7 = !f7;
            refreshFilterButtons();
        });
        f8Button = view.findViewById(R.id.buttonFilter8);
        f8Button.setOnClickListener(v -> {
            f8 = !f8;
            refreshFilterButtons();
        });

        // Every mode other than normal hides the receipt and clear buttons; only simple select
        // sets simpleSelect, which later makes a short item click pop back to the calling screen.
        if ((getArguments() != null) && getArguments().getBoolean(SIMPLE_SELECT)) {
            simpleSelect = true;
            buttonTaxAddress.setVisibility(View.GONE);
            buttonC.setVisibility(View.GONE);
        } else if ((getArguments() != null) && getArguments().getBoolean(INVENTORY_MODE_SALES)) {
            inventoryMode = true;
            inventoryStockMode = false;
            buttonTaxAddress.setVisibility(View.GONE);
            buttonC.setVisibility(View.GONE);
        } else if ((getArguments() != null) && getArguments().getBoolean(INVENTORY_MODE_STOCK)) {
            inventoryMode = true;
            inventoryStockMode = true;
            buttonTaxAddress.setVisibility(View.GONE);
            buttonC.setVisibility(View.GONE);
        } else if ((getArguments() != null) && getArguments().getBoolean(BILL_MODE)) {
            billMode = true;
            buttonTaxAddress.setVisibility(View.GONE);
            buttonC.setVisibility(View.GONE);
        } else {
            buttonTaxAddress.setVisibility(View.VISIBLE);
            buttonC.setVisibility(View.VISIBLE);
        }

        // Stays null when there is no context; every vibrate call checks for null and for
        // hasVibrator before use.
        vibrator = getContext() != null ? (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) : null;

        return view;
    }

    /**
     * Active buttons get (int)(filterHeight * 1.3), truncated, so a base of 45 becomes 58;
     * inactive buttons get their base height back. A single requestLayout on f1Button follows the
     * eight changes, then refresh(false) rebuilds the grid with the new filter set.
     */
    private void refreshFilterButtons() {
        if (f1) {
            f1Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f1Button.getLayoutParams().height = filterHeight;
        }
        if (f2) {
            f2Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f2Button.getLayoutParams().height = filterHeight;
        }
        if (f3) {
            f3Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f3Button.getLayoutParams().height = filterHeight;
        }
        if (f4) {
            f4Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f4Button.getLayoutParams().height = filterHeight;
        }
        if (f5) {
            f5Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f5Button.getLayoutParams().height = filterHeight;
        }
        if (f6) {
            f6Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f6Button.getLayoutParams().height = filterHeight;
        }
        if (f7) {
            f7Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f7Button.getLayoutParams().height = filterHeight;
        }
        if (f8) {
            f8Button.getLayoutParams().height = (int) (filterHeight * 1.3);
        } else {
            f8Button.getLayoutParams().height = filterHeight;
        }
        f1Button.requestLayout();
        refresh(false);
    }

    /**
     * Stores its argument in stockStatus and takes the last path element as the current category,
     * or null at the root. The path label joins the names with "/", so the path Drinks, Hot shows
     * "Drinks/Hot". Back, home and the label are hidden at the root.
     */
    private void refresh(boolean itemsLayoutUpdate) {
        this.stockStatus = itemsLayoutUpdate;

        final CategoryId categoryId;
        if (pathCategoryId.size() > 0) {
            categoryId = pathCategoryId.get(pathCategoryId.size() - 1);
        } else {
            categoryId = null;
        }
        if (categoryId != null) {
            buttonBack.setVisibility(View.VISIBLE);
            buttonHome.setVisibility(View.VISIBLE);
            pathInfo.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pathCategoryName.size(); i++) {
                if (i != 0) {
                    sb.append("/");
                }
                sb.append(pathCategoryName.get(i));
            }
            pathInfo.setText(sb.toString());
        } else {
            buttonBack.setVisibility(View.GONE);
            buttonHome.setVisibility(View.GONE);
            pathInfo.setVisibility(View.GONE);
        }

        // genGrid receives the value just stored, so the stock overlay is drawn only when this
        // refresh was called with true.
        genGrid(categoryId, stockStatus);

        generateFavoriteCategories();
    }

    /**
     * Works as a toggle. When the overlay is off it fetches statuses for the current category and
     * search text, with blank text sent as null, and redraws with refresh(true). When the overlay
     * is on it just redraws with refresh(false).
     */
    private void showStockStatus() {
        if (!stockStatus) {
            final String filterText = findText != null && !findText.trim().isEmpty() ? findText : null;
            final CategoryId currentCategory = pathCategoryId.isEmpty() ? null : pathCategoryId.get(pathCategoryId.size() - 1);
            final String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            // The context is captured before the asynchronous call so that the error callback can
            // show its toast with it later.
            final Context context = getContext();
            PosApplication.get().getConnectorService().getStockStatus(apiKey, currentCategory, filterText,
                    stockStatuses -> {
                        // A duplicate item id in the response keeps the status listed last,
                        // because put overwrites the earlier entry.
                        stockStatusMap = new HashMap<>();
                        for (StockStatus s : stockStatuses) {
                            stockStatusMap.put(s.getItemId(), s);
                        }
                        refresh(true);
                    }, s -> {
                        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                    });
        } else {
            refresh(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCategoryIdAndName();
        refreshFilterButtons();
        SearchModel searchModel = new ViewModelProvider(getActivity()).get(SearchModel.class);
        searchModel.getFindText().observe(this, s -> {
            // Only a change in the text causes work. Non-empty text resets the path to the root
            // because search scans every item anyway. The reset is not saved, so the stored path
            // still points at the old category.
            if (!findText.equals(s)) {
                findText = s;
                //ha van szoveg, akkor kezdo mappabol nezunk
                if (!s.isEmpty()) {
                    pathCategoryId.clear();
                    pathCategoryName.clear();
                }
                refresh(false);
            }
        });
        CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        // The current customer is applied before observing, so the view is filled even before the
        // LiveData delivers a change.
        updateCustomerData(model.getCustomerData().getValue());
        model.getCustomerData().observe(this, this::updateCustomerData);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes exactly the two observers added in onResume; anything outside the resumed period
        // does not react to search or customer changes.
        ViewModelProviders.of(getActivity()).get(CalculatorModel.class).getCustomerData().removeObservers(this);
        new ViewModelProvider(getActivity()).get(SearchModel.class).getFindText().removeObservers(this);
    }

    private void updateCustomerData(CustomerData newValue) {
        CustomerHelper.updateCustomerData(customerView, newValue);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered between onStart and onStop only, so onEvent is never called on a stopped
        // fragment whose grid is not visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // A company refresh redraws the grid with refresh(false), which also switches off any
        // stock overlay. A showStockStatus event toggles the overlay.
        if (event.getEventType() == EventType.refreshCompany) {
            refresh(false);
        }
        if (event.getEventType() == EventType.showStockStatus) {
            showStockStatus();
        }
    }

    private boolean isInCategory(CategoryId categoryId, Selectable selectable) {
        return selectable.isInCategory(categoryId);
    }

    /**
     * Builds the grid list in stages: categories, then items, then sorting, then categories placed
     * in front of items, then the search narrowing, then the colour narrowing. Finally it installs
     * a new layout manager and adapter and updates which colour buttons are visible. The order
     * matters: the colour buttons are derived from the already searched list.
     */
    private void genGrid(CategoryId categoryId, boolean itemsLayoutUpdate) {
        final SettingsStorage storage = PosApplication.get().getSettingsStorage();
        boolean isFind = findText != null && !findText.isEmpty();

        List<Selectable> itemsTemp = new ArrayList<>();
        List<Category> categoriesTemp = new ArrayList<>();

        //categoria keszitese
        if (!isFind && !inventoryStockMode) {
            List<Category> categoryList = storage.getCompany().getCategories();
            for (Category cat : categoryList) {
                if (isInCategory(categoryId, cat)
                        //keszlet modnal minden kategoria latszodik
                        && (inventoryMode ||
                        //egyebkent kapcsolat szerint latsziknak kell lennie
                        cat.getCashRegisterVisibility().getVisibility() != CategoryVisibilityEnum.invisible)) {
                    categoriesTemp.add(cat);
                }
            }
        }

        // Stock mode ignores categories and the company item list. It wraps each stock-type entry
        // of the inventory list in a plain Item carrying its text, purchase price and SKU, so that
        // a click goes down the SKU path to the inventory detail.
        if (inventoryStockMode) {
            List<StockDataItem> stockList = StockDataListSingleton.getInstance().getList();
            for (StockDataItem stockDataItem : stockList) {
                if (stockDataItem.getItemType() == ItemType.stock) {
                    Item item = new Item(null, 0, stockDataItem.getItemText(), null, stockDataItem.getPurchasePrice(), 0,
                            stockDataItem.getSku(), null, null, null, new ArrayList<>(), null, StockType.simple, true, new ArrayList<>());

                    itemsTemp.add(item);
                }
            }
        } else {
            //termek keszitese
            List<Item> items = storage.getCompany().getItems();
            for (Item item : items) {
                //kereseskor minden termek, egyebkent csak az aktualis kategoriaban levok
                if (isFind || isInCategory(categoryId, item)) {
                    itemsTemp.add(item);
                }
            }
        }

        //kategoria sorba rendezes
        Collator collator = Collator.getInstance();
        // Categories sort by orderNum first, with the collator on the find text breaking ties; for
        // example, orderNum 1 comes before 2 whatever the names, and two categories with orderNum
        // 3 sort by name.
        Collections.sort(categoriesTemp, (lhs, rhs) -> {
            int compare = Integer.compare(lhs.getOrderNum(), rhs.getOrderNum());
            if (compare == 0) {
                compare = collator.compare(lhs.getFindText(), rhs.getFindText());
            }
            return compare;
        });

        //termek ABC sorban
        final Comparator<com.braredex.client.connector.info.Selectable> selectableComparator =
                (lhs, rhs) -> collator.compare(lhs.getFindText(), rhs.getFindText());
        // Items sort alphabetically only in az ordering mode or in stock mode; otherwise they keep
        // the order of the company list.
        if (PosApplication.get().getSettingsStorage().getOrderingMode() == OrderingMode.az || inventoryStockMode) {
            Collections.sort(itemsTemp, selectableComparator);
        }
        //kategoriak az itemsList elejere kerulnek
        itemsTemp.addAll(0, categoriesTemp);

        //szukites a search miatt
        List<Selectable> filteredSelectableList;
        if (isFind) {
            // Both the search text and each find text are lowercased with the company country's
            // locale and passed through Util.stripAccents before a substring test; for example,
            // the search "co" keeps "Cola" and also "Hot Cocoa".
            Locale locale = PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale();
            String findLowerCase = Util.stripAccents(findText.toLowerCase(locale));
            filteredSelectableList = new ArrayList<>();
            for (Selectable selectable : itemsTemp) {
                String findTextLowerCase = Util.stripAccents(selectable.getFindText().toLowerCase(locale));
                if (findTextLowerCase.contains(findLowerCase)) {
                    filteredSelectableList.add(selectable);
                }
            }
        } else {
            filteredSelectableList = itemsTemp;
        }

        //szukites a szinszuro miatt
        if (f1 || f2 || f3 || f4 || f5 || f6 || f7 || f8) {
            List<Selectable> temp = new ArrayList<>();
            for (Selectable selectable : filteredSelectableList) {
                if (selectable.getColor() == 1 && f1) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 2 && f2) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 3 && f3) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 4 && f4) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 5 && f5) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 6 && f6) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 7 && f7) {
                    temp.add(selectable);
                }
                if (selectable.getColor() == 8 && f8) {
                    temp.add(selectable);
                }
            }
            filteredSelectableList = temp;
        }

        // Handles both click kinds. A long click asks for a quantity for an Item. A short click
        // adds or opens an Item, or descends into a Category.
        SelectorAdapter.OnClickSelectable onClickSelectable = (selectableItem, longClick) -> {
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(5);
            }
            if (longClick) {
                /** mennyiség bekérés */
                if (!simpleSelect && !inventoryMode && selectableItem instanceof Item) {
                    QuantityDialog quantityDialog = QuantityDialog.create(BigDecimal.ZERO, getString(R.string.enter_quantity_for) + " " + ((Item) selectableItem).getText(),
                            ((Item) selectableItem).getNote(), true);
                    quantityDialog.setOnEnterNumberAndNote((quantityString, note) -> {
                        // Text that is not a valid number, such as "abc", is logged and the
                        // callback returns without adding anything.
                        BigDecimal quantity = null;
                        try {
                            quantity = new BigDecimal(quantityString);
                        } catch (Exception e) {
                            Log.e("d", "cannot parse bigdecimal");
                            return;
                        }
                        Item item = (Item) selectableItem;
                        // With a note and a priced item, the new line is spliced into the
                        // calculator expression tree directly: the previous root plus quantity
                        // times the item variable. For example, entering 3 while the display holds
                        // R yields R + 3*item, and the recomputed total is shown as plain text.
                        if (note != null) {
                            CalculatorModel calculatorModel = new ViewModelProvider(getActivity()).get(CalculatorModel.class);
                            if (item.getPrice() != null) {
                                try {
                                    String display = calculatorModel.getDisplayData().getValue();
                                    Node node = calculatorModel.getNodeData().getValue();
                                    // Combines the display text and the stored node into the root
                                    // that the new term is added to.
                                    Node previousRoot = Parser.processNode(display, node);
                                    VariableNode variableNode = new VariableNode(item.getmCode());
                                    // The note is keyed by the new variable node's unique id, so
                                    // it follows that particular line and not every line of the
                                    // same item.
                                    calculatorModel.addOrderNote(variableNode.getUniqueId(), note);
                                    DoubleExprNode addNode = new DoubleExprNode(DoubleExprNode.NodeType.MULTI, new ConstNode(quantity), variableNode);
                                    DoubleExprNode doubleExprNode = new DoubleExprNode(DoubleExprNode.NodeType.PLUS, previousRoot, addNode);
                                    BigDecimal total = ParserUtil.calculateTotal(ParserUtil.getReceiptItem(doubleExprNode, calculatorModel, getContext()));
                                    calculatorModel.setNode(doubleExprNode, total.toPlainString());
                                    calculatorModel.setComputed(true);
                                } catch (ParseException | CheckException | VariableException e) {
                                    Toast.makeText(getContext(), getResources().getString(R.string.error_invalid_expression), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // For an item without a price the addition is delegated to
                                // SelectorHelper, and the note is attached in the callback to the
                                // unique id of the line it creates.
                                new SelectorHelper(this).clickSelectorItem(item, simpleSelect, quantity, false,
                                        item1 -> calculatorModel.addOrderNote(item1.getUniqueId(), note));
                            }
                        } else {
                            new SelectorHelper(this).clickSelectorItem(item, simpleSelect, quantity, false, null);
                        }
                    });

                    // The dialog is shown only while the fragment is attached to an activity; when
                    // detached, the prepared dialog is simply dropped.
                    if (getActivity() != null) {
                        quantityDialog.show(getActivity());
                    }
                }
            } else {
                /** itemre vagy categoryre kattintas lefut */
                if (selectableItem instanceof Item) {
                    if (!inventoryMode) {
                        // A short click adds one unit through SelectorHelper, since the null
                        // quantity leaves it to its default; in simple select the back stack is
                        // popped so the selection returns to the calling screen.
                        new SelectorHelper(this).clickSelectorItem((Item) selectableItem, simpleSelect, null, false, null);

                        if (simpleSelect) {
                            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                        }
                    } else {
                        //keszlet modban ha van sku, akkor abba masik helyre viszi a programot,

                        Item item = (Item) selectableItem;
                        String sku = item.getSku();
                        // In inventory mode a non-blank SKU that exists in the stock list opens
                        // its detail screen. Otherwise a complex stock item opens the mix detail,
                        // keyed by its item id. Anything else shows a toast.
                        if (sku != null && !sku.trim().isEmpty() && StockDataListSingleton.getInstance().getItemBySku(sku) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("sku", sku);
                            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_inventorySearch_to_inventoryDetail, bundle);
                        } else {
                            if (item.getStockType() == StockType.complex) {
                                Bundle bundle = new Bundle();
                                bundle.putString("stockMixId", (item).getItemId().toString());
                                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_inventorySearch_to_inventoryStockMixDetail, bundle);
                            } else {
                                Toast.makeText(getContext(), R.string.no_sku, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                if (selectableItem instanceof Category) {
                    Category clickedCategory = (Category) selectableItem;
                    // Outside inventory mode a category that is currently not allowed only shows
                    // its allowed from and to times; inventory mode always lets the user enter.
                    if (!inventoryMode && !clickedCategory.isAllowCategory()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setMessage(getResources().getString(R.string.category_allowed_time,
                                clickedCategory.getCashRegisterVisibility().getFrom().toString(), clickedCategory.getCashRegisterVisibility().getTo().toString()));
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            //if this button is clicked, just close
                            //the dialog box and do nothing
                        });
                        builder.show();
                    } else {
                        // Entering a category appends to both path lists together, saves the path
                        // and redraws with the new current category.
                        pathCategoryId.add(clickedCategory.getCategoryId());
                        pathCategoryName.add(((Category) selectableItem).getName());
                        storeCategoryIdAndName();
                        refresh(false);
                    }
                }
            }
        };

        int selectorColumns = PosApplication.get().getSettingsStorage().getSelectorColumns();
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), selectorColumns);
        recyclerView.setLayoutManager(layoutManager);

        // The stock map goes to the adapter only when this grid is drawn for the stock overlay;
        // null means no status is shown.
        SelectorAdapter adapter = new SelectorAdapter(filteredSelectableList, onClickSelectable, itemsLayoutUpdate ? stockStatusMap : null,
                inventoryMode);
        recyclerView.setAdapter(adapter);

        //szuro szinek elinditasa
        HashSet<Integer> colors = new HashSet<>();
        for (Selectable selectable : filteredSelectableList) {
            colors.add(selectable.getColor());
        }

        // Button visibility is recomputed only while no filter is active. With a filter on, the
        // list holds only the chosen colours, and recomputing would hide the buttons needed to
        // switch filters off again.
        if (!f1 && !f2 && !f3 && !f4 && !f5 && !f6 && !f7 && !f8) {

            //csak a listaban elofordulo szinek gombjai latszanak
            f1Button.setVisibility(View.GONE);
            f2Button.setVisibility(View.GONE);
            f3Button.setVisibility(View.GONE);
            f4Button.setVisibility(View.GONE);
            f5Button.setVisibility(View.GONE);
            f6Button.setVisibility(View.GONE);
            f7Button.setVisibility(View.GONE);
            f8Button.setVisibility(View.GONE);

            Iterator<Integer> iterator = colors.iterator();
            while (iterator.hasNext()) {
                Integer color = iterator.next();
                // Values outside 1 to 8 match no case and get no button.
                switch (color) {
                    case 1:
                        f1Button.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        f2Button.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        f3Button.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        f4Button.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        f5Button.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        f6Button.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        f7Button.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        f8Button.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Fills the favourites row outside the inventory modes. Favourite ids that no longer resolve
     * in the company are skipped, and the row hides when none remain. The grid span equals the
     * number of favourites, so they all sit in one row.
     */
    private void generateFavoriteCategories() {
        if (inventoryMode || inventoryStockMode) {
            favoriteCategories.setVisibility(View.GONE);
            favoriteCategoriesDivider.setVisibility(View.GONE);
        } else {
            final List<CategoryId> favoriteCategoryIds = PosApplication.get().getSettingsStorage().getFavoriteCategories();
            final Company company = PosApplication.get().getSettingsStorage().getCompany();
            final List<Category> categories = new ArrayList<>();
            for (CategoryId categoryId : favoriteCategoryIds) {
                final Category categoryByCategoryId = company.getCategoryByCategoryId(categoryId);
                if (categoryByCategoryId != null) {
                    categories.add(categoryByCategoryId);
                }
            }

            if (!categories.isEmpty()) {
                favoriteCategories.setVisibility(View.VISIBLE);
                favoriteCategoriesDivider.setVisibility(View.VISIBLE);
                final FavoriteCategoryAdapter adapter = new FavoriteCategoryAdapter(categories,
                        (category, longClick) -> {
                            // An allowed favourite rebuilds the whole path by walking up the
                            // parent chain and inserting each step at the front, so the root comes
                            // first. For example, Hot with parent Drinks, whose parent is null,
                            // gives the path Drinks, Hot.
                            if (category.isAllowCategory()) {
                                pathCategoryId.clear();
                                pathCategoryName.clear();

                                Category cat = category;
                                while (true) {
                                    pathCategoryId.add(0, cat.getCategoryId());
                                    pathCategoryName.add(0, cat.getName());
                                    if (cat.getParentCategoryId() != null) {
                                        cat = company.getCategoryByCategoryId(cat.getParentCategoryId());
                                    } else {
                                        break;
                                    }
                                }

                                storeCategoryIdAndName();
                                refresh(false);
                            } else {
                                // A favourite that is not allowed shows its allowed times and
                                // leaves the current path unchanged.
                                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                builder.setMessage(getResources().getString(R.string.category_allowed_time,
                                        category.getCashRegisterVisibility().getFrom().toString(), category.getCashRegisterVisibility().getTo().toString()));
                                builder.setPositiveButton("OK", (dialog, id) -> {
                                    //if this button is clicked, just close
                                    //the dialog box and do nothing
                                });
                                builder.show();
                            }
                        });
                favoriteCategories.setAdapter(adapter);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), categories.size());
                favoriteCategories.setLayoutManager(gridLayoutManager);
            } else {
                favoriteCategories.setVisibility(View.GONE);
                favoriteCategoriesDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps colour codes 1 to 8 to the colour resources m1 to m8; any other code leaves the view's
     * background untouched.
     */
    public static void setViewColor(View button, int color) {
        switch (color) {
            case 1: {
                button.setBackgroundResource(R.color.m1);
                break;
            }
            case 2: {
                button.setBackgroundResource(R.color.m2);
                break;
            }
            case 3: {
                button.setBackgroundResource(R.color.m3);
                break;
            }
            case 4: {
                button.setBackgroundResource(R.color.m4);
                break;
            }
            case 5: {
                button.setBackgroundResource(R.color.m5);
                break;
            }
            case 6: {
                button.setBackgroundResource(R.color.m6);
                break;
            }
            case 7: {
                button.setBackgroundResource(R.color.m7);
                break;
            }
            case 8: {
                button.setBackgroundResource(R.color.m8);
                break;
            }
        }
    }

    /**
     * Always starts from an empty path, so with keep last category switched off every resume opens
     * at the root. A saved value is a JSON array of objects with "id" and "name". Any parse error
     * is swallowed, and entries read before the error stay in the lists.
     */
    private void resumeCategoryIdAndName() {
        pathCategoryId.clear();
        pathCategoryName.clear();
        if (PosApplication.get().getSettingsStorage().isKeepLastCategory()) {
            String jsonString = PosApplication.get().getSettingsStorage().getLastCategory();
            if (jsonString != null && !jsonString.isEmpty()) {
                try {
                    JsonElement jsonBookmarks = JsonParser.parseString(jsonString);
                    JsonArray jsonArray = jsonBookmarks.getAsJsonArray();
                    for (JsonElement elem : jsonArray) {
                        JsonObject jsonObj = elem.getAsJsonObject();
                        pathCategoryId.add(CategoryId.fromString(jsonObj.get("id").getAsString()));
                        pathCategoryName.add(jsonObj.get("name").getAsString());
                    }
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
    }

    /**
     * Writes the path in the format resumeCategoryIdAndName reads, for example
     * [{"id":"...","name":"Drinks"}], and an empty path as []. Nothing is stored when keep last
     * category is off.
     */
    private void storeCategoryIdAndName() {
        if (PosApplication.get().getSettingsStorage().isKeepLastCategory()) {
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < pathCategoryId.size(); i++) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", pathCategoryId.get(i).toString());
                jsonObject.addProperty("name", pathCategoryName.get(i));
                jsonArray.add(jsonObject);
            }
            PosApplication.get().getSettingsStorage().setLastCategory(jsonArray.toString());
        }
    }

}
