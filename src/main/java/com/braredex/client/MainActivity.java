/*
 * Main screen of the point-of-sale client in cash-register mode. It hosts the navigation graph
 * inside a drawer layout and keeps the drawer menu and header in line with the stored login state,
 * role and premium level. onCreate wires the toolbar, the drawer and the navigation controller,
 * then starts the work and hardware set-up for the current edition and creates the notification
 * channels. Depending on the stored device mode, it either hands off to the customer-display or
 * kiosk activity, or stays and records cash-register mode. onResume and onPause open and close the
 * EventBus subscription, the websocket access and Init as a pair. While that subscription is open,
 * onEvent reacts to company refreshes, device-disable messages and remote payment requests.
 */
package com.braredex.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.braredex.Util;
import com.braredex.client.barcode.BarcodeScannerUsbSerialReceiver;
import com.braredex.client.barcode.DirectKeyboardBarcode;
import com.braredex.client.cd.CustomerDisplayActivity;
import com.braredex.client.comgate.ComgateOnActivityResult;
import com.braredex.client.comgate.NextGoFactory;
import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.PremiumType;
import com.braredex.client.connector.info.Role;
import com.braredex.client.dialog.OnceDayHelper;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.foreground.BackgroundThreadForegroundService;
import com.braredex.client.foreground.GeneralForegroundService;
import com.braredex.client.icod.IcodFactory;
import com.braredex.client.inventory.StockDataListSingleton;
import com.braredex.client.kiosk.KioskActivity;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.report.EndOfShiftHelper;
import com.braredex.client.report.TestUserDialog;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.sumupsdk.SumUpSdkFactory;
import com.braredex.client.sumupsdk.SumUpSdkOnActivityResult;
import com.braredex.client.sunmi.SunmiFactory;
import com.braredex.client.sunmi.service.SunmiJobIntent;
import com.braredex.client.websocket.DeviceMode;
import com.braredex.client.websocket.WebSocketBroadcastAccess;
import com.braredex.client.websocket.deserializer.CompanyRefreshMessage;
import com.braredex.client.websocket.deserializer.DeviceDisableMessage;
import com.braredex.client.websocket.deserializer.OnRemoteCashRegisterPaymentRequestMessage;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the drawer item listener itself so that every drawer tap is routed through
 * onNavigationItemSelected, which decides the destination and applies right checks.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Also serves as a busy flag for the inventory menu entry: while it is visible, further
     * inventory taps are ignored until the stock list load calls back.
     */
    private ProgressBar progressBar;

    private DrawerLayout drawerLayout;
    private NavController navController;
    private NavigationView navigationView;

    /**
     * Set only when the stored scanner type is externalDirect; it stays null otherwise, and
     * onKeyUp uses that null to skip forwarding keys.
     */
    private DirectKeyboardBarcode directKeyboardBarcode = null;


    private AppCompatTextView userNameTextView;
    private AppCompatTextView emailTextView;

    /**
     * A new instance is created and started in every onResume and closed in onPause, so it is live
     * only between those two calls.
     */
    private WebSocketBroadcastAccess webSocketBroadcastAccess = null;

    /**
     * Set by the first back press on the calculator screen and reset by a task posted 2000 ms
     * later; a second press inside that window really goes back.
     */
    private boolean doubleBackToExitPressedOnce = false;

    private Button updateAppButton;

    /**
     * Main-looper handler on which remote payment requests schedule their navigation, so the
     * destination check and navigate run together on the UI thread.
     */
    private Handler remoteCashRegisterPaymentHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.prepareFirebaseLogData();

        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progressBar);
        // Starts hidden; only the inventory drawer entry shows it, and its own callbacks hide it
        // again.
        progressBar.setVisibility(View.GONE);

        // Created before EventBus registration in onResume, because onEvent posts to it as soon as
        // a remote payment message arrives.
        remoteCashRegisterPaymentHandler = new Handler(Looper.getMainLooper());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Together with setupActionBarWithNavController below, the home button shows the drawer
        // toggle on top-level destinations and an up arrow elsewhere.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        navigationView = findViewById(R.id.navigationView);
        drawerLayout = findViewById(R.id.drawer_layout);

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Passing the drawer layout lets navigateUp in onSupportNavigateUp open the drawer on
        // top-level destinations instead of popping.
        NavigationUI.setupActionBarWithNavController(this, navController, drawerLayout);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Must follow setupWithNavController, which installs its own item listener; this call
        // replaces it, so drawer taps reach onNavigationItemSelected and not direct graph
        // navigation.
        navigationView.setNavigationItemSelectedListener(this);


        // drawer header views
        View parentView = navigationView.getHeaderView(0);
        // Header views are looked up before refreshNavigationMenu runs, since that method fills
        // the user name and email into them.
        userNameTextView = parentView.findViewById(R.id.userName);
        emailTextView = parentView.findViewById(R.id.email);
        updateAppButton = parentView.findViewById(R.id.updateAppButton);
        // Shown only when the stored recommended version is greater than 500, e.g. 501 shows the
        // button and 500 hides it; the check runs once per onCreate.
        if (PosApplication.get().getSettingsStorage().getRecommendedVersion() > 500) {
            updateAppButton.setVisibility(View.VISIBLE);
        } else {
            updateAppButton.setVisibility(View.GONE);
        }
        // Chooses how to reach an update by edition: two store-app routes with a web fallback, and
        // an information dialog for every other edition.
        updateAppButton.setOnClickListener(v -> {
            Edition edition = Edition.getEdition();
            if (edition == Edition.STANDARD || edition == Edition.SUMUPSDK) {
                // If no installed app handles the store scheme, ActivityNotFoundException is
                // thrown and the same listing is opened as a web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.braredex.client")));
                } catch (ActivityNotFoundException anfe) {
                    Util.showUrl(MainActivity.this, "https://play.google.com/store/apps/details?id=com.braredex.client", false);
                }
            } else if (edition == Edition.HUAWEI) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=com.braredex.client")));
                } catch (ActivityNotFoundException anfe) {
                    Util.showUrl(MainActivity.this, "https://appgallery.cloud.huawei.com/marketshare/app/C103951079", false);
                }
            } else {
                // Editions without a store route get only a message with an OK button whose
                // listener does nothing but dismiss.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setMessage(R.string.update_info);
                builder.show();
            }
        });


        // Runs after the header views are assigned, so the first menu refresh can already show the
        // user name and email.
        refreshNavigationMenu();

        AppCompatTextView title_version = parentView.findViewById(R.id.elementaryTitleVersion);

        String version = "5.00-comgate";
        title_version.setText(version);

        // The registration and email prompts are passed as the callback, so they are shown from
        // the company refresh and not directly from onCreate.
        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired(this::showRegistrationAndEmailRequest);

        // Queues receipt sending work with the base context, independent of whether the user is
        // logged in.
        ReceiptSender.enqueueWork(getBaseContext());

        // send local settings to server
        SettingsSender.sendSettingsToServer();
        // A null API key means there is no login; goToLogin moves to the welcome screen, but the
        // rest of onCreate still runs.
        if (PosApplication.get().getSettingsStorage().getApiKey() == null) {
            goToLogin();
        }

        // The direct keyboard scanner needs no initialisation beyond construction; onKeyUp feeds
        // it key codes.
        if (PosApplication.get().getSettingsStorage().getBarcodeScannerType() == SettingsStorage.BarcodeType.externalDirect) {
            directKeyboardBarcode = new DirectKeyboardBarcode(this);
        }

        // The USB serial receiver is initialised only on API 33 and above; on older versions this
        // scanner type sets nothing up here, while onDestroy still calls stop on the singleton.
        if (PosApplication.get().getSettingsStorage().getBarcodeScannerType() == SettingsStorage.BarcodeType.serialPort) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BarcodeScannerUsbSerialReceiver.getInstance().init(this);
            }
        }

        // The external-server setting alone enqueues only the test work; printer init happens only
        // for the SUNMI and BESTSERON editions themselves.
        if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON || PosApplication.get().getSettingsStorage().isSunmiExternalServer()) {
            if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
                SunmiFactory.getSunmiPrinter().init(this);
            }
            SunmiJobIntent.enqueueTestWork(MainActivity.this, false);
        }

        if (Edition.getEdition() == Edition.ICOD) {
            IcodFactory.getIcodPrinter().init(this);
        }

        if (Edition.getEdition() == Edition.SUMUPSDK) {
            SumUpSdkFactory.getInstance().init(this);
        }
        // COMGATE init receives the base context, unlike the other edition inits, which receive
        // the activity.
        if (Edition.getEdition() == Edition.COMGATE) {
            NextGoFactory.getInstance().init(getBaseContext());
        }


        ServerConfiguration.getInstance().init();

        // Channels exist only from API 26; recreating a channel that already exists with the same
        // values does nothing, so running this on every onCreate keeps one channel per ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                    NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(
                    BackgroundThreadForegroundService.CHANNEL_ID, "Payment",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Second channel, used by the general foreground service, with the same low importance as
        // the payment channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                    NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(
                    GeneralForegroundService.CHANNEL_ID, "Background service",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Fiscal.init();

        // The transaction checker is started 4000 ms after onCreate, through a task posted on the
        // main looper.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> BackgroundThreadForegroundService.startTransactionChecker(this), 4000);

        // Customer-display and kiosk modes replace this activity: the target is started inside
        // this package and this activity finishes; any other mode is stored as cashRegister.
        if (PosApplication.get().getSettingsStorage().getDeviceMode() == DeviceMode.customerDisplay) {
            Intent activityIntent = new Intent(this, CustomerDisplayActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.setPackage(this.getPackageName());
            startActivity(activityIntent);
            finish();
        } else if (PosApplication.get().getSettingsStorage().getDeviceMode() == DeviceMode.kiosk) {
            Intent activityIntent = new Intent(this, KioskActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.setPackage(this.getPackageName());
            startActivity(activityIntent);
            finish();
        } else {
            Util.setDeviceMode(DeviceMode.cashRegister);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called unconditionally, also when the serial receiver was never initialised because of
        // the scanner type or API level.
        BarcodeScannerUsbSerialReceiver.getInstance().stop();
    }

    /**
     * Init.finish runs first; navigation happens only when the current destination is not already
     * firstWelcome. A stored non-empty last user name adds loginFragment on top, so back from
     * login returns to welcome; a null or empty name stops at welcome.
     */
    private void goToLogin() {
        Init.finish(this);
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment);
        if (navController.getCurrentDestination().getId() != R.id.firstWelcome) {
            navController.navigate(R.id.firstWelcome, new Bundle());
            if (settingsStorage.getLastUserName() != null && !settingsStorage.getLastUserName().isEmpty()) {
                Bundle bundle = new Bundle();
                navController.navigate(R.id.loginFragment, bundle);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applied on every resume, so a changed keep-screen-on setting takes effect when the
        // user comes back to this screen.
        if (PosApplication.get().getSettingsStorage().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // goToLogin is handed to the connection test as a callback, so a return to the login
        // screen can start from this check on each resume.
        PosApplication.get().getCompanyRefresh().testConnection(null, this::goToLogin);

        // Registration here and unregistration in onPause must stay paired; EventBus refuses to
        // register the same subscriber twice.
        EventBus.getDefault().register(this);

        webSocketBroadcastAccess = new WebSocketBroadcastAccess(this);
        // Init.afterStartOrLogin follows the websocket start; onPause undoes both with Init.finish
        // and onClose.
        webSocketBroadcastAccess.onStart();
        Init.afterStartOrLogin(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: Init is finished, the websocket closed and the EventBus subscription
        // dropped, so a paused activity gets no events.
        Init.finish(this);
        webSocketBroadcastAccess.onClose();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so menu and view updates can be made
     * directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // A company refresh event only rebuilds the drawer menu and header from the stored
        // settings.
        if (event.getEventType() == EventType.refreshCompany) {
            refreshNavigationMenu();
        }
        if (event.getEventType() == EventType.websocketMessage) {
            if (event.getMessage() instanceof CompanyRefreshMessage) {
                // A websocket company-refresh message starts the refresh without the prompt
                // callback used in onCreate.
                PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
            }
            if (event.getMessage() instanceof DeviceDisableMessage) {
                DeviceDisableMessage deviceDisableMessage = (DeviceDisableMessage) event.getMessage();
                SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

                // Both device and company IDs must match the stored ones. equals is called on the
                // message values, so those must be non-null; a null stored value simply fails the
                // match.
                if (deviceDisableMessage.getDeviceId().equals(settingsStorage.getDeviceId()) &&
                        deviceDisableMessage.getCompanyId().equals(settingsStorage.getCompanyId())) {

                    Util.disableDevice(this);
                }
            }
            if (event.getMessage() instanceof OnRemoteCashRegisterPaymentRequestMessage) {
                OnRemoteCashRegisterPaymentRequestMessage onRemoteCashRegisterPaymentRequestMessage = (OnRemoteCashRegisterPaymentRequestMessage) event.getMessage();
                SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

                if (onRemoteCashRegisterPaymentRequestMessage.getDeviceId().equals(settingsStorage.getDeviceId()) &&
                        onRemoteCashRegisterPaymentRequestMessage.getCompanyId().equals(settingsStorage.getCompanyId())) {

                    // Returns early when already on the remote cash register screen, so repeated
                    // requests do not stack copies. Otherwise the back stack is popped to the
                    // graph's start destination, which is kept, and the screen opens with
                    // processPaymentRequest set to true.
                    remoteCashRegisterPaymentHandler.post(() -> {
                        NavDestination navDestination = navController.getCurrentDestination();
                        if (navDestination != null && navDestination.getId() == R.id.remoteCashRegisterFragment) {
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("processPaymentRequest", true);
                        NavOptions navOptions = new NavOptions.Builder().setPopUpTo(navController.getGraph().getStartDestination(), false).build();
                        navController.navigate(R.id.remoteCashRegisterFragment, bundle, navOptions);
                    });
                }

            }
        }
    }

    /**
     * Reads the company from storage without a null check, so getCompany must return an object
     * even when logged out; login state is taken only from the API key.
     */
    private void refreshNavigationMenu() {

        Menu navigationMenu = navigationView.getMenu();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        // isAdmin is computed also when logged out but is used only for the admin label in the
        // user name.
        boolean isAdmin = (settingsStorage.getCompany().getRole() == Role.admin);
        boolean isLogon = (settingsStorage.getApiKey() != null);
        // refresh menu

        String userText = "";
        String emailText = "";
        if (isLogon) {
            navigationMenu.findItem(R.id.menu_login).setVisible(false);
            navigationMenu.findItem(R.id.menu_logout).setVisible(true);
            navigationMenu.findItem(R.id.menu_settings).setVisible(true);
            navigationMenu.findItem(R.id.menu_export).setVisible(true);
            navigationMenu.findItem(R.id.menu_inventory).setVisible(true);


            boolean showAddToBill = PosApplication.get().getSettingsStorage().isShowAddToBill();
            boolean showBillPayBill = PosApplication.get().getSettingsStorage().isShowBillPayBill();

            // The bills and orders entries are only switched on here; they are switched off again
            // only in the logged-out branch.
            if (showAddToBill || showBillPayBill) {
                navigationMenu.findItem(R.id.menu_bills).setVisible(true);
            }

            // Orders visibility depends on RightUtil.testRight called with both orders and
            // companySettings.
            if (RightUtil.testRight(Right.orders, Right.companySettings)) {
                navigationMenu.findItem(R.id.menu_orders).setVisible(true);
            }


            navigationMenu.findItem(R.id.menu_receipt_list).setVisible(true);
            navigationMenu.findItem(R.id.menu_remote_barcode_scanner).setVisible(PosApplication.get().getSettingsStorage().isShowRemoteScanner());


            if (userNameTextView != null) {
                String localUserName = settingsStorage.getCompany().getUserName();
                String localEmail = settingsStorage.getCompany().getEmail();
                if (localUserName != null) {
                    // The admin label is appended in parentheses; e.g. an admin "cashier1" shows
                    // "cashier1 (" plus the admin string and ")". The stored last user name is
                    // what goToLogin later checks.
                    userText = localUserName + (isAdmin ? " (" + getResources().getString(R.string.admin) + ")" : "");
                    PosApplication.get().getSettingsStorage().setLastUserName(localUserName);
                } else {
                    // A logged-in company without a user name shows the not-activated text instead
                    // of a name.
                    userText = getResources().getString(R.string.not_activated);
                }

                if (localEmail != null) {
                    PosApplication.get().getSettingsStorage().setLastEmail(settingsStorage.getCompany().getEmail());
                }
                userNameTextView.setText(userText);
            }
            // An email that is null leaves the header text empty instead of showing a stale value.
            if (emailTextView != null) {
                String localEmail = settingsStorage.getCompany().getEmail();
                if (localEmail != null) {
                    emailText = localEmail;
                }
                emailTextView.setText(emailText);
            }


        } else {
            navigationMenu.findItem(R.id.menu_login).setVisible(true);
            navigationMenu.findItem(R.id.menu_logout).setVisible(false);
            navigationMenu.findItem(R.id.menu_settings).setVisible(false);
            navigationMenu.findItem(R.id.menu_export).setVisible(false);
            navigationMenu.findItem(R.id.menu_inventory).setVisible(false);
            navigationMenu.findItem(R.id.menu_bills).setVisible(false);
            navigationMenu.findItem(R.id.menu_orders).setVisible(false);
            navigationMenu.findItem(R.id.menu_receipt_list).setVisible(false);
            navigationMenu.findItem(R.id.menu_remote_barcode_scanner).setVisible(false);

            // When logged out, the header texts are cleared so a previous user's name and email do
            // not stay on screen.
            if (userNameTextView != null) {
                userNameTextView.setText("");
            }
            if (emailTextView != null) {
                emailTextView.setText("");
            }
        }

        // The activation entry depends only on isRegRequired, so it can also show while logged
        // out.
        if (settingsStorage.getCompany().isRegRequired()) {
            navigationMenu.findItem(R.id.menu_activate).setVisible(true);
        } else {
            navigationMenu.findItem(R.id.menu_activate).setVisible(false);
        }

        // At most one premium entry is visible, and only for a logged-in admin: get_premium when
        // the computed type is none, premium otherwise.
        if (isLogon) {
            if (settingsStorage.getCompany().getRole() == Role.admin) {
                if (settingsStorage.getCompany().getComputedPremiumType() == PremiumType.none) {
                    navigationMenu.findItem(R.id.menu_get_premium).setVisible(true);
                    navigationMenu.findItem(R.id.menu_premium).setVisible(false);
                } else {
                    navigationMenu.findItem(R.id.menu_get_premium).setVisible(false);
                    navigationMenu.findItem(R.id.menu_premium).setVisible(true);
                }
            } else {
                navigationMenu.findItem(R.id.menu_get_premium).setVisible(false);
                navigationMenu.findItem(R.id.menu_premium).setVisible(false);
            }
        } else {
            navigationMenu.findItem(R.id.menu_get_premium).setVisible(false);
            navigationMenu.findItem(R.id.menu_premium).setVisible(false);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Each up navigation also triggers a company refresh, receipt sending and a configuration
        // init before navigating.
        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        ReceiptSender.enqueueWork(getBaseContext());
        ServerConfiguration.getInstance().init();

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // With the drawer layout passed in, navigateUp opens the drawer on top-level destinations
        // and pops the back stack elsewhere.
        return NavigationUI.navigateUp(navController, drawerLayout);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, so neither the exit guard nor the back stack sees
        // it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {

            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
            NavDestination navDestination = navController.getCurrentDestination();

            // Only the calculator screen needs two presses; other destinations go back on the
            // first press.
            if (navDestination != null && navDestination.getId() == R.id.calculatorFragment) {
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.click_back_again_to_exit, Toast.LENGTH_SHORT).show();

                // new Handler() binds to the current thread's looper, the main one here, so the
                // reset runs on the UI thread after 2000 ms.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            } else {

                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The item is checked and the drawer closed before the switch, also for entries that open
        // a URL or do nothing.
        menuItem.setChecked(true);
        drawerLayout.closeDrawers();

        TestUserDialog tud;

        switch (menuItem.getItemId()) {
            case R.id.menu_settings:
                navController.navigate(R.id.settingsFragment);
                break;
            case R.id.menu_login:
                navController.navigate(R.id.firstWelcome);
                break;
            case R.id.menu_logout:

                // An account counts as registered when the company has a user name. Registered
                // accounts end the shift through EndOfShiftHelper; others must confirm a logout
                // dialog first.
                final boolean registered = PosApplication.get().getSettingsStorage().getCompany().getUserName() != null;

                if (registered) {
                    EndOfShiftHelper.endOfShift(this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Init is finished and the auth data cleaned before the broadcast, so
                            // listeners already see the logged-out settings when the welcome
                            // screen opens.
                            Init.finish(MainActivity.this);
                            PosApplication.get().getSettingsStorage().cleanAuth(true);
                            PosApplication.get().getCompanyRefresh().sendCompanyChangedBroadCast();
                            navController.navigate(R.id.firstWelcome);
                            if (registered) {
                                navController.navigate(R.id.loginFragment);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    builder.setMessage(R.string.dialog_are_you_sure_logout_not_account);
                    builder.create().show();
                }
                break;
            case R.id.menu_export:

                // Without one of the sales rights, a TestUserDialog asks for another user, and on
                // success it navigates with the bundle that dialog provides.
                if (RightUtil.testRight(Right.allSales, Right.exportSales, Right.shiftSales)) {
                    navController.navigate(R.id.salesReportFragment);
                } else {

                    tud = TestUserDialog.create(Right.allSales, Right.exportSales, Right.shiftSales);
                    tud.setOnAllowed(bundle -> navController.navigate(R.id.salesReportFragment, bundle));
                    tud.show(this);
                }
                break;
            case R.id.menu_inventory:
                // A visible progress bar means a stock load is already running, so the tap is
                // ignored instead of starting a second load.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    break;
                }

                progressBar.setVisibility(View.VISIBLE);

                // Both callbacks hide the progress bar. With a non-empty stock list the stock
                // right is checked, possibly through TestUserDialog; an empty list shows a dialog
                // whose OK opens the items page of the office.
                StockDataListSingleton.getInstance().init(this, ()-> {
                    progressBar.setVisibility(View.GONE);
                    if (StockDataListSingleton.getInstance().getList().size() > 0) {
                        if (RightUtil.testRight(Right.stock)) {
                            navController.navigate(R.id.inventory);
                        } else {

                            TestUserDialog stockDialog = TestUserDialog.create(Right.stock);
                            stockDialog.setOnAllowed(bundle -> navController.navigate(R.id.inventory, bundle));
                            stockDialog.show(this);

                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(getResources().getString(R.string.inventory_no_sku));
                        builder.setPositiveButton("OK", (dialog, which) -> Util.goToOffice(this, Util.Page.items));
                        builder.show();
                    }
                }, () -> progressBar.setVisibility(View.GONE));


                break;
            case R.id.menu_www:
                // The FAQ and tutorial URLs come from string resources, so they can differ by
                // locale.
                Util.showUrl(this, getResources().getString(R.string.menu_faq_url), true);
                break;
            case R.id.video_tutorials:
                Util.showUrl(this, getResources().getString(R.string.video_tutorials_url), true);
                break;
            case R.id.menu_orders:
                navController.navigate(R.id.orderDisplayFragment);
                break;
            case R.id.menu_receipt_list:
                navController.navigate(R.id.receiptListFragment);
                break;
            case R.id.menu_remote_barcode_scanner:
                navController.navigate(R.id.remoteBarcodeScanner);
                break;
            case R.id.menu_office:
                Util.goToOffice(this, Util.Page.overview);
                break;
            case R.id.menu_bills:
                navController.navigate(R.id.billListSimpleFragment);
                break;
            case R.id.menu_cash_record:

                if (RightUtil.testRight(Right.shiftSales)) {
                    navController.navigate(R.id.cashRecordFragment);
                } else {

                    tud = TestUserDialog.create(Right.shiftSales);
                    // On success the dialog navigates to the cash record screen without passing on
                    // its bundle.
                    tud.setOnAllowed(bundle -> navController.navigate(R.id.cashRecordFragment));
                    tud.show(this);
                }

                break;
            case R.id.menu_activate:
                navController.navigate(R.id.createCredentialsFragment);
                break;
            // Both premium entries open the same fragment; refreshNavigationMenu decides which of
            // them is visible.
            case R.id.menu_get_premium:
            case R.id.menu_premium:
                navController.navigate(R.id.premiumFragment);
                break;

            default:
                break;
        }
        // Returns true for every item, including unknown ones, so the tapped item stays shown as
        // selected.
        return true;
    }

    /**
     * Called back from the company refresh in onCreate. Its two blocks need opposite values of
     * isRegRequired, so at most one dialog appears per call, each limited to once a day through
     * OnceDayHelper.
     */
    private void showRegistrationAndEmailRequest() {
        OnceDayHelper onceDayHelper = PosApplication.get().getOnceDayHelper();

        Company company = PosApplication.get().getSettingsStorage().getCompany();

        if (company.isRegRequired() && !onceDayHelper.todayShown(OnceDayHelper.Type.activation)) {
            // The return value of the emailConfirm check is discarded; it runs only on the
            // activation path, before any dialog is shown.
            onceDayHelper.todayShown(OnceDayHelper.Type.emailConfirm);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment);
                navController.navigate(R.id.createCredentialsFragment, null);
            });
            builder.setNegativeButton(R.string.dialog_later, (dialog, which) -> {});
            builder.setMessage(R.string.registration_recommended);
            builder.show();
        }

        // The email request needs a company that needs no registration, has an unconfirmed email
        // that is not null, and has not had this prompt today.
        if (!company.isRegRequired() && !company.isEmailConfirmed() && company.getEmail() != null && !onceDayHelper.todayShown(OnceDayHelper.Type.emailConfirm)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                // Success and error callbacks are empty, so the user gets no feedback from the
                // confirmation request.
                PosApplication.get().getConnectorService().sendConfirmEmail(apiKey, ()-> {}, errorCode -> {});
            });
            builder.setNeutralButton(R.string.change_email, (dialog, id) -> {
                NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment);
                navController.navigate(R.id.emailChangeFragment, null);
            });
            // The stored email is appended in parentheses so the user can see which address the
            // confirmation would go to.
            builder.setMessage(getResources().getString(R.string.email_confirm_request) + " (" + company.getEmail() + ")");
            builder.show();
        }
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release is also fed to the barcode reader when present, and still passed to
        // super, so normal key handling continues.
        if (directKeyboardBarcode != null) {

            directKeyboardBarcode.processKeyEvent(keyCode);
            return super.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the payment handler of the current edition; since the edition is a
        // single value, at most one handler runs.
        if (Edition.getEdition() == Edition.SUMUPSDK) {
            SumUpSdkOnActivityResult.onActivityResult(this, requestCode, data);
        }
        if (Edition.getEdition() == Edition.COMGATE) {
            ComgateOnActivityResult.onActivityResult(this, requestCode, data);
        }
    }
}
