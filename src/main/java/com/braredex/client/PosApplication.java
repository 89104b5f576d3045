/*
 * Is the app's process-wide holder. onCreate builds the shared services once and exposes them
 * through a static accessor that other code reaches with PosApplication.get(). Construction order
 * follows dependencies: the link provider comes before the network status, and both come before
 * the connector service. On a version-code change it forces a company refresh.
 */
package com.braredex.client;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.braredex.client.bill.model.BillsStorage;
import com.braredex.client.connector.CompanyRefresh;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.ServerLinkProvider;
import com.braredex.client.dialog.OnceDayHelper;
import com.braredex.client.elcom.ElcomPrint;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.simplelogin.SimpleLoginStorage;
import com.braredex.client.storage.DbStorage;
import com.braredex.client.sumup.auth.SumUpClient;
import com.braredex.client.teyasdk.TeyaSdkClient;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.yariksoffice.lingver.Lingver;

public class PosApplication extends MultiDexApplication {
    /**
     * Assigned only near the end of onCreate, so get() returns null before then.
     */
    private static PosApplication instance;
    private Context context;
    private SettingsStorage settingsStorage;
    private OnceDayHelper onceDayHelper;
    private ServerLinkProvider serverLinkProvider;
    private ConnectorService connectorService;
    private CompanyRefresh companyRefresh;
    private DbStorage dbStorage;
    private ElcomPrint elcomPrint;
    private BillsStorage billsStorage;
    private SimpleLoginStorage simpleLoginStorage;
    private NetworkStatus networkStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        // Time-zone data and the locale library are set up first, before anything below can use
        // dates or localized strings.
        AndroidThreeTen.init(this);
        context = getApplicationContext();
        Lingver.init(this);

        // The SDK for this edition is started only in the TEYA build.
        if (Edition.getEdition() == Edition.TEYA) {
            TeyaSdkClient.getInstance().init(this);
        }

        onceDayHelper = new OnceDayHelper(context);

        companyRefresh = new CompanyRefresh(context);

        serverLinkProvider = new ServerLinkProvider(context);
        // NetworkStatus needs the link provider so it can mark failing links. The connector
        // service in turn gets both.
        networkStatus = new NetworkStatus(context, serverLinkProvider);
        connectorService = new ConnectorService(serverLinkProvider, networkStatus);

        settingsStorage = new SettingsStorage(context);
        dbStorage = new DbStorage(context);
        elcomPrint = new ElcomPrint(context);
        billsStorage = new BillsStorage(context);
        simpleLoginStorage = new SimpleLoginStorage(context);

        // Set only after every field is built, so callers of get() never see a half-filled
        // instance.
        instance = this;

        // The stored code is compared with the fixed value 500. On a first run or after an
        // upgrade, for example a stored 499, the new code is saved and the cached company data is
        // refreshed. Later starts skip this block.
        if (settingsStorage.getLastVersionCode() != 500) {
            settingsStorage.setLastVersionCode(500);

            companyRefresh.forceCompanyRefresh();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files before any code in them is loaded.
        MultiDex.install(this);
    }

    public static PosApplication get() {
        return instance;
    }

    public Context getAppContext() {
        return context;
    }

    public OnceDayHelper getOnceDayHelper() {
        return onceDayHelper;
    }

    public CompanyRefresh getCompanyRefresh() {
        return companyRefresh;
    }

    public ServerLinkProvider getServerLinkProvider() {
        return serverLinkProvider;
    }

    public ConnectorService getConnectorService() {
        return connectorService;
    }

    public SettingsStorage getSettingsStorage() {
        return settingsStorage;
    }

    /**
     * Builds a new client on every call with the caller's context, unlike the other getters, which
     * return the shared instances.
     */
    public SumUpClient getSumUpClient(Context context) { return new SumUpClient(context); }

    public DbStorage getDbStorage() {
        return dbStorage;
    }

    public ElcomPrint getElcomPrint() {
        return elcomPrint;
    }

    public BillsStorage getBillsStorage() {
        return billsStorage;
    }

    public SimpleLoginStorage getSimpleLoginStorage() {
        return simpleLoginStorage;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}
