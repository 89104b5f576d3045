/*
 * Reads barcodes from three sources: a text field fed by a keyboard-style scanner, the camera
 * through BarcodeScannerWrapper, and EventBus events for external direct or serial-port scanners.
 * When a code matches a stock item, the fragment beeps and navigates to that item's detail screen
 * with its SKU. Every path first passes the code through one BarcodeRepeatTester primed with the
 * stock list. The camera is started in onResume and released in onPause, the EventBus subscription
 * follows the same pair for the two external types, and the window is kept awake while the
 * fragment is resumed.
 */
package com.braredex.client.inventory.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.barcode.BarcodeRepeatTester;
import com.braredex.client.barcode.BarcodeScannerWrapper;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.settings.SettingsStorage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InventoryScannerFragment extends Fragment {
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    /**
     * Read once in onCreateView. onResume and onPause both branch on it, so register and
     * unregister stay paired for the life of the view.
     */
    private SettingsStorage.BarcodeType barcodeType;
    private PreviewView previewView;
    private EditText barcodeValue;
    private BarcodeScannerWrapper wrapper;
    private ToneGenerator toneGenerator;
    /**
     * Main-thread handler holding the pending timed commit of the text field. Every text change
     * and every Enter clears it first.
     */
    private Handler waitHandler;

    /**
     * Shared by all three input paths and handed to the camera wrapper in init().
     */
    private BarcodeRepeatTester barcodeRepeatTester = new BarcodeRepeatTester();

    public InventoryScannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_scanner, container, false);

        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

        waitHandler = new Handler(Looper.getMainLooper());
        previewView = view.findViewById(R.id.surface_view);
        barcodeValue = view.findViewById(R.id.barcode_value);
        barcodeType = PosApplication.get().getSettingsStorage().getBarcodeScannerType();
        // External direct and serial-port scanners deliver codes as events, so the field is
        // hidden. Other types type into the field and need focus.
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            barcodeValue.setVisibility(View.GONE);
        } else {
            barcodeValue.setVisibility(View.VISIBLE);
            requestFocus();
        }
        // A scanner that ends its code with Enter commits at once. The pending timed commit is
        // cancelled so the same code is not processed twice.
        barcodeValue.setOnEditorActionListener((v, actionId, event) -> {
            // enter (keyboard device)
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                waitHandler.removeCallbacksAndMessages(null);
                String barcode = barcodeValue.getText().toString().trim();
                // Clearing the field re-enters onTextChanged with empty text, which only cancels
                // callbacks and schedules nothing.
                barcodeValue.setText("");
                processBarcodeInput(barcode);
                return true;
            }
            return false;
        });
        barcodeValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                waitHandler.removeCallbacksAndMessages(null);
                if (s.length() > 0) {
                    // Debounce: each change restarts the timer, so the code is committed only
                    // after the field has stayed unchanged for Util.BARCODE_SCANNER_TIMER
                    // milliseconds.
                    waitHandler.postDelayed(() -> {
                        String barcode = barcodeValue.getText().toString().trim();
                        barcodeValue.setText("");
                        processBarcodeInput(barcode);
                    }, Util.BARCODE_SCANNER_TIMER);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        wrapper = new BarcodeScannerWrapper(getActivity(), previewView);

        // The list can be null before stock data is loaded, and the tester is then left unprimed.
        List<StockDataItem> stockDataList = StockDataListSingleton.getInstance().getList();
        if (stockDataList != null) {
            barcodeRepeatTester.initWithStockData(stockDataList);
        }

        return view;
    }

    private void release() {
        wrapper.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending delayed run would still beep, so it is dropped before the tone generator goes.
        waitHandler.removeCallbacksAndMessages(null);
        toneGenerator.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause and started again by init() on resume.
        release();
        FragmentActivity fragmentActivity = getActivity();
        // The keep-screen-on flag added in onResume is removed only when the user setting does not
        // ask for it to stay on.
        if (fragmentActivity != null && !PosApplication.get().getSettingsStorage().isKeepScreenOn()) {
            fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        init();
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            EventBus.getDefault().register(this);
        } else {
            requestFocus();
        }
    }

    private void processBarcodeInput(String barcode) {
        // Empty input and codes the repeat tester rejects are dropped. Unknown codes get no beep
        // and no message on this path, unlike the camera path.
        if (!barcode.isEmpty() && barcodeRepeatTester.isBarcodeUsable(barcode)) {
            StockDataItem item = StockDataListSingleton.getInstance().getItemByBarcode(barcode);
            if (item != null) {
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
                itemFound(item);
            }
        }
    }


    private void requestFocus() {
        barcodeValue.requestFocus();
        Context contex = getContext();
        if (contex != null && getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) contex.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // The soft keyboard stays hidden, so a hardware scanner can type into the focused
                // field without the on-screen keyboard appearing.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    private void init() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            wrapper.init(barcodeRepeatTester, barcode -> {
                // The camera path beeps before the lookup, so an unknown code still beeps and then
                // shows a toast.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
                StockDataItem item = StockDataListSingleton.getInstance().getItemByBarcode(barcode);
                if (item == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.inventory_not_stock_items), Toast.LENGTH_SHORT).show();
                } else {
                    // Puts the scanned code into the field before navigating away.
                    barcodeValue.setText(barcode);
                    itemFound(item);
                }
            });
        }
    }

    private void itemFound(StockDataItem item) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Bundle bundle = new Bundle();
            // The detail screen finds the item by the SKU passed under the "sku" key.
            bundle.putString("sku", item.getSku());
            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
            navController.navigate(R.id.action_inventoryScanner_to_inventoryDetail, bundle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // Only barcodeKeyboard events are handled. The subscriber runs on the main thread, so it
        // can use the tone generator and navigation directly.
        if (event.getEventType() == EventType.barcodeKeyboard) {
            String barcode = event.getData();
            if (barcode != null && barcodeRepeatTester.isBarcodeUsable(barcode)) {
                StockDataItem item = StockDataListSingleton.getInstance().getItemByBarcode(barcode);
                if (item != null) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
                    itemFound(item);
                }
            }
        }
    }
}
