/*
 * Sells and checks a single subscription product through the Google Play Billing client and
 * reports state changes to a GCallback. configure builds the billing client and connect starts it;
 * the setup listener then loads the product details and existing subscriptions and acknowledges
 * purchased ones that are still unacknowledged. New purchases arrive through the purchases
 * listener and take the same acknowledgement path, which also registers the payment with the
 * connector service. Product details, the last read purchase and the availability flag are shared
 * across these asynchronous callbacks, and each change ends in refresh. configure must run before
 * connect or launchPurchaseFlow, because both use billingClient and callback.
 */
package com.braredex.client.premium.gimpl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.braredex.client.PosApplication;
import com.braredex.client.premium.impl.GCallback;
import com.braredex.client.premium.impl.PremiumInterface;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.UserId;

import java.util.Collections;
import java.util.List;

public class PremiumGoogle implements PremiumInterface {

    private Context context;
    private FragmentActivity activity;
    private BillingClient billingClient;
    private GCallback callback;
    /**
     * Formatted price of the first pricing phase of the first offer. It stays null until refresh
     * finds product details, and it keeps its last value after those details are cleared.
     */
    private String priceInfo;
    private static final String BRAREDEX_PREMIUM = "braredex_premium";

    /**
     * Set by the product details query and cleared after a successful acknowledgement, so
     * launchPurchaseFlow returns false until details are loaded again.
     */
    private ProductDetails productDetails = null;
    /**
     * Holds the first subscription returned by the purchases query at setup, and isPremiumActive
     * reads it. Purchases that arrive through the update listener do not set it.
     */
    private Purchase purchaseRead = null;
    private boolean billingAvailable = false;

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Only an OK result with a non-null list is processed. A cancel or any other error is
            // only printed, and refresh is not called.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (Purchase purchase : purchases) {
                    System.out.println(purchase.getOrderId());
                    // Pending and other states are skipped, so only completed purchases that are
                    // not yet acknowledged reach acknowledgePurchase.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase);
                        }
                    }
                }

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                System.out.println("error");
            } else {
                System.out.println("error");
            }
        }
    };

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // After a successful setup, the product details query and the purchases query run
            // concurrently. Each calls refresh when it is done, so together with the direct call
            // below, callback.refresh can run up to three times.
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                PremiumGoogle.this.billingAvailable = true;
                if (PremiumGoogle.this.billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(BRAREDEX_PREMIUM)
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build()))
                                    .build();

                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult productDetailsList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // An empty list leaves productDetails unchanged and does
                                        // not trigger a refresh.
                                        if (!productDetailsList.getProductDetailsList().isEmpty()) {
                                            // we assume that we have one premium only, no need for diff product-ids
                                            PremiumGoogle.this.productDetails = productDetailsList.getProductDetailsList().get(0);
                                            refresh();
                                        }
                                    }
                                }
                            }
                    );
                }
                // Refreshes immediately so the callback is notified before either asynchronous
                // query has answered.
                PremiumGoogle.this.refresh();

                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();


                billingClient.queryPurchasesAsync(queryPurchasesParams, (queryResult, purchases) -> {
                    // Only the first returned subscription is examined. With none, purchaseRead
                    // keeps its earlier value, and refresh still runs.
                    if (purchases != null && purchases.size() > 0) {
                        if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (!purchases.get(0).isAcknowledged()) {
                                acknowledgePurchase(purchases.get(0));
                            }
                        }

                        purchaseRead = purchases.get(0);
                    }
                    refresh();
                });

            } else {
                // Neither a failed setup nor a disconnect reconnects here; connect has to be
                // called again.
                PremiumGoogle.this.billingAvailable = false;
                PremiumGoogle.this.refresh();
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            PremiumGoogle.this.billingAvailable = false;
            PremiumGoogle.this.refresh();
        }
    };

    @Override
    public void configure(FragmentActivity context, GCallback callback) {
        // The same activity serves as the stored context and as the activity that hosts the
        // billing flow.
        this.context = context;
        this.activity = context;
        this.callback = callback;
        // purchasesUpdatedListener receives the purchase updates that result from
        // launchBillingFlow.
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    @Override
    public String getAppSubscriptionLink() {
        return "https://play.google.com/store/account/subscriptions?sku=" + BRAREDEX_PREMIUM + "&package=com.braredex.client";
    }

    @Override
    public boolean launchPurchaseFlow() {
        // Returns false when configure has not run, or when product details are missing or have no
        // offers. A return of true means only that the flow was launched, not that a purchase was
        // completed.
        if (this.productDetails != null && this.context != null && this.activity != null) {

            if (this.productDetails.getSubscriptionOfferDetails() != null && !this.productDetails.getSubscriptionOfferDetails().isEmpty()) {
                // The first offer in the list is always used. For example, if the product has both
                // a base plan and a trial offer, the order returned by the library decides which
                // one is sold.
                final String offerToken = this.productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();


                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(this.productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        );

                SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

                // The company id and user id from settings are attached as the account and profile
                // identifiers. isPremiumActive later compares the stored profile identifier with
                // the current user.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(settingsStorage.getCompanyId().getId().toString())
                        .setObfuscatedProfileId(settingsStorage.getUserId().getId().toString())
                        .build();
                this.billingClient.launchBillingFlow(this.activity, billingFlowParams);
                return true;
            }
        }
        return false;
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Progress is switched on before the request and switched off only in the registerPayment
        // success and error callbacks.
        callback.onProgress(true);
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if  (this.context != null) {
                    final String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    // Sends the api key, the product id and the purchase token. On success,
                    // company data is refreshed if required before progress is cleared.
                    PosApplication.get().getConnectorService().registerPayment(apiKey, BRAREDEX_PREMIUM, purchase.getPurchaseToken(),
                            () -> {
                                PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
                                callback.onProgress(false);
                            },
                            (errorMessage) -> {
                                callback.onProgress(false);
                            }); // register payment
                }

                // Clearing productDetails blocks another purchase flow until details are queried
                // again. The following refresh leaves priceInfo at its previous value.
                productDetails = null;
                refresh();
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    private void refresh() {
        // Billing callbacks can arrive off the main thread, so the price extraction and
        // callback.refresh are posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (this.productDetails != null && this.productDetails.getSubscriptionOfferDetails() != null &&
                    !this.productDetails.getSubscriptionOfferDetails().isEmpty() &&
                    !this.productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                priceInfo = this.productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            }
            callback.refresh();
        });
    }

    @Override
    public void connect() {
        // The setup result arrives asynchronously in billingClientStateListener, which starts the
        // queries.
        this.billingClient.startConnection(billingClientStateListener);
    }

    @Override
    public boolean isPremiumActive() {
        final UserId userId = PosApplication.get().getSettingsStorage().getUserId();
        // Premium counts as active only when the purchase read at setup has a profile identifier
        // equal to the string form of the current user id. A null user, no purchase or no account
        // identifiers gives false.
        if (userId != null && purchaseRead != null && purchaseRead.getAccountIdentifiers() != null && userId.toString().equals(purchaseRead.getAccountIdentifiers().getObfuscatedProfileId())) {
            return true;
        }
        return false;
    }

    @Override
    public String getPriceInfo() {
        // Returns null until a refresh has found a formatted price.
        return priceInfo;
    }
}
