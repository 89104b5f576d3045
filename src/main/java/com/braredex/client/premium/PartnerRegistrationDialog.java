/*
 * Dialog that collects a partner coupon and an optional note and sends them, with the stored API
 * key, to the connector service's partner activation. An empty coupon is flagged on the field and
 * nothing is sent. While the request runs, OK is disabled and a spinner is shown. On success it
 * toasts, forces a company refresh and closes. On failure it toasts the message and, if still
 * attached, lets the user retry.
 */
package com.braredex.client.premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;

public class PartnerRegistrationDialog extends DialogFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_partner_registration, container);
		EditText couponText 	= v.findViewById(R.id.coupon);

        EditText noteText 		= v.findViewById(R.id.partnerNote);
        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        Button okButton 		= v.findViewById(R.id.ok);
		Button cancelButton 	= v.findViewById(R.id.cancel);


		cancelButton.setOnClickListener((View) -> {
			this.dismiss();
		});

		okButton.setOnClickListener((View) -> {



            // Resolved inside the click so the async callbacks below still have a context if the
            // fragment is detached later; falls back to the application context.
            Context context;
            if (getContext() != null) {
                context = getContext();
            } else {
                context = PosApplication.get().getAppContext();
            }

			String coupon = couponText.getText().toString().trim();
			if (coupon.isEmpty()) {
                couponText.setError(context.getResources().getText(R.string.premium_partner_coupon_required));
				return;
			}

            String partnerNote = noteText.getText().toString().trim();
			// Disabling OK before the call keeps a second request from being sent while one is
			// pending; only the failure path turns it back on.
			okButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);

			String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
			PosApplication.get().getConnectorService().activateFromPartner(apiKey, coupon, partnerNote,
					() -> {
						Toast.makeText(context, context.getResources().getText(R.string.premium_partner_activated), Toast.LENGTH_SHORT).show();
						PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
						// The success callback may run after the dialog is gone, so it only
						// dismisses while the fragment is still added.
						if (PartnerRegistrationDialog.this.isAdded()) {
							PartnerRegistrationDialog.this.dismiss();
						}
					},
					(String msg) -> {
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						if (PartnerRegistrationDialog.this.isAdded()) {
							okButton.setEnabled(true);
							progressBar.setVisibility(View.GONE);
						}
					}
			);
		});
		return v;
	}

	public void show(FragmentActivity activity) {
		this.show(activity.getSupportFragmentManager(), "partner_registration_dialog");
	}

}
