/*
 * Runs an order display screen that fetches orders from the connector service and renders them in
 * one of four layouts chosen in settings: staff, staffGrouped, customer or pickupQR. onResume
 * registers for EventBus events, starts a one-second timer that updates the shown times, starts a
 * background print thread, and does a first refreshOrders; onPause undoes each of these. Websocket
 * messages, scanner input and order notifications all end in refreshOrders, which fetches the
 * orders and passes them to showOrders or showPickupQROrders. processOrders then detects new
 * orders by server timestamp, queues them for auto-print and plays a sound. In pickupQR mode a
 * scanned receipt URL sets idFilter, and the orders fetched for that receipt are shown and then
 * marked deleted by pickupOrder.
 */
package com.braredex.client.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.barcode.BarcodeScannerWrapper;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.cd.sender.BarcodeNotifyData;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderState;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.order.qrCode.IdQrCodeParser;
import com.braredex.client.order.qrCode.ReceiptBarcodeTester;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.DeviceMode;
import com.braredex.client.websocket.deserializer.ClientEventMessage;
import com.braredex.client.websocket.deserializer.Message;
import com.braredex.client.websocket.deserializer.OnChangeOrderMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class OrderDisplayFragment extends Fragment {

    /**
     * Containers for active and finished order cards. refreshTime casts their children to
     * OrderView in staff mode and to OrderViewGrouped in staffGrouped mode, so only that view type
     * may be added to them in those modes.
     */
    LinearLayout variableGridMainActive, variableGridMainFinished;
    TextView errorTextView, activeOrdersTitle, finishedOrdersTitle;
    ScrollView scrollView;
    CustomerOrderView customerOrderView;
    PreviewView barcodeView;
    EditText barcodeText;

    private ToneGenerator toneGen1;
    private BarcodeScannerWrapper wrapper;

    /**
     * Built at field initialisation with no explicit looper, so it posts to the looper of the
     * thread that constructs the fragment; the refreshTime runnable reschedules itself on it.
     */
    Handler refreshTimeHandler = new Handler();
    /**
     * Customer-mode grouping from the previous showOrders call. It stays null until the first
     * customer refresh, and it is compared against the new grouping to decide whether to play the
     * sound.
     */
    List<CustomerOrder> previousGrouped = null;

    /**
     * Print queues that outlive pause and resume. Only one of them is drained in a session: the
     * Order queue in staff mode, the BillGroup queue otherwise. Items offered while no thread
     * drains a queue stay there until a later session takes them.
     */
    BlockingQueue<Order> printQueueOrder = new LinkedBlockingQueue<Order>();
    BlockingQueue<BillGroup> printQueueBillGroup = new LinkedBlockingQueue<BillGroup>();
    Thread printingThread = null;
    /**
     * Receipt UUID from the last successful scan. While null, pickupQR mode shows empty lists and
     * fetches nothing.
     */
    UUID idFilter = null;
    /**
     * Bill shown as the current pickup and the state it had when first fetched. showPickupQROrders
     * displays this recorded state even after pickupOrder has moved the orders on. Both are
     * cleared on each new successful scan so the next fetch records them afresh.
     */
    private BillId lastPickupBillId;
    private OrderState lastPickupOrderState;

    /**
     * Main-looper handler that debounces typed scanner input. Every keystroke and every Enter
     * removes all of its pending callbacks.
     */
    private Handler waitHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never gets onCreateOptionsMenu, so the settings and
        // delete items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_display, container, false);
        variableGridMainActive = view.findViewById(R.id.variableGridMainActive);
        variableGridMainFinished = view.findViewById(R.id.variableGridMainFinished);
        errorTextView = view.findViewById(R.id.errorText);
        errorTextView.setVisibility(View.GONE);
        activeOrdersTitle = view.findViewById(R.id.activeOrdersTitle);
        finishedOrdersTitle = view.findViewById(R.id.finishedOrdersTitle);
        scrollView = view.findViewById(R.id.scrollView);
        customerOrderView = view.findViewById(R.id.customerOrderView);
        barcodeView = view.findViewById(R.id.barcodeView);
        barcodeText = view.findViewById(R.id.barcodeText);

        // A scanner wrapper is made for every new view, but it is only initialised in onResume and
        // released in onPause for pickupQR mode with a camera scanner.
        wrapper = new BarcodeScannerWrapper(getActivity(), barcodeView);
        // Creating a ToneGenerator can throw when the audio system cannot supply one. toneGen1 is
        // then null, and every beep below checks for that and is skipped.
        try {
            toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (Exception e) {
            toneGen1 = null;
        }

        waitHandler = new Handler(Looper.getMainLooper());

        // Keyboard-wedge scanners end a code with Enter. Pending debounce work is cancelled first
        // so the same text is not processed a second time, and the field is cleared before
        // processing so the next scan starts empty.
        barcodeText.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                waitHandler.removeCallbacksAndMessages(null); // remove any pending checks
                String content = barcodeText.getText().toString().trim();
                barcodeText.setText("");
                processBarcodeInput(content);
                return true;
            }
            return false;
        });

        barcodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change restarts the debounce, so input is processed only after
                // Util.BARCODE_SCANNER_TIMER ms with no further change. Clearing the field also
                // comes through here with length 0, which posts nothing. Text set from websocket
                // or barcodeKeyboard events takes this same path.
                waitHandler.removeCallbacksAndMessages(null);

                if (s.length() > 0) {
                    waitHandler.postDelayed(() -> {
                        String rawInput = barcodeText.getText().toString().trim();
                        barcodeText.setText("");
                        processBarcodeInput(rawInput);
                    }, Util.BARCODE_SCANNER_TIMER); // wait for 300ms of no typing
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;

    }

    /**
     * The tone generator is made per view in onCreateView, so it is released here and nulled so
     * that late callbacks skip beeping.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (toneGen1 != null) {
            toneGen1.release();
            toneGen1 = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.order_display_menu, menu);

        // With no arguments the settings item defaults to visible. With arguments but no such key,
        // getBoolean returns false and the item is hidden.
        boolean showSettingsMenu = true;
        if (getArguments() != null) {
            showSettingsMenu = getArguments().getBoolean("showSettingsMenu");
        }
        boolean companySettingsAllowed = RightUtil.testRight(Right.companySettings);

        // Settings needs both the argument flag and the companySettings right; deleting orders
        // needs only the right.
        menu.findItem(R.id.menu_settings).setVisible(showSettingsMenu && companySettingsAllowed);
        menu.findItem(R.id.menu_delete_orders).setVisible(companySettingsAllowed);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showActivateButton", false);
            // Opens the display settings screen with showActivateButton set to false.
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.orderDisplaySettingsFragment, bundle);
            return true;
        } else if (id == R.id.menu_delete_orders) {
            // Confirmation dialog before deleting every order. On success the list is refetched.
            // On failure a toast is shown only if the fragment is still attached to a context.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                    PosApplication.get().getConnectorService().deleteAllOrders(apiKey, () -> {
                        refreshOrders();
                    }, (error) -> {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Cannot delete orders " + error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.setMessage(R.string.confirm_delete_orders);
            builder.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Interrupting makes the worker's take() or sleep() throw InterruptedException, which ends
        // its loop. If the interrupt arrives during printing, the flag stays set and the next
        // take() throws. A new thread is started on each resume.
        if (printingThread != null) {
            printingThread.interrupt();
            printingThread = null;
        }

        // Stops the self-rescheduling one-second time update started in onResume.
        refreshTimeHandler.removeCallbacks(refreshTime);

        // Pairs with the register call in onResume, so neither subscriber method receives events
        // while the fragment is paused.
        EventBus.getDefault().unregister(this);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        // Releases the camera under the same condition that onResume used to initialise it.
        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.pickupQR && settingsStorage.getBarcodeScannerType() == SettingsStorage.BarcodeType.camera) {
            wrapper.release();
        }
        Util.setDeviceMode(DeviceMode.cashRegister);
    }

    /**
     * EventBus delivers every Event to both this method and orderChangeReceiver on the main
     * thread, and each one filters by type. Websocket order changes are turned into an orderNotify
     * Event here, which then reaches orderChangeReceiver.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.websocketMessage) {
            Message msg = event.getMessage();

            if (msg instanceof ClientEventMessage) {
                ClientEventMessage cem = (ClientEventMessage) msg;
                DeviceId barcodeDeviceId = PosApplication.get().getSettingsStorage().getBarcodeSourceDeviceId();
                // Accepts only "barcode" events from the configured source device. If no source
                // device is set, all of them are ignored.
                if (barcodeDeviceId != null && "barcode".equals(cem.getEventType()) && barcodeDeviceId.equals(cem.getDeviceId())) {

                    try {
                        BarcodeNotifyData barcodeData = BarcodeNotifyData.deserialize(cem.getEventData());
                        // The decoded barcode is written into the text field, so it goes through
                        // the same debounce and processBarcodeInput path as typed input.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            barcodeText.setText(barcodeData.getBarcode());
                        });

                    } catch (JSONException e) {
                        Log.e("barcode", "Cannot deserialize barcode " + e.getMessage(), e);
                    }
                }

            }

            // An order change, or a websocket message that is null, triggers a refetch through an
            // orderNotify Event. The context check skips this when the fragment is detached.
            if (msg instanceof OnChangeOrderMessage) {
                if (getContext() != null) {
                    EventBus.getDefault().post(new Event(EventType.orderNotify));
                }
            }
            if (msg == null) {
                if (getContext() != null) {
                    EventBus.getDefault().post(new Event(EventType.orderNotify));
                }
            }
        }
        if (event.getEventType() == EventType.refreshCompany) {
            PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        }

        // Scanner input delivered as an event is placed in the text field and handled by the
        // debounce like typed input.
        if (event.getEventType() == EventType.barcodeKeyboard) {
            new Handler(Looper.getMainLooper()).post(() -> {
                barcodeText.setText(event.getData());
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fullscreen and keep-screen-on last only while this screen is resumed; onPause clears the
        // same three flags.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().register(this);
        // The device mode is orderReadyScreen for the customer layout and ordersDisplay for every
        // other layout; onPause sets it back to cashRegister.
        DeviceMode deviceMode = DeviceMode.ordersDisplay;
        if (PosApplication.get().getSettingsStorage().getOrderDisplayType() == OrderDisplayType.customer) {
            deviceMode = DeviceMode.orderReadyScreen;
        }

        Util.setDeviceMode(deviceMode);
        // Runs one time update now; the runnable then reschedules itself every second.
        refreshTime.run();
        refreshOrders();

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.pickupQR) {
            if (settingsStorage.getBarcodeScannerType() == SettingsStorage.BarcodeType.camera) {
                wrapper.init(new ReceiptBarcodeTester(), (barcode) -> {
                    UUID uuid = IdQrCodeParser.extractUUID(barcode);
                    if (uuid != null) {
                        if (toneGen1 != null) {
                            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
                        }
                        idFilter = uuid;
                        lastPickupBillId = null;
                        refreshOrders();
                    } else {
                        if (toneGen1 != null) {
                            toneGen1.startTone(ToneGenerator.TONE_CDMA_ANSWER, Util.BARCODE_BEEP_LEN);
                        }
                        idFilter = null;
                        refreshOrders();
                    }
                });
            }
            // Scanners that type into the field need it focused so their keystrokes land in
            // barcodeText.
            if (settingsStorage.getBarcodeScannerType() == SettingsStorage.BarcodeType.external || settingsStorage.getBarcodeScannerType() == SettingsStorage.BarcodeType.wsRemote) {
                requestFocus();
            }

        }

        // Staff mode prints single orders; every other mode prints bill groups. The 4000 ms sleep
        // spaces consecutive prints by at least four seconds.
        if (PosApplication.get().getSettingsStorage().getOrderDisplayType() == OrderDisplayType.staff) {
            printingThread = new Thread(() -> {
                while (true) {
                    try {
                        Order order = printQueueOrder.take();
                        PrintOrderUtil.print(getContext(), order);
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            });
        } else {
            printingThread = new Thread(() -> {
                while (true) {
                    try {
                        BillGroup bg = printQueueBillGroup.take();
                        PrintOrderUtil.print(getContext(), bg);
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            });
        }

        printingThread.start();
    }

    /**
     * Receives both orderNotify Events posted by onEvent and those posted elsewhere, and refetches
     * in either case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void orderChangeReceiver(Event event) {
        if (event.getEventType() == EventType.orderNotify) {
            refreshOrders();
        }
    }

    /**
     * Reads every setting on each call, so a settings change takes effect on the next refresh
     * without recreating the fragment.
     */
    private void refreshOrders() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        String apiKey = settingsStorage.getApiKey();
        boolean activeFilter = settingsStorage.isShowActiveOrders();
        boolean finishedFilter = settingsStorage.isShowFinishedOrders();
        boolean descFilter = settingsStorage.isOrderDesc();
        boolean hideOldFilter = settingsStorage.isHideOldOrders();
        Integer hideOldMinutes = null;
        if (hideOldFilter) {
            // Passes the stored minutes value multiplied by 60; for example, a setting of 15
            // becomes 900. It stays null when hiding old orders is off.
            hideOldMinutes = settingsStorage.getHideOldOrdersMinutes() * 60;
        }
        List<Integer> colorFilterList = null;
        // A mask of 255 (all eight low bits set) means no colour filter, sent as null. Otherwise
        // bit value 2^(n-1) selects colour n; for example, mask 5 (1 + 4) gives [1, 3]. A mask of
        // 0 gives an empty list rather than null.
        long colorFilterMask = settingsStorage.getOrderFilterColors();
        if (colorFilterMask != 255) {
            colorFilterList = new ArrayList<>();
            if ((colorFilterMask & 1) > 0) {
                colorFilterList.add(1);
            }
            if ((colorFilterMask & 2) > 0) {
                colorFilterList.add(2);
            }
            if ((colorFilterMask & 4) > 0) {
                colorFilterList.add(3);
            }
            if ((colorFilterMask & 8) > 0) {
                colorFilterList.add(4);
            }
            if ((colorFilterMask & 16) > 0) {
                colorFilterList.add(5);
            }
            if ((colorFilterMask & 32) > 0) {
                colorFilterList.add(6);
            }
            if ((colorFilterMask & 64) > 0) {
                colorFilterList.add(7);
            }
            if ((colorFilterMask & 128) > 0) {
                colorFilterList.add(8);
            }
        }

        // When an id is set, the callback first renders the unsorted lists, and then processOrders
        // sorts activeOrders by timestamp in place. Because of that sort, get(0) is the earliest
        // active order, and its bill is recorded only if it differs from the one already recorded.
        // Afterwards every active order is passed to pickupOrder.
        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.pickupQR) {
            if (idFilter != null) {
                PosApplication.get().getConnectorService().getOrdersForReceipt(apiKey, idFilter, colorFilterList,
                        (activeOrders, finishedOrders) -> {
                            showPickupQROrders(activeOrders, finishedOrders);
                            processOrders(activeOrders);
                            errorTextView.setVisibility(View.GONE);
                            requestFocus();
                            if (!activeOrders.isEmpty()) {
                                Order order = activeOrders.get(0);
                                if (!order.getBillId().equals(lastPickupBillId)) {
                                    lastPickupBillId = order.getBillId();
                                    lastPickupOrderState = order.getOrderState();
                                }
                                pickupOrder(activeOrders);
                            }

                        }, (error) -> {
                            errorTextView.setVisibility(View.VISIBLE);
                            requestFocus();
                        });
            } else {
                // With no scanned receipt, the scanner input is shown with empty lists and no
                // request is made.
                showPickupQROrders(new ArrayList<>(), new ArrayList<>());
                errorTextView.setVisibility(View.GONE);
                requestFocus();
            }
        } else {

            // Customer mode only displays orders; the staff layouts also go through processOrders
            // for new-order detection, printing and sound.
            PosApplication.get().getConnectorService().getOrders(apiKey, hideOldMinutes, colorFilterList, descFilter, activeFilter,
                    finishedFilter, (orders) -> {
                        showOrders(orders);
                        OrderDisplayType orderDisplayType = settingsStorage.getOrderDisplayType();
                        if (orderDisplayType == OrderDisplayType.staff || orderDisplayType == OrderDisplayType.staffGrouped) {
                            processOrders(orders);
                        }
                        errorTextView.setVisibility(View.GONE);
                        requestFocus();
                    }, (error) -> {
                        errorTextView.setVisibility(View.VISIBLE);
                        requestFocus();
                    });

        }
    }

    /**
     * Marks every order of the scanned receipt as deleted. Orders already deleted are skipped, and
     * if all of them are, no request is sent. A failed request is retried once, and a second
     * failure shows a toast.
     */
    private void pickupOrder(List<Order> orders) {
        OrderState orderState = OrderState.deleted;
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        List ids = new ArrayList<>();
        for (Order order : orders) {
            if (order.getOrderState() == orderState) {
                continue;
            }
            ids.add(order.getOrderId());
        }
        if (!ids.isEmpty()) {
            PosApplication.get().getConnectorService().setOrderStates(apiKey, ids, orderState, () -> {
                    }, (error) -> {
                        // retry
                        PosApplication.get().getConnectorService().setOrderStates(apiKey, ids, orderState, () -> {
                                },
                                (error2) -> {
                                    Toast.makeText(getContext(), "Cannot finish order " + error2, Toast.LENGTH_SHORT).show();
                                });

                    }
            );
        }
    }

    /**
     * Sorts the caller's list in place by ascending client timestamp. An order counts as new when
     * it is in the created state, is less than 180000 ms (3 minutes) old by its client timestamp,
     * and has a server timestamp above the stored one; the stored value then moves up to that
     * server timestamp. For example, with a stored 100 and new orders at 110 and 120, both are new
     * and 120 is stored, so the same orders are not new on the next call.
     */
    private void processOrders(List<Order> orders) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Collections.sort(orders, (o1, o2) -> {
            int ret = 0;
            if (o1.getTimestamp() > o2.getTimestamp()) {
                ret = 1;
            } else if (o1.getTimestamp() < o2.getTimestamp()) {
                ret = -1;
            }
            return ret;
        });
        // The sound plays at most once per call, however many new orders are found, and only if
        // the order sound setting is on.
        boolean soundPlayed = false;
        if (settingsStorage.isShowActiveOrders()) {
            if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staff) {
                for (Order order : orders) {

                    if (order.getOrderState() == OrderState.created
                            && System.currentTimeMillis() - order.getTimestamp() < 180_000) {
                        if (order.getServerTimestamp() > settingsStorage.getOrderLastTimestamp()) { // new order found
                            settingsStorage.setOrderLastTimestamp(order.getServerTimestamp());
                            if (settingsStorage.isOrderAutoPrint()) {
                                printQueueOrder.offer(order);
                            }
                            soundPlayed = true;
                        }
                    }
                }
            }
            // In the grouped and pickup layouts, new orders are collected first and grouped into
            // bill groups before queueing, so one receipt prints as one group.
            if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staffGrouped || settingsStorage.getOrderDisplayType() == OrderDisplayType.pickupQR) {
                List<Order> ordersForAutoPrint = new ArrayList<>();
                for (Order order : orders) {
                    if (order.getOrderState() == OrderState.created
                            && System.currentTimeMillis() - order.getTimestamp() < 180_000) {
                        if (order.getServerTimestamp() > settingsStorage.getOrderLastTimestamp()) { // new order found
                            ordersForAutoPrint.add(order);
                            settingsStorage.setOrderLastTimestamp(order.getServerTimestamp());
                            soundPlayed = true;
                        }
                    }
                }
                if (settingsStorage.isOrderAutoPrint() && !ordersForAutoPrint.isEmpty()) {
                    List<BillGroup> billGroups = GroupOrderUtil.groupOrders(ordersForAutoPrint);
                    for (BillGroup bg : billGroups) {
                        printQueueBillGroup.offer(bg);
                    }
                }
            }
        }
        if (soundPlayed) {
            if (settingsStorage.isOrderSound()) {
                playSound();
            }
        }
    }

    /**
     * Uses a fresh MediaPlayer for each call, which releases itself when playback completes. Any
     * failure, such as the raw resource being unreadable, is only logged.
     */
    private void playSound() {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener((mp) -> {
                mp.release();
            });
            mediaPlayer.reset();
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.order);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("order", "problems playing audio " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds both containers from scratch on every fetch, so the list passed in is the entire
     * content shown.
     */
    private void showOrders(List<Order> orders) {
        variableGridMainActive.removeAllViews();
        variableGridMainFinished.removeAllViews();

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        boolean showActive = settingsStorage.isShowActiveOrders();
        boolean showFinished = settingsStorage.isShowFinishedOrders();

        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staff || settingsStorage.getOrderDisplayType() == OrderDisplayType.staffGrouped) {

            customerOrderView.setVisibility(View.GONE);
            barcodeView.setVisibility(View.GONE);
            barcodeText.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            if (showActive) {
                activeOrdersTitle.setVisibility(View.VISIBLE);
            } else {
                activeOrdersTitle.setVisibility(View.GONE);
            }

            if (showFinished) {
                finishedOrdersTitle.setVisibility(View.VISIBLE);
            } else {
                finishedOrdersTitle.setVisibility(View.GONE);
            }

            boolean hideDeleteButton = PosApplication.get().getSettingsStorage().isOrderHideDeleteButton();

            if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staff) {

                boolean hasCancelledActiveOrders = false;
                boolean hasCancelledFinishedOrders = false;

                // An order is placed by its state: created goes to the active container and
                // finished to the finished container. Orders in any other state are not shown. A
                // negative quantity marks a cancelled order and turns the section title to the
                // cancelled colour.
                for (Order order : orders) {
                    OrderView orderView = new OrderView(getContext(), order, false, hideDeleteButton);
                    if (showActive && order.getOrderState() == OrderState.created) {
                        variableGridMainActive.addView(orderView);
                        if (order.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
                            hasCancelledActiveOrders = true;
                        }
                    }
                    if (showFinished && order.getOrderState() == OrderState.finished) {
                        variableGridMainFinished.addView(orderView);
                        if (order.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
                            hasCancelledFinishedOrders = true;
                        }
                    }
                }
                if (hasCancelledActiveOrders) {
                    activeOrdersTitle.setBackgroundResource(R.color.cancelledOrder);
                } else {
                    activeOrdersTitle.setBackgroundResource(R.color.ic_launcher_background);
                }
                if (hasCancelledFinishedOrders) {
                    finishedOrdersTitle.setBackgroundResource(R.color.cancelledOrder);
                } else {
                    finishedOrdersTitle.setBackgroundResource(R.color.ic_launcher_background);
                }

            } else if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staffGrouped) {
                // Grouped cards are placed by the group's own state; groups in other states are
                // not shown.
                List<BillGroup> billGroups = GroupOrderUtil.groupOrders(orders);
                for (BillGroup billGroup : billGroups) {
                    OrderViewGrouped orderViewGrouped = new OrderViewGrouped(getContext(), billGroup, hideDeleteButton);
                    if (showActive && billGroup.getOrderState() == OrderState.created) {
                        variableGridMainActive.addView(orderViewGrouped);
                    }
                    if (showFinished && billGroup.getOrderState() == OrderState.finished) {
                        variableGridMainFinished.addView(orderViewGrouped);
                    }
                }
            }

        } else if (settingsStorage.getOrderDisplayType() == OrderDisplayType.customer) {

            scrollView.setVisibility(View.GONE);
            customerOrderView.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.GONE);
            barcodeText.setVisibility(View.GONE);

            // Groups orders by bill number in timestamp order. The earliest order of a bill
            // decides whether it starts as finished, and any later created order marks it
            // unfinished again. For example, [finished, created] is unfinished and [finished,
            // finished] is finished.
            Collections.sort(orders, (o1, o2) -> {
                int ret = 0;
                if (o1.getTimestamp() > o2.getTimestamp()) {
                    ret = 1;
                } else if (o1.getTimestamp() < o2.getTimestamp()) {
                    ret = -1;
                }
                return ret;
            });

            List<CustomerOrder> nowGrouped = new ArrayList<>();
            for (Order order : orders) {
                boolean found = false;
                for (CustomerOrder customerOrder : nowGrouped) {
                    if (order.getBillNum() == customerOrder.getBillNumber()) {
                        found = true;
                        if (order.getOrderState() == OrderState.created) { // not finished, change state
                            customerOrder.setFinished(false);
                        }
                        break;
                    }
                }
                if (!found) {
                    nowGrouped.add(new CustomerOrder(order.getBillNum(), order.getTimestamp(), order.getOrderState() == OrderState.finished));
                }
            }
            // Plays the sound when a bill that is finished now was present and unfinished in the
            // previous grouping. A bill that first appears already finished does not trigger it,
            // and neither does the very first refresh, when previousGrouped is null.
            boolean change = false;
            if (previousGrouped != null) {
                for (int i = 0; i < nowGrouped.size(); i++) {
                    CustomerOrder nowCustomerOrder = nowGrouped.get(i);
                    if (nowCustomerOrder.isFinished()) {
                        for (int j = 0; j < previousGrouped.size(); j++) {
                            CustomerOrder previousCustomerOrder = previousGrouped.get(j);
                            if (previousCustomerOrder.getBillNumber() == nowCustomerOrder.getBillNumber()) {
                                if (!previousCustomerOrder.isFinished()) {
                                    change = true;
                                }
                                break;
                            }
                        }
                    }
                    if (change) {
                        break;
                    }

                }
            }
            if (change) {
                playSound();
            }
            previousGrouped = nowGrouped;
            customerOrderView.show(nowGrouped);
        }
    }

    /**
     * Hides every other section, then shows either the camera preview or the text field depending
     * on the scanner type. externalDirect and serialPort show the field, but requestFocus focuses
     * it only for external and wsRemote.
     */
    private void showPickupQROrders(List<Order> activeOrders, List<Order> finishedOrders) {

        variableGridMainActive.removeAllViews();
        variableGridMainFinished.removeAllViews();
        customerOrderView.setVisibility(View.GONE);
        finishedOrdersTitle.setVisibility(View.GONE);
        activeOrdersTitle.setVisibility(View.GONE);
        barcodeView.setVisibility(View.GONE);
        barcodeText.setVisibility(View.GONE);

        SettingsStorage.BarcodeType barcodeType = PosApplication.get().getSettingsStorage().getBarcodeScannerType();
        if (barcodeType == SettingsStorage.BarcodeType.camera) {
            barcodeView.setVisibility(View.VISIBLE);
        }
        if (barcodeType == SettingsStorage.BarcodeType.external || barcodeType == SettingsStorage.BarcodeType.wsRemote || barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            barcodeText.setVisibility(View.VISIBLE);
        }

        scrollView.setVisibility(View.VISIBLE);
        List<BillGroup> activeBillGroups = GroupOrderUtil.groupOrders(activeOrders);
        for (BillGroup billGroup : activeBillGroups) {
            OrderState orderState = billGroup.getOrderState();
            // The recorded pickup bill is drawn with the state it had when first fetched. Which
            // container it goes into still follows the group's current state: created goes to
            // active, finished or deleted goes to finished.
            if (billGroup.getBillId().equals(lastPickupBillId)) {
                orderState = lastPickupOrderState;
            }
            OrderViewGroupedPickup orderViewGroupedPickup = new OrderViewGroupedPickup(getContext(), billGroup, orderState, false);
            if (billGroup.getOrderState() == OrderState.created) {
                variableGridMainActive.addView(orderViewGroupedPickup);
            }
            if (billGroup.getOrderState() == OrderState.finished || billGroup.getOrderState() == OrderState.deleted) {
                variableGridMainFinished.addView(orderViewGroupedPickup);
            }
        }
        // Finished groups of the receipt always go into the finished container, created with the
        // final flag set to true.
        List<BillGroup> finishedBillGroups = GroupOrderUtil.groupOrders(finishedOrders);
        for (BillGroup billGroup : finishedBillGroups) {
            OrderState orderState = billGroup.getOrderState();
            OrderViewGroupedPickup orderViewGroupedPickup = new OrderViewGroupedPickup(getContext(), billGroup, orderState, true);
            variableGridMainFinished.addView(orderViewGroupedPickup);
        }
    }

    /**
     * Updates the elapsed times on the cards in the staff layouts and refreshes the customer view.
     * pickupQR mode has nothing to update.
     */
    private void refreshTime() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staff) {
            for (int i = 0; i < variableGridMainActive.getChildCount(); i++) {
                OrderView orderView = (OrderView) variableGridMainActive.getChildAt(i);
                orderView.updateTime();
            }
            for (int i = 0; i < variableGridMainFinished.getChildCount(); i++) {
                OrderView orderView = (OrderView) variableGridMainFinished.getChildAt(i);
                orderView.updateTime();
            }
        } else if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staffGrouped) {
            for (int i = 0; i < variableGridMainActive.getChildCount(); i++) {
                OrderViewGrouped orderViewGrouped = (OrderViewGrouped) variableGridMainActive.getChildAt(i);
                orderViewGrouped.updateTime();
            }
            for (int i = 0; i < variableGridMainFinished.getChildCount(); i++) {
                OrderViewGrouped orderViewGrouped = (OrderViewGrouped) variableGridMainFinished.getChildAt(i);
                orderViewGrouped.updateTime();
            }
        } else if (settingsStorage.getOrderDisplayType() != OrderDisplayType.pickupQR) {
            customerOrderView.refresh();
        }
    }

    /**
     * Runs the time update and then reschedules itself 1000 ms later. It stops only when onPause
     * removes it from refreshTimeHandler.
     */
    Runnable refreshTime = new Runnable() {
        @Override
        public void run() {
            refreshTime();
            refreshTimeHandler.postDelayed(refreshTime, 1000);
        }
    };

    private void processBarcodeInput(String content) {
        if (content.isEmpty()) return;
        if (content.startsWith("https://") || content.startsWith("http://")) {
            UUID uuid = IdQrCodeParser.extractUUID(content);
            if (uuid != null) {
                if (toneGen1 != null) {
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
                }
                idFilter = uuid;
                lastPickupBillId = null;
                refreshOrders();
            } else {
                if (toneGen1 != null) {
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_ANSWER, Util.BARCODE_BEEP_LEN);
                }
                idFilter = null;
                refreshOrders();
            }
        }
        requestFocus();
    }

    /**
     * Only pickupQR with an external or wsRemote scanner needs the field focused. The soft
     * keyboard is hidden so the focused field accepts scanner keystrokes without an on-screen
     * keyboard covering the display, and only while the fragment is attached and has a view.
     */
    private void requestFocus() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.pickupQR && (settingsStorage.getBarcodeScannerType() == SettingsStorage.BarcodeType.external || settingsStorage.getBarcodeScannerType() == SettingsStorage.BarcodeType.wsRemote)) {
            barcodeText.requestFocus();

            if (getContext() != null && getActivity() != null && getView() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        }
    }
}
