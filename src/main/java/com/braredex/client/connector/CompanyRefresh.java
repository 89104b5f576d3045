/*
 * Checks with the server whether company data needs resyncing and, if so, pulls the company info
 * into settings, login and print storage. companyRefreshIfRequired pings with the stored API key
 * and records the recommended version and clock offset. It then either calls forceCompanyRefresh
 * or runs the caller's runnable. forceCompanyRefresh stores the company, updates users, reports
 * the sync timestamp and posts a refreshCompany event, then replaces or clears the print logo when
 * its id differs. Without a stored API key these methods send nothing, and the ping, company-info
 * and logo calls have empty error handlers.
 */
package com.braredex.client.connector;

import android.content.Context;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Role;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.simplelogin.SimpleLoginStorage;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class CompanyRefresh {
    /**
     * Used only to get the PrintStorage instance during a refresh.
     */
    private Context context;

    public CompanyRefresh(Context context) {
        this.context = context;
    }

    /**
     * The runnable runs only when the server reports no sync is required; when a sync is required,
     * forceCompanyRefresh runs instead and the runnable is not called afterwards.
     */
    public void companyRefreshIfRequired(Runnable runnable) {
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        String apiKey = settingsStorage.getApiKey();
        if (apiKey != null) {
            connectorService.ping(apiKey, Integer.toString(500), Edition.getEdition(), (syncRequired, minVersion, recommendedVersion, serverTimeNow) -> {
                // Stores the device clock minus the server time, so a device reading 1000500 when
                // serverTimeNow is 1000000 stores 500.
                settingsStorage.setRecommendedVersionAndDeltaTime(recommendedVersion, System.currentTimeMillis() - serverTimeNow);
                if (syncRequired) {
                    forceCompanyRefresh();
                } else if (runnable != null) {
                    runnable.run();
                }
            }, (error) -> {
            });
        }
    }

    public void companyRefreshIfRequired() {
        companyRefreshIfRequired(null);
    }

    /**
     * Uses the override key when given and the stored key otherwise; with neither,
     * afterAPIKeyWrong runs at once, and a successful test does nothing.
     */
    public void testConnection(String apiKeyOverride, Runnable afterAPIKeyWrong) {
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        String apiKey = (apiKeyOverride != null) ? apiKeyOverride :  PosApplication.get().getSettingsStorage().getApiKey();
        if (apiKey != null) {
            connectorService.testDevice(apiKey, () -> {}, (error) -> {
                // The reset runs only if no key is stored when the error arrives, so a failing
                // override key leaves an existing stored key alone; afterAPIKeyWrong must not be
                // null.
                if (settingsStorage.getApiKey() == null) {
                    // Reset connection
                    afterAPIKeyWrong.run();
                }
            });
        } else {
            afterAPIKeyWrong.run();
        }
    }

    public void forceCompanyRefresh() {
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        SimpleLoginStorage simpleLoginStorage = PosApplication.get().getSimpleLoginStorage();

        String apiKey = settingsStorage.getApiKey();
        if (apiKey != null) {
            connectorService.getCompanyInfo(apiKey, (companyLogo) -> {
                settingsStorage.setCompany(companyLogo);

                // The company and device ids are read after setCompany has stored the new company
                // info.
                simpleLoginStorage.update(settingsStorage.getCompanyId(), settingsStorage.getDeviceId(), companyLogo.getUsers());
                connectorService.updateSyncedStatus(apiKey, companyLogo.getSyncTimeStamp());
                if (companyLogo.getRole() == Role.none) {
                    // A role of none clears authentication, but the event and logo steps below
                    // still run.
                    settingsStorage.cleanAuth(false);
                }

                // Notify activities
                sendCompanyChangedBroadCast();

                // Check logo
                PrintStorage printStorage = PrintStorage.getInstance(context);
                // Objects.equals treats two nulls as equal, so nothing happens when neither side
                // has a logo.
                if (!Objects.equals(printStorage.getLogoId(), companyLogo.getLogoId())) {
                    // We need to download new logo from server
                    if (companyLogo.getLogoId() != null) {
                        // There is logo on server
                        connectorService.downloadLogo(apiKey, companyLogo.getLogoId(), (logoBitmap) -> {
                            // Save logo retrieved from server
                            printStorage.setLogoFile(logoBitmap);
                            // The id is saved only after the file, so a failed download keeps the
                            // old id and the next refresh sees the mismatch and tries again.
                            printStorage.setLogoId(companyLogo.getLogoId());
                        }, (error) -> {
                        });
                    } else {
                        // Remove logo saved
                        printStorage.setLogoId(null);
                    }
                }
            }, (error) -> {
            });
        }
    }

    public void sendCompanyChangedBroadCast() {
        // Any subscriber on the default EventBus receives a refreshCompany event.
        EventBus.getDefault().post(new Event(EventType.refreshCompany));
    }
}
