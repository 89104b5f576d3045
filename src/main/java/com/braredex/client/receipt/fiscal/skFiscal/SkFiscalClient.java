package com.braredex.client.receipt.fiscal.skFiscal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.cash.CashRecordId;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.storage.ReceiptStorage;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;

/**
 * Singleton driving the local eKasa unit through NineDigitsConnector. Receipts are registered on
 * the calling (worker) thread; every other call runs on its own thread and reports back on the
 * main thread.
 */
public class SkFiscalClient {

    private static final SkFiscalClient instance = new SkFiscalClient();

    /**
     * Storage fuller than this percentage gives a warning.
     */
    private static final double STORAGE_WARNING_PERCENTAGE = 90.0;

    private SkFiscalClient() {
    }

    public static SkFiscalClient getInstance() {
        return instance;
    }

    public interface StatusResult {
        void onResult(NDStorageInfoResult result);
    }

    public interface IdentityResult {
        void onResult(NDIdentity identity);
    }

    public interface IdentitiesResult {
        void onResult(List<NDIdentity> identities);
    }

    /**
     * Checks the unit, its certificate and its storage in the background and keeps the outcome as
     * the warning shown by getFiscalInfoLocal. No problem clears the warning.
     */
    public void init() {
        new Thread(() -> SkFiscalSettingsStorage.setWarningMessage(checkUnit())).start();
    }

    private String checkUnit() {
        if (!NineDigitsConnector.isAppReady()) {
            return "eKasa nie je dostupná na adrese " + SkFiscalSettingsStorage.getIPAddress() + ".";
        }
        String cashRegisterCode = SkFiscalSettingsStorage.getCashRegisterCode();
        try {
            NDCertificateResult certificate = NineDigitsConnector.getLatestValidCertificate(cashRegisterCode);
            if (Boolean.TRUE.equals(certificate.getAboutToExpire())) {
                return "Certifikát eKasy vyprší o " + certificate.getDaysToExpire() + " dní.";
            }
        } catch (RuntimeException e) {
            return "eKasa nemá platný certifikát pre pokladnicu " + cashRegisterCode + ".";
        }
        try {
            NDStorageInfoResult storageInfo = NineDigitsConnector.getStorageInfo();
            if (Boolean.TRUE.equals(storageInfo.getReadOnly())) {
                return "Úložisko eKasy je len na čítanie.";
            }
            Double usage = storageInfo.getUsagePercentage();
            if (usage != null && usage > STORAGE_WARNING_PERCENTAGE) {
                return "Úložisko eKasy je zaplnené na " + Math.round(usage) + " %.";
            }
        } catch (RuntimeException e) {
            return "Nie je možné zistiť stav úložiska eKasy.";
        }
        return null;
    }

    /**
     * The warning found by init, or null when the unit is not enabled or has no problem.
     */
    public String getFiscalInfoLocal() {
        if (!SkFiscalSettingsStorage.isEnabled()) {
            return null;
        }
        return SkFiscalSettingsStorage.getWarningMessage();
    }

    /**
     * Blocks while the unit registers the receipt, so it must run on a worker thread. The unit
     * prints the receipt itself. A registered receipt (it has an OKP) becomes done with its data
     * kept as client computed data; a rejected one becomes errorFatal; any other failure
     * errorRetry. The status is waiting while the request runs, so an interrupted request is sent
     * again under the same external id.
     */
    public void processReceiptBackgroundService(Context context, ReceiptId receiptId) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        if (receipt == null || receipt.getFiscalStatus() == FiscalStatus.done) {
            return;
        }
        receiptStorage.updateReceiptFiscalStatus(receiptId, FiscalStatus.waiting, "", null);
        receiptStorage.sendRefreshReceiptsBroadcast();

        NDResult result = NineDigitsConnector.registerFiscalReceipt(receipt, SkFiscalSettingsStorage.getCashRegisterCode(),
                getReferenceReceiptId(receipt), context.getResources());

