/*
 * Drives the main calculator screen. It shows either the CalculatorModel display string or a
 * computed total, hosts the input pages in one of two view pagers, and surrounds them with a find
 * box, a premium banner, a company and fiscal info box and a connection-error strip. onCreateView
 * binds the views and listeners, and onViewCreated installs the pager adapter. onResume and
 * onPause attach and detach the display observer and the EventBus subscription as a pair. The
 * model is scoped to the activity, so other fragments of that activity write the same display this
 * fragment reads, and onEvent refreshes the strip and banner.
 */
package com.braredex.client.calculator;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.customer.CustomerNav;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.search.SearchModel;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.QuickTabMode;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.print.PrintType;
import com.braredex.client.settings.print.bt.PermissionHelper;
import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Act as calculator for input number and receipt list.
 */
public class CalculatorFragment extends Fragment {

    /**
     * Main line of the calculator; it shows either the raw expression text from the model or,
     * outside the calculator page, the computed total.
     */
    private FontFitTextView display;
    /**
     * Optional multi-line receipt preview; it is absent in layouts without it, so every use checks
     * for null.
     */
    private TextView bigReceiptTextView;
    private ScrollView displayScroll;
    private Button bannerButton;
    /**
     * Only one of these exists in a given layout; the other stays null and onViewCreated skips it.
     */
    private ViewPager viewPager, viewPagerLandscape;
    /**
     * True when the selected page is the calculator input type, which forces the display to show
     * the typed expression instead of the total.
     */
    private boolean showExpression = false;
    private ConstraintLayout infoBox;
    private TextView infoBoxText;
    private ConstraintLayout findBox;
    private EditText findText;
    private ConstraintLayout connectionError;
    private ImageView cancelFind;

