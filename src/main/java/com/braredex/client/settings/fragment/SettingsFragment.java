/*
 * Builds the settings menu as a list of SettingItem rows and routes each tap through the
 * navigation controller. The same fragment serves two modes chosen by its arguments: when they
 * carry the submenu key, one of three fixed submenus (user, company, card) is filled and the
 * method returns early; otherwise the top-level menu is built, with entries filtered by user
 * rights, country, fiscal mode, edition and company settings. Top-level entries that open a
 * submenu navigate back to this fragment with a bundle naming the submenu. Entries appear in the
 * order they are added.
 */
package com.braredex.client.settings.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.connector.info.Role;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SlovakCountry;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.settings.SettingsStorage;

public class SettingsFragment extends Fragment {

    /**
     * Argument key whose string value picks the submenu; the three constants below are the values
     * acted on.
     */
    private final String SUBMENU_BUNDLE = "submenu";
    private final String SUBMENU_USER_SETTINGS = "user_settings";
    private final String SUBMENU_COMPANY_SETTINGS = "company_settings";
    private final String SUBMENU_CARD_SETTINGS = "card_settings";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ListView settingsList = view.findViewById(R.id.settingsList);

        SettingsArrayAdapter adapter = new SettingsArrayAdapter(getContext());
        // The adapter is attached while still empty; each later add() call updates the list, since
        // ArrayAdapter notifies its observers on change by default.
        settingsList.setAdapter(adapter);

        settingsList.setOnItemClickListener((parent, view1, position, id) -> {
            SettingItem item = (SettingItem)parent.getItemAtPosition(position);
            // An entry without a destination id shows a not-available toast instead of navigating.
            if (item.getFragment() == null) {
                Toast.makeText(getContext(), R.string.not_available, Toast.LENGTH_LONG).show();
            } else {
                // The item's bundle becomes the destination's arguments; for submenu entries the
                // destination is this same fragment, so the bundle is what switches it into
                // submenu mode on the next onCreateView.
                Navigation.findNavController(getActivity(),
                        R.id.nav_host_fragment).navigate(item.getFragment(), item.getBundle());
            }
        });

