/*
 * Runs the self-service kiosk screen, either as a native welcome layout or as a web view of the
 * configured kiosk URL, and turns remote payment requests into stored receipts paid by card.
 * Websocket callbacks post processPaymentRequest on paymentHandler. That method fetches the latest
 * payment and cart, and doPayment builds and stores a receipt, starts KioskResultSender and hands
 * off to the card flow or to the test buttons. checkPendingOrder then polls until the payment
 * state is final. onResume opens the websocket, the EventBus registration and the ping loop, and
 * onPause closes all of them, so the two must stay paired.
 */
package com.braredex.client.kiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.braredex.Util;
import com.braredex.client.Edition;
import com.braredex.client.Init;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.comgate.ComgateOnActivityResult;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.order.PrintOrderUtil;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.report.TestUserDialog;
import com.braredex.client.rights.Right;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.softpay.SoftPayClient;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumupsdk.SumUpSdkOnActivityResult;
import com.braredex.client.websocket.AppWebSocketClient;
import com.braredex.client.websocket.DeviceMode;
import com.braredex.client.websocket.WsCallbackMessage;
import com.braredex.client.websocket.deserializer.CompanyRefreshMessage;
import com.braredex.client.websocket.deserializer.DeviceDisableMessage;
import com.braredex.client.websocket.deserializer.OnKioskPaymentRequestMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KioskActivity extends AppCompatActivity {
    LinearLayout controlButtonsLayout;
    ProgressBar progressBar;
    Button backToBrareDexButton;
    Button printLastOrderButton;
    AppWebSocketClient appWebSocketClient;
    Handler paymentHandler;
    /**
     * Both handlers use the no-argument constructor, so they bind to the thread that builds the
     * activity, which is the main thread. pingCall and checkPendingOrder therefore run on the UI
     * thread.
     */
    Handler pingCallHandler = new Handler();
    Handler checkPendingOrderHandler = new Handler();
    ImageView companyLogoView;
    ImageView elementaryLogoView;
    TextView poweredByView;
    TextView welcomeView;
    Button testAccept;
    Button testReject;
    WebView myWebView;
    /**
     * Null selects the native layout and non-null selects the web layout. Because isTestMode also
     * reads it, the test accept and reject buttons are used only when they were found in the
     * native layout.
     */
    String kioskURL = null;
    /**
     * Makes recoverFromStaleCache a one-shot per activity instance, so a page that keeps failing
     * cannot loop through reloads.
     */
    private boolean staleCacheRecovered = false;

    /**
     * Tap state for the hidden gesture: a tap counts only if it lands within
     * SHOW_CONTROL_BUTTONS_TAP_TIMEOUT milliseconds of the previous one.
     */
    private int screenTapCount = 0;
    private long screenLastTapTime = 0L;
    private static final int SHOW_CONTROL_BUTTONS_TAP_COUNT = 8;
    private static final long SHOW_CONTROL_BUTTONS_TAP_TIMEOUT = 200L;

    private final Handler controlButtonsHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 5 seconds after the last showControlButtons call. It also turns on checkWithPassword,
     * so the free access after start ends at the first auto-hide.
     */
    private final Runnable hideControlButtons = () -> {
        controlButtonsLayout.setVisibility(View.GONE);
        checkWithPassword = true;
    };

    /**
     * Stays false from onCreate until the first auto-hide. While false, the buttons act without a
     * password dialog and goBackToBrareDex clears the stored auth.
     */
    private boolean checkWithPassword = false;

    /**
     * A CompanyRefreshMessage triggers a refresh whatever its device id says. Payment and disable
     * messages act only when the device id matches this device. A disable also requires the
     * company id to match.
     */
    private final WsCallbackMessage wsCallbackMessage = (message) -> {
        DeviceId deviceId = PosApplication.get().getSettingsStorage().getDeviceId();
        if (message instanceof CompanyRefreshMessage) {
            PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        }
        if (!deviceId.equals(message.getDeviceId())) {
            return;
        }
        if (message instanceof OnKioskPaymentRequestMessage) {
            // Posting moves the work onto the main looper, since the websocket callback may run on
            // another thread.
            paymentHandler.post(this::processPaymentRequest);
        }
        if (message instanceof DeviceDisableMessage) {
            DeviceDisableMessage deviceDisableMessage = (DeviceDisableMessage) message;
            if (deviceDisableMessage.getCompanyId().equals(PosApplication.get().getSettingsStorage().getCompanyId())) {
                goBackToBrareDex();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kioskURL = null;
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        // The web kiosk is used only when the show-on-this-device flag is set and the URL is
        // non-empty. Otherwise the native layout is shown.
        if (settingsStorage.isShowKioskOnThisDevice() &&
                settingsStorage.getKioskUrl() != null && !settingsStorage.getKioskUrl().isEmpty()) {
            kioskURL = settingsStorage.getKioskUrl();
        }
        checkWithPassword = false;
        if (kioskURL == null) {
            setContentView(R.layout.activity_kiosk);
            companyLogoView = findViewById(R.id.companyLogo);
            elementaryLogoView = findViewById(R.id.elementaryLogo);
            poweredByView = findViewById(R.id.poweredBy);
            welcomeView = findViewById(R.id.welcome);
            testAccept = findViewById(R.id.testAccept);
            testReject = findViewById(R.id.testReject);
            welcomeView.setText(PosApplication.get().getSettingsStorage().getCdWelcomeText());
            companyLogoView.setVisibility(View.GONE);

            PrintStorage printStorage = PrintStorage.getInstance(this);
            // If loading the logo throws, the exception is logged before setVisibility runs, so
            // the logo stays hidden.
            if (PrintStorage.getInstance(this).getLogoId() != null) {
                byte[] array = printStorage.getLogoFile();
                try {
                    Bitmap bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
                    companyLogoView.setImageBitmap(bmp);
                    companyLogoView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Util.logException(this, "Bitmap logo " + e.getMessage(), e);
                }
            }

            // On the native layout, a click on the bottom logo is a second way to reveal the
            // control buttons.
            elementaryLogoView.setOnClickListener(view -> showControlButtons());
            testAccept.setVisibility(View.GONE);
            testReject.setVisibility(View.GONE);
        } else {
            setContentView(R.layout.activity_kiosk_web);
            myWebView = findViewById(R.id.webView);
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame failures are logged, so broken subresources such as images
                    // do not flood the error log.
                    if (request.isForMainFrame()) {
                        logKioskError("load error " + error.getErrorCode() + " " + error.getDescription() + " " + request.getUrl(), null);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // deprecated overload; covered by the structured variant above
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (request.isForMainFrame()) {
                        logKioskError("http error " + errorResponse.getStatusCode() + " " + request.getUrl(), null);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling the handler stops the load instead of continuing past the
                    // certificate error.
                    logKioskError("ssl error " + error.getPrimaryError() + " " + error.getUrl(), null);
                    handler.cancel();
                }
            });
            myWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Only ERROR-level console messages are logged, and each is also checked for
                    // the stale-cache pattern. Returning true marks every console message as
                    // handled.
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        String message = consoleMessage.message();
                        logKioskError("js error " + message + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")", null);
                        recoverFromStaleCache(message);
                    }
                    return true;
                }
            });
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            myWebView.loadUrl(kioskURL);
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Check if the WebView can go back
                    if (myWebView.canGoBack()) {
                        myWebView.goBack(); // Navigate back in the WebView history
                    } else {
                        // If WebView can't go back, use the default back behavior
                        // Disable this callback and re-dispatch the back event
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            });
        }
        // These views are looked up after the branch, so both layouts must contain them.
        backToBrareDexButton = findViewById(R.id.backToBrareDex);
        printLastOrderButton = findViewById(R.id.printLastOrder);
        controlButtonsLayout = findViewById(R.id.controlButtons);
        progressBar = findViewById(R.id.progressBar);
        paymentHandler = new Handler(Looper.getMainLooper());
        // Shows the buttons for the first 5 seconds. Until they auto-hide, they work without a
        // password.
        showControlButtons();

        backToBrareDexButton.setOnClickListener(view -> {
            if (checkWithPassword) {
                // An empty rights array with the second argument true asks only for a user check,
                // with no specific right. Only a successful check runs the callback.
                TestUserDialog dialog = TestUserDialog.create(new Right[]{}, true);
                dialog.setOnAllowed(bundle -> {
                    goBackToBrareDex();
                });
                dialog.show(this);
            } else {
                goBackToBrareDex();
            }
        });
        printLastOrderButton.setOnClickListener(view -> {
            if (checkWithPassword) {
                TestUserDialog dialog = TestUserDialog.create(new Right[]{}, true);
                dialog.setOnAllowed(bundle -> {
                    PrintOrderUtil.printLastOrders(this);
                });
                dialog.show(this);
            } else {
                PrintOrderUtil.printLastOrders(this);
            }
        });
        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        progressBar.setVisibility(View.GONE);
        // Card setup is skipped in test mode because payments there are settled by the test
        // buttons.
        if (!isTestMode()) {
            KioskCardUtil.initCard(this);
        }
    }

    private void recoverFromStaleCache(String jsError) {
        if (staleCacheRecovered || jsError == null) {
            return;
        }
        // Only these two message fragments trigger recovery. The cache is cleared, including disk
        // files, and the kiosk URL is reloaded 500 ms later through the web view's own queue.
        if (jsError.contains("MIME type") || jsError.contains("Failed to fetch dynamically imported module")) {
            staleCacheRecovered = true;
            logKioskError("stale cache detected, clearing cache and reloading " + kioskURL, null);
            myWebView.clearCache(true);
            myWebView.postDelayed(() -> myWebView.loadUrl(kioskURL), 500);
        }
    }

    /**
     * Sends the message under the tag "kiosk-web" with the current API key. Every caller passes a
     * null exception.
     */
    private void logKioskError(String message, Exception e) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        PosApplication.get().getConnectorService().logError(apiKey, "kiosk-web", message, e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The activity sees the event before any child view, including the web view, so taps are
        // counted even over web content. Counting only ACTION_DOWN makes each finger press count
        // once, and the event is still passed on unchanged.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onScreenTap();
        }
        return super.dispatchTouchEvent(event);
    }

    private void onScreenTap() {
        long now = System.currentTimeMillis();
        // Example: taps at 0, 150, 300 … 1050 ms are 150 ms apart, so the count reaches 8 on the
        // eighth tap and the buttons appear. A gap of 250 ms resets the count to 0, and that tap
        // then makes it 1. On the very first tap, screenLastTapTime is 0, so the gap is huge and
        // the count restarts.
        if (now - screenLastTapTime > SHOW_CONTROL_BUTTONS_TAP_TIMEOUT) {
            screenTapCount = 0;
        }
        screenLastTapTime = now;
        screenTapCount++;
        if (screenTapCount >= SHOW_CONTROL_BUTTONS_TAP_COUNT) {
            screenTapCount = 0;
            showControlButtons();
        }
    }

    private void showControlButtons() {
        controlButtonsLayout.setVisibility(View.VISIBLE);
        // Removing the pending hide first means repeated calls extend the 5-second window instead
        // of stacking several hides.
        controlButtonsHandler.removeCallbacks(hideControlButtons);
        controlButtonsHandler.postDelayed(hideControlButtons, 5000);
    }

    private void goBackToBrareDex() {
        Util.setDeviceMode(DeviceMode.cashRegister);
        // Auth is cleared only while checkWithPassword is still false. After the first auto-hide,
        // the button path has already passed the password dialog, and the websocket or connection
        // paths also keep the auth. CLEAR_TOP with finish leaves MainActivity on top.
        if (!this.checkWithPassword) {
            PosApplication.get().getSettingsStorage().cleanAuth(true);
        }
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }

    private boolean isTestMode() {
        return Edition.getEdition() == Edition.TEST && kioskURL == null;
    }

    /**
     * Stops both polling loops and the pending auto-hide, drops the fullscreen and keep-awake
     * flags, closes the websocket and unregisters from EventBus. onResume restores each of these.
     */
    @Override
    public void onPause() {
        super.onPause();
        pingCallHandler.removeCallbacks(pingCall);
        checkPendingOrderHandler.removeCallbacks(checkPendingOrder);
        controlButtonsHandler.removeCallbacks(hideControlButtons);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        appWebSocketClient.disconnect();
        EventBus.getDefault().unregister(this);
        Init.finish(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the connection test fails, goBackToBrareDex is passed as the failure callback, which
        // leaves the kiosk.
        PosApplication.get().getCompanyRefresh().testConnection(null, this::goBackToBrareDex);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EventBus.getDefault().register(this);
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        // A new client is built on every resume because onPause disconnected the previous one. Its
        // extra callback also runs processPaymentRequest, so a request can be picked up even
        // without a payment message.
        appWebSocketClient = new AppWebSocketClient(apiKey, wsCallbackMessage, () -> paymentHandler.post(this::processPaymentRequest));
        appWebSocketClient.connect();
        pingCallHandler.post(pingCall);
        // onPause removed the pending auto-hide, so buttons still visible would never hide without
        // this reschedule.
        if (controlButtonsLayout.getVisibility() == View.VISIBLE) {
            showControlButtons();
        }
        Init.afterStartOrLogin(this);
        // Hides the progress bar unconditionally. The checkPendingOrder loop stopped in onPause is
        // not restarted here.
        finishTransaction();
    }

    /**
     * Uses the base context for the toasts and the receipt work.
     */
    private void processPaymentRequest() {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        Context context = getBaseContext();
        connectorService.obtainKioskLastPayment(apiKey, (paymentId, cartRecords) -> {
            if (paymentId != null) {
                try {
                    KioskResultSender kioskResultSender = KioskResultSender.getInstance();
                    // Skips the call only when the same payment id is already in payRequest state.
                    // A repeated notification for a payment in progress therefore does not start
                    // it twice. A new id, or the same id in any other state, proceeds.
                    if (!paymentId.equals(kioskResultSender.getPaymentId())
                            || kioskResultSender.getState() != RemoteOrderPaymentState.payRequest) {
                        doPayment(context, paymentId, cartRecords);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    KioskResultSender.getInstance().updateKioskPayment(paymentId, RemoteOrderPaymentState.error,
                            null, null, e.getMessage(), 3);
                }
            }
        }, (message) -> Toast.makeText(context, "Error " + message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Builds receipt lines, then stores the receipt, then starts the payment. Any missing item or
     * missing price throws before anything is stored. Example: a record of 2 burgers with
     * modifiers [cheese, bacon] gives three lines: burger with quantity 2 as selected, then cheese
     * and bacon each with quantity 1 as modifier. All three carry the record's note, and the
     * modifiers point to the burger's receipt item id as parent.
     */
    private void doPayment(Context context, RemoteOrderPaymentId paymentId, List<CartRecord> cartRecords) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        List<ReceiptItem> receiptItems = new ArrayList<>();
        for (CartRecord cartRecord : cartRecords) {
            Item item = company.getItemByItemId(cartRecord.getItemId());
            if (item == null) {
                throw new RuntimeException("Missing sale item");
            }
            if (item.getPrice() == null) {
                throw new RuntimeException("No price defined for item " + item.getText());
            }
            ReceiptItemId receiptItemId = ReceiptItemId.fromUUID(UUID.randomUUID());
            receiptItems.add(ReceiptItem.createItem(receiptItemId, item, cartRecord.getQuantity(),
                    company.getTax(item.getTaxId()), ReceiptItemType.selected, cartRecord.getNote(), null));
            for (ItemId modifierItemId : cartRecord.getModifiers()) {
                Item modifierItem = company.getItemByItemId(modifierItemId);
                if (modifierItem == null) {
                    throw new RuntimeException("Missing modifier item");
                }
                if (modifierItem.getPrice() == null) {
                    throw new RuntimeException("No price defined for modifier " + modifierItem.getText());
                }
                // A modifier line always has quantity ONE, whatever the parent's quantity is.
                receiptItems.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), modifierItem,
                        BigDecimal.ONE, company.getTax(modifierItem.getTaxId()), ReceiptItemType.modifier, cartRecord.getNote(), receiptItemId));
            }
        }
        Receipt receipt = ReceiptFactory.createPreparedReceipt(receiptItems, null, null, null, null, null, null, null);
        try {
            PosApplication.get().getDbStorage().getReceiptStorage().store(receipt);
        } catch (DbInsertException e) {
            throw new RuntimeException("Cannot create receipt " + e.getMessage());
        }
        // The amount is checked after storing, so the receipt is already saved when a zero or
        // negative total throws. A zero total fails as well.
        if (receipt.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new RuntimeException("Negative amount");
        }
        KioskResultSender.getInstance().start(paymentId, receipt.getReceiptId());
        ReceiptSender.enqueueWork(context);
        progressBar.setVisibility(View.VISIBLE);
        // The first status check runs after 3 seconds, and checkPendingOrder then repeats every 2
        // seconds.
        checkPendingOrderHandler.postDelayed(checkPendingOrder, 3000);
        if (isTestMode()) {
            processTest(context, receipt);
        } else {
            KioskCardUtil.startTransaction(this, receipt, paymentId);
        }
    }

    Runnable pingCall = new Runnable() {
        @Override
        public void run() {
            try {
                // The repost sits in finally, so a ping that throws does not end the 30-second
                // loop. Only onPause removes it.
                appWebSocketClient.ping();
            } finally {
                pingCallHandler.postDelayed(pingCall, 30000);
            }
        }
    };

    Runnable checkPendingOrder = new Runnable() {
        @Override
        public void run() {
            // Polling stops only when KioskResultSender reports a final state. Until then it
            // reschedules itself, and onPause cancels it.
            if (KioskResultSender.getInstance().getState().isFinal()) {
                finishTransaction();
            } else {
                checkPendingOrderHandler.postDelayed(checkPendingOrder, 2000);
            }
        }
    };

    private void finishTransaction() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two edition checks are independent, and each one hides the progress bar after
        // handing the result to that provider.
        if (Edition.getEdition() == Edition.SUMUPSDK) {
            SumUpSdkOnActivityResult.onActivityResult(this, requestCode, data);
            finishTransaction();
        }
        if (Edition.getEdition() == Edition.COMGATE) {
            ComgateOnActivityResult.onActivityResult(this, requestCode, data);
            finishTransaction();
        }
    }

    /**
     * Delivered on the main thread, and only while the activity is registered between onResume and
     * onPause. Other event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.softPayPaymentStarted) {
            SoftPayClient.getInstance().switchApp(this, event.getData());
        }
    }

    /**
     * Reassigns both listeners on every call, so they act on the latest receipt. Accept records a
     * successful card payment and reject records a failure. Both hide the progress bar and the two
     * buttons.
     */
    private void processTest(Context context, Receipt receipt) {
        testAccept.setVisibility(View.VISIBLE);
        testReject.setVisibility(View.VISIBLE);
        testAccept.setOnClickListener(v -> {
            Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);
            Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
            finishTransaction();
            testAccept.setVisibility(View.GONE);
            testReject.setVisibility(View.GONE);
        });
        testReject.setOnClickListener(v -> {
            Util.afterFailCardTransaction(receipt.getReceiptId());
            finishTransaction();
            testAccept.setVisibility(View.GONE);
            testReject.setVisibility(View.GONE);
        });
    }
}
