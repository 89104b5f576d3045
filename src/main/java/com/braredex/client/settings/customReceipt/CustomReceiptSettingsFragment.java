/*
 * Lets the user switch the custom receipt template on or off and preview it. The switch starts
 * from settings storage, controls whether the preview, the button and the info text are visible,
 * and is written back on pause. Opening the view fetches the template into the preview. The button
 * fetches it again, renders the last receipt stored on the device with it and prints, or shows a
 * toast when no receipt exists.
 */
package com.braredex.client.settings.customReceipt;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.generator.ReceiptPrint;
import com.braredex.client.receipt.generator.ReceiptTemplateGenerator;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.print.PrintStorage;

public class CustomReceiptSettingsFragment extends Fragment {

    SwitchCompat enableCustomReceipt;
    Button refreshAndPrintButton;
    TextView customReceiptView;
    TextView customReceiptInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_receipt_settings, container, false);

        enableCustomReceipt = view.findViewById(R.id.enableCustomReceipt);
        refreshAndPrintButton = view.findViewById(R.id.refreshAndPrint);
        customReceiptView = view.findViewById(R.id.customReceiptView);
        customReceiptInfo = view.findViewById(R.id.customReceiptInfo);

        enableCustomReceipt.setChecked(PosApplication.get().getSettingsStorage().isEnableReceiptTemplate());
        // Clicks only update visibility; the checked state reaches storage through save in
        // onPause.
        enableCustomReceipt.setOnClickListener(v -> refreshView());

        refreshView();
        // With a null callback the fetched template is only shown in the preview, not printed.
        loadTemplate(null);

        Context context = getContext();

        // The context and company resources are captured once here and reused by every later print
        // from the button.
        Resources companyResources = ReceiptPrint.getCompanyResources(context);

        refreshAndPrintButton.setOnClickListener(v -> {
            loadTemplate(template -> {
                Paper paper = Paper.create();
                String receiptCode = PosApplication.get().getSettingsStorage().getReceiptCode();
                // The last receipt is looked up under the receipt code from settings, so only
                // receipts with that code are considered.
                ReceiptId receiptId = PosApplication.get().getDbStorage().getReceiptStorage().getLastReceiptId(receiptCode);
                if (receiptId != null) {
                    Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
                    // Fills the new paper from the receipt with the fetched template and the
                    // stored characters width, then sends the paper to the printer.
                    new ReceiptTemplateGenerator(context, companyResources, PrintStorage.getInstance(context).getCharactersWidth()).generate(paper, receipt, template, true);
                    GeneralPrint.getInstance(context).print(paper);
                } else {
                    Toast.makeText(getContext(), "Cannot find any last receipt on this device", Toast.LENGTH_SHORT).show();
                }
                // Runs after each print attempt, whether or not a receipt was found.
                PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
            });
        });

        return view;
    }

    private void refreshView() {
        if (enableCustomReceipt.isChecked()) {
            refreshAndPrintButton.setVisibility(View.VISIBLE);
            customReceiptView.setVisibility(View.VISIBLE);
            customReceiptInfo.setVisibility(View.VISIBLE);
        } else {
            refreshAndPrintButton.setVisibility(View.GONE);
            customReceiptView.setVisibility(View.GONE);
            customReceiptInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the switch state when the user leaves the screen, because the
        // click listener never writes it.
        save();
    }

    private void save() {
        PosApplication.get().getSettingsStorage().setEnableReceiptTemplate(enableCustomReceipt.isChecked());
    }

    private void loadTemplate(ConnectorService.ReceiptTemplateResult callback) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        // The context is captured before the asynchronous call, so the error handler skips the
        // toast if the context was null at that moment.
        Context context = getContext();

        PosApplication.get().getConnectorService().getReceiptTemplate(apiKey, result -> {
            // The preview is updated on every successful fetch, before the optional callback runs.
            customReceiptView.setText(result);
            if (callback != null) {
                callback.onResult(result);
            }
        }, error -> {
            if (context != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
