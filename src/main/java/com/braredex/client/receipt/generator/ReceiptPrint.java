/*
 * Builds printable Paper for a stored receipt. It looks the receipt up by id, renders it either
 * through the company's receipt template or through the built-in ReceiptGenerator, then appends an
 * optional reference line, QR code, card-payment details and the company suffix. Strings come from
 * resources localized to the company's country rather than the device locale, via
 * getCompanyResources. Card details come from generateCardTransactionInfo, which picks a renderer
 * from the source of the receipt's first stored card transaction. A short eco variant and an
 * amount-only string are built from the same receipt storage, and every method reads shared
 * application singletons.
 */
package com.braredex.client.receipt.generator;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SlovakCountry;
import com.braredex.client.gptom.GpTomClient;
import com.braredex.client.gptom.GpTomTransactionReceiptGenerator;
import com.braredex.client.gptom.GpTomTransactionRecord;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.sumup.SumUpUtil;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.sumup.transaction.TransactionReceiptGenerator;
import com.braredex.client.sumup.transaction.TransactionRecord;
import com.braredex.client.sumupsdk.SumUpSdkTransaction;
import com.braredex.client.sumupsdk.SumUpSdkUtil;
import com.braredex.client.sumupsdk.TransactionSumUpSdkReceiptGenerator;
import com.braredex.client.viva.VivaClient;
import com.braredex.client.viva.VivaTransaction;
import com.braredex.client.viva.VivaTransactionReceiptGenerator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptPrint {

    /**
     * Reads the reference and QR flags from the printer settings and passes them to the full
     * overload, so callers that don't choose these flags follow the stored preferences.
     */
    public static Paper generateReceiptPaper(Context context, ReceiptId receiptId, boolean duplicatePaper) {
        boolean printReceiptReference = PrintStorage.getInstance(context).isPrintReceiptReference();
        boolean printReceiptQR = PrintStorage.getInstance(context).isPrintReceiptQRCode();
        return generateReceiptPaper(context, receiptId, printReceiptReference, printReceiptQR, duplicatePaper);
    }

    public static Paper generateReceiptPaper(Context context, ReceiptId receiptId, boolean printReceiptReference, boolean printReceiptQR, boolean duplicatePaper) {
        Resources localeResources = getCompanyResources(context);

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        String addReceiptSuffix = settingsStorage.getCompany().getAddedReceiptSuffix();

        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        // A receipt that Fiscal refuses to show yields an empty Paper rather than null, so callers
        // can always print the result.
        if (!Fiscal.allowShowReceipt(receipt, duplicatePaper)) {
            return Paper.create();
        }
        // The template is used only when templates are enabled and generate reports success.
        // Otherwise control falls through to the default generator with a fresh Paper, and
        // anything the template generator wrote is discarded. On success only the suffix is added:
        // no reference line, QR code or card details.
        if (settingsStorage.isEnableReceiptTemplate()) {
            Paper paper = Paper.create();
            ReceiptTemplateGenerator generateReceipt = new ReceiptTemplateGenerator(context, localeResources,
                    PrintStorage.getInstance(context).getCharactersWidth());
            String receiptTemplate = settingsStorage.getCompany().getReceiptTemplate();
            boolean canPrint = generateReceipt.generate(paper, receipt, receiptTemplate, duplicatePaper);
            if (canPrint) {
                // The suffix is added only when it is non-null and non-empty, so a blank suffix
                // adds no extra line.
                if (addReceiptSuffix != null && !addReceiptSuffix.isEmpty()) {
                    paper.appendText("\n" + addReceiptSuffix);
                }
                return paper;
            }
        }

        Paper paper = Paper.create();
        ReceiptGenerator generateReceipt = new ReceiptGenerator(context, localeResources,
                PrintStorage.getInstance(context).getCharactersWidth());
        generateReceipt.generate(paper, receipt, duplicatePaper);
        if (printReceiptReference) {
            // For a Slovak country getLinkToElementary returns an empty string, so this step then
            // adds only a newline.
            paper.appendText("\n" + getLinkToElementary(receipt, localeResources));
        }
        if (printReceiptQR) {
            paper.appendQRCode(receipt.getReceiptId());
        }

        // A null result means there is no card payment or no usable transaction record, and the
        // separator block is then skipped entirely.
        String transactionText = generateCardTransactionInfo(receipt.getReceiptId(), context);

        if (transactionText != null) {
            paper.appendText("\n");
            paper.appendSeparator();
            paper.appendText("\n" + transactionText);
        }

        if (addReceiptSuffix != null && !addReceiptSuffix.isEmpty()) {
            paper.appendText("\n" + addReceiptSuffix);
        }
        return paper;
    }

    /**
     * Reloads the receipt by id on its own instead of taking the caller's copy. Returns null for
     * non-card receipts and for card receipts with no stored transactions. It also returns null
     * when the provider's success payment is missing, has no JSON, or fails to parse, because the
     * JSONException is swallowed.
     */
    public static String generateCardTransactionInfo(ReceiptId receiptId, Context context) {
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        if (receipt.getPaymentType() != PaymentType.CARD) {
            return null;
        }

        List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage()
                .getTransactions(receipt.getReceiptId());
        TransactionSource transactionSource = null;
        // The source is read from the first transaction only, but the whole list is passed to the
        // provider-specific success lookup below.
        if (!transactions.isEmpty()) {
            transactionSource = transactions.get(0).getSource();
        }
        if (transactionSource != null) {
            if (transactionSource == TransactionSource.sumUp) {
                CardTransaction successPayment = SumUpUtil.getSuccessPayment(transactions);
                if (successPayment != null && successPayment.getJsonData() != null) {
                    try {
                        JSONObject transactionJson = new JSONObject(successPayment.getJsonData());
                        TransactionRecord transactionRecord = TransactionRecord.fromJson(transactionJson);
                        return TransactionReceiptGenerator.generateTransactionText(context, transactionRecord);
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }

            if (transactionSource == TransactionSource.sumUpSdk) {
                CardTransaction successPayment = SumUpSdkUtil.getSuccessPayment(transactions);
                if (successPayment != null && successPayment.getJsonData() != null) {
                    try {
                        SumUpSdkTransaction transactionRecord = SumUpSdkTransaction.deserialize(successPayment.getJsonData());
                        return TransactionSumUpSdkReceiptGenerator.generateTransactionText(context, transactionRecord);
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }

            // Both GP Tom sources share one record format and renderer. fromJson may return null,
            // and that case falls through to the final null.
            if (transactionSource == TransactionSource.gpTom || transactionSource == TransactionSource.gpTomSwitch) {
                CardTransaction successPayment = GpTomClient.getSuccessPayment(transactions);
                if (successPayment != null && successPayment.getJsonData() != null) {
                    try {
                        GpTomTransactionRecord transactionRecord = GpTomTransactionRecord.fromJson(new JSONObject(successPayment.getJsonData()));
                        if (transactionRecord != null) {
                            return GpTomTransactionReceiptGenerator.generateTransactionText(context, transactionRecord);
                        }
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }
            // Viva records are stored as serialized text and go through
            // VivaTransaction.deserialize rather than a JSONObject.
            if (transactionSource == TransactionSource.viva) {
                CardTransaction successPayment = VivaClient.getSuccessPayment(transactions);
                if (successPayment != null && successPayment.getJsonData() != null) {
                    try {
                        VivaTransaction transactionRecord = VivaTransaction.deserialize(successPayment.getJsonData());
                        return VivaTransactionReceiptGenerator.generateTransactionText(context, transactionRecord);
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }
        }

        // Also reached for any transaction source that none of the branches above handles.
        return null;
    }

    /**
     * Builds a compact receipt with a heading, the total formatted by the current country, the
     * date and the reference link. Unlike the full receipt, this method makes no Fiscal check.
     */
    public static Paper getEcoReceiptPaper(Context context, ReceiptId receiptId) {
        Resources localeResources = getCompanyResources(context);
        Paper paper = Paper.create();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        String addReceiptSuffix = PosApplication.get().getSettingsStorage().getCompany().getAddedReceiptSuffix();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        paper.appendText(localeResources.getString(R.string.eco_receipt) + "\n");

        paper.appendText(localeResources.getString(R.string.receipt_total) + ":" + CountryService.getInstance().findCountry().formatPrintAmount(receipt.getAmount()) + "\n");
        paper.appendText(localeResources.getString(R.string.receipt_date) + ":" + ReceiptGenerator.formatDate(receipt.getDateTime()) + "\n");
        paper.appendText(getLinkToElementary(receipt, localeResources));
        // Only null is checked here, so an empty suffix still adds a trailing newline.
        if (addReceiptSuffix != null) {
            paper.appendText("\n" + addReceiptSuffix);
        }
        return paper;
    }

    /**
     * Formats the stored amount with the same country formatter used for the eco receipt total.
     */
    public static String getAmountText(ReceiptId receiptId) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        return CountryService.getInstance().findCountry().formatPrintAmount(receipt.getAmount());
    }

    /**
     * Builds the localized link text followed by both receipt codes. For example, codes "A" and
     * "B" give the link_receipt string plus " A-B.". For a Slovak country it returns an empty
     * string.
     */
    public static String getLinkToElementary(Receipt receipt, Resources resources) {
        if (CountryService.getInstance().findCountry() instanceof SlovakCountry) {
            return "";
        }
        return resources.getString(R.string.link_receipt) + " " + receipt.getCode1() + "-" + receipt.getCode2() + ".";
    }

    /**
     * Copies the device configuration and overrides only the locale with the company country's
     * locale, so strings use that language while other settings stay as they are. For example, a
     * device set to English with a company in Germany gets German strings.
     */
    public static Resources getCompanyResources(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Configuration localeConfiguration = new Configuration(configuration);
        localeConfiguration.setLocale(PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale());
        Context localeContext = context.createConfigurationContext(localeConfiguration);
        return localeContext.getResources();
    }
}