        // Read once here; used below for the admin role check in the company submenu and for the
        // registration flag in the top-level menu.
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        Bundle bundle = this.getArguments();
        // The three checks are independent rather than chained, but their values differ, so at
        // most one submenu is filled; a submenu string matching none of them leaves the list
        // empty.
        if (bundle != null && bundle.containsKey(SUBMENU_BUNDLE)) {
            if (bundle.getString(SUBMENU_BUNDLE).equals(SUBMENU_USER_SETTINGS)) {
                adapter.add(new SettingItem(R.drawable.ic_baseline_assignment_ind_24, getResources().getString(R.string.user_change_email), R.id.emailChangeFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_vpn_key_24, getResources().getString(R.string.update_password), R.id.passwordChangeFragment, R.color.okgreen, true, null));

                // User management is listed here only when the company settings right check
                // passes, while the company submenu lists it without a check of its own.
                if (RightUtil.testRight(Right.companySettings)) {
                    adapter.add(new SettingItem(R.drawable.ic_baseline_supervised_user_circle_24, getResources().getString(R.string.settings_user_management), R.id.userManagementFragment, R.color.okgreen, true, null));
                }
            }

            if (bundle.getString(SUBMENU_BUNDLE).equals(SUBMENU_COMPANY_SETTINGS)) {
                adapter.add(new SettingItem(R.drawable.ic_baseline_receipt_24, getResources().getString(R.string.receipt_settings), R.id.companySettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_build_24, getResources().getString(R.string.custom_receipt_layout), R.id.customReceiptSettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_format_list_numbered_24, getResources().getString(R.string.receipt_numbering), R.id.numberingSettingsFragment, R.color.okgreen, true, null));

                adapter.add(new SettingItem(R.drawable.ic_baseline_attach_money_24, getResources().getString(R.string.settings_taxes), R.id.taxListFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_list_24, getResources().getString(R.string.settings_item), R.id.itemListSettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_supervised_user_circle_24, getResources().getString(R.string.settings_user_management), R.id.userManagementFragment, R.color.okgreen, true, null));

                adapter.add(new SettingItem(R.drawable.ic_baseline_power_24, getResources().getString(R.string.api_info), R.id.apiInfoFragment, R.color.okgreen, true, null));
                // Only admin companies get country-specific entries; CountryService receives the
                // adapter itself and appends them, so they land between the API info and premium
                // entries.
                if(settingsStorage.getCompany().getRole() == Role.admin) {
                    CountryService.getInstance().addMenuItems(adapter);
                }//if admin
                adapter.add(new SettingItem(R.drawable.ic_baseline_favorite_24, getResources().getString(R.string.menu_premium), R.id.premiumFragment, R.color.errorred, true, null));
            }

            // Card terminal submenu: several titles are fixed English strings rather than
            // resources, and the Sunmi/NEXO entry is left out on the SUNMI and BESTSERON editions.
            if (bundle.getString(SUBMENU_BUNDLE).equals(SUBMENU_CARD_SETTINGS)) {
                adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, getResources().getString(R.string.settings_sumup), R.id.sumUpSettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, getResources().getString(R.string.settings_gptom), R.id.gpTomSettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, "Viva settings", R.id.vivaSettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, "SoftPay settings", R.id.softPaySettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, "Comgate settings", R.id.comgateCloudSettingsFragment, R.color.okgreen, true, null));
                adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, getResources().getString(R.string.title_teya), R.id.teyaSettingsFragment, R.color.okgreen, true, null));
                if (Edition.getEdition() != Edition.SUNMI && Edition.getEdition() != Edition.BESTSERON) {
                    adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, "Sunmi/NEXO terminal", R.id.sunmiSettingsFragment, R.color.okgreen, true, null));
                }
            }

            // Returning here keeps submenu mode from also adding the top-level entries below.
            return view;
        }

        // Computed once because many top-level entries below (printing, payment types, card
        // terminals, scanner, customer display, kiosk, orders, cash drawer, customization) share
        // this same rights check.
        boolean testRightToCash = RightUtil.testRight(Right.cashRegisterSettings, Right.companySettings);


        // The detected country adds fixed-language entries: the Slovak eKasa entries here and the
        // Czech EET entry further down.
        CountryInterface ci = CountryService.getInstance().findCountry();
        if (ci instanceof SlovakCountry) {
            adapter.add(new SettingItem(R.drawable.outline_broadcast_on_personal_24, "Pripojenie k systému eKasa", R.id.settingsSkFiscal, R.color.okgreen, true, null));
            // The eKasa locality entry exists only in the skLocalNine fiscal mode.
            if (Fiscal.getFiscalMode() == FiscalMode.skLocalNine) {
                adapter.add(new SettingItem(R.drawable.outline_broadcast_on_personal_24, "Miesto podnikania eKasa", R.id.settingsSkFiscalLocality, R.color.okgreen, true, null));
            }
        }

        // In skLocalNine mode neither print entry is offered.
        if (Fiscal.getFiscalMode() != FiscalMode.skLocalNine) {

            // The two print conditions split the editions so at most one print entry appears:
            // MYPOS, SUNMI, BESTSERON, COMGATE, TEYA and ICOD get settingsPrint2Fragment; ELCOM
            // and PT7003 are excluded from the first check and absent from the second, so they get
            // none; every other edition with the cash rights gets settingsPrintFragment. For
            // example, an ELCOM device with cash rights sees no print entry at all.
            if (testRightToCash && (Edition.getEdition() != Edition.MYPOS && Edition.getEdition() != Edition.ELCOM && Edition.getEdition() != Edition.PT7003 && Edition.getEdition() != Edition.SUNMI
                    && Edition.getEdition() != Edition.BESTSERON && Edition.getEdition() != Edition.COMGATE && Edition.getEdition() != Edition.TEYA && Edition.getEdition() != Edition.ICOD)) {
                // zde jsou nastaveni tisku pokladny
                adapter.add(new SettingItem(R.drawable.ic_print, getResources().getString(R.string.settings_print), R.id.settingsPrintFragment, R.color.okgreen, true, null));
            }

            // tisk v ostatnich editicich
            if (testRightToCash && (Edition.getEdition() == Edition.MYPOS
                    || Edition.getEdition() == Edition.SUNMI
                    || Edition.getEdition() == Edition.BESTSERON
                    || Edition.getEdition() == Edition.COMGATE
                    || Edition.getEdition() == Edition.TEYA
                    || Edition.getEdition() == Edition.ICOD
            )
            ) {
                // zde jsou nastaveni tisku pokladny
                adapter.add(new SettingItem(R.drawable.ic_print, getResources().getString(R.string.settings_print), R.id.settingsPrint2Fragment, R.color.okgreen, true, null));
            }
        }

        if (ci instanceof CzechiaCountry) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_view_module_24, "Nastavení EET", R.id.EETSettingsFragment, R.color.infoblue, true, null));
        }

        // The user settings submenu is offered only when the company does not require
        // registration; like the other submenu entries it targets settingsFragment with a bundle
        // naming the submenu.
        if (!settingsStorage.getCompany().isRegRequired()) {
            Bundle bundle2 = new Bundle();
            bundle2.putString(SUBMENU_BUNDLE, SUBMENU_USER_SETTINGS);
            adapter.add(new SettingItem(R.drawable.ic_baseline_assignment_ind_24, getResources().getString(R.string.user_settings) + "...", R.id.settingsFragment, R.color.okgreen, true, bundle2));
        }

        // This item list entry is gated on the sales item right, separately from the copy inside
        // the company submenu.
        if (RightUtil.testRight(Right.salesItem)) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_list_24, getResources().getString(R.string.settings_item), R.id.itemListSettingsFragment, R.color.okgreen, true, null));
        }

        // Opens the company submenu built in the early branch above.
        if (RightUtil.testRight(Right.companySettings)) {
            Bundle bundle2 = new Bundle();
            bundle2.putString(SUBMENU_BUNDLE, SUBMENU_COMPANY_SETTINGS);
            adapter.add(new SettingItem(R.drawable.ic_baseline_business_24, getResources().getString(R.string.company_settings) + "...", R.id.settingsFragment, R.color.okgreen, true, bundle2));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_directions_run_24, getResources().getString(R.string.customization_settings), R.id.customizationFragment, R.color.okgreen, true, null));
        }

        if (RightUtil.testRight(Right.exportSales)) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_table_chart_24, getResources().getString(R.string.excel_report), R.id.reportFragment, R.color.okgreen, true, null));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.baseline_money_24, getResources().getString(R.string.payment_type_settings), R.id.paymentTypeSettingsFragment, R.color.okgreen, true, null));
        }

        // The card submenu is hidden on the MYPOS, SUMUPSDK and COMGATE editions; SUMUPSDK instead
        // gets a single direct SumUp SDK entry below, so with cash rights it sees one card entry
        // rather than the submenu.
        if (testRightToCash && (Edition.getEdition() != Edition.MYPOS && Edition.getEdition() != Edition.SUMUPSDK && Edition.getEdition() != Edition.COMGATE)) {
            Bundle bundle2 = new Bundle();
            bundle2.putString(SUBMENU_BUNDLE, SUBMENU_CARD_SETTINGS);
            adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, getResources().getString(R.string.payment_card_settings) + "...", R.id.settingsFragment, R.color.okgreen, true, bundle2));
        }

        if (testRightToCash && (Edition.getEdition() == Edition.SUMUPSDK)) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_credit_card_24, getResources().getString(R.string.settings_sumup), R.id.sumUpSdkSettingsFragment, R.color.okgreen, true, null));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_camera_24, getResources().getString(R.string.barcode_scanner_settings), R.id.barcodeSettingsFragment, R.color.okgreen, true, null));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_add_to_home_screen_24, getResources().getString(R.string.customer_display), R.id.customerDisplayFragment, R.color.okgreen, true, null));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.outline_assistant_on_hub_24, getResources().getString(R.string.kiosk_mode), R.id.kioskSettingsFragment, R.color.okgreen, true, null));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_checklist_24, getResources().getString(R.string.orders_settings), R.id.orderDisplaySettingsFragment, R.color.okgreen, true, null));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_create_new_folder_24, getResources().getString(R.string.order_create_settings), R.id.orderCreateSettingsFragment, R.color.okgreen, true, null));
        }

        // Remote order settings are listed with no right or edition check.
        adapter.add(new SettingItem(R.drawable.outline_settings_remote_24, getResources().getString(R.string.remote_order_title), R.id.remoteOrderSettingsFragment, R.color.okgreen, true, null));

        // Shown when the rights check over company, cash register and stock rights passes; the
        // from_settings flag travels to the scanner destination as an argument.
        if (RightUtil.testRight(Right.companySettings, Right.cashRegisterSettings, Right.stock)) {
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("from_settings", true);
            adapter.add(new SettingItem(R.drawable.ic_baseline_camera_24, getResources().getString(R.string.remote_barcode_scanner), R.id.remoteBarcodeScanner, R.color.okgreen, true, bundle2));
        }

        if (testRightToCash) {
            adapter.add(new SettingItem(R.drawable.ic_baseline_outbox_24, getResources().getString(R.string.settings_cash_drawer_settings), R.id.cashDrawerSettings, R.color.okgreen, true, null));
        }

        // Feedback is always added and is always the last entry of the top-level menu.
        adapter.add(new SettingItem(R.drawable.ic_baseline_feedback_24, getResources().getString(R.string.menu_feedback), R.id.feedbackFragment, R.color.okgreen, true, null));

        return view;
    }
}
