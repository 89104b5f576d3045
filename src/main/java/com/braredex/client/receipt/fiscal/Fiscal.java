/*
 * Chooses the active fiscal mode and uses it to drive how receipts are fiscalised, warned about,
 * shown, printed and described. getFiscalMode reads the company settings and the Slovak local
 * settings afresh on every call, and this class keeps no state of its own. The other methods
 * branch on that mode, or on the detected country, to pick a status for new receipts, the
 * user-facing warning text and the per-country formatter (FiscalSE, FiscalCZ or FiscalSK) that
 * builds the fiscal text on a receipt. init must run before the Slovak client is used in
 * skLocalNine mode.
 */
package com.braredex.client.receipt.fiscal;

import android.content.Context;
import android.content.res.Resources;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SlovakCountry;
import com.braredex.client.country.impl.SwedenCountry;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.receipt.fiscal.skFiscal.SkFiscalClient;
import com.braredex.client.receipt.fiscal.skFiscal.SkFiscalSettingsStorage;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptValidity;

import org.threeten.bp.LocalDateTime;

/**
 * APIs for fiscal solutions and their activation over time.
 *
 */
public class Fiscal {
    /**
     * The checks run in order of precedence. Server mode se always wins. Server mode cz counts
     * only when the company has an EET premise id. Next, the locally stored Slovak setting selects
     * skLocalNine, and anything else gives none. For example, server mode cz with a null premise
     * id and the Slovak setting off gives none.
     */
    public static FiscalMode getFiscalMode() {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        FiscalMode serverMode = company.getServerFiscalMode();
        if (serverMode == FiscalMode.se) {
            return FiscalMode.se;
        }
        if (serverMode == FiscalMode.cz && company.getEetPremiseId() != null) {
            return FiscalMode.cz;
        }
        if (SkFiscalSettingsStorage.isEnabled()) {
            return FiscalMode.skLocalNine;
        }
        return FiscalMode.none;
    }

    /**
     * The label depends on the detected country, not on the fiscal mode, and only receipts in
     * status done that carry a fiscal code get one. A Slovak receipt returns null here even though
     * getFiscalSystemName names its system.
     */
    public static String getFiscalReceiptInfo(Receipt receipt) {
        if (receipt.getFiscalStatus() == FiscalStatus.done && receipt.getFiscalCode() != null) {
            CountryInterface country = CountryService.getInstance().findCountry();
            if (country instanceof CzechiaCountry) {
                return "EET";
            }
            if (country instanceof SwedenCountry) {
                return "CCU";
            }
        }
        return null;
    }

    public static String getFiscalSystemName() {
        CountryInterface country = CountryService.getInstance().findCountry();
        if (country instanceof CzechiaCountry) {
            return "EET";
        }
        if (country instanceof SwedenCountry) {
            return "CCU";
        }
        if (country instanceof SlovakCountry) {
            return "eKasa";
        }
        return null;
    }

    /**
     * For example, Sweden gives " (CCU)" and an unmatched country gives an empty string, so
     * callers can append the result without a null check.
     */
    public static String getFiscalSystemSuffix() {
        String name = getFiscalSystemName();
        if (name == null) {
            return "";
        }
        return " (" + name + ")";
    }

    /**
     * The required and waiting texts depend on the fiscal mode and fall back to English when the
     * mode is none. The texts for none depend on the country instead. A null status makes the
     * switch throw a NullPointerException.
     */
    public static String getFiscalWarning(Receipt receipt) {
        FiscalMode fiscalMode = getFiscalMode();
        switch (receipt.getFiscalStatus()) {
            case required:
                if (fiscalMode == FiscalMode.se) {
                    return "Förberedelser inför CCU.";
                } else if (fiscalMode == FiscalMode.cz) {
                    return "Příprava k poslání EET na FS";
                } else if (fiscalMode == FiscalMode.skLocalNine) {
                    return "Inicializácia eKasy.";  // Init.of fiscal unit.
                }
                return "Preparing for fiscal unit";
            case waiting:
                if (fiscalMode == FiscalMode.se) {
                    return "Väntar på CCU.";
                } else if (fiscalMode == FiscalMode.cz) {
                    return "Posílám EET na FS";
                } else if (fiscalMode == FiscalMode.skLocalNine) {
                    return "Čakám na fiskálnu jednotku.";
                }
                return "Waiting for fiscal unit";
            case unknown:
                return "Unknown.";
            case none:
                // Receipts with validity prepared never show a test-mode warning, whatever the
                // country.
                if (receipt.getValidity() == ReceiptValidity.prepared) {
                    return null;  // Prepared receipts get no warning.
                }
                CountryInterface country = CountryService.getInstance().findCountry();
                // A Czech receipt gets a test-mode warning only when it is dated on or after the
                // configured fiscal start. Earlier receipts fall through to null.
                if (country instanceof CzechiaCountry) {
                    if (FiscalCZ.isFiscalActive(receipt.getDateTime())) {
                        return "Testovací režim, účtenka neevidovaná v EET.";
                    }
                } else if (country instanceof SlovakCountry) {
                    return "Testovací režim, bez fiskálnej jednotky";
                } else if (country instanceof SwedenCountry && fiscalMode == FiscalMode.se) {
                    return "Testläge, ingen CCU.";
                }
                return null;
            case done:
                // Only Czech mode shows a server message on a finished receipt, and only when that
                // message is non-empty.
                if (fiscalMode == FiscalMode.cz) {
                    if (receipt.getFiscalMessage() != null && receipt.getFiscalMessage().isEmpty() == false) {
                        return "EET varováni: " + receipt.getFiscalMessage();
                    }
                }
                return null;
            // Both error statuses pass the stored message through unchanged, so the result may be
            // null.
            case errorRetry:
            case errorFatal:
                return receipt.getFiscalMessage();
        }
        return null;
    }


