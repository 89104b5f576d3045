/*
 * Supplies the Czech rules for receipts: it rejects item mixes that are not allowed, labels
 * receipts as full, simplified or corrective tax documents, warns when a buyer is missing, rounds
 * totals, formats amounts and builds a bank QR payment string. Header, footer and warning all
 * convert the receipt amount to crowns through getReceiptAmountCZK and compare it with 10000 or
 * -10000, so all three switch at the same amounts. The footer also reads the original receipt from
 * database storage to print its number.
 */
package com.braredex.client.country.impl.cz;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.country.impl.TaxCheckUtil;
import com.braredex.client.country.impl.cz.qrcode.CzechQRCodeGenerator;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.fragment.SettingItem;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class CzechiaCountry implements CountryInterface {

    @Override
    public List<String> getSupportedISO3Countries() {
        // Only the ISO3 code "CZE" maps to this implementation.
        return Arrays.asList("CZE");
    }

    @Override
    public void validate(List<ReceiptItem> items) throws ValidateException {
        // ADDED_TO_PRICE items fail first, before the mixing check runs.
        if (TaxCheckUtil.isTaxPresent(items, TaxType.ADDED_TO_PRICE)) {
            throw new ValidateException("Sales tax není možné použít v České republice. Nastavte jinou daň.");
        }
        boolean withTax = TaxCheckUtil.isTaxPresent(items, TaxType.NO_TAX);
        boolean withoutTax = TaxCheckUtil.isTaxPresent(items, TaxType.INCLUDED_IN_PRICE);

        // Items with NO_TAX and items with INCLUDED_IN_PRICE cannot share a receipt, but either
        // kind alone passes.
        if (withTax && withoutTax) {
            throw new ValidateException("Nelze kombinovat položky, které mají DPH a položky, které DPH nemají.");
        }
    }

    @Override
    public String computeClientComputedData(Receipt receipt) {
        // Czech receipts carry no client-computed data, so this always returns an empty string.
        return "";
    }

    @Override
    public String getReceiptComputedHeader(Receipt receipt) {
        // Only receipts with at least one INCLUDED_IN_PRICE item get a header.
        if (!TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE)) {
            return "";
        }
        // Zero counts as a sale. At exactly 10000 CZK the simplified label applies, while at
        // 10000.01 the full label needs a non-empty buyer and is empty otherwise.
        if (getReceiptAmountCZK(receipt).compareTo(BigDecimal.ZERO) >= 0) {
            // sale up to 10 000 Kč is a simplified tax document
            if (getReceiptAmountCZK(receipt).compareTo(new BigDecimal("10000")) > 0) {
                return (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) ? "" : "Daňový doklad";
            } else {
                return "Zjednodušený daňový doklad";
            }
        } else {
            // Refunds mirror sales: down to -10000 the label is the simplified corrective one, and
            // below that a buyer is required.
            if (getReceiptAmountCZK(receipt).compareTo(new BigDecimal("-10000")) < 0) {
                return (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) ? "" : "Opravný daňový doklad";
            } else {
                return "Zjednodušený opravný daňový doklad";
            }
        }
    }

    @Override
    public String getReceiptComputedFooter(Receipt receipt) {
        // A footer is written only for refunds that have INCLUDED_IN_PRICE tax, a negative amount
        // in the receipt's own currency and a reference to an original receipt.
        if (!TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE) || receipt.getAmount().compareTo(BigDecimal.ZERO) >= 0 || receipt.getOriginalReceiptId() == null) {
            return "";
        }
        // The refunded receipt's number comes from stored receipts and is appended to the footer
        // text.
        String refundedNumber = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receipt.getOriginalReceiptId()).getReceiptNumber();

        if (getReceiptAmountCZK(receipt).compareTo(new BigDecimal("-10000")) < 0) {
            return (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) ? "" :  "Opravný daňový doklad k dokladu " + refundedNumber;
        } else {
            return "Zjednodušený opravný daňový doklad k dokladu " + refundedNumber;
        }
    }

    @Override
    public String getWarning(Receipt receipt) {
        if (!TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE)) {
            return "";
        }
        // The warnings cover exactly the cases where the header is empty because no buyer is set.
        // For example, 500 USD becomes 12500 CZK, and with no buyer the first warning is returned.
        if (getReceiptAmountCZK(receipt).compareTo(new BigDecimal("10000")) > 0 && (receipt.getBuyer() == null || receipt.getBuyer().isEmpty())) {
            return "Pokud stvrzenka má být daňovým dokladem, je třeba u částky nad 10 000 Kč přidat informaci o kupujícím.";
        }
        if (getReceiptAmountCZK(receipt).compareTo(new BigDecimal("-10000")) < 0  && (receipt.getBuyer() == null || receipt.getBuyer().isEmpty())) {
            return "Pokud stvrzenka má být opravným daňovým dokladem, je třeba u částky nad 10 000 Kč přidat informaci o kupujícím.";
        }
        return "";
    }

    @Override
    public void addMenuItems(SettingsArrayAdapter settingsArrayAdapter) {
        // Adds the settings entry that opens EETSettingsFragment.
        settingsArrayAdapter.add(new SettingItem(R.drawable.ic_baseline_view_module_24, "Nastavení EET", R.id.EETSettingsFragment, R.color.infoblue, true, null));
    }

    @Override
    public String getPricingURL() {
        return "https://sampletill.example/cs/pricing-cz/";
    }

    @Override
    public BigDecimal roundTotal(BigDecimal total, boolean isCash) {
        if (isCash) {
            return total.setScale(0, RoundingMode.HALF_UP);
        } else {
            return total.setScale(2, RoundingMode.HALF_UP);
        }
    }

    @Override
    public String formatPrintAmount(BigDecimal amount) {
        return PrintFormat.formatAmountX(amount);
    }

    @Override
    public String formatPrintNumber(BigDecimal number) {
        return PrintFormat.formatNumberX(number);
    }

    @Override
    public String formatAmount(BigDecimal amount) {
        return DisplayCurrencyFormat.formatAmountInternal(amount);
    }

    // 25 czk for 1usd
    private BigDecimal getReceiptAmountCZK(Receipt receipt) {
        if (receipt.getCurrency().equals(Currency.getInstance("USD"))) {
            return receipt.getAmount().multiply(new BigDecimal("25"));
        }

        // 28 czk for 1 eur
        if (receipt.getCurrency().equals(Currency.getInstance("EUR"))) {
            return receipt.getAmount().multiply(new BigDecimal("28"));
        }
        return receipt.getAmount();
    }

    @Override
    public String generateBankQRCode(Receipt receipt) {
        // Only BANK payments get a QR string, and the generator can still return null.
        if (receipt.getPaymentType() == PaymentType.BANK) {
            return CzechQRCodeGenerator.generateQRCodeForCompany(receipt.getAmount(), receipt.getReceiptNumber(), receipt.getReceiptId(), receipt.getBuyer());
        }
        return null;
    }

    @Override
    public String generateBankQRCodeTitle(Receipt receipt) {
        // The title comes from the same generation call, so it is null exactly when
        // generateBankQRCode is null, and the payment string is built again each time this is
        // called.
        String qrData = generateBankQRCode(receipt);
        if (qrData != null) {
            return "QR Platba";
        } else {
            return null;
        }
    }
}
