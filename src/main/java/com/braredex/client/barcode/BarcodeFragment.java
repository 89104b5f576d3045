/*
 * Runs the barcode screen. It takes codes from one of several sources, chosen in settings: the
 * camera scanner wrapper, a text field filled by an external keyboard-style scanner, or bus events
 * from a direct, serial or remote-device scanner. Every code goes through BarcodeItemDetector. A
 * match shows the item and adds it to the bill through SelectorHelper. A miss triggers a customer
 * lookup by custom id, and if that also fails, the code is shown as an error. The bill and the
 * chosen customer live in the activity's CalculatorModel, which this fragment shares with other
 * screens.
 */
package com.braredex.client.barcode;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.braredex.Util;
import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.ButtonActionUtil;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.CustomerHelper;
import com.braredex.client.cd.sender.BarcodeNotifyData;
import com.braredex.client.cd.sender.CalculatorNotifySender;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.dialog.QuantityDialog;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.selector.CustomVariable;
import com.braredex.client.selector.SelectorFragment;
import com.braredex.client.selector.SelectorHelper;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.deserializer.ClientEventMessage;
import com.braredex.client.websocket.deserializer.Message;

import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class BarcodeFragment extends Fragment {
    /**
     * The last matched item. The tile's click and long-click act on it, and both do nothing while
     * it is null.
     */
    private Item foundItem = null;
    private PreviewView previewView;
    private BarcodeScannerWrapper wrapper;
    private ToneGenerator toneGen1;
    private CustomVariable mVal;
    private EditText editText;
    private TextView skuError;
    private SettingsStorage.BarcodeType barcodeType;
    /**
     * Becomes true in onResume for the wsRemote, externalDirect and serialPort modes. onPause
     * unregisters from the bus only when it is set.
     */
    private boolean registeredReceiver = false;
    /**
     * Filled with the company's SKUs in onCreateView and handed to the camera wrapper to drop
     * repeated scans.
     */
    private BarcodeRepeatTester barcodeRepeatTester = new BarcodeRepeatTester();
    /**
     * Holds the pending debounce task for the text field, so each keystroke can cancel the
     * previous one.
     */
    private Handler waitHandler;
    private TextView customerView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_barcode, container, false);

        // Frees a generator left from an earlier view of the same fragment before making a new
        // one.
        if (toneGen1 != null) {
            toneGen1.release();
        }
        // The constructor can throw on some devices. A null generator just means no beeps, because
        // every use checks for null.
        try {
            toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (Exception e) {
            toneGen1 = null;
        }

        waitHandler = new Handler(Looper.getMainLooper());

        customerView = root.findViewById(R.id.customerView);
        CustomerHelper.setupCustomerView(customerView, getActivity());

        previewView = root.findViewById(R.id.surface_view);

        editText = root.findViewById(R.id.editText);

        mVal = root.findViewById(R.id.mVal);
        mVal.setNoteMaxLines(3);
        mVal.setCode("?");
        mVal.setNote("");
        mVal.setPrice("");

        skuError = root.findViewById(R.id.skuError);
        skuError.setVisibility(View.GONE);

        barcodeType = PosApplication.get().getSettingsStorage().getBarcodeScannerType();

        // Long-click opens a quantity prompt, but only for an item that has a price and no
        // modifiers. In every other case it returns false, so the press is not consumed. Input
        // that cannot be parsed as a decimal is logged and ignored.
        mVal.setOnLongClickListener(v -> {
            if (foundItem != null && foundItem.getPrice() != null && foundItem.getModifiers().size() == 0) {
                QuantityDialog dialog = QuantityDialog.create(BigDecimal.ZERO, getString(R.string.enter_quantity_for) + " " + foundItem.getText(), foundItem.getNote(), false);
                dialog.setOnEnterNumber(quantity -> {
                    SelectorHelper helper = new SelectorHelper(BarcodeFragment.this);
                    try {
                        helper.clickSelectorItem(foundItem, false, new BigDecimal(quantity), false, null);
                    } catch (Exception e) {
                        Log.e("d", "cannot parse bigdecimal");
                    }
                });

                if (getActivity() != null) {
                    dialog.show(getActivity());
                }

                return true;
            }

            return false;
        });

        // Tapping the tile adds the same item once more with no explicit quantity.
        mVal.setOnClickListener(v -> {
            if (foundItem != null) {
                SelectorHelper helper = new SelectorHelper(BarcodeFragment.this);
                helper.clickSelectorItem(foundItem, false, null, false, null);
            }
        });

        Button buttonReceipt = root.findViewById(R.id.buttonReceipt);
        buttonReceipt.setOnClickListener(v -> ButtonActionUtil.buttonReceipt(BarcodeFragment.this, true));

        Button buttonC = root.findViewById(R.id.buttonC);
        buttonC.setOnClickListener(v -> {
            ButtonActionUtil.buttonClear(BarcodeFragment.this, true);

            CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            CalculatorNotifySender sender = new CalculatorNotifySender(calculatorModel, getContext());
            sender.displayUpdated();
        });

        // Restarts the camera scanner by tearing down the wrapper and starting it again.
        Button buttonReset = root.findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(v -> {
            release();
            init();
        });

        // Long-pressing C clears the whole calculator model, while a short press runs the normal
        // clear action. Both push the updated display to the customer-display sender.
        buttonC.setOnLongClickListener(v -> {
            CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            calculatorModel.clear();

            CalculatorNotifySender sender = new CalculatorNotifySender(calculatorModel, getContext());
            sender.displayUpdated();

            return true;
        });

        // Only camera mode shows the preview and reset button. The two text modes show the input
        // field and make the other buttons unfocusable, so the field keeps the focus that a
        // keyboard-style scanner types into. The remaining modes show neither.
        if (barcodeType == SettingsStorage.BarcodeType.camera) {
            previewView.setVisibility(View.VISIBLE);
            buttonReset.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
        } else if (barcodeType == SettingsStorage.BarcodeType.external || barcodeType == SettingsStorage.BarcodeType.wsRemote) {
            previewView.setVisibility(View.GONE);
            buttonReset.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);

            mVal.setFocusable(false);
            buttonC.setFocusable(false);
            buttonReceipt.setFocusable(false);
            buttonReset.setFocusable(false);
        } else {
            previewView.setVisibility(View.GONE);
            buttonReset.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
        }


        // A scanner that sends Enter submits at once. Only ACTION_DOWN is handled, so the matching
        // key-up does not submit a second time. Editor actions with no key event fall through and
        // return false.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitBarcode();

                    return true;
                }
            }

            return false;
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: each change cancels the pending task and, if text remains, schedules a
                // new read after Util.BARCODE_SCANNER_TIMER. The setText("") inside the task fires
                // this method again with length 0, which only cancels and schedules nothing.
                waitHandler.removeCallbacksAndMessages(null);

                if (s.length() > 0) {
                    waitHandler.postDelayed(() -> {
                        final String content = editText.getText().toString().trim();

                        editText.setText("");

                        processBarcodeInput(content);
                    }, Util.BARCODE_SCANNER_TIMER);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Seeds the repeat tester before the wrapper is built. The camera callback in init()
        // depends on it.
        barcodeRepeatTester.init(PosApplication.get().getSettingsStorage().getCompany().getItems());

        wrapper = new BarcodeScannerWrapper(getActivity(), previewView);

        return root;
    }

    private void scanCustomer(final String qrCodeData, final boolean pause, Runnable onNotFound) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        PosApplication.get().getConnectorService().getCustomerByCustomId(apiKey, qrCodeData.trim(), customer -> {
            if (customer == null || getActivity() == null) {
                onNotFound.run();
                return;
            }

            if (pause) {
                if (toneGen1 != null) {
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_CONFIRM, Util.BARCODE_BEEP_LEN);
                }
            }

            skuError.setVisibility(View.GONE);
            skuError.setText("");

            // Attaches the customer to the shared model. The observer set in onResume then redraws
            // the customer view.
            CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            calculatorModel.setCustomerData(new CustomerData(customer.getCustomerId(), customer.getName()));

            requestFocus();
        }, generalError -> onNotFound.run());
    }

    /**
     * Shows the matched item on the tile, with an "M" prefix on its code and the price placeholder
     * when it has no price. It then adds the item to the bill. A non-null quantity, which is the
     * weight from a weight barcode, is passed with the explicit-quantity flag set, while a plain
     * SKU passes null and false.
     */
    private void itemFound(Item item, BigDecimal quantity) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        foundItem = item;
        mVal.setVisibility(View.VISIBLE);
        mVal.setCode("M" + item.getmCode());
        mVal.setNote(item.getText());
        String priceString;
        if (item.getPrice() != null)
            priceString = DisplayCurrencyFormat.formatAmount(item.getPrice());
        else
            priceString = Util.generateQuestionPrice(settingsStorage);
        mVal.setPrice(priceString);
        SelectorFragment.setViewColor(mVal, item.getColor());
        skuError.setVisibility(View.GONE);
        skuError.setText("");
        SelectorHelper helper = new SelectorHelper(this);
        helper.clickSelectorItem(item, false, quantity, quantity != null, null);
        requestFocus();
    }

    /**
     * A blank code only restores focus and leaves the previous tile showing. Any other code is
     * shown as the error and hides the tile.
     */
    private void itemNotFound2(String code) {
        if (!code.trim().isEmpty()) {
            skuError.setText(code);
            skuError.setVisibility(View.VISIBLE);
            mVal.setVisibility(View.GONE);
        }
        requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the observer added in onResume, so repeated pause and resume cycles do not stack
        // observers.
        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        calculatorModel.getCustomerData().removeObservers(BarcodeFragment.this);

        // Unregisters only when this fragment registered, so modes that never registered make no
        // bus call.
        if (registeredReceiver) {
            EventBus.getDefault().unregister(this);
        }
        release();
    }

    /**
     * Handles keyboard-scanner events directly. A remote barcode is accepted only if its event
     * type is "barcode" and it came from the device id set as the barcode source. It is written
     * into the text field, so the debounce watcher processes it like typed input.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.barcodeKeyboard) {
            String barcode = event.getData();

            if (barcode != null) {
                processBarcodeInput(barcode);
            }
        }

        if (event.getEventType() == EventType.websocketMessage) {
            Message message = event.getMessage();
            if (message instanceof ClientEventMessage) {
                ClientEventMessage clientEventMessage = (ClientEventMessage) message;
                DeviceId barcodeSourceId = PosApplication.get().getSettingsStorage().getBarcodeSourceDeviceId();

                if (barcodeSourceId != null && "barcode".equals(clientEventMessage.getEventType()) && barcodeSourceId.equals(clientEventMessage.getDeviceId())) {
                    try {
                        BarcodeNotifyData barcodeNotifyData = BarcodeNotifyData.deserialize(clientEventMessage.getEventData());

                        new Handler(Looper.getMainLooper()).post(() -> editText.setText(barcodeNotifyData.getBarcode()));
                    } catch (JSONException e) {
                        Log.e("barcode", "Cannot deserialize barcode " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Camera mode starts the scanner. The text modes move focus to the field, and wsRemote,
        // externalDirect and serialPort also subscribe to the bus, because their codes arrive as
        // events.
        if (barcodeType == SettingsStorage.BarcodeType.camera) {
            init();
        } else if (barcodeType == SettingsStorage.BarcodeType.external || barcodeType == SettingsStorage.BarcodeType.wsRemote) {
            requestFocus();

            if (barcodeType == SettingsStorage.BarcodeType.wsRemote) {
                registeredReceiver = true;
            }
        } else if (barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            registeredReceiver = true;
        }

        if (registeredReceiver) {
            EventBus.getDefault().register(this);
        }

        // Draws the current customer once, because observe may not fire until the value changes,
        // and then follows later changes.
        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        updateCustomerData(calculatorModel.getCustomerData().getValue());
        calculatorModel.getCustomerData().observe(BarcodeFragment.this, this::updateCustomerData);
    }

    private void updateCustomerData(CustomerData customerData) {
        CustomerHelper.updateCustomerData(customerView, customerData);
    }

    private void submitBarcode() {
        // Cancels any pending debounce read, so the same text is not processed a second time after
        // Enter.
        waitHandler.removeCallbacksAndMessages(null);

        final String content = editText.getText().toString().trim();

        editText.setText("");

        processBarcodeInput(content);
    }

    /**
     * Item lookup is tried first and beeps on a hit. Only a miss falls back to the customer
     * lookup, and only if that also fails is the code shown as not found. Empty input is ignored.
     */
    private void processBarcodeInput(String content) {
        if (content.isEmpty()) {
            return;
        }

        BarcodeItemDetector.ItemWeight itemWeight = BarcodeItemDetector.findItem(content);
        if (itemWeight == null) {
            scanCustomer(content, false, () -> itemNotFound2(content));
        } else {
            if (toneGen1 != null) {
                toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
            }

            itemFound(itemWeight.getItem(), itemWeight.getWeight());
        }
    }

    /**
     * Focus is requested just before the next draw, when the field is laid out. The checks run
     * again inside because the fragment may have paused or the view gone away by then. The soft
     * keyboard is hidden 100 ms later, so a hardware scanner can type without the keyboard
     * covering the screen.
     */
    private void requestFocus() {
        if (editText != null
                && getView() != null
                && editText.getVisibility() == View.VISIBLE) {
            OneShotPreDrawListener.add(editText, () -> {
                if (editText == null || getView() == null || !isResumed() || editText.getVisibility() != View.VISIBLE) return;
                boolean focused = editText.requestFocus();

                if (!focused) {
                    Log.w("barcode", "requestFocus failed, w=" + editText.getWidth()
                            + " h=" + editText.getHeight()
                            + " attached=" + editText.isAttachedToWindow());
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        HideKeyboard.hideKeyboard(activity);
                    }
                }, 100);
            });
        }
    }

    /**
     * Camera scans follow the same order as typed input, but on the camera path a code that
     * matches neither an item nor a customer plays the answer tone before the error is shown.
     */
    private void init() {
        wrapper.init(barcodeRepeatTester, result -> {
            BarcodeItemDetector.ItemWeight itemWeight = BarcodeItemDetector.findItem(result);

            if (itemWeight == null) {
                scanCustomer(result, true, () -> {
                    if (toneGen1 != null) {
                        toneGen1.startTone(ToneGenerator.TONE_CDMA_ANSWER, Util.BARCODE_BEEP_LEN);
                    }
                    itemNotFound2(result);
                });
            } else {
                if (toneGen1 != null) {
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
                }

                itemFound(itemWeight.getItem(), itemWeight.getWeight());
            }
        });
    }

    private void release() {
        wrapper.release();
    }
}