    /**
     * Only none and done count as OK. required, waiting, unknown and both error statuses do not.
     */
    public static boolean isFiscalOk(FiscalStatus fiscalStatus) {
        return fiscalStatus == FiscalStatus.none || fiscalStatus == FiscalStatus.done;
    }

    public static boolean isFiscalFatal(FiscalStatus fiscalStatus) {
        return fiscalStatus == FiscalStatus.errorFatal;
    }

    /**
     * Modes se and skLocalNine always start new receipts as required. Mode cz does so only from
     * the fiscal start date onwards, so with no fiscalFrom configured a new receipt starts as
     * none.
     */
    public static FiscalStatus getFiscalStatusForNewReceipt(LocalDateTime dateTime) {
        FiscalMode fiscalMode = getFiscalMode();
        if (fiscalMode == FiscalMode.se) {
            return FiscalStatus.required;
        } else if (fiscalMode == FiscalMode.cz) {
            if (FiscalCZ.isFiscalActive(dateTime)) {
                return FiscalStatus.required;
            }
            return FiscalStatus.none;
        } else if (fiscalMode == FiscalMode.skLocalNine) {
            return FiscalStatus.required;
        }
        return FiscalStatus.none;
    }

    /**
     * Mode se and mode skLocalNine both hold a receipt back until it has a fiscal code.
     * skLocalNine also refuses every duplicate. Modes cz and none always allow it.
     */
    public static boolean allowShowReceipt(Receipt receipt, boolean forDuplicate) {
        FiscalMode fiscalMode = getFiscalMode();
        if (fiscalMode == FiscalMode.se) {
            // Shown only once a fiscal code exists
            return receipt.getFiscalCode() != null;
        } else if (fiscalMode == FiscalMode.skLocalNine) {
            if (forDuplicate) {
                return false;
            }
            // Shown only once a fiscal code exists
            return receipt.getFiscalCode() != null;
        } else {
            return true;
        }
    }

    /**
     * In mode se, a printCount above 1 resets the status to required with an empty message, so the
     * copy goes through fiscalisation again. A first print (count 1) leaves the status unchanged.
     * In mode skLocalNine, every call is passed to printCopy whatever the count.
     */
    public static void whenPrinted(Context context, final ReceiptId receiptId, int printCount) {
        FiscalMode fiscalMode = getFiscalMode();
        if (fiscalMode == FiscalMode.se && printCount > 1) {
            // Copies are sent for fiscalisation again.
            PosApplication.get().getDbStorage().getReceiptStorage()
                    .updateReceiptFiscalStatus(
                            receiptId, FiscalStatus.required, "", null);
        }
        if (fiscalMode == FiscalMode.skLocalNine) {
            SkFiscalClient.getInstance().printCopy(context, receiptId);
        }
    }

    /**
     * Mode none, and any mode not matched here, yields null, so there is no fiscal block.
     */
    public static String generateFiscalInfo(Receipt receipt, Resources resources) {
        FiscalMode fiscalMode = getFiscalMode();
        if (fiscalMode == FiscalMode.se) {
            return FiscalSE.generateFiscalInfo(receipt, resources);
        } else if (fiscalMode == FiscalMode.cz) {
            return FiscalCZ.generateFiscalInfo(receipt, resources);
        } else if (fiscalMode == FiscalMode.skLocalNine) {
            return FiscalSK.generateFiscalInfo(receipt, resources);
        }
        return null;
    }

    /**
     * Unlike most methods here, this branches on the country rather than the mode, so a Slovak
     * install returns local info even when Slovak fiscalisation is disabled.
     */
    public static String getFiscalInfoLocal() {
        CountryInterface country = CountryService.getInstance().findCountry();
        if (country instanceof SlovakCountry) {
            return SkFiscalClient.getInstance().getFiscalInfoLocal();
        }
        return null;
    }

    /**
     * The mode is read once, at the time of the call. If the settings later switch to skLocalNine,
     * the client is not started here.
     */
    public static void init() {
        if (Fiscal.getFiscalMode() == FiscalMode.skLocalNine) {
            SkFiscalClient.getInstance().init();
        }
    }
}
