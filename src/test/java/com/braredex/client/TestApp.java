package com.braredex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.braredex.client.calculator.KeyPadFragment;
import com.braredex.client.connector.info.Role;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.fragment.SettingItem;
import com.braredex.client.websocket.WebSocketBroadcastAccess;

import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.backend.Store;
import stubs.backend.StubBackend;

/**
 * Starts the app as its host does (PosApplication and MainActivity from the manifest) against the backend stand-in,
 * and drives it as a person would.
 */
public final class TestApp {

    private TestApp() {
    }

    public static StubBackend backend() {
        return StubBackend.start();
    }

    /** Starts the app on a fresh backend (start data only). */
    public static MainActivity start() {
        backend().reset();
        return startAgain();
    }

    /** Starts the app on the backend as it stands: one the test has prepared, or the app started once more. */
    public static MainActivity startAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Starts the app, logs in through the login screen with the stand-in's user and waits for the calculator. */
    public static MainActivity startLoggedIn() {
        MainActivity activity = start();
        logInWaitingForApiKey(activity);
        return activity;
    }

    /** Logs in through the login screen with the stand-in's user and waits for the calculator and the API key. */
    public static void logInWaitingForApiKey(MainActivity activity) {
        logInWaitingForApiKey(activity, Store.ADMIN_NAME, Store.ADMIN_PASSWORD);
    }

    /** Logs in through the login screen as this user of the start data and waits for the calculator and the API key. */
    public static void logInWaitingForApiKey(MainActivity activity, String name, String password) {
        logIn(activity, name, password, () -> PosApplication.get().getSettingsStorage().getApiKey() != null);
    }

    /** Logs in through the login screen as this user; waits for the calculator and then for ready. */
    private static void logIn(MainActivity activity, String name, String password, BooleanSupplier ready) {
        navigate(activity, R.id.loginFragment);
        type(activity, R.id.editLoginName, name);
        type(activity, R.id.editPassword, password);
        click(activity, R.id.loginButton);
        waitFor(() -> destination(activity) == R.id.calculatorFragment
                && PosApplication.get().getSettingsStorage().getCompany().getRole() != Role.none && ready.getAsBoolean());
        idle();
    }

    public static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    public static void navigate(MainActivity activity, int destination) {
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(destination);
        idle();
    }

    public static void type(MainActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        idle();
    }

