/*
 * Screen that shows whether the company is on a free or a premium plan and offers ways to upgrade
 * or manage the subscription. onCreateView binds the views and sets up the external premium
 * interface from PremiumFactory, whose callbacks drive the spinner and re-rendering. It also
 * attaches the button handlers. onResume registers for EventBus events, connects the external
 * interface, reloads the company, forces a refresh and renders. refreshCompany events then reload
 * the company and render again through refreshSimple until onPause unregisters.
 */
package com.braredex.client.premium;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.Util;
import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.PremiumType;
import com.braredex.client.connector.info.SubscriptionType;
import com.braredex.client.country.CountryService;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.premium.impl.GCallback;
import com.braredex.client.premium.impl.PremiumFactory;
import com.braredex.client.premium.impl.PremiumInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PremiumFragment extends Fragment {
	
	private TextView priceTextView;
	private TextView validToTextView;
	private TextView autoRenewTextView;
	private TextView textPremiumBusiness;
	private Button buyButton1;
	private Button buyButton2;
	private Button buyAccountButton;
	private Button manageButton1;
	private Button manageButton2;
	private LinearLayout freeLayout;
	private LinearLayout premiumLayout;
	private TextView premiumInfoLink;
	private TextView partnerRegistrationLink;
	private ProgressBar progressBar;
	private TextView userName;
	private PremiumInterface externalPremium;


	/**
	 * Latest company snapshot from settings storage; it is null until the first onResume, and
	 * refreshSimple draws nothing while it is null.
	 */
	private Company company = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_premium, container, false);
		priceTextView 	  	= v.findViewById(R.id.priceTextView);
		validToTextView   	= v.findViewById(R.id.validToTextView);
		autoRenewTextView 	= v.findViewById(R.id.autoRenewTextView);
		buyButton1      	= v.findViewById(R.id.buy1);
		buyButton2      	= v.findViewById(R.id.buy2);
		buyAccountButton  	= v.findViewById(R.id.buy_account);
		manageButton1     	= v.findViewById(R.id.manage1);
		manageButton2     	= v.findViewById(R.id.manage2);
		freeLayout			= v.findViewById(R.id.layoutFree);
		premiumLayout		= v.findViewById(R.id.layoutPremium);
		textPremiumBusiness = v.findViewById(R.id.textPremiumBusiness);

		FragmentActivity activity = getActivity();
		externalPremium = PremiumFactory.getInterface();
		// Progress callbacks from the external interface toggle the shared spinner, and its
		// refresh callback re-renders from the current company field.
		externalPremium.configure(getActivity(), new GCallback() {
			@Override
			public void onProgress(boolean visible) {
				progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			@Override
			public void refresh() {
				refreshSimple();
			}
		});

		buyButton1.setOnClickListener((view) -> {
			launchPurchaseFlow();
		});
		buyButton2.setOnClickListener((view) -> {
			Util.goToOffice(activity, Util.Page.premium);
		});

		// company flag 2 hides the in-app purchase button
		boolean hasFlag = (PosApplication.get().getSettingsStorage().getCompany().getFlags() & 2L) > 0L;

		// Example: flags 3 & 2 gives 2 > 0, so hasFlag is true and only buyButton2 (the office
		// premium page) is shown; with flags 1 a STANDARD edition gets buyButton1 for the in-app
		// purchase flow instead.
		if (Edition.getEdition() == Edition.STANDARD && !hasFlag) {
			buyButton1.setVisibility(View.VISIBLE);
			buyButton2.setVisibility(View.GONE);
		} else {
			buyButton1.setVisibility(View.GONE);
			buyButton2.setVisibility(View.VISIBLE);
		}

		// Always shown; asks the connector service to email payment details and toasts the
		// returned address, or the error message on failure.
		buyAccountButton.setVisibility(View.VISIBLE);
		buyAccountButton.setOnClickListener((View)->{
			Context context;
			if (getContext() != null) {
				context = getContext();
			} else {
				context = PosApplication.get().getAppContext();
			}
			String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
			PosApplication.get().getConnectorService().sendPaymentEmailInfo(apiKey, (String email)->{
				Toast.makeText(context, getResources().getText(R.string.premium_upgrade_email_sent) + " " + email, Toast.LENGTH_SHORT).show();
			}, (String msg)->{
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			});

		});

		// activity was captured when the view was created, so it is null-checked here rather than
		// fetched again.
		manageButton1.setOnClickListener((view) -> {
			if (activity != null) {
				String manageUrl = externalPremium.getAppSubscriptionLink();
				Util.showUrl(activity, manageUrl, false);
			}
		});
		manageButton2.setOnClickListener((view) -> {
			if (activity != null) {
				Util.goToOffice(activity, Util.Page.premium);
			}
		});

		progressBar  = v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		premiumInfoLink = v.findViewById(R.id.premiumInfoLink);
		// OR-ing UNDERLINE_TEXT_FLAG adds the underline while keeping the paint flags already set.
		premiumInfoLink.setPaintFlags(premiumInfoLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		premiumInfoLink.setOnClickListener((View) -> {
			String url = CountryService.getInstance().getPricingUrl();
			Util.showUrl(this.getContext(), url, true);
		});

		// Add partner registration text link
		partnerRegistrationLink = v.findViewById(R.id.partnerRegistrationLink);
		partnerRegistrationLink.setPaintFlags(partnerRegistrationLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		partnerRegistrationLink.setOnClickListener((View) -> {
			if (activity != null) {
				// A new dialog instance on each tap, shown through the activity's support fragment
				// manager under a fixed tag.
				PartnerRegistrationDialog dialog = new PartnerRegistrationDialog();
				dialog.show(activity);
			}
		});

		userName = v.findViewById(R.id.userName);
		String uName = PosApplication.get().getSettingsStorage().getCompany().getUserName();
		// With no stored user name, the layout's own text stays.
		if (uName != null) {
			userName.setText(uName);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the subscriber registered at most
		// once; EventBus throws if the same subscriber is registered twice.
		EventBus.getDefault().register(this);
		externalPremium.connect();
		// The stored company is drawn at once; a later refreshCompany event reloads it and draws
		// again.
		company = PosApplication.get().getSettingsStorage().getCompany();
		PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
		refreshSimple();
		
		
		
	}

	@Override
	public void onPause() {
		super.onPause(); 
		EventBus.getDefault().unregister(this);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void companyRefresh(Event event) { 
		// Every Event reaches this subscriber on the main thread; only refreshCompany is acted on.
		if (event.getEventType() == EventType.refreshCompany) {
			company = PosApplication.get().getSettingsStorage().getCompany();
			refreshSimple();
		}
	}
	
	/**
	 * Shows the free or the premium layout according to the company's premium state.
	 */
	private void refreshSimple() {
		// getContext is null once the fragment is detached, and callbacks or events can still
		// arrive then, so nothing is drawn in that case.
		Context context = getContext();

		if (company != null && context != null) {
			

			// The computed premium type decides free versus premium, while the branches below
			// check the stored premium type for Google or manual details.
			if (company.getComputedPremiumType() == PremiumType.none) {
				freeLayout.setVisibility(View.VISIBLE);
				premiumLayout.setVisibility(View.GONE);
				partnerRegistrationLink.setVisibility(View.VISIBLE);
				// Cleared first so an old price does not remain when the external interface has
				// none; otherwise the price is followed by the per-month string.
				priceTextView.setText("");
				if (externalPremium.getPriceInfo() != null) {
					String priceInfo = externalPremium.getPriceInfo() + " " +
							context.getResources().getString(R.string.premium_per_month);
					priceTextView.setText(priceInfo);
				}
			} else {
				freeLayout.setVisibility(View.GONE);
				premiumLayout.setVisibility(View.VISIBLE);
				partnerRegistrationLink.setVisibility(View.GONE);

				if (company.getSubscriptionType() == SubscriptionType.premium) {
					premiumLayout.setBackgroundResource(R.color.premium);
					textPremiumBusiness.setText("PREMIUM");
				} else if (company.getSubscriptionType() == SubscriptionType.business) {
					premiumLayout.setBackgroundResource(R.color.business);
					textPremiumBusiness.setText("BUSINESS");
				} else {
					// Any other subscription type gets an empty label and keeps whatever
					// background was set before.
					textPremiumBusiness.setText("");
				}

				// The auto-renew note appears only for a Google premium that is set to renew
				// automatically.
				if (company.getPremiumType() == PremiumType.premium_google && company.isPremiumAutoRenew()) {
					autoRenewTextView.setVisibility(View.VISIBLE);
				} else {
					autoRenewTextView.setVisibility(View.GONE);
				}

				String validToText =  context.getResources().getString(R.string.premium_valid_to);
				// The expiry date is formatted by settings storage and appended after the "valid
				// to" label and a colon.
				validToText = validToText + ": " + PosApplication.get().getSettingsStorage().format(company.getPremiumValidTo());
				validToTextView.setText(validToText);

				// The in-app subscription link needs both a stored Google premium type and the
				// external interface reporting the premium as active.
				if (company.getPremiumType() == PremiumType.premium_google &&
						externalPremium.isPremiumActive()) {
					manageButton1.setVisibility(View.VISIBLE);
				} else {
					manageButton1.setVisibility(View.GONE);
				}

				// The office manage button is hidden for Google and manual premiums and shown for
				// every other premium type.
				if (company.getPremiumType() == PremiumType.premium_google ||
						company.getPremiumType() == PremiumType.premium_manual) {
					manageButton2.setVisibility(View.GONE);
				} else {
					manageButton2.setVisibility(View.VISIBLE);
				}
			}
		}
	}




	private void launchPurchaseFlow() {
		// When the external purchase flow does not start, the payment details are emailed instead,
		// but only while the fragment still has a context.
		if (!externalPremium.launchPurchaseFlow()) {
			if (getContext() != null) {
				String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
				PosApplication.get().getConnectorService().sendPaymentEmailInfo(apiKey, (String email) -> {
					Toast.makeText(getContext(), getResources().getText(R.string.premium_upgrade_email_sent) + " " + email, Toast.LENGTH_LONG).show();
				}, (String msg) -> {
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				});
			}
		}
	}


}
