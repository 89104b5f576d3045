/*
 * Shows and saves the settings screen for fiscal mode: an enable switch, the cash register code,
 * credentials and an address, all read from and written to SkFiscalSettingsStorage. Focusing the
 * code field asks SkFiscalClient for the identities reachable with the typed address and
 * credentials, and offers their codes in a two-line dropdown. On save with fiscal mode on, a
 * status test runs first, then the company's IČO/DIČ are compared with the identity for the code,
 * and only after both finish is the screen popped. A failed test turns fiscal mode back off.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SkFiscalSettingsFragment extends Fragment {

    /**
     * View references bound in onCreateView; they are kept as fields so the listeners and the
     * asynchronous client callbacks can reach them later.
     */
    SwitchCompat switchEnable;
    LinearLayout settings;
    AutoCompleteTextView cashRegisterCodeView;
    EditText usernameView, passwordView, ipAddressView;
    ProgressBar progressBar;
    Button save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sk_fiscal_settings, container, false);

        switchEnable = view.findViewById(R.id.switchEnable);
        settings = view.findViewById(R.id.settings);
        cashRegisterCodeView = view.findViewById(R.id.cashRegisterCode);
        usernameView = view.findViewById(R.id.username);
        passwordView = view.findViewById(R.id.password);
        ipAddressView = view.findViewById(R.id.ipAddress);
        save = view.findViewById(R.id.buttonSave);
        progressBar = view.findViewById(R.id.progressBar);

        // With no company selected, storage returns null for these values, or "localhost" for the
        // address.
        cashRegisterCodeView.setText(SkFiscalSettingsStorage.getCashRegisterCode());
        usernameView.setText(SkFiscalSettingsStorage.getUsername());
        passwordView.setText(SkFiscalSettingsStorage.getPassword());
        ipAddressView.setText(SkFiscalSettingsStorage.getIPAddress());
        switchEnable.setChecked(SkFiscalSettingsStorage.isEnabled());

        // Codes are fetched each time the field gains focus, using the address and credentials
        // currently typed rather than the saved ones.
        cashRegisterCodeView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                loadCashRegisterCodes();
            }
        });
        // A click on a field that already has focus does not fire the focus listener again, so the
        // dropdown is reopened here when an earlier load left suggestions.
        cashRegisterCodeView.setOnClickListener(v -> {
            if (cashRegisterCodeView.getAdapter() != null && !cashRegisterCodeView.getAdapter().isEmpty()) {
                cashRegisterCodeView.showDropDown();
            }
        });

        switchEnable.setOnClickListener(v -> refresh());

        refresh();

        // Starting state: the button is shown and the spinner hidden; they swap while a connection
        // test runs.
        save.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Captured once for the callbacks below, which check getContext() and getView() to skip
        // their work once the fragment's view is gone.
        Context context = getContext();
        Activity activity = getActivity();

        save.setOnClickListener(v -> {

            String cashRegisterCode = cashRegisterCodeView.getText().toString();
            // Only the length is checked (exactly 17 characters of any kind). On failure fiscal
            // mode is stored as off, even if the switch is on, and nothing else is saved.
            if (cashRegisterCode.length() != 17) {
                SkFiscalSettingsStorage.setEnabled(false);
                Util.showDialog(context, "Chyba. Kód pokladnice musí mať 17 číslic.", null);
                return;
            }

            // All values are stored before the test; if the test fails, only the enabled flag is
            // reset, and the other values stay saved.
            SkFiscalSettingsStorage.setCashRegisterCode(cashRegisterCode);
            SkFiscalSettingsStorage.setUsername(usernameView.getText().toString());
            SkFiscalSettingsStorage.setPassword(passwordView.getText().toString());
            SkFiscalSettingsStorage.setIpAddress(ipAddressView.getText().toString());
            SkFiscalSettingsStorage.setEnabled(switchEnable.isChecked());

            save.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // With fiscal mode on, the screen closes only after a successful test and the tax ID
            // sync; with it off, it closes at once.
            if (switchEnable.isChecked()) {
                SkFiscalClient.getInstance().testStatus(result -> {
                    if (getContext() == null || getView() == null) {
                        return;
                    }
                    syncCompanyTaxIds(context, cashRegisterCode, () -> {
                        if (getContext() == null || getView() == null) {
                            return;
                        }
                        save.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // The message includes the product name and version returned by the test,
                        // and the callback passed with it pops this screen from the navigation
                        // stack.
                        Util.showDialog(context, "Prepojené s Nine Digit:" + result.getProductName() + " " + result.getProductVersion(),
                                () -> Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack());
                    });
                }, () -> {
                    // Test failure: the button comes back, fiscal mode is stored as off and an
                    // error dialog is shown.
                    save.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    SkFiscalSettingsStorage.setEnabled(false);
                    Util.showDialog(context, "Chyba. Nie je možné nadviazať spojenie s Nine Digit - eKasa nie je aktívna.", null);
                });
            } else {
                Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack();
            }
        });

        return view;
    }

    // Compares the company's IČO/DIČ with the identity registered in eKasa and offers to overwrite them
    private void syncCompanyTaxIds(Context context, String cashRegisterCode, Runnable continueFlow) {
        // The failure callback is continueFlow itself, so a failed identity lookup skips the
        // comparison and the save flow still finishes.
        SkFiscalClient.getInstance().loadIdentity(cashRegisterCode, identity -> {
            Company company = PosApplication.get().getSettingsStorage().getCompany();
            // Identity values that fail the format checks count as absent; if both are absent or
            // no company is loaded, nothing is compared.
            String ekaseIco = identity != null && isValidIco(identity.getIco()) ? identity.getIco().trim() : null;
            String ekaseDic = identity != null && isValidDic(identity.getDic()) ? identity.getDic().trim() : null;
            if (company == null || (ekaseIco == null && ekaseDic == null)) {
                continueFlow.run();
                return;
            }

            String companyIco = emptyToNull(company.getCompanyNumber());
            String companyDic = emptyToNull(company.getTaxNumber());
            // A missing identity value takes the company's value, so only valid identity values
            // can differ. Example: company IČO 12345678 with no DIČ, identity 12345678 /
            // 2020123456, gives a differing DIČ and the dialog line "DIČ: - → 2020123456".
            if (ekaseIco == null) {
                ekaseIco = companyIco;
            }
            if (ekaseDic == null) {
                ekaseDic = companyDic;
            }

            if (Objects.equals(companyIco, ekaseIco) && Objects.equals(companyDic, ekaseDic)) {
                continueFlow.run();
                return;
            }

            // A company with neither value set gets the identity values without a prompt.
            if (companyIco == null && companyDic == null) {
                updateCompanyTaxIds(context, ekaseIco, ekaseDic, continueFlow);
                return;
            }

            String message = "Údaje firmy v eKase sa líšia od údajov uložených vo firme."
                    + "\n\nIČO: " + nullToDash(companyIco) + " → " + nullToDash(ekaseIco)
                    + "\nDIČ: " + nullToDash(companyDic) + " → " + nullToDash(ekaseDic)
                    + "\n\nChcete prepísať IČO a DIČ firmy údajmi z eKasy?";
            String finalIco = ekaseIco;
            String finalDic = ekaseDic;

            // The dialog cannot be dismissed without a choice, and each button leads on to
            // continueFlow, directly or after the update.
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Prepísať", (dialog, which) -> updateCompanyTaxIds(context, finalIco, finalDic, continueFlow))
                    .setNegativeButton("Ponechať", (dialog, which) -> continueFlow.run())
                    .show();
        }, continueFlow);
    }

    /**
     * Sends the values with the stored API key; note the argument order is DIČ and then IČO. On
     * success the company data is refreshed; on error a toast is shown. Both paths continue the
     * flow, so a failed update does not stop the save.
     */
    private void updateCompanyTaxIds(Context context, String ico, String dic, Runnable continueFlow) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        PosApplication.get().getConnectorService().editCompanyTaxIdSettings(apiKey, dic, ico, () -> {
            PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
            continueFlow.run();
        }, error -> {
            Toast.makeText(context, "IČO a DIČ firmy sa nepodarilo uložiť: " + error, Toast.LENGTH_LONG).show();
            continueFlow.run();
        });
    }

    private static boolean isValidIco(String ico) {
        // The value is trimmed, then must be 6 to 8 digits; for example " 123456 " passes.
        return ico != null && ico.trim().matches("\\d{6,8}");
    }

    private static boolean isValidDic(String dic) {
        // The value is trimmed, then must be exactly 10 digits.
        return dic != null && dic.trim().matches("\\d{10}");
    }

    private static String emptyToNull(String value) {
        // Blank and null become the same null, so Objects.equals in the comparison treats an empty
        // stored value as unset.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String nullToDash(String value) {
        return value == null ? "-" : value;
    }

    /**
     * Builds code suggestions from the identities the client returns, labelling each with its
     * organization unit name, or the corporate body full name when the unit has none.
     */
    private void loadCashRegisterCodes() {
        String ipAddressText = ipAddressView.getText().toString().trim();
        // An empty address falls back to "localhost", the same default storage returns.
        String ipAddress = ipAddressText.isEmpty() ? "localhost" : ipAddressText;
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();
        SkFiscalClient.getInstance().loadIdentities(ipAddress, username, password, identities -> {
            Context context = getContext();
            if (context == null || getView() == null) {
                return;
            }
            List<CashRegisterCodeSuggestion> suggestions = new ArrayList<>();
            for (NDIdentity identity : identities) {
                NDIdentity.OrganizationUnit unit = identity.getOrganizationUnit();
                // Identities without an organization unit or without a code give no suggestion.
                if (unit == null || unit.getCashRegisterCode() == null) {
                    continue;
                }
                String name = unit.getOrganizationUnitName() != null
                        ? unit.getOrganizationUnitName()
                        : identity.getCorporateBodyFullName();
                suggestions.add(new CashRegisterCodeSuggestion(unit.getCashRegisterCode(), name));
            }
            // The adapter is replaced on each successful load. The failure callback does nothing,
            // so a failed load keeps the previous suggestions.
            cashRegisterCodeView.setAdapter(new CashRegisterCodeAdapter(context, suggestions));
            // The dropdown opens only if the field still has focus when the answer arrives.
            if (!suggestions.isEmpty() && cashRegisterCodeView.hasFocus()) {
                cashRegisterCodeView.showDropDown();
            }
        }, () -> {});
    }

    /**
     * Hides the settings group while the switch is off; it runs on start and on each switch click.
     */
    private void refresh() {
        if (switchEnable.isChecked()) {
            settings.setVisibility(View.VISIBLE);
        } else {
            settings.setVisibility(View.GONE);
        }
    }

    /**
     * toString returns the code, which ArrayAdapter shows as the first line. The autocomplete
     * filter also uses it for matching and to fill the field when an item is picked.
     */
    private static class CashRegisterCodeSuggestion {
        final String code;
        final String name;

        CashRegisterCodeSuggestion(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    private static class CashRegisterCodeAdapter extends ArrayAdapter<CashRegisterCodeSuggestion> {
        CashRegisterCodeAdapter(Context context, List<CashRegisterCodeSuggestion> suggestions) {
            // This built-in two-line layout gets the code in text1 through toString.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, suggestions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CashRegisterCodeSuggestion suggestion = getItem(position);
            // The second line gets the name, or an empty string so that a recycled row shows no
            // stale text.
            TextView textView = view.findViewById(android.R.id.text2);
            textView.setText(suggestion != null && suggestion.name != null ? suggestion.name : "");
            return view;
        }
    }

}