    public CalculatorFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        HideKeyboard.hideKeyboard(getActivity());
        CalculatorModel model = ViewModelProviders.of(getActivity())
                .get(CalculatorModel.class);
        // Sets the text right away on return to the screen; the observer below then repaints
        // through changeMainDisplay on every later model change, which may replace the expression
        // by the total.
        setDisplay(model.getDisplayData().getValue());
        model.getDisplayData().observe(this, data -> changeMainDisplay());
        // Registered here and unregistered in onPause, so events only reach the resumed fragment
        // and each register has a matching unregister.
        EventBus.getDefault().register(this);
        // Network status or company data may have changed while paused, when no events were
        // delivered here.
        refreshConnectionStatus();
        refreshBanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        CalculatorModel model = ViewModelProviders.of(getActivity())
                .get(CalculatorModel.class);
        model.getDisplayData().removeObservers(this);
        // Clearing the find text goes through the text watcher, which pushes an empty search after
        // the debounce delay unless the search is already empty.
        findText.setText("");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);
        display = (FontFitTextView) view.findViewById(R.id.display);
        findBox = (ConstraintLayout) view.findViewById(R.id.findBox);
        cancelFind = (ImageView) view.findViewById(R.id.cancelFind);
        findText = (EditText) view.findViewById(R.id.findText);
        // The find box starts hidden and is opened from the find menu item.
        findBox.setVisibility(View.GONE);
        View receiptListTemp = view.findViewById(R.id.receiptListInner);
        View billListTemp = view.findViewById(R.id.billListInner);
        // Both list containers exist only in some layouts; when present, exactly one is shown,
        // chosen by the quick-tab setting.
        if (receiptListTemp != null && billListTemp != null) {
            receiptListTemp.setVisibility(View.GONE);
            billListTemp.setVisibility(View.GONE);

            if (PosApplication.get().getSettingsStorage().getQuickTabMode() == QuickTabMode.receiptList) {
                receiptListTemp.setVisibility(View.VISIBLE);
            } else {
                billListTemp.setVisibility(View.VISIBLE);
            }
        }
        bannerButton = (Button) view.findViewById(R.id.bannerButton);
        bannerButton.setOnClickListener(v -> Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                .navigate(R.id.premiumFragment));
        infoBox = (ConstraintLayout) view.findViewById(R.id.infoBox);
        infoBoxText = (TextView) view.findViewById(R.id.infoBoxText);
        infoBox.setOnClickListener(v -> {
            // update company info
            PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        });
        // Must run after bannerButton, infoBox and infoBoxText are bound above, since
        // refreshBanner writes to all three.
        refreshBanner();

        displayScroll = (ScrollView) view.findViewById(R.id.displayScroll);
        bigReceiptTextView = (TextView) view.findViewById(R.id.bigReceiptText);

        // BT permission
        if (PrintStorage.getInstance(getContext()).getPrintType() == PrintType.BLUETOOTH) {
            // When printing goes over Bluetooth and the required permissions are missing, an
            // explanatory dialog is shown first and its OK button starts the system request.
            String[] permissionRequirement = PermissionHelper.getRequiredBTPermissions(false);
            if (!PermissionHelper.isPermissionOk(getContext(), permissionRequirement)) {
                // The launcher is registered here, during view creation, because the Activity
                // Result API only accepts registration before the fragment is started.
                ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        isGranted -> PermissionHelper.isPermissionOk(getContext(), permissionRequirement)
                );
                // This explain why permission is needed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.bt_permission);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionLauncher.launch(permissionRequirement);
                    }
                });
                builder.create().show();
            }
        }

        // Closing the box hides the keyboard and empties the query, which also resets the search
        // through the watcher.
        cancelFind.setOnClickListener(v -> {
            if (getActivity() != null) {
                HideKeyboard.hideKeyboard(getActivity());
            }
            findBox.setVisibility(View.GONE);
            findText.setText("");
        });
        if (getActivity() != null) {
            SearchModel searchModel = new ViewModelProvider(getActivity()).get(SearchModel.class);
            Runnable afterSome;
            // Trimmed so leading or trailing spaces do not change the search.
            afterSome = () -> searchModel.setFindText(findText.getText().toString().trim());
            // Created on the main thread during view creation; thanks to removeCallbacks below it
            // holds at most one pending search update.
            Handler changeHandler = new Handler();
            findText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Debounce: each change cancels the pending update and reschedules it 500 ms
                    // later, so typing "abc" quickly sends only "abc" once typing pauses. Text
                    // equal to the current search is ignored, for example clearing an already
                    // empty query.
                    if (!Objects.equals(searchModel.getFindText().getValue(), s.toString())) {
                        changeHandler.removeCallbacks(afterSome);
                        changeHandler.postDelayed(afterSome, 500);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Preview visibility follows the item-display setting; updateBigDisplay checks the same
        // setting before filling it.
        if (bigReceiptTextView != null) {
            if (PosApplication.get().getSettingsStorage().isShowItemDisplay()) {
                bigReceiptTextView.setVisibility(View.VISIBLE);
            } else {
                bigReceiptTextView.setVisibility(View.GONE);
            }
        }

        // Bound before refreshConnectionStatus, which dereferences it; onResume relies on the same
        // binding.
        connectionError = (ConstraintLayout) view.findViewById(R.id.connectionError);
        refreshConnectionStatus();
        return view;
    }

    /**
     * Maps a pager position onto the configured input type list; a position beyond the list, such
     * as position 3 with three types, counts as a non-calculator page.
     */
    private void onMainPageSelected(int position) {
        List<InputType> inputTypes = PosApplication.get().getSettingsStorage().getInputTypes();
        if (position < inputTypes.size() && inputTypes.get(position) == InputType.calculator) {
            showExpression = true;
        } else {
            showExpression = false;
        }
        changeMainDisplay();
    }

    private void changeMainDisplay() {
        CalculatorModel model = ViewModelProviders.of(getActivity())
                .get(CalculatorModel.class);
        // updateBigDisplay returns null when the preview is off or parsing fails, so the raw
        // display text is then shown even outside calculator mode. toPlainString keeps a total of
        // 60 with scale -1 as "60" instead of "6E+1".
        BigDecimal total = updateBigDisplay();
        if (!showExpression && total != null) {
            setDisplay(total.toPlainString());
        } else {
            setDisplay(model.getDisplayData().getValue());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.viewpager);
        viewPagerLandscape = view.findViewById(R.id.viewpagerLandscape);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // Landscape and portrait share the tab layout; the listener is attached after the adapter,
        // so the initial page's mode is set by calling onMainPageSelected(0) directly.
        if (viewPagerLandscape != null) {
            viewPagerLandscape.setAdapter(new CalcPageAdapter(getChildFragmentManager(), getContext(), true));
            tabLayout.setupWithViewPager(viewPagerLandscape);
            onMainPageSelected(0);
            viewPagerLandscape.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    onMainPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // Same wiring for the portrait pager.
        if (viewPager != null) {
            viewPager.setAdapter(new CalcPageAdapter(getChildFragmentManager(), getContext(), false));
            tabLayout.setupWithViewPager(viewPager);
            onMainPageSelected(0);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    onMainPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    private void setDisplay(CharSequence text) {
        display.setText(text);
    }

    /**
     * Reloads company-driven content; it runs on view creation, on resume and on refreshCompany
     * events.
     */
    private void refreshBanner() {
        String banner = PosApplication.get().getSettingsStorage().getCompany().getBannerPremiumText();
        // Only a null banner text hides the button; an empty string would still show it.
        if (banner != null) {
            bannerButton.setText(banner);
            bannerButton.setVisibility(View.VISIBLE);
        } else {
            bannerButton.setVisibility(View.GONE);
        }
        String info = PosApplication.get().getSettingsStorage().getCompany().getInfoText();
        String fiscal = Fiscal.getFiscalInfoLocal();
        // Fiscal info comes first on its own line, then the company info: fiscal "F" and info "I"
        // give "F\nI". The box is hidden only when both are null or empty.
        StringBuilder sb = new StringBuilder();
        if (fiscal != null && !fiscal.isEmpty()) {
            sb.append(fiscal).append("\n");
        }
        if (info != null && !info.isEmpty()) {
            sb.append(info);
        }
        if (!sb.toString().isEmpty()) {
            infoBoxText.setText(sb.toString());
            infoBox.setVisibility(View.VISIBLE);
        } else {
            infoBoxText.setText("");
            infoBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_menu, menu);
        // The activation entry appears only while the company still requires registration.
        MenuItem activateItem = menu.findItem(R.id.menu_main_activate);
        activateItem.setVisible(PosApplication.get().getSettingsStorage()
                .getCompany().isRegRequired());
        // Bills stay hidden unless a company id is set and a local bill exists; an exception from
        // either check leaves the item hidden.
        MenuItem billsItem = menu.findItem(R.id.menu_main_bills);
        billsItem.setVisible(false);
        try {
            if (PosApplication.get().getSettingsStorage().getCompanyId() != null) {
                billsItem.setVisible(PosApplication.get().getBillsStorage().isLocalBillExist());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an activity there is no nav controller to look up, so handling is left to the
        // base class.
        if (getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }
        NavController navController = Navigation.findNavController(getActivity(),
                R.id.nav_host_fragment);

        switch (item.getItemId()) {
            case R.id.menu_main_stock_status:
                Event event = new Event(EventType.showStockStatus);
                EventBus.getDefault().post(event);
                return true;
            case R.id.menu_main_activate:
                // Registration is checked again, since the item's visibility was computed when the
                // menu was built.
                if (PosApplication.get().getSettingsStorage()
                        .getCompany().isRegRequired()) {
                    navController.navigate(R.id.createCredentialsFragment);
                }
                return true;
            case R.id.menu_main_bills:
                navController.navigate(R.id.billListSimpleFragment);
                return true;
            case R.id.menu_add_buyer:
                CustomerNav.goToCustomerScreen(getActivity());
                return true;
            case R.id.menu_main_find:
                // Toggles the find box, and closing it also clears the query; focus is requested
                // in both cases.
                if (findBox.getVisibility() != View.VISIBLE) {
                    findBox.setVisibility(View.VISIBLE);
                } else {
                    findBox.setVisibility(View.GONE);
                    findText.setText("");
                }
                findText.requestFocus();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * @return total if parse and calculate ok.
     */
    private BigDecimal updateBigDisplay() {
        // Rebuilds the preview from the model's display string parsed against its stored node,
        // turning the node into receipt items and summing them. Any failure leaves total null and
        // the preview text unchanged.
        BigDecimal total = null;
        if (bigReceiptTextView != null && PosApplication.get().getSettingsStorage().isShowItemDisplay()) {
            try {
                CalculatorModel model = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
                String displayInput = model.getDisplayData().getValue();
                Node node = Parser.processNode(displayInput, model.getNodeData().getValue());
                List<ReceiptItem> receiptItems = ParserUtil.getReceiptItem(node, model, getContext()).getReceiptLists();
                total = ParserUtil.calculateTotal(new ReceiptList(receiptItems));
                bigReceiptTextView.setText(BigDisplayUtil.generateDisplay(receiptItems, true));
                // Scroll to end
                displayScroll.fullScroll(View.FOCUS_DOWN);
            } catch (Exception e) {
                // ignore error for big display.
            }
        }
        return total;
    }

    /**
     * Delivered on the main thread because both handlers touch views; other event types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.networkStatusChanged) {
            refreshConnectionStatus();
        }
        if (event.getEventType() == EventType.refreshCompany) {
            refreshBanner();
        }
    }

    /**
     * Shows the error strip whenever the application's network status reports a problem.
     */
    private void refreshConnectionStatus() {
        if (PosApplication.get().getNetworkStatus().isProblem()) {
            connectionError.setVisibility(View.VISIBLE);
        } else {
            connectionError.setVisibility(View.GONE);
        }
    }

}
