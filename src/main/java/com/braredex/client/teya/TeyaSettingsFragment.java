/*
 * Connects the app through an authorization in which the user opens a verification URL and enters
 * a user code, then lets the user pick which store and terminal to use. Connecting passes three
 * callbacks to TeyaClient.startAuthorizationFlow: one shows the QR code, URL and user code; one
 * saves the refresh token and enables the client; one brings back the connect button. Once
 * connected, or when the client is already enabled as the view is created, stores are fetched, and
 * that in turn fetches the terminals of the selected store. Spinner selections write the chosen
 * store id and terminal straight to TeyaClient's static setters. Disconnecting hides the pickers,
 * then clears the cached lists and adapters when TeyaClient reports completion.
 */
package com.braredex.client.teya;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.braredex.client.R;
import com.braredex.client.teya.connector.DeviceCodeResponse;
import com.braredex.client.teya.connector.Store;
import com.braredex.client.teya.connector.Terminal;
import com.braredex.client.teya.connector.TokenResponse;

import java.util.ArrayList;
import java.util.List;

public class TeyaSettingsFragment extends Fragment {

    WebView webView;
    ImageView qrCode;
    TextView verificationUrl;
    TextView userCode;
    Button buttonOpenVerificationUrl;
    Button buttonConnect;
    Button buttonDisconnect;
    TextView statusConnected;
    ProgressBar progressBar;

    View verificationLayout;
    TextView storeLabel;
    Spinner spinnerStore;
    TextView terminalLabel;
    Spinner spinnerTerminal;