        if (result.getOkp() != null) {
            SkFiscalReceipt skFiscalReceipt = new SkFiscalReceipt(result.getId(), result.getOkp(), result.getReceiptNumber(), null);
            try {
                receiptStorage.updateClientComputedData(receiptId, skFiscalReceipt.serialize());
            } catch (JSONException e) {
                Log.e("skFiscal", e.getMessage(), e);
            }
            receiptStorage.updateReceiptFiscalStatus(receiptId, FiscalStatus.done, "", result.getOkp());
        } else if (result.isValidationError()) {
            receiptStorage.updateReceiptFiscalStatus(receiptId, FiscalStatus.errorFatal, "eKasa: " + result.getErrorMessage(), null);
        } else {
            receiptStorage.updateReceiptFiscalStatus(receiptId, FiscalStatus.errorRetry, "eKasa: " + result.getErrorMessage(), null);
        }
        receiptStorage.sendRefreshReceiptsBroadcast();
    }

    /**
     * Returned items refer to the eKasa id of the original receipt, or null when it has none.
     */
    private String getReferenceReceiptId(Receipt receipt) {
        if (receipt.getOriginalReceiptId() == null) {
            return null;
        }
        Receipt original = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receipt.getOriginalReceiptId());
        if (original == null || original.getClientComputedData() == null || original.getClientComputedData().isEmpty()) {
            return null;
        }
        try {
            return SkFiscalReceipt.deserialise(original.getClientComputedData()).getId();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Called for every print of a receipt. The first print is the one the unit made when it
     * registered the receipt, so only later prints ask the unit for a copy.
     */
    public void printCopy(Context context, ReceiptId receiptId) {
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        if (receipt == null || receipt.getPrintNum() <= 1 || receipt.getFiscalStatus() != FiscalStatus.done) {
            return;
        }
        String cashRegisterCode = SkFiscalSettingsStorage.getCashRegisterCode();
        new Thread(() -> {
            try {
                NineDigitsConnector.printReceiptCopy(receiptId, cashRegisterCode);
            } catch (RuntimeException e) {
                toast(context, "eKasa: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Prints the paper as text on the unit's printer.
     */
    public void print(Context context, Paper paper) {
        StringBuilder sb = new StringBuilder();
        paper.generateText(sb, context);
        String text = sb.toString();
        new Thread(() -> {
            try {
                NineDigitsConnector.print(text);
            } catch (RuntimeException e) {
                toast(context, "eKasa: " + e.getMessage());
            }
        }).start();
    }

    public void drawerOpening(Context context) {
        new Thread(() -> {
            try {
                NineDigitsConnector.drawerOpening();
            } catch (RuntimeException e) {
                toast(context, "eKasa: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Registers the locality with the unit and stores it only when the unit accepted it.
     */
    public void updateLocality(Context context, Locality locality, Runnable onSuccess, Runnable onError) {
        String cashRegisterCode = SkFiscalSettingsStorage.getCashRegisterCode();
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                if (locality.getAddress() != null) {
                    LocalityAddress address = locality.getAddress();
                    NineDigitsConnector.registerLocationAddress(cashRegisterCode, address.getStreetName(), address.getMunicipality(),
                            address.getBuildingNumber(), address.getPostalCode(), address.getPropertyRegistrationNumber());
                } else if (locality.getGps() != null) {
                    NineDigitsConnector.registerLocationGps(cashRegisterCode, locality.getGps().getLatitude(), locality.getGps().getLongitude());
                } else if (locality.getOther() != null) {
                    NineDigitsConnector.registerLocationOther(cashRegisterCode, locality.getOther().getValue());
                }
                SkFiscalSettingsStorage.setLocality(locality);
                handler.post(onSuccess);
            } catch (RuntimeException e) {
                handler.post(() -> {
                    Util.showDialog(context, "Chyba. Miesto predaja sa nepodarilo zaevidovať v eKase: " + e.getMessage(), null);
                    onError.run();
                });
            }
        }).start();
    }

    /**
     * Reads the unit's storage info with the saved settings. A successful test also refreshes the
     * warning.
     */
    public void testStatus(StatusResult onResult, Runnable onError) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                NDStorageInfoResult storageInfo = NineDigitsConnector.getStorageInfo();
                handler.post(() -> onResult.onResult(storageInfo));
                SkFiscalSettingsStorage.setWarningMessage(checkUnit());
            } catch (RuntimeException e) {
                handler.post(onError);
            }
        }).start();
    }

    /**
     * Gives the identity whose organization unit has the cash register code, or null when there is
     * none.
     */
    public void loadIdentity(String cashRegisterCode, IdentityResult onResult, Runnable onError) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                NDIdentity found = null;
                for (NDIdentity identity : NineDigitsConnector.getIdentities()) {
                    NDIdentity.OrganizationUnit unit = identity.getOrganizationUnit();
                    if (unit != null && cashRegisterCode != null && cashRegisterCode.equals(unit.getCashRegisterCode())) {
                        found = identity;
                        break;
                    }
                }
                NDIdentity result = found;
                handler.post(() -> onResult.onResult(result));
            } catch (RuntimeException e) {
                handler.post(onError);
            }
        }).start();
    }

    /**
     * Uses the given address and credentials rather than the saved ones.
     */
    public void loadIdentities(String ipAddress, String username, String password, IdentitiesResult onResult, Runnable onError) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<NDIdentity> identities = NineDigitsConnector.getIdentities(ipAddress, username, password);
                handler.post(() -> onResult.onResult(identities));
            } catch (RuntimeException e) {
                handler.post(onError);
            }
        }).start();
    }

    /**
     * Registers a cash payment of an invoice. onSuccess runs only after the unit accepted it; on
     * failure the user sees the error and nothing else happens.
     */
    public void registerCashInvoice(Activity activity, CashRecordId cashRecordId, String invoiceNumber, BigDecimal amount, Runnable onSuccess) {
        String cashRegisterCode = SkFiscalSettingsStorage.getCashRegisterCode();
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                NineDigitsConnector.registerCashInvoice(cashRegisterCode, invoiceNumber, amount, cashRecordId);
                handler.post(onSuccess);
            } catch (RuntimeException e) {
                handler.post(() -> Util.showDialog(activity, "Chyba. Úhradu faktúry sa nepodarilo zaevidovať v eKase: " + e.getMessage(), null));
            }
        }).start();
    }

    /**
     * Posts to the main looper, since the callers run on worker threads.
     */
    private void toast(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
