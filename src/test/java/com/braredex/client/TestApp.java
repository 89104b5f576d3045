package com.braredex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.braredex.client.websocket.WebSocketBroadcastAccess;

import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Starts the app, logs in through the login screen with the stand-in's user and waits for the calculator. */
    public static MainActivity startLoggedIn() {
        MainActivity activity = start();
        navigate(activity, R.id.loginFragment);
        type(activity, R.id.editLoginName, "demo");
        type(activity, R.id.editPassword, "demo1234");
        click(activity, R.id.loginButton);
        waitFor(() -> destination(activity) == R.id.calculatorFragment
                && PosApplication.get().getSettingsStorage().getApiKey() != null);
        idle();
        return activity;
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
     * bus emptied. AppTestRunner calls it after
     * each test, since all tests share one JVM.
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
}
