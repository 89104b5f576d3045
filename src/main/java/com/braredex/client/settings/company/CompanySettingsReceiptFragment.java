/*
 * Shows a screen for editing the company's receipt name, header and footer. When the view is
 * created it starts a company refresh if one is required. It then loads the current values from
 * the connector service with the stored API key, fills the three fields and enables Save only once
 * they arrive. Save sends all three fields back, forces a company refresh and pops the navigation
 * back stack. Any load or save failure hides the progress bar and shows a toast.
 */
package com.braredex.client.settings.company;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;

public class CompanySettingsReceiptFragment extends Fragment {

    ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_company_receipt_settings, container, false);

        // refresh to have things in sync
        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();

        progressBar = view.findViewById(R.id.progressBar);

        EditText editCompanyReceipt = view.findViewById(R.id.editReceiptHeader);
        EditText editCompanyReceiptFooter = view.findViewById(R.id.editReceiptFooter);
        EditText editCompanyReceiptName = view.findViewById(R.id.editCompanyReceiptName);

        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        Button save = view.findViewById(R.id.save);
        // Save stays disabled until the load succeeds, so empty fields cannot be sent over the
        // server values before those values arrive.
        save.setEnabled(false);
        save.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            PosApplication.get().getConnectorService().editCompanySettings(apiKey,
                    editCompanyReceiptName.getText().toString(),
                    editCompanyReceipt.getText().toString(),
                    editCompanyReceiptFooter.getText().toString(),
                    () -> {
                        progressBar.setVisibility(View.GONE);
                        // refresh company settings, as they needed to be updated
                        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
                        // Leaves this screen through the activity's nav host once the server has
                        // accepted the edit.
                        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                        navController.popBackStack();
                    },
                    this::error);
        });

        progressBar.setVisibility(View.VISIBLE);
        PosApplication.get().getConnectorService().getCompanySettings(apiKey,
                (companyName, companyReceipt, companyReceiptFooter) -> {
            progressBar.setVisibility(View.GONE);
            editCompanyReceiptName.setText(companyName);
            editCompanyReceipt.setText(companyReceipt);
            editCompanyReceiptFooter.setText(companyReceiptFooter);
            save.setEnabled(true);
        }, this::error);

        return view;
    }

    private void error(String error) {
        progressBar.setVisibility(View.GONE);
        // The fragment may already be detached when a callback arrives, so the toast is skipped
        // when there is no context.
        if (getContext() != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    private String es(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }
}