    public static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * Ends the test's "process" as a device would: every activity paused, stopped and destroyed (which closes their
     * websocket clients), running work finished and the rest cancelled, the websocket link dropped and the app's event
     * bus emptied. AppTestRunner calls it after each test.
     */
    public static void endProcess() throws Exception {
        // Work under way (e.g. the receipt sender) finishes first, as its requests are already on the wire.
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        WorkQuery running = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build();
        long end = System.currentTimeMillis() + 10000;
        while (!work.getWorkInfos(running).get().isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        work.cancelAllWork();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        idle();
        WebSocketBroadcastAccess.requestDisconnect();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The system recreates the activity (a rotation, say); returns the new one. */
    public static MainActivity recreate(MainActivity activity) {
        activity.recreate();
        idle();
        return (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    /** The user sends the app to the background. */
    public static void toBackground(MainActivity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        idle();
    }

    /** Picks a drawer item as a tap on it does. */
    public static void drawer(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        idle();
    }

    /** Picks an options-menu item of the current screen. */
    public static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the newest alert dialog. */
    public static void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The screen's fragment shown by the navigation host. */
    public static Fragment fragment(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** A change of the server's start data, made before the login. */
    public interface CompanyChange {
        void change(Store.Company company);
    }

    /** startLoggedIn with a change of the server's start data before the login; waits for the company's items. */
    public static MainActivity startLoggedInWithCompanyChange(CompanyChange change) {
        MainActivity activity = start();
        if (change != null) {
            Store store = backend().store();
            synchronized (store) {
                change.change(store.companies.get(Store.COMPANY_ID));
            }
        }
        logIn(activity, Store.ADMIN_NAME, Store.ADMIN_PASSWORD,
                () -> !PosApplication.get().getSettingsStorage().getCompany().getItems().isEmpty());
        return activity;
    }

    /** Logs in through the login screen with the stand-in's user and waits for the calculator. */
    public static void logInWaitingForCalculator(MainActivity activity) {
        logIn(activity, Store.ADMIN_NAME, Store.ADMIN_PASSWORD, () -> true);
    }

    /** Makes the server's company paid (manual premium, business plan, a year); the stand-in never does. */
    public static void makePaid(Store.Company company) {
        company.premiumType = "premium_manual";
        company.subscriptionType = "business";
        company.premiumValidTo = LocalDateTime.now().plusYears(1).withNano(0);
    }

    /** The server's company (the stand-in's start company). */
    public static Store.Company backendCompany() {
        return backend().store().companies.get(Store.COMPANY_ID);
    }

    /** The setting the logged-in device has sent to the server, or null. */
    public static String sentDeviceSetting(String key) {
        Store store = backend().store();
        synchronized (store) {
            Store.Session session = store.sessions.get(PosApplication.get().getSettingsStorage().getApiKey());
            return session.device.settings.has(key) ? session.device.settings.get(key).getAsString() : null;
        }
    }

    /** The calculator's keypad view. */
    public static View keyPad(MainActivity activity) {
        for (Fragment f : fragment(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof KeyPadFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no keypad");
    }

    /** Taps the keypad's keys for the text (digits, + - × . M, and = for the receipt button). */
    public static void typeOnKeyPad(MainActivity activity, String keys) {
        View keyPad = keyPad(activity);
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : keys.toCharArray()) {
            int id;
            switch (c) {
                case '+': id = R.id.buttonPlus; break;
                case '-': id = R.id.buttonMinus; break;
                case '×': id = R.id.buttonMulti; break;
                case '.': id = R.id.buttonDot; break;
                case 'M': id = R.id.buttonM; break;
                case '=': id = R.id.buttonReceipt; break;
                default: id = digits[c - '0'];
            }
            keyPad.findViewById(id).performClick();
            idle();
        }
    }

    /** Taps the row with this title in the settings list of the current screen. */
    public static void clickSettingsRow(MainActivity activity, String title) {
        ListView list = fragment(activity).getView().findViewById(R.id.settingsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    /** Closes the modifiers dialog a tapped item with modifiers (the start Espresso) opens, taking none. */
    public static void continueWithoutModifiers(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("modifier_dialog");
        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
            dialog.requireView().findViewById(R.id.buttonContinue).performClick();
            idle();
        }
    }

    /** The view of the shown dialog fragment with this tag. */
    public static View dialogFragmentView(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " not shown", dialog != null && dialog.getView() != null);
        return dialog.getView();
    }

    /** The message of an alert dialog. */
    public static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The message of the newest dialog still showing, or "" when none shows one. */
    public static String shownDialogMessage() {
        Dialog dialog = topShownDialog();
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }

    /** The newest dialog still showing, or null. */
    public static Dialog topShownDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    /** Taps the view with this id in the newest dialog still showing. */
    public static void tapInTopShownDialog(int id) {
        topShownDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * The first visible text view (not an edit field) with this text at or below view, skipping pages a pager does
     * not show; null if none.
     */
    public static View findShownText(View view, String text) {
        return findShown(view, textView -> !(textView instanceof EditText) && text.equals(textView.getText().toString()));
    }

    /** The first visible text view that matches at or below view, skipping pages a pager does not show; or null. */
    public static View findShown(View view, Predicate<TextView> matches) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && matches.test((TextView) view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                boolean offPage = group instanceof ViewPager && group.getWidth() > 0
                        && (child.getRight() <= group.getScrollX() || child.getLeft() >= group.getScrollX() + group.getWidth());
                View found = offPage ? null : findShown(child, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this text (in the newest dialog still showing, if any; in a list: its row). */
    public static void tapShownText(MainActivity activity, String text) {
        Dialog dialog = topShownDialog();
        View view = findShownText((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        while (view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getAdapter().getItemId(position));
                idle();
                return;
            }
            if (view.hasOnClickListeners()) {
                break;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The text of the text view with this id, no-break spaces as plain spaces. */
    public static String textWithPlainSpaces(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** The text with minus signs as hyphens and no-break spaces as plain spaces. */
    public static String plainText(CharSequence text) {
        return text.toString().replace('\u2212', '-').replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    /** The first edit field at or below view, or null. */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The server's copy of the receipt's data, or null while it has not arrived. */
    public static JsonObject serverReceipt(ReceiptId receiptId) {
        Store store = backend().store();
        synchronized (store) {
            Store.Receipt receipt = store.companies.get(Store.COMPANY_ID).receipts.get(receiptId.getId().toString());
            return receipt != null ? receipt.data.deepCopy() : null;
        }
    }

    /** The fiscal code of the company's first receipt the server has fiscalised, or null. */
    public static String fiscalCode(String companyId) {
        Store store = backend().store();
        synchronized (store) {
            for (Store.Receipt receipt : store.companies.get(companyId).receipts.values()) {
                if ("done".equals(receipt.fiscalStatus)) {
                    return receipt.fiscalCode;
                }
            }
            return null;
        }
    }

    /** The server's receipt with this id, or null. */
    public static Store.Receipt backendReceipt(String id) {
        Store store = backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).receipts.get(id);
        }
    }

    /** Adds a customer with this name to the server's company; returns its id. */
    public static String addServerCustomer(String name) {
        Store store = backend().store();
        synchronized (store) {
            String id = UUID.randomUUID().toString();
            JsonObject customer = new JsonObject();
            customer.addProperty("subjectId", id);
            customer.addProperty("type", "customer");
            customer.addProperty("name", name);
            customer.addProperty("loyaltyPoints", 0);
            store.companies.get(Store.COMPANY_ID).customers.put(id, customer);
            return id;
        }
    }

    /** Everything printed so far, one entry a line (images as empty lines). */
    public static String printedText() {
        return PrintedLog.getEntries().stream().map(e -> e.getText() == null ? "" : e.getText())
                .collect(Collectors.joining("\n"));
    }

    /** The text of the row's cell at index, as plainText. */
    public static String plainCellText(TableRow row, int index) {
        return plainText(((TextView) row.getChildAt(index)).getText());
    }

    /** Opens the settings from the drawer and taps the row that leads to destination. */
    public static void openSettingsRowFor(MainActivity activity, int destination) {
        drawer(activity, R.id.menu_settings);
        clickSettingsRowFor(activity, destination, null);
    }

    /** Taps the row of the shown settings list that leads to destination (with this submenu argument, if not null). */
    public static void clickSettingsRowFor(MainActivity activity, int destination, String submenu) {
        ListView list = fragment(activity).getView().findViewById(R.id.settingsList);
        for (int i = 0; i < list.getCount(); i++) {
            SettingItem item = (SettingItem) list.getItemAtPosition(i);
            if (item.getFragment() != null && item.getFragment() == destination && (submenu == null
                    || item.getBundle() != null && submenu.equals(item.getBundle().getString("submenu")))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no settings row for " + activity.getResources().getResourceEntryName(destination));
    }

    /** On the calculator: types the keys on the keypad, presses receipt and creates the receipt; gives its id. */
    public static ReceiptId createReceipt(MainActivity activity, String keys) {
        typeOnKeyPad(activity, keys + "=");
        click(activity, R.id.create_receipt);
        assertEquals(R.id.receiptFragment, destination(activity));
        return new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue();
    }

    /** On the calculator: sells item M1 on a new receipt and pays it in cash through the cash dialog. */
    public static void sellItemM1InCash(MainActivity activity) {
        createReceipt(activity, "M1");
        payExactCash(activity);
    }

    /** From the calculator: picks drinks from the item grid (no modifiers) and creates the receipt. */
    public static void createReceiptFromGrid(MainActivity activity, String... items) {
        View home = activity.findViewById(R.id.buttonHome);
        if (home != null && home.isShown()) {
            click(activity, R.id.buttonHome);
        }
        tapShownText(activity, "Nápoje");
        for (String item : items) {
            tapShownText(activity, item);
            continueWithoutModifiers(activity);
        }
        click(activity, R.id.buttonReceipt);
        click(activity, R.id.create_receipt);
        waitFor(() -> destination(activity) == R.id.receiptFragment);
    }

    /** On the receipt screen: takes the exact amount in cash through the cash dialog. */
    public static void payExactCash(MainActivity activity) {
        click(activity, R.id.left1);
        tapInTopShownDialog(R.id.buttonReceipt);
    }

    /** Runs the main looper and lets background threads (Volley, WorkManager, websocket) deliver, until condition. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed main-looper work (handlers posted with a delay) come due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** A call to the backend's REST path with this key, as another device makes it. */
    public static JsonObject post(String path, String key, JsonObject body) throws Exception {
        String server = PosApplication.get().getServerLinkProvider().getServerLink().getApiServer();
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Api-Key", key);
        try (OutputStream o = connection.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() == 200;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) {
                throw new IllegalStateException(path + " answered " + connection.getResponseCode() + " " + text);
            }
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }
}
