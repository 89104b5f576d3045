/*
 * Each input line is one step: run dispatches it to step, then settles the main looper, finishes
 * animations and prints the screen, so every report shows the app after its work is done. The
 * steps share state: the shown activity's controller, the activities stacked below it, and
 * counters of toasts, logs, backend events and eKasa output already printed. The last printed
 * screen is kept too, so each report shows only what is new or changed. Views are found in the top
 * dialog if one is open, else the activity, by id name, then exact text, then substring; list rows
 * not yet laid out are found through their adapters. After each idle, started activities are
 * handed over: payment requests to a stub payment app, the app's own activities swapped in as the
 * shown one.
 */
package com.braredex.client.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.TestApp;
import com.braredex.client.PosApplication;
import com.braredex.client.settings.SettingsStorage;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import stubs.apps.ComgatePaymentApp;
import stubs.backend.EkasaServer;
import stubs.backend.ServerActions;
import stubs.backend.Store;
import stubs.backend.StubBackend;

/**
 * The program's start for a person: the stub backend, then PosApplication and MainActivity as the manifest declares
 * them, inside Robolectric (sdk from robolectric.properties). Steps come from the file named by -Dsteps, or standard
 * input; after each step the screen is printed as text. Not a test (surefire skips it): main runs it through JUnitCore.
 * Steps: click ID|TEXT, longclick ID|TEXT, type ID|CLASS TEXT, drawer [ITEM], menu ITEM, back,
 * dialog BUTTON|positive|negative|neutral, scan TEXT, wait [MS], decline, png FILE, quit, # comment; restart, resume,
 * offline, online, server ACTION, key TEXT, usb-scan TEXT.
 * The camera, ML Kit's decoder, WebView, system print and the USB scanner are stand-ins (shadows in this package).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {LoadingWebView.class, CameraStandIn.class, BarcodeClientStandIn.class, SystemPrint.class, UsbScanner.class})
public class AppRunner {
    /** View ids of framework and library wrappers, left out of the printed screen. */
    private static final List<String> WRAPPERS = Arrays.asList("action_bar_root", "decor_content_parent",
            "action_bar_container", "action_context_bar", "parentPanel", "topPanel", "title_template", "contentPanel",
            "scrollView", "customPanel", "custom", "buttonPanel", "spacer", "textSpacerNoTitle", "textSpacerNoButtons",
            "scrollIndicatorUp", "scrollIndicatorDown", "design_bottom_sheet", "coordinator", "touch_outside");

    // All step, screen and failure output goes to this stream.
    private final PrintStream out = System.out;
    // The shown activity and its controller; switchTo, restartApp and handOverStartedActivities
    // replace both together.
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** The app's activities under the shown one, the newest last. */
    private final List<ActivityController<? extends Activity>> below = new ArrayList<>();
    /** API keys of the company's other cash registers (server addDevice CODE). */
    private final Map<String, String> registers = new HashMap<>();
    // Set by the decline step and cleared after the next payment the stub payment app answers, so
    // it affects one payment only.
    private boolean decline;
    // Counts of toasts and log entries already printed; show prints only the entries past them.
    private int toastsSeen;
    private int logsSeen;
    // Buffer that walk appends to; show starts a new one for each window.
    private StringBuilder screen;
    // The window texts printed at the last step; a window whose whole text is in this list is
    // printed as one line.
    private List<String> lastScreen = new ArrayList<>();
    private StubBackend backend;
    // Counts of backend events, eKasa printouts and drawer openings already reported by
    // showOutside.
    private int eventsSeen;
    private int ekasaPrintedSeen;
    private int ekasaDrawerSeen;

    // Runs the one test method through JUnitCore so the program ends with an exit code: 0 on
    // success, 1 otherwise, after each failure's trace is printed.
    public static void main(String[] args) {
        // Robolectric's default (legacy) graphics draw no pixels; the native mode draws the PNGs of `png`.
        System.setProperty("robolectric.graphicsMode", System.getProperty("robolectric.graphicsMode", "NATIVE"));
        Result result = new JUnitCore().run(AppRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The backend starts before the activity so the app's first requests reach it, and the
        // camera permission is granted so the app need not ask for it.
        backend = StubBackend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        endAnimations();
        show();

        String steps = System.getProperty("steps", "");
        // Standard input is used when no file is named, when the name is "-", or when it still
        // begins with ${, a placeholder left unexpanded.
        boolean stdin = steps.isEmpty() || steps.equals("-") || steps.startsWith("${");
        InputStream in = stdin ? System.in : new FileInputStream(steps);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break; // Maven's exec passes no end of standard input on
            }
            out.println("> " + line);
            // A failing step is printed, not thrown, so the session goes on with the next line.
            try {
                step(line);
            } catch (Throwable t) {
                out.print("!! the step failed: ");
                t.printStackTrace(out);
            }
            // Every step, even a failed one, is followed by settling and printing, so the screen
            // after a failure is still shown.
            settle();
            endAnimations();
            show();
            // After settle a finishing activity means nothing was below it, since
            // handOverStartedActivities would have brought that one back, so the session ends.
            if (activity.isFinishing()) {
                out.println("(" + activity.getClass().getSimpleName() + " finished: the app is closed)");
                break;
            }
        }
    }

    private void step(String line) throws Exception {
        // Splits the command word from its argument; ${lastReceiptId} is replaced only for type,
        // scan and server, with the id ServerActions.lastReceiptId gives for the logged-in
        // company.
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        if (arg.contains("${lastReceiptId}") && Arrays.asList("type", "scan", "server").contains(w[0])) {
            arg = arg.replace("${lastReceiptId}", String.valueOf(ServerActions.lastReceiptId(StubBackend.start(), owner()[0])));
        }
        switch (w[0]) {
            case "click":
                click(arg);
                break;
            case "type":
                // The target is tried as an id name, then as a hint (find with idOnly), then as a
                // class simple name, e.g. "type EditText 12".
                String[] t = arg.split("\\s+", 2);
                View field = find(top(), t[0], true);
                if (field == null) {
                    field = findOfClass(top(), t[0]);
                }
                if (!(field instanceof TextView)) {
                    out.println("no text field " + t[0]);
                } else if (!field.isEnabled()) {
                    out.println(t[0] + " is disabled");
                } else {
                    // Focus first, then text, then the cursor at the end, as typing by hand would
                    // leave them.
                    field.requestFocus();
                    ((TextView) field).setText(t.length > 1 ? t[1] : "");
                    if (field instanceof EditText) {
                        ((EditText) field).setSelection(((EditText) field).length());
                    }
                }
                break;
            case "drawer":
                NavigationView nav = (NavigationView) findClass(activity.getWindow().getDecorView(), NavigationView.class);
                // Without an argument the drawer is opened and its items listed; with one, the
                // item is selected as a tap would do, without opening the drawer.
                if (arg.isEmpty()) {
                    openDrawer(nav);
                    break;
                }
                MenuItem item = menuItem(nav.getMenu(), arg);
                if (item != null) {
                    // As a tap on a drawer row: the menu dispatches to the NavigationView's item-selected listener.
                    if (nav.getMenu() instanceof MenuBuilder) {
                        ((MenuBuilder) nav.getMenu()).performItemAction(item, 0);
                    } else {
                        nav.getMenu().performIdentifierAction(item.getItemId(), 0);
                    }
                }
                break;
            case "menu":
                // The item is taken from the toolbar's menu and delivered as an options-panel
                // selection, the path the activity's own menu handling receives.
                Toolbar toolbar = (Toolbar) findClass(activity.getWindow().getDecorView(), Toolbar.class);
                MenuItem option = menuItem(toolbar.getMenu(), arg);
                if (option != null) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, option);
                }
                break;
            case "back":
                // With a dialog shown, back goes to it, so the activity beneath does not see the
                // press.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "dialog":
                answerDialog(arg);
                break;
            case "wait":
                waitQuiet(arg.isEmpty() ? 0 : Long.parseLong(arg));
                break;
            case "longclick":
                longClick(arg);
                break;
            case "scan":
                scan(arg);
                break;
            case "decline":
                decline = true;
                out.println("the next card payment will be declined");
                break;
            case "png":
                png(arg);
                break;
            case "restart":
                restartApp();
                break;
            case "resume":
                resumeApp();
                break;
            case "offline":
            case "online":
                StubBackend.start().setOffline(w[0].equals("offline"));
                out.println("the backend is " + w[0]);
                break;
            case "server":
                server(arg);
                break;
            case "key":
                keys(arg);
                break;
            case "usb-scan":
                // The USB scanner stub delivers the text through the application context;
                // waitQuiet lets the app handle it before the screen is printed.
                UsbScanner.scan(activity.getApplicationContext(), arg);
                waitQuiet(0);
                break;
            default:
                out.println("unknown step; steps: click, longclick, type, drawer, menu, back, dialog, scan, wait, decline, png,"
                        + " restart, resume, offline, online, server, key, usb-scan, quit, #");
        }
    }

    // ---- steps

    private void click(String arg) {
        // The target is looked up by id or text, then as a spinner entry, then by scrolling list
        // adapters, searching the top dialog when one is open.
        View root = top();
        View view = find(root, arg, false);
        if (view == null) {
            for (View v : shown(root)) {
                if (v instanceof Spinner && selectInSpinner((Spinner) v, arg)) {
                    return;
                }
            }
            view = scrollToRow(root, arg);
        }
        if (view == null) {
            out.println("nothing shown with id or text \"" + arg + "\"");
            return;
        }
        // Walks up from the match to, but not including, the window root. A view with a listener,
        // or a clickable one that is not a list row, gets performClick. A list row gets
        // performItemClick with its adapter position, and a table row without its own listener
        // passes the tap to its single tapping child. A disabled target is reported instead of
        // tapped.
        for (View v = view; v != null && v != root; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            boolean row = v.getParent() instanceof AbsListView;
            View cell = v instanceof TableRow && !v.hasOnClickListeners() ? clickableChild((TableRow) v) : null;
            if (v.hasOnClickListeners() || v.isClickable() && !row || cell != null) {
                if (cell != null) {
                    v = cell;
                }
                if (!v.isEnabled()) {
                    out.println(describe(v) + " is disabled");
                } else {
                    v.performClick();
                }
                return;
            }
            if (row) {
                AbsListView list = (AbsListView) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getAdapter().getItemId(pos));
                return;
            }
        }
        // When nothing up the chain takes taps, the match itself is still clicked and the message
        // says so.
        out.println(describe(view) + " is not clickable; clicked anyway");
        view.performClick();
    }

    // Items that are text are compared as strings; other items by the texts of the view the
    // adapter builds for that position. The first match is selected.
    private boolean selectInSpinner(Spinner spinner, String text) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof CharSequence ? same(o.toString(), text) : showsText(adapter.getView(i, null, spinner), text)) {
                spinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    // Matches the id name or title, case-insensitive with whitespace collapsed, across submenus; a
    // hidden or disabled match gives null after a message instead of searching further.
    private MenuItem menuItem(Menu menu, String arg) {
        List<MenuItem> all = new ArrayList<>();
        collectItems(menu, all);
        for (MenuItem item : all) {
            if (same(name(item.getItemId()), arg) || same(String.valueOf(item.getTitle()), arg)) {
                if (!item.isVisible() || !item.isEnabled()) {
                    out.println("menu item " + arg + " is " + (item.isVisible() ? "disabled" : "hidden"));
                    return null;
                }
                return item;
            }
        }
        out.println("no menu item " + arg + "; shown items:" + shownItems(all));
        return null;
    }

    private String shownItems(List<MenuItem> all) {
        StringBuilder s = new StringBuilder();
        for (MenuItem item : all) {
            if (item.isVisible()) {
                s.append(' ').append(name(item.getItemId())).append("=\"").append(item.getTitle()).append('"');
            }
        }
        return s.toString();
    }

    // Depth-first, so a submenu's items follow their parent item in the list.
    private void collectItems(Menu menu, List<MenuItem> all) {
        for (int i = 0; i < menu.size(); i++) {
            all.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu()) {
                collectItems(menu.getItem(i).getSubMenu(), all);
            }
        }
    }

    private void answerDialog(String arg) {
        // positive, negative and neutral map to the AlertDialog button constants; any other
        // argument is treated as click on a text or id, which click also looks for in the top
        // dialog.
        Dialog dialog = topDialog();
        if (dialog == null) {
            out.println("no dialog is open");
            return;
        }
        int which = arg.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : arg.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : arg.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (which == 0) {
            click(arg);
            return;
        }
        // Both the AndroidX and the framework AlertDialog are handled; any other dialog has no
        // such buttons and gets the "no button" message.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : null;
        if (button == null || !button.isShown()) {
            out.println("the dialog has no " + arg + " button");
        } else {
            button.performClick();
        }
    }

    /** Idles the main looper and lets background work (Volley, WorkManager, the stub) finish; ms of clock pass first. */
    private void waitQuiet(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The limit is real time: 20 s plus the requested ms.
        long end = System.currentTimeMillis() + 20000 + ms;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            looper.idle();
            handOverStartedActivities();
            Thread.sleep(20);
            // While ms remains the clock moves by up to 100 ms per round, then by 50 ms; e.g. ms =
            // 250 moves it 100, 100, 50, leaving ms at 0 after three rounds.
            long tick = ms > 0 ? Math.min(ms, 100) : 50;
            ms -= tick;
            String busy = busyThread();
            // A round counts as quiet only when the looper is idle and no thread is busy; any busy
            // round starts the count again, and the wait ends after ten quiet rounds in a row once
            // ms is used up.
            quiet = looper.isIdle() && busy == null ? quiet + 1 : 0;
            looper.idleFor(tick, TimeUnit.MILLISECONDS);
            if (ms <= 0 && quiet >= 10) {
                return;
            }
        }
        out.println("(still busy after the wait: " + busyThread() + ")");
    }

    /** A thread running app, Volley, WorkManager or stub code right now (not parked, not accepting), or null. */
    private static String busyThread() {
        // Only RUNNABLE threads other than this one are checked. One counts as busy when a frame
        // belongs to the app, Volley, WorkManager or the stubs and no frame is a server socket, a
        // selector or OkHttp's web socket code, frames that mark a thread waiting for input.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            boolean ours = false;
            boolean waiting = false;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                ours |= c.startsWith("com.braredex.") || c.startsWith("com.android.volley.")
                        || c.startsWith("androidx.work.") || c.startsWith("stubs.");
                waiting |= c.contains("ServerSocket") || c.contains("SelectorImpl") || c.startsWith("okhttp3.internal.ws.");
            }
            if (ours && !waiting) {
                // The name and top frame identify the thread in the "still busy" message.
                return e.getKey().getName() + " at " + e.getValue()[0];
            }
        }
        return null;
    }

    private void png(String file) throws Exception {
        // Draws the activity's window into a bitmap of its size, then each shown dialog centred
        // over it on a dimmed layer, and writes the result as a PNG.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : shownDialogs()) {
            View d = dialog.getWindow().getDecorView();
            // 0x99000000 is black with alpha 0x99, so each dialog dims what lies under it.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centring, e.g. a 600 px wide dialog on a 1080 px window shifts it by (1080 - 600) /
            // 2 = 240 px.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    // ---- activities, restart, backend and device steps

    /** The app's own activity class that an Intent names, or null. */
    private Class<? extends Activity> ownActivity(Intent intent) {
        // Only explicit intents to this package resolve; a class that cannot be loaded or is not
        // an Activity gives null, so the intent is only printed.
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** The app started its own activity: a finished one (all, for a cleared task) goes, the rest stay under it. */
    private void switchTo(Class<? extends Activity> type, Intent intent) {
        // FLAG_ACTIVITY_CLEAR_TASK closes every activity, newest first. Otherwise a finishing
        // current activity is closed, and a live one is paused if resumed, stopped and pushed onto
        // below. handOverStartedActivities brings it back when the new one finishes.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!below.isEmpty()) {
                close(below.remove(below.size() - 1));
            }
            close(controller);
        } else if (activity.isFinishing()) {
            close(controller);
        } else {
            if (stage(activity) == Stage.RESUMED) {
                controller.pause();
            }
            controller.stop();
            below.add(controller);
        }
        controller = launch(type, intent);
        activity = controller.get();
    }

    /** Sets up an activity as the system does; one that finishes in onCreate is neither started nor resumed. */
    private static ActivityController<? extends Activity> launch(Class<? extends Activity> type, Intent intent) {
        // create runs only onCreate; an activity that finishes there is left created, and
        // handOverStartedActivities then closes it and returns to the one below.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        return c;
    }

    private static void close(ActivityController<? extends Activity> c) {
        // Takes the activity down from the stage it reached: pause only when resumed, stop when
        // started, paused or resumed, destroy unless already destroyed.
        Stage stage = stage(c.get());
        if (stage == Stage.RESUMED) {
            c.pause();
        }
        if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
            c.stop();
        }
        if (stage != Stage.DESTROYED) {
            c.destroy();
        }
    }

    private static Stage stage(Activity a) {
        // The stage is read from androidx.test's lifecycle monitor, not from the controller.
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a);
    }

    /** The app is closed and opened again from the launcher; settings and the backend stay. */
    private void restartApp() {
        // Dialogs are dismissed, then every activity is closed newest first and the looper idled,
        // so teardown work runs before MainActivity is launched as from the launcher.
        for (Dialog dialog : shownDialogs()) {
            dialog.dismiss();
        }
        while (!below.isEmpty()) {
            close(below.remove(below.size() - 1));
        }
        close(controller);
        shadowOf(Looper.getMainLooper()).idle();
        controller = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = controller.get();
    }

    /** The app goes to the background and comes back. */
    private void resumeApp() {
        if (stage(activity) != Stage.RESUMED) {
            out.println(activity.getClass().getSimpleName() + " is not shown");
            return;
        }
        // Pause, stop and saving state, then an idle while in the background, then restart and
        // resume, the order the system uses when the app leaves and returns.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart();
        controller.resume();
    }

    /** A keyboard scanner types the text and Enter as key events, as fast as it does. */
    private void keys(String text) throws InterruptedException {
        // The virtual keyboard map turns the text into down and up events and gives null when a
        // character cannot be typed, in which case nothing is sent.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null) {
            out.println("no keys type \"" + text + "\"");
            return;
        }
        for (KeyEvent event : events) {
            activity.dispatchKeyEvent(event);
        }
        // Enter follows the text, as a keyboard scanner ends a code with it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitQuiet(300);
    }

    /** The company id and device id the app is logged in as (from its key, else its stored ids). */
    private static String[] owner() {
        // Prefers what the stub backend knows about the stored API key; when it knows nothing, the
        // ids stored in settings are used, and either may be null.
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        String[] owner = ServerActions.keyOwner(StubBackend.start(), settings.getApiKey());
        if (owner != null) {
            return owner;
        }
        return new String[] {settings.getCompanyId() != null ? settings.getCompanyId().toString() : null,
                settings.getDeviceId() != null ? settings.getDeviceId().toString() : null};
    }

    /** The backend, the office, the web menu or another cash register of the company acts. */
    private void server(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        StubBackend backend = StubBackend.start();
        String key = PosApplication.get().getSettingsStorage().getApiKey();
        String[] owner = owner();
        // recommend-version is the only action allowed before the app has a company.
        if (owner[0] == null && !w[0].equals("recommend-version")) {
            out.println("the app has no company yet: log in first");
            return;
        }
        switch (w[0]) {
            case "disable-device":
                backend.disableDevice(owner[0], owner[1]);
                break;
            case "revoke-key":
                ServerActions.revokeKey(backend, key);
                break;
            case "recommend-version":
                ServerActions.recommendVersion(backend, Integer.parseInt(rest));
                break;
            case "kioskPayment":
                out.println("kiosk payment " + backend.createKioskPaymentRequest(owner[0], owner[1],
                        ServerActions.lines(backend, owner[0], rest)));
                break;
            case "cashRegisterPayment":
                // rest is "CASH|CARD items": the first word becomes the upper-case payment type,
                // the remainder the item list.
                String[] p = rest.split("\\s+", 2);
                out.println("cash register payment " + backend.createCashRegisterPaymentRequest(owner[0], owner[1],
                        ServerActions.lines(backend, owner[0], p[1]), p[0].toUpperCase(), null));
                break;
            case "addDevice":
                JsonObject device = new JsonObject();
                // A new device id is registered with the app's own key; the returned API key is
                // kept under the step's code, so later sale and event steps can act as that
                // register.
                device.addProperty("deviceId", UUID.randomUUID().toString());
                JsonObject added = TestApp.post("/device/register-device", key, device);
                registers.put(rest, added.get("deviceApiKey").getAsString());
                out.println("cash register " + rest + " added (the server names it " + added.get("code").getAsString() + ")");
                break;
            case "sale":
                // The split keeps at most four parts, so the item list after RECEIVED keeps its
                // spaces and can name several items.
                String[] s = rest.split("\\s+", 4);
                JsonObject receipt = receipt(owner[0], s[0], s[1].toUpperCase(), s[2], s[3]);
                TestApp.post("/receipt/create-receipt", register(s[0]), receipt);
                out.println(s[0] + " sold receipt " + receipt.get("receiptId").getAsString() + " total "
                        + receipt.get("total").getAsString());
                break;
            case "event":
                String[] e = rest.split("\\s+", 3);
                JsonObject event = new JsonObject();
                event.addProperty("eventType", e[1]);
                event.addProperty("data", e.length > 2 ? e[2] : "");
                TestApp.post("/event/send-event", register(e[0]), event);
                break;
            case "state":
                out.print(ServerActions.paymentStates(backend, owner[0]));
                break;
            default:
                out.println("server actions: disable-device, revoke-key, recommend-version N, kioskPayment ITEM [xN]; ...,"
                        + " cashRegisterPayment CASH|CARD ITEM [xN]; ..., addDevice CODE,"
                        + " sale CODE CASH|CARD RECEIVED ITEM [xN]; ..., event CODE TYPE JSON, state");
        }
        // Every server action ends with a quiet wait so the app can react before the screen is
        // printed.
        waitQuiet(0);
    }

    private String register(String code) {
        // An unknown code throws; run's catch prints it and the session goes on.
        if (!registers.containsKey(code)) {
            throw new IllegalArgumentException("no cash register " + code + "; add it with server addDevice " + code);
        }
        return registers.get(code);
    }

    /** A paid receipt as a cash register sends it, with a line for each item. */
    private JsonObject receipt(String companyId, String code, String paymentType, String received, String items) {
        // Each line's priceToPay is price times quantity and total is their sum; e.g. an item at
        // 2.50 with quantity 3 gives 7.50. Amounts are written with toPlainString, so no exponent
        // form reaches the JSON.
        JsonArray lines = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement e : ServerActions.lines(StubBackend.start(), companyId, items)) {
            JsonObject item = e.getAsJsonObject();
            BigDecimal price = item.get("price").getAsBigDecimal();
            BigDecimal pay = price.multiply(item.get("quantity").getAsBigDecimal());
            JsonObject line = new JsonObject();
            line.addProperty("receiptItemId", UUID.randomUUID().toString());
            line.addProperty("itemId", item.get("itemId").getAsString());
            line.addProperty("text", item.get("text").getAsString());
            line.addProperty("itemCount", item.get("quantity").getAsString());
            line.addProperty("itemPrice", price.toPlainString());
            line.addProperty("priceToPay", pay.toPlainString());
            lines.add(line);
            total = total.add(pay);
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("receiptId", UUID.randomUUID().toString());
        receipt.addProperty("dateTime", LocalDateTime.now().withNano(0).toString());
        // The number is the register's code, a slash and the last five decimal digits of the
        // current time in ms.
        receipt.addProperty("receiptNumber", code + "/" + (System.currentTimeMillis() % 100000));
        receipt.addProperty("total", total.toPlainString());
        receipt.addProperty("paymentType", paymentType);
        receipt.addProperty("validity", "valid");
        receipt.addProperty("amountReceived", received);
        // The currency code is the one of the company the app has stored.
        receipt.addProperty("currency", PosApplication.get().getSettingsStorage().getCompany().getCurrency().getCurrencyCode());
        receipt.add("items", lines);
        return receipt;
    }

    // ---- after each step

    /** Runs what is due on the main looper and hands started activities to their stand-ins. */
    private void settle() {
        // A throw from main-thread work is printed and swallowed so one failing callback does not
        // end the session.
        try {
            shadowOf(Looper.getMainLooper()).idle();
            handOverStartedActivities();
        } catch (Throwable t) {
            out.print("!! the app failed on the main thread: ");
            t.printStackTrace(out);
        }
    }

    /** Prints the activities the app started; a payment request goes to the payment app stand-in, its answer back. */
    private void handOverStartedActivities() {
        // Each activity started for a result is taken in turn and printed, with its request code
        // when it has one; continuation lines get the "  | " prefix used for other printed blocks.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowActivity.IntentForResult started;
        while ((started = app.getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            out.println(("intent: " + describe(intent) + (started.requestCode >= 0 ? " (for result " + started.requestCode + ")" : ""))
                    .replace("\n", "\n  | "));
            // Only a result request the stub payment app handles is answered; the one-shot decline
            // flag applies to this answer and is reset.
            if (ComgatePaymentApp.handles(intent) && started.requestCode >= 0) {
                ComgatePaymentApp.Answer answer = ComgatePaymentApp.pay(intent, decline);
                decline = false;
                out.println("payment app answers " + (answer.resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                        + (answer.data != null ? extras(answer.data) : ""));
                // The payment app covers MainActivity; the result arrives after onStart, before onResume.
                controller.pause().stop().saveInstanceState(new Bundle());
                shadowOf(Looper.getMainLooper()).idle();
                controller.restart();
                shadowOf(activity).receiveResult(intent, answer.resultCode, answer.data);
                controller.resume();
                shadowOf(Looper.getMainLooper()).idle();
            } else if (ownActivity(intent) != null) {
                // An intent naming the app's own activity makes it the shown one, keeping or
                // closing the current one as switchTo decides.
                switchTo(ownActivity(intent), intent);
            }
        }
        // The application's record of started intents is emptied so they are not seen again at the
        // next call.
        app.clearNextStartedActivities();
        // When the shown activity finished, the newest one below is restarted and resumed in its
        // place.
        if (activity.isFinishing() && !below.isEmpty()) {
            close(controller);
            controller = below.remove(below.size() - 1);
            activity = controller.get();
            controller.restart();
            controller.resume();
        }
    }

    private void show() {
        // The activity's window, then each open dialog; a part that didn't change since the last step is one line.
        List<String> parts = new ArrayList<>();
        screen = new StringBuilder("screen: " + destination());
        walk(activity.getWindow().getDecorView(), 1);
        parts.add(screen.toString());
        for (Dialog dialog : shownDialogs()) {
            screen = new StringBuilder("dialog " + dialog.getClass().getName());
            walk(dialog.getWindow().getDecorView(), 1);
            parts.add(screen.toString());
        }
        for (String part : parts) {
            // A window is shortened only when its whole text equals one printed last time, so a
            // dialog that reopens unchanged also prints as one line.
            out.println(lastScreen.contains(part) ? part.split("\n", 2)[0] + " (unchanged)" : part);
        }
        lastScreen = parts;
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            Toast toast = toasts.get(i);
            // The text is read from the toast shadow's field; when that is null the texts of the
            // toast's view are printed instead.
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            out.println("toast: \"" + (text != null ? text : texts(toast.getView())) + "\"");
        }
        toastsSeen = toasts.size();
        for (PrintedLog.Entry entry : PrintedLog.getEntries()) {
            // Trailing whitespace is trimmed so an entry ending in blank lines prints no empty
            // continuation lines.
            String[] lines = entry.toString().replaceFirst("\\s+$", "").split("\n");
            out.println("printed: " + lines[0]);
            for (int i = 1; i < lines.length; i++) {
                out.println("  | " + lines[i]);
            }
        }
        // The print log is emptied after printing, whereas toasts and logs are tracked by
        // counters.
        PrintedLog.clear();
        showOutside();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        String last = null;
        for (int i = logsSeen; i < logs.size(); i++) {
            ShadowLog.LogItem log = logs.get(i);
            String text = "log " + (log.type == android.util.Log.ERROR ? "E/" : "A/") + log.tag + ": " + log.msg
                    + (log.throwable != null ? " " + log.throwable : "");
            // Only errors and above are printed, and a line equal to the one just printed is
            // skipped, so a repeated error shows once.
            if (log.type >= android.util.Log.ERROR && !text.equals(last)) {
                out.println(text);
                last = text;
            }
        }
        logsSeen = logs.size();
        out.println();
        out.flush();
    }

    private String destination() {
        // Other activities are shown by class name; for MainActivity the nav host is looked up by
        // name at run time and the current destination shown as id name and label, with a lookup
        // failure printed instead of thrown.
        if (!(activity instanceof MainActivity)) {
            return activity.getClass().getSimpleName();
        }
        try {
            int host = activity.getResources().getIdentifier("nav_host_fragment", "id", activity.getPackageName());
            NavDestination d = Navigation.findNavController(activity, host).getCurrentDestination();
            if (d == null) {
                return "(none)";
            }
            return name(d.getId()) + (d.getLabel() != null ? " \"" + d.getLabel() + "\"" : "");
        } catch (RuntimeException e) {
            return "(no navigation: " + e + ")";
        }
    }

    private void walk(View v, int depth) {
        // Invisible views and their subtrees are skipped. A table row prints as one line of its
        // texts; other views accepted by interesting print through describe, and their children go
        // one level deeper. Views not printed pass their depth on unchanged. Text of more than two
        // lines lists its later lines under the view.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TableRow) {
            screen.append('\n').append(indent(depth) + "row: " + texts(v));
            return;
        }
        String line = interesting(v) ? describe(v) : null;
        if (line != null) {
            screen.append('\n').append(indent(depth) + line);
            depth++;
            String[] lines = v instanceof TextView ? ((TextView) v).getText().toString().split("\n") : new String[0];
            for (int i = 1; lines.length > 2 && i < lines.length; i++) {
                screen.append('\n').append(indent(depth) + "| " + lines[i]);
            }
        }
        // A spinner's children are not walked; describe already shows its selection.
        if (!(v instanceof ViewGroup) || v instanceof Spinner) {
            return;
        }
        ViewGroup g = (ViewGroup) v;
        // List children print one line per row with its adapter position; a RecyclerView whose
        // parent is a ViewPager2 is walked as pages instead.
        boolean rows = g instanceof AbsListView || (g instanceof RecyclerView && !(g.getParent() instanceof ViewPager2));
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (offPage(g, c)) {
                continue;
            }
            if (rows && c.getVisibility() == View.VISIBLE) {
                int pos = g instanceof AbsListView ? ((AbsListView) g).getPositionForView(c)
                        : ((RecyclerView) g).getChildAdapterPosition(c);
                screen.append('\n').append(indent(depth) + "row " + pos + ": " + texts(c));
            } else if (!rows) {
                walk(c, depth);
            }
        }
    }

    private boolean interesting(View v) {
        String id = name(v.getId());
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            // A container is printed for an id of its own that is neither a framework id nor a
            // listed wrapper, or for a click listener; a leaf for an id, text, a description, or
            // being a checkable button or edit field.
            return id != null && !WRAPPERS.contains(id) && !id.startsWith("android:") || v.hasOnClickListeners();
        }
        return id != null || v instanceof TextView && ((TextView) v).length() > 0 || v.getContentDescription() != null
                || v instanceof CompoundButton || v instanceof EditText;
    }

    private String describe(View v) {
        StringBuilder s = new StringBuilder();
        String id = name(v.getId());
        if (id != null) {
            s.append(id).append(' ');
        }
        // An anonymous class has an empty simple name, so its full name is used.
        s.append(v.getClass().getSimpleName().isEmpty() ? v.getClass().getName() : v.getClass().getSimpleName());
        s.append(label(v));
        if (v instanceof Spinner) {
            s.append(" selected=").append(((Spinner) v).getSelectedView() != null
                    ? texts(((Spinner) v).getSelectedView()) : "\"" + ((Spinner) v).getSelectedItem() + "\"");
        }
        if (!v.isEnabled()) {
            s.append(" (disabled)");
        }
        return s.toString();
    }

    /** Text, hint of an empty field, error, description and checked state of one view. */
    private static String label(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String[] lines = t.getText().toString().split("\n");
            // Text of more than two lines shows only its first line and a count, e.g. "first ..."
            // (3 lines); an empty edit field shows its hint instead.
            if (lines.length > 2) {
                s.append(" \"").append(oneLine(lines[0])).append(" ...\" (").append(lines.length).append(" lines)");
            } else if (t.length() > 0) {
                s.append(" \"").append(oneLine(t.getText())).append('"');
            } else if (v instanceof EditText && t.getHint() != null) {
                s.append(" hint=\"").append(oneLine(t.getHint())).append('"');
            }
            if (t.getError() != null) {
                s.append(" error=\"").append(oneLine(t.getError())).append('"');
            }
        }
        // The description is used only when no text, hint or error was added.
        if (s.length() == 0 && v.getContentDescription() != null) {
            s.append(" desc=\"").append(oneLine(v.getContentDescription())).append('"');
        }
        if (v instanceof CompoundButton || v instanceof CheckedTextView) {
            s.append(((android.widget.Checkable) v).isChecked() ? " [x]" : " [ ]");
        }
        return s.toString();
    }

    /** The texts in a row or other subtree, on one line. */
    private String texts(View v) {
        // Joins the non-empty labels of all shown views under v, each prefixed with its id name
        // when it has one, separated by two spaces.
        StringBuilder s = new StringBuilder();
        for (View c : shown(v)) {
            String label = label(c);
            if (!label.isEmpty()) {
                String id = name(c.getId());
                s.append(s.length() > 0 ? "  " : "").append(id != null ? id + "=" : "").append(label.trim());
            }
        }
        return s.toString();
    }

    // ---- finding views

    /** The window a tap reaches: the open dialog, else the activity. */
    private View top() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static Dialog topDialog() {
        // The last dialog in the shown list is taken as the top one.
        List<Dialog> dialogs = shownDialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private static List<Dialog> shownDialogs() {
        List<Dialog> showing = new ArrayList<>();
        // Dialogs that were shown and later dismissed are dropped, and each dialog is kept once.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !showing.contains(d)) {
                showing.add(d);
            }
        }
        return showing;
    }

    /** The shown view with this id name; else (unless idOnly, where a hint counts) the one showing this text. */
    private View find(View root, String arg, boolean idOnly) {
        // An @id/, @+id/, R.id. or android:id/ prefix is stripped, so ids can be pasted from
        // layouts or code, and an id match anywhere beats any text match. Text is then matched
        // exactly in one pass and as a case-insensitive substring in a second, so "Save" finds a
        // "Save" button before a "Save draft" one.
        String key = arg.replaceFirst("^(@\\+?id/|R\\.id\\.|android:id/)", "");
        List<View> views = shown(root);
        for (View v : views) {
            if (key.equals(name(v.getId())) || ("android:" + key).equals(name(v.getId()))) {
                return v;
            }
        }
        for (int pass = 0; pass < 2; pass++) {
            for (View v : views) {
                // With idOnly a text view matches by its hint, not its text; other views match by
                // content description either way.
                CharSequence text = v instanceof TextView ? (idOnly ? ((TextView) v).getHint() : ((TextView) v).getText())
                        : v.getContentDescription();
                if (text != null && (pass == 0 ? same(text.toString(), arg)
                        : oneLine(text).toLowerCase().contains(oneLine(arg).toLowerCase()))) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Shown views of a subtree, in drawing order, leaving out pages of a ViewPager that are off screen. */
    private static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(v);
        // Children of adapter views other than list views, such as a spinner's, are not searched.
        if (v instanceof ViewGroup && !(v instanceof AdapterView && !(v instanceof AbsListView))) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (!offPage(g, g.getChildAt(i))) {
                    collect(g.getChildAt(i), views);
                }
            }
        }
    }

    private static boolean offPage(ViewGroup g, View c) {
        // In a laid-out ViewPager a child is off page when it ends at or before the scrolled left
        // edge or starts at or past the right one; e.g. with width 1080 and scrollX 1080, a page
        // at 0..1080 is off and one at 1080..2160 is on.
        return g instanceof ViewPager && g.getWidth() > 0
                && (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth());
    }

    private static View findClass(View v, Class<?> type) {
        // Depth-first, returning the first match, v itself included, whether shown or not.
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findClass(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- text helpers

    /** The resource entry name of an id ("android:" before framework ids), or null. */
    private String name(int id) {
        // An id with a zero top byte has no resource package, e.g. one from View.generateViewId,
        // and any id the resources cannot name also gives null.
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            String pkg = activity.getResources().getResourcePackageName(id);
            String name = activity.getResources().getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + name : name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder("action=" + intent.getAction());
        if (intent.getDataString() != null) {
            s.append(" data=").append(intent.getDataString());
        }
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            s.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        return s.append(extras(intent)).toString();
    }

    private static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) {
            return "";
        }
        StringBuilder s = new StringBuilder(" extras {");
        for (String key : b.keySet()) {
            Object value = b.get(key);
            // Nested intents are described recursively in brackets, and object arrays element by
            // element.
            s.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return s.append(" }").toString();
    }

    private static boolean same(String a, String b) {
        // Case-insensitive after collapsing whitespace; a null first argument never matches, and
        // the second must not be null.
        return a != null && oneLine(a).equalsIgnoreCase(oneLine(b));
    }

    private static String oneLine(CharSequence text) {
        // Non-breaking and narrow non-breaking spaces count as whitespace too, as formatted
        // numbers and currencies can contain them.
        return text.toString().replaceAll("[\\s\u00a0\u202f]+", " ").trim();
    }

    private static String indent(int depth) {
        return "  ".repeat(depth);
    }

    // ---- more controls: long presses, the camera, rows not laid out, the drawer; what the outside got

    private void longClick(String arg) {
        // Same search as click without the spinner pass. Going up from the match, a list row whose
        // list has a long-click listener gets that listener called with the row's position;
        // otherwise the first long-clickable view gets performLongClick.
        View root = top();
        View view = find(root, arg, false);
        if (view == null) {
            view = scrollToRow(root, arg);
        }
        for (View v = view; v != null && v != root; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AbsListView && ((AbsListView) v.getParent()).getOnItemLongClickListener() != null) {
                AbsListView list = (AbsListView) v.getParent();
                int pos = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getAdapter().getItemId(pos));
                return;
            }
            if (v.isLongClickable()) {
                v.performLongClick();
                return;
            }
        }
        out.println(view == null ? "nothing shown with id or text \"" + arg + "\"" : describe(view) + " takes no long press");
    }

    /** The camera sees a QR code holding text; waits until the app's analyzers are done with the frame. */
    private void scan(String text) throws Exception {
        // An empty frame list means no camera is running. Otherwise the main looper is idled until
        // each frame is closed, with one 10 s limit shared by all frames.
        List<CameraStandIn.Frame> frames = CameraStandIn.see(text);
        if (frames.isEmpty()) {
            out.println("no camera is on");
            return;
        }
        out.println("the camera sees a QR code holding \"" + text + "\"");
        long end = System.currentTimeMillis() + 10000;
        for (CameraStandIn.Frame frame : frames) {
            while (!frame.isClosed() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    /** The first shown view whose class (or a superclass) has this simple name, e.g. EditText. */
    private static View findOfClass(View root, String simpleName) {
        // Superclasses are matched too, so "EditText" also finds a subclass of EditText.
        for (View v : shown(root)) {
            for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getSimpleName().equals(simpleName)) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Finds the text in the adapters of the shown lists, scrolls its row into view and gives the row's view. */
    private View scrollToRow(View root, String text) {
        // Each row's view is built from the adapter to test its texts; on a match the list is
        // moved to that row and laid out again, so find can reach the now attached row.
        for (View v : shown(root)) {
            if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
                AbsListView list = (AbsListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (showsText(list.getAdapter().getView(i, null, list), text)) {
                        list.setSelection(i);
                        return layoutAndFind(list, root, text);
                    }
                }
            } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                RecyclerView list = (RecyclerView) v;
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerView.ViewHolder holder;
                    try {
                        holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                        adapter.bindViewHolder(holder, i);
                    } catch (IllegalStateException e) {
                        continue; // a row the adapter makes only once, e.g. the drawer's header
                    }
                    if (showsText(holder.itemView, text)) {
                        list.scrollToPosition(i);
                        return layoutAndFind(list, root, text);
                    }
                }
            }
        }
        return null;
    }

    private View layoutAndFind(View list, View root, String text) {
        // Measured exactly at the list's current size, so the layout pass attaches the selected
        // row without changing the list's bounds.
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return find(root, text, false);
    }

    private static boolean showsText(View v, String text) {
        for (View c : shown(v)) {
            if (c instanceof TextView && same(((TextView) c).getText().toString(), text)) {
                return true;
            }
        }
        return false;
    }

    /** The one child of a table row that takes taps (e.g. an arrow button), or null. */
    private static View clickableChild(TableRow row) {
        // Gives null when two or more children have listeners, so a tap on such a row is not sent
        // to either.
        View clickable = null;
        for (View c : shown(row)) {
            if (c != row && c.hasOnClickListeners()) {
                if (clickable != null) {
                    return null;
                }
                clickable = c;
            }
        }
        return clickable;
    }

    /** Opens the drawer and lists its items (its header shows on the printed screen). */
    private void openDrawer(NavigationView nav) {
        ((DrawerLayout) findClass(activity.getWindow().getDecorView(), DrawerLayout.class)).openDrawer(nav, false);
        // The drawer opens without animation, so the next printed screen shows it fully open.
        List<MenuItem> all = new ArrayList<>();
        collectItems(nav.getMenu(), all);
        out.println("drawer items:" + shownItems(all));
    }

    /** Ends what would move over the next frames: a ViewPager's scroll to the page it goes to, a drawer's slide. */
    private void endAnimations() {
        // A ViewPager still settling has its scroll finished through its non-public
        // completeScroll. For a DrawerLayout the non-public openState of each child is read, and a
        // child with gravity 0 is the content, not a drawer, so it counts as state 0.
        for (View v : shown(activity.getWindow().getDecorView())) {
            if (v instanceof ViewPager && (int) ReflectionHelpers.getField(v, "mScrollState") == ViewPager.SCROLL_STATE_SETTLING) {
                ReflectionHelpers.callInstanceMethod(v, "completeScroll", ClassParameter.from(boolean.class, true));
            } else if (v instanceof DrawerLayout) {
                DrawerLayout drawers = (DrawerLayout) v;
                for (int i = 0; i < drawers.getChildCount(); i++) {
                    View drawer = drawers.getChildAt(i);
                    Object params = drawer.getLayoutParams();
                    int state = ((DrawerLayout.LayoutParams) params).gravity == 0 ? 0 : ReflectionHelpers.getField(params, "openState");
                    if ((state & 4) != 0) { // closing
                        drawers.closeDrawer(drawer, false);
                    } else if ((state & 2) != 0) { // opening
                        drawers.openDrawer(drawer, false);
                    }
                }
            }
        }
        // Work the finished moves posted runs before the screen is printed.
        settle();
    }

    /** Prints what reached the outside since the last step: backend events, the eKasa unit, system print jobs. */
    private void showOutside() {
        // Each list is read under its own lock as backend threads add to it; the counters then
        // move to the current size, so the next step prints only what arrives after this one.
        Store store = backend.store();
        synchronized (store) {
            for (int i = Math.min(eventsSeen, store.events.size()); i < store.events.size(); i++) {
                out.println("backend event: " + store.events.get(i));
            }
            eventsSeen = store.events.size();
        }
        EkasaServer ekasa = backend.ekasa();
        synchronized (ekasa) {
            for (int i = Math.min(ekasaPrintedSeen, ekasa.printed.size()); i < ekasa.printed.size(); i++) {
                String[] lines = ekasa.printed.get(i).replaceFirst("\\s+$", "").split("\n");
                out.println("ekasa printed: " + lines[0]);
                for (int l = 1; l < lines.length; l++) {
                    out.println("  | " + lines[l]);
                }
            }
            ekasaPrintedSeen = ekasa.printed.size();
            for (int i = Math.min(ekasaDrawerSeen, ekasa.drawerOpenings); i < ekasa.drawerOpenings; i++) {
                out.println("ekasa drawer opened");
            }
            ekasaDrawerSeen = ekasa.drawerOpenings;
        }
        // A job without a document is printed with its failure; any other with its PDF size and
        // the text lines SystemPrint extracts from it.
        for (SystemPrint.Job job : SystemPrint.takeJobs()) {
            if (job.document == null) {
                out.println("system print: \"" + job.name + "\" " + job.failure);
                continue;
            }
            out.println("system print: \"" + job.name + "\" " + job.document.length + " bytes PDF");
            for (String line : SystemPrint.textLines(job.document)) {
                out.println("  | " + line);
            }
        }
    }
}
