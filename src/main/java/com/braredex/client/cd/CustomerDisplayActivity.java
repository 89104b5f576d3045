/*
 * Runs a full-screen customer display that mirrors the current receipt of a chosen source cash
 * register. onResume tests the connection with the detached API key, downloads the last receipt
 * and opens a web socket, then starts a 30-second loop that re-renders and pings; onPause undoes
 * all of this. Socket messages are filtered by source device, and their view work is posted to the
 * main looper. Every update ends in showReceipt, which keeps the newest DisplayModelReceipt in
 * lastReceipt. It shows either that receipt or the welcome text, and falls back to welcome once
 * the receipt is two minutes old.
 */
package com.braredex.client.cd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.Util;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.cd.sender.BillNotifyData;
import com.braredex.client.cd.sender.CalculatorNotifyData;
import com.braredex.client.connector.info.receipt.LastReceipt;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.AppWebSocketClient;
import com.braredex.client.websocket.DeviceMode;
import com.braredex.client.websocket.WsCallbackMessage;
import com.braredex.client.websocket.deserializer.ClientEventMessage;
import com.braredex.client.websocket.deserializer.CompanyRefreshMessage;
import com.braredex.client.websocket.deserializer.DeviceDisableMessage;
import com.braredex.client.websocket.deserializer.OnChangeReceiptMessage;

import java.util.Objects;

public class CustomerDisplayActivity extends AppCompatActivity
{
    TextView totalTextView, paymentTypeView, amountReceivedView, amountReturnedView, customerReceiptView;
    TextView amountReceivedTitleView, amountReturnedTitleView, totalTitleView, welcomeView, customerReceipt2View;
    TextView poweredByView;
    TextView billNameView;
    ImageView companyLogoView;
    ImageView elementaryLogoView;
    ImageView paymentQRCode;
    Button backToBrareDexButton;
    /**
     * Holds the most recent model shown; null means there is nothing to show. showReceipt compares
     * each new model against it to decide which views animate, and the payment terminal event
     * re-shows it with card payment text.
     */
    DisplayModelReceipt lastReceipt;
    Handler repeatHandler;
    TextView qrCodeInfo;
    AppWebSocketClient appWebSocketClient;
    ScrollView scrollView;

