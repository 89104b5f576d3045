/*
 * Shows the shop's remote-order mode as reported by the connector service and lets the user step
 * it to the next mode with one button. The `state` field holds the last mode the server reported.
 * A click works out the next mode from that field and sends it through `update`. Once the server
 * accepts, `refresh` reads the mode back, stores it and redraws the label. The progress bar is
 * visible while a request runs and is hidden again on success or error. A second button opens the
 * remote-order page of the back office through `Util.goToOffice`.
 */
package com.braredex.client.settings.remoteOrder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.RemoteOrderState;
import com.braredex.client.settings.SettingsStorage;

public class RemoteOrderFragment extends Fragment {

    TextView modeRemoteOrder;
    Button changeRemoteOrder;
    ProgressBar progressBar;

    /**
     * Last mode reported by the server. Until the first `refresh` answer arrives it is closed, so
     * a click before then asks for open.
     */
    RemoteOrderState state = RemoteOrderState.closed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_remote_order, container, false);

        modeRemoteOrder = root.findViewById(R.id.modeRemoteOrder);
        changeRemoteOrder = root.findViewById(R.id.changeRemoteOrder);
        progressBar = root.findViewById(R.id.progressBar);

        // The mode label stays hidden until `refresh` has a text for it.
        modeRemoteOrder.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        changeRemoteOrder.setOnClickListener(v -> {
            // Modes cycle closed → open → scheduled → closed. For example, if the server last said
            // scheduled, a click sends closed. The default of open is kept only when the state
            // matches none of the three cases.
            RemoteOrderState nextState = RemoteOrderState.open;
            switch (state) {
                case open:
                    nextState = RemoteOrderState.scheduled;
                    break;

                case closed:
                    nextState = RemoteOrderState.open;
                    break;

                case scheduled:
                    nextState = RemoteOrderState.closed;
                    break;
            }
            // The field is not changed here. It only changes when `refresh` reads the mode back
            // after the server accepts it.
            update(nextState);
        });

        ((Button) root.findViewById(R.id.backOffice)).setOnClickListener(v -> {
            Util.goToOffice(getActivity(), Util.Page.remoteOrder);
        });

        // Fetches on every view creation, so the label shows the server's mode rather than the
        // field's default.
        refresh();
        return root;
    }

    /**
     * Sends the chosen mode with the stored API key. On success it re-reads through `refresh`, so
     * the label shows what the server now holds. On error only the spinner is hidden, and the
     * label keeps the previous mode.
     */
    private void update(RemoteOrderState state) {
        progressBar.setVisibility(View.VISIBLE);
        SettingsStorage sp = PosApplication.get().getSettingsStorage();
        PosApplication.get().getConnectorService().setRemoteOrderState(sp.getApiKey(), state, () -> {
            progressBar.setVisibility(View.GONE);
            refresh();
        }, error -> progressBar.setVisibility(View.GONE));
    }

    private void refresh() {
        progressBar.setVisibility(View.VISIBLE);

        SettingsStorage sp = PosApplication.get().getSettingsStorage();
        PosApplication.get().getConnectorService().getRemoteOrderState(sp.getApiKey(),
                (state, showcaseOpen) -> {
                    // Stored before the `isAdded` check, so the next click cycles from the
                    // server's mode even when this answer is not drawn.
                    RemoteOrderFragment.this.state = state;
                    // Nothing to show when the answer comes after the user left the screen.
                    if (!isAdded()) {
                        return;
                    }

                    // showcaseOpen only picks the label colour. The mode text is shown either way.
                    if (showcaseOpen) {
                        modeRemoteOrder.setTextColor(getResources().getColor(R.color.okgreen));
                    } else {
                        modeRemoteOrder.setTextColor(getResources().getColor(R.color.errorred));
                    }

                    // Stays empty if the state matches no case, which leaves the label blank.
                    String text = "";
                    switch (state) {
                        case open:
                            text = getString(R.string.remote_order_mode_open);
                            break;
                        case closed:
                            text = getString(R.string.remote_order_mode_close);
                            break;
                        case scheduled:
                            text = getString(R.string.remote_order_mode_scheduled);
                            break;
                    }

                    modeRemoteOrder.setText(text);
                    progressBar.setVisibility(View.GONE);
                    modeRemoteOrder.setVisibility(View.VISIBLE);
                }, error -> progressBar.setVisibility(View.GONE));
    }

}