    /**
     * These lists back the two spinners by position: title i in each adapter is item i here, and
     * the selection listeners depend on that.
     */
    List<Store> stores = new ArrayList<>();
    List<Terminal> terminals = new ArrayList<>();
    /**
     * Store id whose terminals were last requested. The store listener skips reloading when it
     * reports that same store again. The field is cleared on load failure and on disconnect so the
     * next selection retries.
     */
    String terminalsLoadedForStoreId = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_teya_settings, container, false);

        statusConnected = rootView.findViewById(R.id.statusConnected);
        buttonConnect = rootView.findViewById(R.id.buttonConnect);
        buttonDisconnect = rootView.findViewById(R.id.buttonDisconnect);
        progressBar = rootView.findViewById(R.id.progressBar);

        verificationLayout = rootView.findViewById(R.id.verificationLayout);
        qrCode = rootView.findViewById(R.id.qrCode);
        verificationUrl = rootView.findViewById(R.id.verificationUrl);
        userCode = rootView.findViewById(R.id.userCode);
        buttonOpenVerificationUrl = rootView.findViewById(R.id.buttonOpenVerificationUrl);
        webView = rootView.findViewById(R.id.webView);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // an external browser. JavaScript and DOM storage are enabled for the verification page
        // loaded into it.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        storeLabel = rootView.findViewById(R.id.storeLabel);
        spinnerStore = rootView.findViewById(R.id.spinnerStore);
        terminalLabel = rootView.findViewById(R.id.terminalLabel);
        spinnerTerminal = rootView.findViewById(R.id.spinnerTerminal);

        buttonConnect.setOnClickListener(v -> startConnect());
        buttonDisconnect.setOnClickListener(v -> disconnect());
        spinnerStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Positions outside the current store list are ignored.
                if (pos >= 0 && pos < stores.size()) {
                    Store store = stores.get(pos);
                    // The selection is saved at once. Terminals are reloaded only for a store
                    // other than the one already requested, so the setSelection call in loadStores
                    // does not send a second request for the store it just loaded.
                    TeyaClient.setStoreId(store.getId());
                    if (!store.getId().equals(terminalsLoadedForStoreId)) {
                        loadTerminals(store.getId(), null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 0 && pos < terminals.size()) {
                    Terminal terminal = terminals.get(pos);
                    // Both the terminal id and the serial number are saved; the spinner shows only
                    // the serial number.
                    TeyaClient.setTerminal(terminal.getTerminalId(), terminal.getSerialNumber());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Brings back the connected state and passes the saved terminal id, so that terminal can
        // be preselected once stores and terminals arrive.
        if (TeyaClient.isEnabled()) {
            statusConnected.setVisibility(View.VISIBLE);
            buttonConnect.setVisibility(View.GONE);
            buttonDisconnect.setVisibility(View.VISIBLE);
            showStorePickers();
            loadStores(TeyaClient.getTerminalId());
        }

        return rootView;
    }

    private void showStorePickers() {
        storeLabel.setVisibility(View.VISIBLE);
        spinnerStore.setVisibility(View.VISIBLE);
        terminalLabel.setVisibility(View.VISIBLE);
        spinnerTerminal.setVisibility(View.VISIBLE);
    }

    private void hideStorePickers() {
        storeLabel.setVisibility(View.GONE);
        spinnerStore.setVisibility(View.GONE);
        terminalLabel.setVisibility(View.GONE);
        spinnerTerminal.setVisibility(View.GONE);
    }

    /**
     * Fetches stores asynchronously, titles the spinner with their names and preselects the one
     * matching the saved store id, falling back to position 0. For example, a saved id equal to
     * the third store's id gives position 2. If the context is gone when results arrive, the list
     * is kept but no view is touched.
     */
    private void loadStores(String terminalId) {
        TeyaClient.getInstance().loadStores(list -> {
            stores = list;
            List<String> titles = new ArrayList<>();
            String savedStoreId = TeyaClient.getStoreId();
            int position = 0;
            for (int i = 0; i < stores.size(); i++) {
                titles.add(stores.get(i).getName());
                // When several stores carry the saved id, the last match wins.
                if (stores.get(i).getId().equals(savedStoreId)) {
                    position = i;
                }
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, titles);
            spinnerStore.setAdapter(adapter);
            if (!stores.isEmpty()) {
                // Terminals are requested before setSelection, so terminalsLoadedForStoreId
                // already matches when the store listener fires and no duplicate request is made.
                loadTerminals(stores.get(position).getId(), terminalId);
                spinnerStore.setSelection(position);
            }
        }, err -> {
            // On failure the previous stores and adapter stay as they were; the toast appears only
            // while attached.
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, R.string.teya_stores_load_fail, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The store id is recorded before the request, so selections of the same store arriving
     * meanwhile do not start another request. Terminals are titled by serial number, and the entry
     * whose id equals terminalId is preselected; a null terminalId matches nothing, so position 0
     * is chosen.
     */
    private void loadTerminals(String storeId, String terminalId) {
        this.terminalsLoadedForStoreId = storeId;
        TeyaClient.getInstance().loadTerminals(storeId, list -> {
            terminals = list;
            List<String> titles = new ArrayList<>();
            int position = 0;
            for (int i = 0; i < terminals.size(); i++) {
                titles.add(terminals.get(i).getSerialNumber());
                if (terminals.get(i).getTerminalId().equals(terminalId)) {
                    position = i;
                }
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, titles);
            spinnerTerminal.setAdapter(adapter);
            // With an empty list the spinner gets an empty adapter and no selection is made here.
            if (!terminals.isEmpty()) {
                spinnerTerminal.setSelection(position);
            }
        }, err -> {
            this.terminalsLoadedForStoreId = null;
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, R.string.teya_terminals_load_fail, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides every state view and shows only the progress bar until one of the three callbacks sets
     * the next state.
     */
    private void startConnect() {
        statusConnected.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        buttonConnect.setVisibility(View.GONE);
        buttonDisconnect.setVisibility(View.GONE);
        hideStorePickers();
        TeyaClient.getInstance().startAuthorizationFlow(
                this::onConnectionInfoCreated,
                this::onAuthorizationSuccess,
                this::onAuthorizationError
        );
    }

    private void onConnectionInfoCreated(DeviceCodeResponse info) {
        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);
        // The QR code is base64 image data that may carry a prefix ending in a comma, as a data
        // URL does (for example "data:image/png;base64,"); everything up to the first comma is
        // dropped before decoding.
        String qrCodeValue = info.getQrCode();
        if (qrCodeValue != null) {
            int startIndex = qrCodeValue.indexOf(',');
            if (startIndex >= 0) {
                // + 1 to skip the comma
                qrCodeValue = qrCodeValue.substring(startIndex + 1);
            }
            byte[] decodedString = Base64.decode(qrCodeValue, Base64.DEFAULT);
            // Base64.decode throws IllegalArgumentException on invalid input. decodeByteArray
            // returns null for bytes that are not an image, and that leaves the image view empty.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            qrCode.setImageBitmap(decodedByte);
        }
        verificationUrl.setText(info.getVerificationUrl());
        userCode.setText(info.getUserCode());
        // Replaces the code view with the embedded WebView and loads getVerificationUrlComplete()
        // into it.
        buttonOpenVerificationUrl.setOnClickListener(v -> {
            webView.setVisibility(View.VISIBLE);
            verificationLayout.setVisibility(View.GONE);
            webView.loadUrl(info.getVerificationUrlComplete());
        });
    }

    /**
     * Saves the refresh token and enables the client, then fetches stores with no terminal to
     * preselect. The first terminal of the chosen store is therefore selected.
     */
    private void onAuthorizationSuccess(TokenResponse tokens) {
        verificationLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        buttonConnect.setVisibility(View.GONE);
        buttonDisconnect.setVisibility(View.VISIBLE);
        statusConnected.setVisibility(View.VISIBLE);
        TeyaClient.setRefreshToken(tokens.getRefreshToken());
        TeyaClient.setEnabled(true);
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.teya_after_connect, Toast.LENGTH_SHORT).show();
        }
        showStorePickers();
        loadStores(null);
    }

    /**
     * The pickers are hidden and a spinner is shown at once. The completion callback resets the
     * lists, the loaded-store marker and both adapters, so a later connection starts empty.
     */
    private void disconnect() {
        buttonDisconnect.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        hideStorePickers();
        TeyaClient.getInstance().disconnect(() -> {
            progressBar.setVisibility(View.GONE);
            statusConnected.setVisibility(View.GONE);
            buttonConnect.setVisibility(View.VISIBLE);
            stores = new ArrayList<>();
            terminals = new ArrayList<>();
            terminalsLoadedForStoreId = null;
            spinnerStore.setAdapter(null);
            spinnerTerminal.setAdapter(null);
        });
    }

    /**
     * The views are reset whether or not the fragment is attached. A null message falls back to
     * the generic failure string, shown only when a context exists.
     */
    private void onAuthorizationError(String info) {
        verificationLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        buttonConnect.setVisibility(View.VISIBLE);
        hideStorePickers();
        Context context = getContext();
        if (context != null) {
            String message = info;
            if (message == null) {
                message = getResources().getString(R.string.teya_after_connect_fail);
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