    /**
     * Re-renders the current model so that an aging receipt switches to the welcome screen, then
     * pings the socket. The finally block reposts the task after 30 seconds even if either call
     * throws. onResume starts the loop and onPause removes it.
     */
    Runnable repeatCall = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                showReceipt(null);
                appWebSocketClient.ping();
            }
            finally
            {
                repeatHandler.postDelayed(repeatCall, 30_000l);
            }
        }
    };

    /**
     * Handles each socket message. Anything that touches views is posted to the main looper so it
     * runs on the UI thread, whichever thread delivers the message.
     */
    private final WsCallbackMessage wsCallbackMessage = message ->
    {
        // With no source device set, messages from any device pass the filter below; otherwise
        // only messages whose device id equals the source device id pass.
        DeviceId sourceDeviceId = PosApplication.get().getSettingsStorage().getCdSourceDeviceId();
        if(message instanceof CompanyRefreshMessage)
        {
            // Company refresh is checked for a refresh message from any device, before the source
            // filter is applied.
            PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        }

        // A disable message addressed to this device's own id leaves display mode, whether or not
        // it comes from the source device.
        if( PosApplication.get().getSettingsStorage().getDeviceId().equals(message.getDeviceId())
         && message instanceof DeviceDisableMessage )
        {
            backToBrareDex();
        }

        if(sourceDeviceId == null || sourceDeviceId.equals(message.getDeviceId()))
        {
            if( message instanceof OnChangeReceiptMessage )
            {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // A receipt change does not read the receipt from the message; it triggers a fresh
                // download through the connector service instead.
                mainHandler.post(this::downloadLastReceipt);
            }

            if( message instanceof ClientEventMessage )
            {
                ClientEventMessage clientEventMessage = (ClientEventMessage) message;

                String eventType = clientEventMessage.getEventType();
                if( CustomEvents.NEW_RECEIPT.equals(eventType) )
                {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() ->
                    {
                        // Clearing lastReceipt first makes showReceipt(null) take its welcome
                        // branch, which blanks the display for a new sale.
                        lastReceipt = null;
                        showReceipt(null);
                    });
                }
                if( CustomEvents.ENTER_CALCULATOR.equals(eventType) )
                {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() ->
                    {
                        try
                        {
                            CalculatorNotifyData calculatorNotifyData = CalculatorNotifyData.deserialize(clientEventMessage.getEventData());
                            // Arguments follow the order used in downloadLastReceipt. The
                            // calculator amount takes the total's place and its line takes the
                            // receipt text's place, with no received or returned amounts and an
                            // empty payment type. The current time is the timestamp, so the
                            // two-minute check treats the model as fresh.
                            DisplayModelReceipt displayModelReceipt = new DisplayModelReceipt(calculatorNotifyData.getAmount(),
                                                                                              null, null, calculatorNotifyData.getLine(), "",
                                                                                              System.currentTimeMillis(), false, false, null, null, null);
                            showReceipt(displayModelReceipt);
                        }
                        catch( Exception ex )
                        {
                            Util.logException(this, "Calculator event " + ex.getMessage(), ex);
                        }
                    });
                }
                if( CustomEvents.PAYMENT_TERMINAL_START.equals(eventType) )
                {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() ->
                    {
                        try
                        {
                            // With no receipt shown there is nothing to relabel, so the event has
                            // no effect.
                            if( lastReceipt != null )
                            {
                                String cardPayment = getString(R.string.cd_pay_by_card);
                                // Re-shows the stored receipt through copy, passing the localized
                                // pay-by-card text.
                                showReceipt( lastReceipt.copy( cardPayment ) );
                            }
                        }
                        catch( Exception ex )
                        {
                        }
                    });
                }
                if( CustomEvents.BILL.equals(eventType) )
                {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() ->
                    {
                        try
                        {
                            BillNotifyData billNotifyData = BillNotifyData.deserialize( clientEventMessage.getEventData() );
                            // Same argument order as the calculator model: the amount to pay and
                            // its lines take the total and receipt places. The kept lines and the
                            // bill name fill the two slots after the flags, which
                            // downloadLastReceipt fills with null and the receipt's bill name.
                            DisplayModelReceipt displayModelReceipt = new DisplayModelReceipt(
                                    billNotifyData.getAmountToPay(),
                                    null,
                                    null,
                                    billNotifyData.getLineToPay(),
                                    "",
                                    System.currentTimeMillis(),
                                    false,
                                    false,
                                    billNotifyData.getLineKeep(),
                                    billNotifyData.getBillName(),
                                    null);
                            showReceipt(displayModelReceipt);
                        }
                        catch( Exception ex )
                        {
                            Util.logException(this, "Bill event " + ex.getMessage(), ex);
                        }
                    });
                }
            }
        }
    };

    /**
     * Binds the views, shows the stored welcome text and shows the print logo only when a logo id
     * is stored. The layout is static, so the first receipt render waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_display);

        totalTextView = findViewById(R.id.total);
        paymentTypeView = findViewById(R.id.paymentType);
        amountReceivedView = findViewById(R.id.amountReceived);
        amountReturnedView = findViewById(R.id.amountReturned);
        customerReceiptView = findViewById(R.id.customerReceipt);
        amountReceivedTitleView = findViewById(R.id.amountReceivedTitle);
        amountReturnedTitleView = findViewById(R.id.amountReturnedTitle);
        totalTitleView = findViewById(R.id.totalTitle);
        companyLogoView = findViewById(R.id.companyLogo);
        elementaryLogoView = findViewById(R.id.elementaryLogo);
        poweredByView = findViewById(R.id.poweredBy);
        backToBrareDexButton = findViewById(R.id.backToBrareDex);
        welcomeView = findViewById(R.id.welcome);
        customerReceipt2View = findViewById(R.id.customerReceipt2);
        paymentQRCode = findViewById(R.id.paymentQRCode);
        billNameView = findViewById(R.id.billName);
        scrollView = findViewById(R.id.scroll);
        qrCodeInfo = findViewById(R.id.qrCodeInfo);

        welcomeView.setText( PosApplication.get().getSettingsStorage().getCdWelcomeText() );
        companyLogoView.setVisibility(View.GONE);

        PrintStorage printStorage = PrintStorage.getInstance(this);
        // The logo view starts hidden and becomes visible only after decoding and setting the
        // bitmap; an exception there is logged and leaves the view hidden.
        if( PrintStorage.getInstance( this ).getLogoId() != null )
        {
            byte[] data = printStorage.getLogoFile();
            try
            {
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                companyLogoView.setImageBitmap(bmp);
                companyLogoView.setVisibility(View.VISIBLE);               
            }
            catch( Exception ex )
            {
                Util.logException(this, "Bitmap logo " + ex.getMessage(), ex);
            }
        }
        // Created on the main thread, so repeatCall runs on the UI thread and can update views
        // directly.
        repeatHandler = new Handler();

        // The back button shows for five seconds after creation and is then hidden. After that,
        // only a disable message from the socket leads back.
        backToBrareDexButton.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> backToBrareDexButton.setVisibility(View.GONE), 5000);
        backToBrareDexButton.setOnClickListener(view -> backToBrareDex() );

        // lastReceipt is still null here, so the welcome view shows until the download started in
        // onResume arrives.
        showReceipt(null);
    }

    /**
     * Leaves display mode. It sets the device mode back to cash register, clears the detached key
     * that onResume and downloadLastReceipt read, and starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP before finishing this activity.
     */
    private void backToBrareDex()
    {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Util.setDeviceMode(DeviceMode.cashRegister);
        settingsStorage.setDetachedApiKey(null);

        Intent someIntent = new Intent(this, MainActivity.class);
        someIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(someIntent);
        finish();
    }

    /**
     * Reverses onResume: it stops the refresh loop, clears the keep-on and full-screen window
     * flags and disconnects the socket. onResume builds a new client each time.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        repeatHandler.removeCallbacks(repeatCall);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                              | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        appWebSocketClient.disconnect();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The display uses the detached API key stored at start, not the regular key.
        // testConnection is handed backToBrareDex to call.
        String apiKey = PosApplication.get().getSettingsStorage().getDetachedApiKey();
        PosApplication.get().getCompanyRefresh().testConnection(apiKey, this::backToBrareDex);

        // The screen is kept on and full screen only while the activity is in the foreground.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Downloads once right away. The socket client also gets downloadLastReceipt as its second
        // callback.
        downloadLastReceipt();
        appWebSocketClient = new AppWebSocketClient(apiKey, wsCallbackMessage, this::downloadLastReceipt);
        appWebSocketClient.connect();
        // Runs the loop body once now; it then reschedules itself every 30 seconds.
        repeatCall.run();
    }

    /**
     * Fetches the source device's last receipt with the detached key. On success it renders the
     * receipt text with ReceiptDisplayGenerator and resolves the payment type's string resource.
     * It then shows a model flagged as cash only for PaymentType.CASH and passes true where the
     * calculator and bill models pass false. On error it dims the logo to 10% opacity and hides
     * the powered-by text and both QR views, but leaves the shown receipt unchanged.
     */
    private void downloadLastReceipt()
    {
        String apiKey = PosApplication.get().getSettingsStorage().getDetachedApiKey();
        DeviceId sourceDeviceId = PosApplication.get().getSettingsStorage().getCdSourceDeviceId();
        PosApplication.get().getConnectorService().getLastReceipt(apiKey, sourceDeviceId, (receipt, addedContentSuffix) ->
        {
            String res = ReceiptDisplayGenerator.generate(receipt);
            String receiptResourceId = getResources().getString(receipt.getPaymentType().getReceiptResourceId());
            showReceipt( new DisplayModelReceipt(receipt.getTotal(), receipt.getAmountReceived(), receipt.getAmountReturned(),
                                                 res, receiptResourceId, receipt.getTimestamp(), receipt.getPaymentType() == PaymentType.CASH,
                                                 true, null, receipt.getBillName(), receipt.getExchangeRate()) );
            // Restores full opacity and the powered-by text that the error callback dims and
            // hides.
            elementaryLogoView.setAlpha(1f);
            poweredByView.setVisibility(View.VISIBLE);

            // showReceipt has just stored a non-null model, so a visible welcome view here means
            // the receipt has no timestamp or is at least two minutes old; no QR code is offered
            // for it.
            if( welcomeView.getVisibility() != View.VISIBLE )
            {
                updateQRCode( receipt );
            }
        },
        (e) ->
        {
            poweredByView.setVisibility(View.INVISIBLE);
            elementaryLogoView.setAlpha(.1f);
            paymentQRCode.setVisibility(View.GONE);
            qrCodeInfo.setVisibility(View.GONE);
        });

    }

    /**
     * Hides both QR views first, so a code appears only if a branch below produces one. Bank
     * payments download a payment QR image for the receipt id asynchronously and show it with a
     * scan-to-pay hint; if the bytes come back null, the views stay hidden. Other payment types
     * show a locally generated QR code of a receipt link, but only when the show-receipt-QR
     * setting is on.
     */
    private void updateQRCode( LastReceipt lastReceipt ) {
        paymentQRCode.setVisibility(View.GONE);
        qrCodeInfo.setVisibility(View.GONE);

        if (lastReceipt.getPaymentType() == PaymentType.BANK )
        {
            String apiKey = PosApplication.get().getSettingsStorage().getDetachedApiKey();
            PosApplication.get().getConnectorService().downloadPaymentQRCode(apiKey, ReceiptId.fromUUID( lastReceipt.getReceiptId()), (bytes, note, error) ->
            {
                if (bytes != null )
                {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    paymentQRCode.setImageBitmap(bmp);
                    paymentQRCode.setVisibility(View.VISIBLE);
                    qrCodeInfo.setVisibility(View.VISIBLE);
                    qrCodeInfo.setText(R.string.cd_qr_scan_for_payment);
                }
            }, t -> { });
        }
        else // other payment types
        {
            if( PosApplication.get().getSettingsStorage().isCdShowReceiptQr() )
            {
                String elementaryReceiptQR = "https://receipt.example/receipt?id=" + lastReceipt.getReceiptId().toString();
                // Encodes the receipt link as text at a dimension of 250.
                QRGEncoder qrgEncoder = new QRGEncoder( elementaryReceiptQR, null, "TEXT_TYPE", 250 );
                Bitmap bmp = qrgEncoder.getBitmap(0);
                paymentQRCode.setImageBitmap(bmp);
                paymentQRCode.setVisibility(View.VISIBLE);
                qrCodeInfo.setVisibility(View.VISIBLE);
                qrCodeInfo.setText(R.string.cd_qr_scan_for_receipt);
            }
        }
    }

    /**
     * A null argument re-renders the stored lastReceipt, which the timer uses to age it out; a
     * non-null argument replaces it. Animation flags are worked out against the previous model
     * before the replacement, and only when the model allows animation. With no previous model,
     * the total and receipt text animate, and the amounts animate if a received amount exists.
     * Otherwise each part animates only if it changed, and the amounts only for cash. Example:
     * same total, one line added, so only the receipt text slides in.
     */
    private void showReceipt( DisplayModelReceipt displayModelReceipt )
    {
        boolean animateTotal = false;
        boolean animateCR = false;
        boolean animateAmounts = false;
        if( displayModelReceipt != null )
        {
            if( displayModelReceipt.isAllowAnimation() )
            {
                if (lastReceipt != null)
                {
                    animateTotal = !displayModelReceipt.getTotal().equals(lastReceipt.getTotal());
                    animateCR = !displayModelReceipt.getReceipt().equals(lastReceipt.getReceipt());
                    animateAmounts = !Objects.equals(displayModelReceipt.getAmountReceived(), lastReceipt.getAmountReceived()) && displayModelReceipt.isCashPayment();
                }
                else
                {
                    animateTotal = true;
                    animateCR = true;
                    animateAmounts = (displayModelReceipt.getAmountReceived() != null);
                }
            }
            lastReceipt = displayModelReceipt;
        }

        if( lastReceipt == null )
        {
            setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);
            customerReceipt2View.setVisibility( View.GONE );

            paymentQRCode.setVisibility( View.GONE );
            qrCodeInfo.setVisibility( View.GONE );

            billNameView.setVisibility( View.GONE );
        }
        else
        {
            // Example: a receipt stamped 90,000 ms ago is shown. One stamped 120,000 ms ago or
            // earlier, or one with no timestamp, falls back to welcome. The 30-second re-render in
            // repeatCall makes that switch within about half a minute of expiry.
            if( lastReceipt.getTimestamp() == null
                || lastReceipt.getTimestamp()<=System.currentTimeMillis() - 120_000l )
            {
                setVisibility(View.GONE);
                welcomeView.setVisibility(View.VISIBLE);
                customerReceipt2View.setVisibility( View.GONE );
                paymentQRCode.setVisibility( View.GONE );
                qrCodeInfo.setVisibility( View.GONE );

                billNameView.setVisibility( View.GONE );
            }
            else // recent receipt => show it
            {
                setVisibility( View.VISIBLE );
                welcomeView.setVisibility( View.GONE );

                totalTextView.setText(lastReceipt.getTotal());
                paymentTypeView.setText(lastReceipt.getPaymentType());
                customerReceiptView.setText(lastReceipt.getReceipt() );

                if( lastReceipt.getReceipt2() != null )
                {
                    customerReceipt2View.setText(lastReceipt.getReceipt2() );
                    customerReceipt2View.setVisibility( View.VISIBLE );
                }
                else
                {
                    customerReceipt2View.setVisibility( View.GONE );
                }

                // Received and returned amounts appear only for cash payments. When an exchange
                // rate is present, it goes on its own line below the received amount.
                if(lastReceipt.getAmountReceived()!=null && lastReceipt.isCashPayment())
                {
                    String exchangeRate = (lastReceipt.getExchangeRate() != null ) ? ("\n"+lastReceipt.getExchangeRate()) : "";
                    amountReceivedView.setText(lastReceipt.getAmountReceived() + exchangeRate );
                    amountReceivedView.setVisibility(View.VISIBLE);
                    amountReceivedTitleView.setVisibility(View.VISIBLE);
                }
                else
                {
                    amountReceivedView.setVisibility(View.GONE);
                    amountReceivedTitleView.setVisibility(View.GONE);
                }

                if(lastReceipt.getAmountReturned()!=null && lastReceipt.isCashPayment())
                {
                    amountReturnedView.setText(lastReceipt.getAmountReturned());
                    amountReturnedView.setVisibility(View.VISIBLE);
                    amountReturnedTitleView.setVisibility(View.VISIBLE);
                }
                else
                {
                    amountReturnedView.setVisibility(View.GONE);
                    amountReturnedTitleView.setVisibility(View.GONE);
                }

                if( lastReceipt.getBillName()!=null && !lastReceipt.getBillName().isEmpty())
                {
                    billNameView.setVisibility(View.VISIBLE);
                    billNameView.setText( lastReceipt.getBillName() );
                }
                else
                {
                    billNameView.setVisibility(View.GONE);
                }

                // One shared slide-in animation for every view that changed. RELATIVE_TO_SELF with
                // 20f starts each view twenty of its own widths to the right and ends in place
                // over 1000 ms, with an overshoot at the end.
                Animation a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 20f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
                a.setDuration(1000);
                a.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
                if( animateTotal )
                {
                    totalTextView.setAnimation(a);
                }
                if( animateCR ) customerReceiptView.setAnimation(a);
                if( animateAmounts )
                {
                    amountReceivedView.setAnimation(a);
                    amountReceivedTitleView.setAnimation(a);
                    amountReturnedView.setAnimation(a);
                    amountReturnedTitleView.setAnimation(a);
                }

                a.startNow();

                // Posted so the scroll happens after the new text is laid out, bringing the newest
                // lines into view.
                moveScroll();
            }
        }
    }

    /**
     * Shows or hides the total, payment type, receipt and amount views together. Callers set
     * receipt2, bill name, QR and welcome views on their own.
     */
    private void setVisibility( int visibility )
    {
        totalTextView.setVisibility(visibility);
        paymentTypeView.setVisibility(visibility);
        customerReceiptView.setVisibility(visibility);
        amountReceivedView.setVisibility(visibility);
        amountReturnedView.setVisibility(visibility);
        amountReceivedTitleView.setVisibility(visibility);
        amountReturnedTitleView.setVisibility(visibility);
        totalTitleView.setVisibility(visibility);
    }

    private void moveScroll()
    {
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }
}
