/*
 * Renders a receipt onto a Paper by reading a text template one line at a time. generate parses
 * each template line with TemplateReader. Logo, receipt QR code and bank payment QR code lines go
 * straight to the paper. Other lines are built from literal text segments and variable segments.
 * Each variable is resolved from the receipt, company settings and country service by
 * getVariableValue, then padded to its segment's width and layout by formatVariableValue. Item and
 * tax variables become multi-line column tables built by generateItems and the two tax summary
 * methods, with column widths measured by findMax over the already formatted strings.
 */
package com.braredex.client.receipt.generator;

import android.content.Context;
import android.content.res.Resources;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.connector.info.user.User;
import com.braredex.client.country.CountryService;
import com.braredex.client.dialog.CashUtil;
import com.braredex.client.print.PrintUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.print.template.TemplateParserException;
import com.braredex.client.print.template.reader.LayoutType;
import com.braredex.client.print.template.reader.LineType;
import com.braredex.client.print.template.reader.Segment;
import com.braredex.client.print.template.reader.TemplateReader;
import com.braredex.client.print.template.reader.TemplateReaderResult;
import com.braredex.client.print.template.reader.TemplateVariable;
import com.braredex.client.print.template.reader.TextSegment;
import com.braredex.client.print.template.reader.VariableSegment;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.model.RoundUtil;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ReceiptTemplateGenerator {
    /**
     * Turns fractional tax percents into display percents, e.g. 0.21 × 100 = 21.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private Context context;
    private Resources resources;
    private SettingsStorage settings;
    /**
     * Paper width in characters. Only generateItems reads it, to decide whether an item row fits
     * on one line.
     */
    private int width;

    public ReceiptTemplateGenerator(Context context, Resources resources, int width) {
        this.context = context;
        this.resources = resources;
        // Taken once from the application at construction. Only generateItems uses it to look up
        // company taxes; the other methods ask PosApplication again.
        this.settings = PosApplication.get().getSettingsStorage();
        this.width = width;
    }

    /**
     * Splits the value on newlines, trims each line and pads it to the segment length, so a
     * multi-line value keeps the same column width on every line.
     */
    private static String formatVariableValue(String value, VariableSegment segment) throws TemplateParserException {
        String[] lines = value.split("\n");
        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (String s : lines) {
            s = s.trim();
            if (first) {
                first = false;
            } else {
                result.append("\n");
            }
            // Lines already as long as the segment, or longer, are appended whole and are never
            // cut.
            int difference = segment.getLength() - s.length();
            if (difference <= 0) {
                result.append(s);
                continue;
            }
            if (segment.getLayoutType() == LayoutType.left) {
                result.append(s);
                result.append(createSpaces(difference));
            } else if (segment.getLayoutType() == LayoutType.right) {
                result.append(createSpaces(difference));
                result.append(s);
            } else {
                // With an odd gap the extra space goes on the right: a 10-wide segment holding
                // "hello" has a difference of 5, giving 2 spaces, the text, 2 spaces, then 1 more.
                int firstSpaces = difference / 2;
                result.append(createSpaces(firstSpaces));
                result.append(s);
                result.append(createSpaces(firstSpaces));
                result.append(createSpaces(difference % 2));
            }

        }

        return result.toString();
    }

    /**
     * Returns an empty string for zero or a negative count, because the loop body never runs.
     */
    private static String createSpaces(int spaceQuantity) {
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < spaceQuantity; i++) {
            spaces.append(" ");
        }
        return spaces.toString();
    }

    /**
     * Maps one template variable to its text for this receipt. A null result means "nothing to
     * print", and generate uses it to drop a line whose only variable has no value. addDuplicated
     * affects only duplicated_info.
     */
    private String getVariableValue(TemplateVariable templateVariable, Receipt receipt, boolean addDuplicated) {
        boolean valid = receipt.getValidity() == ReceiptValidity.valid;

        switch (templateVariable) {
            case date:
                return ReceiptGenerator.formatDate(receipt.getDateTime().toLocalDate());
            case date_time:
                return ReceiptGenerator.formatDate(receipt.getDateTime());
            case time:
                return PrintFormat.formatTime(receipt.getDateTime().toLocalTime());
            case title: {
                // valid and not unnumbered
                if (valid) {
                    String headerGenerated = CountryService.getInstance().getReceiptComputedHeader(receipt);
                    if (!headerGenerated.isEmpty()) {
                        // Wrapped to the PrintStorage character width, not to this.width. The
                        // trailing newline added after the last line disappears later, because
                        // String.split in formatVariableValue drops trailing empty strings.
                        List<String> lines = PrintUtil.formatWords(headerGenerated, PrintStorage.getInstance(context).getCharactersWidth());
                        StringBuilder sb = new StringBuilder();
                        for (String line: lines) {
                            sb.append(line);
                            sb.append("\n");
                        }
                        return sb.toString();
                    }
                }
                return null;
            }
            case header: {
                return receipt.getHeader();
            }
            case footer: {
                return receipt.getFooter();
            }
            case footer_generated: {
                // A country-specific footer. Null and empty are both reported as no value.
                String footerGenerated = CountryService.getInstance().getReceiptComputedFooter(receipt);
                if (footerGenerated != null && !footerGenerated.isEmpty()) {
                    return footerGenerated;
                }
                return null;
            }
            case number:
                return receipt.getReceiptNumber();
            case cash_register:
                return receipt.getCashRegister();
            case items: {
                StringBuilder sb = new StringBuilder();
                // false asks for the two-line-per-item layout.
                generateItems(sb, receipt.getItems(), false);
                return sb.toString();
            }
            case itemsSL: {
                StringBuilder sb = new StringBuilder();
                // true asks for the single-line layout, which generateItems uses only when every
                // name fits.
                generateItems(sb, receipt.getItems(), true);
                return sb.toString();
            }
            case taxes: {
                // only on valid receipts, not on not numbered receipts
                if (valid) {
                    List<ReceiptItem> items = receipt.getItems();
                    StringBuilder sb = new StringBuilder();
                    // VAT rows come first, then sales tax rows, all in the same builder.
                    generateTaxSummaryVAT(sb, items);
                    generateTaxSummarySalesTax(sb, receipt, items);
                    return sb.toString();
                }
                return null;
            }
            case rounding: {
                if (RoundUtil.isShowRounding(receipt)) {
                    // Shown only when RoundUtil decides the receipt needs a rounding line;
                    // otherwise the value is null and a line holding only this variable is
                    // dropped.
                    return formatAmount(receipt.getRounding());
                }
                return null;
            }
            case total:
                return formatAmount(receipt.getAmount());
            case subtotal: {
                // Sum of item base prices, e.g. items of 10.00 and 5.50 give 15.50.
                BigDecimal amount = BigDecimal.ZERO;
                for (ReceiptItem ri : receipt.getItems()) {
                    amount = amount.add(ri.getBasePrice());
                }
                return formatAmount(amount);
            }
            case tax_value: {
                BigDecimal taxValue = BigDecimal.ZERO;
                for (ReceiptItem ri : receipt.getItems()) {
                    if (ri.getTaxValue() != null) {
                        taxValue = taxValue.add(ri.getTaxValue());
                    }
                }
                // compareTo ignores scale, so 0.00 also counts as zero. A zero total yields null,
                // which drops a line holding only this variable.
                if (taxValue.compareTo(BigDecimal.ZERO) != 0) {
                    return formatAmount(taxValue);
                }
                return null;
            }
            case payment_type:
                return resources.getString(receipt.getPaymentType().getReceiptResourceId());
            case payment_type_details: {
                StringBuilder sb = new StringBuilder();
                // Details appear only for cash payments with a non-zero received amount.
                if (receipt.getPaymentType() == PaymentType.CASH &&
                        receipt.getAmountReceived().compareTo(BigDecimal.ZERO) != 0) {
                    // When a received exchange rate is set, the received amount is printed in the
                    // received currency, followed by a line "1 <received code> = <rate> <receipt
                    // code>".
                    if (receipt.getReceivedExchangeRate() != null) {
                        sb.append(resources.getString(R.string.receipt_received) + ": " +
                                CashUtil.formatPrintAmount(receipt.getReceivedAmountInCurrency(), receipt.getReceivedCurrency()) + "\n");
                        sb.append("Exchange rate: 1 " + receipt.getReceivedCurrency().getCurrencyCode() + " = " +
                                receipt.getReceivedExchangeRate() + " " + receipt.getCurrency().getCurrencyCode() + "\n");
                    } else {
                        sb.append(resources.getString(R.string.receipt_received) + ": " +
                                formatAmount(receipt.getAmountReceived()) + "\n");
                    }
                    // The return line is added in both branches and is computed by
                    // CashUtil.calculateReturned from the total and the received amount.
                    sb.append(resources.getString(R.string.receipt_return) + ": " +
                            formatAmount(CashUtil.calculateReturned(receipt.getAmount(), receipt.getAmountReceived())) + "\n");
                    return sb.toString();
                } else if (receipt.getPaymentType() == PaymentType.BANK && receipt.getBankAccount() != null) {
                    sb.append(receipt.getBankAccount());
                    return sb.toString();
                }
                return null;
            }
            case cash_received: {
                if (receipt.getPaymentType() == PaymentType.CASH &&
                    receipt.getAmountReceived().compareTo(BigDecimal.ZERO) != 0) {
                    return formatAmount(receipt.getAmountReceived());
                }
                return null;
            }
            case cash_returned: {
                if (receipt.getPaymentType() == PaymentType.CASH &&
                        receipt.getAmountReceived().compareTo(BigDecimal.ZERO) != 0) {
                    // Received minus total, computed here directly: received 50.00 with a total of
                    // 42.30 prints 7.70.
                    return formatAmount(receipt.getAmountReceived().subtract(receipt.getAmount()));
                }
                return null;
            }
            case bank_account: {
                if (receipt.getPaymentType() == PaymentType.BANK && receipt.getBankAccount() != null) {
                    return receipt.getBankAccount();
                }
                return null;
            }
            case download_info:
                return ReceiptPrint.getLinkToElementary(receipt, resources);
            case card_transaction:
                return ReceiptPrint.generateCardTransactionInfo(receipt.getReceiptId(), context);
            case validity_info: {
                // Only the unnumbered and deleted validities produce text. Any other non-valid
                // state yields null.
                if (!valid) {
                    if (receipt.getValidity() == ReceiptValidity.unnumbered) {
                        return context.getResources().getString(R.string.receipt_not_valid);
                    } else if (receipt.getValidity() == ReceiptValidity.deleted) {
                        return context.getResources().getString(R.string.receipt_deleted);
                    }
                }
                return null;
            }
            case duplicated_info: {
                // Needs both the caller's flag and a print count above zero.
                if (addDuplicated && receipt.getPrintNum() > 0) {
                    return context.getResources().getString(R.string.receipt_duplicated);
                }
                return null;
            }
            case customer:
                if (receipt.getBuyer() != null) {
                    return receipt.getBuyer();
                }
                return null;
            case merchant:
                if (receipt.getSeller() != null) {
                    return receipt.getSeller();
                }
                return null;
            case user: {
                if (receipt.getUserId() != null) {
                    // The user id is resolved against the company's users. An unknown id gives
                    // null.
                    User user = PosApplication.get().getSettingsStorage().getCompany().getUserById(receipt.getUserId());
                    if (user != null) {
                        return user.getUserName();
                    }
                }
                return null;
            }
            case note: {
                if (receipt.getNote() != null) {
                    return receipt.getNote();
                }
                return null;
            }
            case bill_name: {
                if (receipt.getBillName() != null) {
                    return receipt.getBillName();
                }
                return null;
            }
            case bill_num: {
                if (receipt.getBillNum() != null) {
                    return Integer.toString(receipt.getBillNum());
                }
                return null;
            }
            case loyalty_info: {
                return LoyaltyGenerator.generateLoyalty(receipt, receipt.getItems(), resources);
            }
            case fiscal_info: {
                return Fiscal.generateFiscalInfo(receipt, resources);
            }
            default:
                return null;
        }
    }

    /**
     * Appends the whole rendered receipt to paper. It returns false after writing an error text
     * when the template is null or a line fails to parse; lines before the failing one stay on the
     * paper.
     */
    public boolean generate(Paper paper, Receipt receipt, String receiptTemplate, boolean addDuplicated) {
        if (receiptTemplate == null) {
            paper.appendText("Empty receipt template");
            return false;
        }

        String[] lines = receiptTemplate.split("\n");
        // 1-based number of the line being parsed, used only in the parse error message.
        int count = 1;
        for (String line : lines) {
            try {
                TemplateReader templateReader = TemplateReader.create(line);
                TemplateReaderResult templateResult = templateReader.parseLine();

                // The line type decides between special elements and text; for special lines the
                // segments are not used.
                if (templateResult.getLineType() == LineType.logo) {
                    // logo line print
                    paper.appendLogo(true);
                } else if (templateResult.getLineType() == LineType.qrCode) {
                    // qr code print
                    paper.appendQRCode(receipt.getReceiptId());
                } else if (templateResult.getLineType() == LineType.paymentQrCode) {
                    // payment qr code print
                    String paymentQrCodeInfo = CountryService.getInstance().findCountry().generateBankQRCodeTitle(receipt);
                    // When the country gives no title, nothing is printed for this line: neither
                    // the title nor the bank QR code.
                    if (paymentQrCodeInfo != null) {
                        paper.appendText(paymentQrCodeInfo);
                        paper.appendText("\n");
                        paper.appendBankQRCode(receipt);
                    }
                } else {
                    StringBuilder result = new StringBuilder();
                    // Counts every variable segment on the line, whether or not it had a value.
                    int emptyCount = 0;
                    boolean empty = false;

                    for (Segment segment : templateResult.getSegments()) {
                        if (segment instanceof TextSegment) {
                            result.append(((TextSegment) segment).getText());
                        } else if (segment instanceof VariableSegment) {
                            VariableSegment variableSegment = (VariableSegment) segment;
                            TemplateVariable templateVariable = variableSegment.getTemplateVariable();
                            String variableValue = getVariableValue(templateVariable, receipt, addDuplicated);
                            if (variableValue == null) {
                                empty = true;
                                variableValue = "";
                            }
                            // A missing value is still padded to the segment length, so columns to
                            // its right stay aligned.
                            result.append(formatVariableValue(variableValue, variableSegment));
                            emptyCount++;
                        }
                    }

                    // The line is skipped only when it has exactly one variable and that variable
                    // had no value. "Note: {note}" with no note is dropped, but a line with two
                    // variables where one is null is printed with a blank.
                    if (!empty || emptyCount != 1) {
                        if (templateResult.getLineType() == LineType.centerLarge) {
                            // Trimmed so that padding from the segments does not shift the centred
                            // text. The text is printed at size S2.
                            paper.append(new CenterCommand(new TextCommand(result.toString().trim() + "\n", false, FontSize.S2)));
                        } else {
                            // Bold lines print in bold, large lines at size S2, and all others at
                            // normal size without bold.
                            paper.append(new TextCommand(result.toString() + "\n",
                                    templateResult.getLineType() == LineType.bold,
                                    templateResult.getLineType() == LineType.large ? FontSize.S2 : FontSize.NORMAL));
                        }
                    }
                }
            } catch (TemplateParserException e) {
                // Reports the 1-based line number together with the parser's message.
                paper.appendText("Cannot parse template, line [" + count + "]: " + e.getMessage());
                return false;
            }
            count++;
        }

        return true;
    }

    /**
     * Builds one formatted string per item for each of five parallel columns, sizes each column to
     * its longest entry, then writes either one row per item or a name line followed by a figures
     * line.
     */
    private void generateItems(StringBuilder sb, List<ReceiptItem> items, boolean singleLine) {
        List<String> quantityArr = new ArrayList<>();
        List<String> priceArr = new ArrayList<>();
        List<String> nameArr = new ArrayList<>();
        List<String> basePriceArr = new ArrayList<>();
        List<String> taxArr = new ArrayList<>();

        for (ReceiptItem ri : items) {
            // A missing quantity or price becomes an empty string. If every item lacks it, that
            // column's width is 0 and the column is left out.
            quantityArr.add(ri.getQuantity() != null ? formatNumber(ri.getQuantity()) : "");
            priceArr.add(ri.getItemPrice() != null ? formatAmount(ri.getItemPrice()) : "");
            String itemName = ri.getName() != null ? ri.getName() : "";
            if (ri.getNote() != null &&
                    !ri.getNote().isEmpty()) {
                // A non-empty item note is attached to the name in brackets, e.g. "Coffee[no
                // sugar]".
                itemName += "[" + ri.getNote() + "]";
            }
            nameArr.add(itemName);
            basePriceArr.add(formatAmount(ri.getBasePrice()));
            // The percent is shown only when the company tax for this item is included in the
            // price.
            Tax tax = settings.getCompany().getTax(ri.getTaxId());
            String taxString = "";
            if (ri.getTaxPercent() != null && tax.getTaxType() == TaxType.INCLUDED_IN_PRICE) {
                BigDecimal taxPercent = ri.getTaxPercent().multiply(HUNDRED);
                taxString = formatNumber(taxPercent) + "%";
            }
            // An exempt item always shows "Tax Exempt", overriding any percent text set above.
            if (ri.getTaxType() == TaxType.TAX_EXEMPT) {
                taxString = "Tax Exempt";
            }
            taxArr.add(taxString);
        }

        // find max column width
        int qWidth = findMax(quantityArr);
        int priceWidth = findMax(priceArr);
        int basePriceWidth = findMax(basePriceArr);
        int maxTaxWidth = findMax(taxArr);
        // remove small spaces
        int maxNameWidth = this.width - qWidth - priceWidth - basePriceWidth - maxTaxWidth - 4;
        int nameWidth = findMax(nameArr);
        // A single-line layout is used only when it was requested and the longest name fits the
        // space that is left.
        if (maxNameWidth >= nameWidth && singleLine) {
            // generate single line, if only short item name
            for (int i = 0; i < items.size(); i++) {
                if (qWidth > 0) {
                    // Empty columns are skipped, because a format such as "%0s" would be read as
                    // the 0 flag with no width and throw.
                    sb.append(String.format("%" + qWidth + "s", quantityArr.get(i)));
                }
                sb.append("x");
                if (priceWidth > 0) {
                    sb.append(String.format("%" + priceWidth + "s", priceArr.get(i)));
                }
                sb.append(" ");
                if (nameWidth > 0) {
                    // Names are left-aligned and padded to the longest name. The numeric columns
                    // are right-aligned.
                    sb.append(String.format("%-" + nameWidth + "s", cutText(nameArr.get(i), nameWidth)));
                }
                sb.append(" ");
                if (basePriceWidth > 0) {
                    sb.append(String.format("%" + basePriceWidth + "s", basePriceArr.get(i)));
                }
                sb.append(" ");
                if (maxTaxWidth > 0) {
                    sb.append(String.format("%" + maxTaxWidth + "s", taxArr.get(i)));
                }

                sb.append("\n");
            }
        } else {
            // Two-line layout: the full name on its own line, then quantity x price, base price
            // and tax.
            for (int i = 0; i < items.size(); i++) {
                // Separates items with a blank line, since every item already ends with a newline.
                if (i != 0) {
                    sb.append("\n");
                }
                sb.append(nameArr.get(i)).append("\n");
                if (qWidth > 0) {
                    sb.append(String.format("%" + qWidth + "s", quantityArr.get(i)));
                }
                sb.append("x");
                if (priceWidth > 0) {
                    sb.append(String.format("%" + priceWidth + "s", priceArr.get(i)));
                }
                sb.append(" ");
                if (basePriceWidth > 0) {
                    sb.append(String.format("%" + basePriceWidth + "s", basePriceArr.get(i)));
                }
                sb.append(" ");
                if (maxTaxWidth > 0) {
                    sb.append(String.format("%" + maxTaxWidth + "s", taxArr.get(i)));
                }
                sb.append("\n");
            }

        }
    }

    /**
     * Writes one row per distinct included-in-price tax: the percent, then the summed price to
     * pay, price without tax and tax value.
     */
    private void generateTaxSummaryVAT(StringBuilder sb, List<ReceiptItem> items) {
        // generate taxes summary
        Company company = PosApplication.get().getSettingsStorage().getCompany();

        // Keyed by tax id, so several items sharing one tax produce a single row.
        HashMap<TaxId, Tax> uniqueTaxMap = new HashMap<>();

        for (ReceiptItem ri : items) {
            Tax tax = company.getTax(ri.getTaxId());
            if (tax.getTaxType() == TaxType.INCLUDED_IN_PRICE) {
                uniqueTaxMap.put(ri.getTaxId(), tax);
            }
        }

        List<Tax> uniqueTaxList = new ArrayList<>(uniqueTaxMap.values());
        // Highest percent first.
        Collections.sort(uniqueTaxList, (t1, t2) -> t2.getPercent().compareTo(t1.getPercent()));
        List<String> taxHeaders = new ArrayList<>();
        List<String> taxTotals = new ArrayList<>();
        List<String> taxNetTotals = new ArrayList<>();
        List<String> taxTaxTotals = new ArrayList<>();

        for (Tax tax : uniqueTaxList) {
            BigDecimal sumPriceToPay = BigDecimal.ZERO;
            BigDecimal sumPriceWithoutTax = BigDecimal.ZERO;
            BigDecimal sumTaxValue = BigDecimal.ZERO;
            BigDecimal taxPercent = null;

            for (ReceiptItem ri : items) {
                if (ri.getTaxId().equals(tax.getTaxId())) {
                    sumPriceToPay = sumPriceToPay.add(ri.getPriceToPay());
                    sumPriceWithoutTax = sumPriceWithoutTax.add(ri.getPriceWithoutTax());
                    sumTaxValue = sumTaxValue.add(ri.getTaxValue());
                    // The row header uses the percent of the last item found with this tax.
                    taxPercent = ri.getTaxPercent();
                }
            }

            // Fraction to percent: 0.21 becomes "21%".
            taxHeaders.add(formatNumber(taxPercent.multiply(new BigDecimal("100"))) + "%");
            taxTotals.add(formatAmount(sumPriceToPay));
            taxNetTotals.add(formatAmount(sumPriceWithoutTax));
            taxTaxTotals.add(formatAmount(sumTaxValue));
        }

        // find max column width
        int headerWidth = findMax(taxHeaders);
        int totalWidth = findMax(taxTotals);
        int netWidth = findMax(taxNetTotals);
        int taxWidth = findMax(taxTaxTotals);

        for (int i = 0; i < taxHeaders.size(); i++) {
            if (headerWidth > 0) {
                // The header is left-aligned; the three amount columns that follow are
                // right-aligned to their widest entry.
                sb.append(String.format("%-" + headerWidth + "s", taxHeaders.get(i)));
            }
            sb.append(" ");
            if (totalWidth > 0) {
                sb.append(String.format("%" + totalWidth + "s", taxTotals.get(i)));
            }
            sb.append(" ");
            if (netWidth > 0) {
                sb.append(String.format("%" + netWidth + "s", taxNetTotals.get(i)));
            }
            sb.append(" ");
            if (taxWidth > 0) {
                sb.append(String.format("%" + taxWidth + "s", taxTaxTotals.get(i)));
            }
            sb.append("\n");
        }
    }

    private void generateTaxSummarySalesTax(StringBuilder sb, Receipt receipt, List<ReceiptItem> items) {
        // sales taxes
        TaxGeneratorHelper taxHelper = new TaxGeneratorHelper();
        List<TaxGeneratorHelper.TaxLine> taxes = taxHelper.processSalesTaxLines(items);

        // Nothing is appended when no item carries an added-to-price or constant tax.
        if (taxes.size() > 0) {
            List<String> taxesNames = new ArrayList<>();
            List<String> taxesValues = new ArrayList<>();

            for (TaxGeneratorHelper.TaxLine tax : taxes) {
                taxesNames.add(tax.getTaxTitle() + ":");
                taxesValues.add(formatAmount(tax.getTotalTax()));
            }

            // find max column width
            int colMax1 = findMax(taxesNames);
            int colMax2 = findMax(taxesValues);

            for (int i = 0; i < taxesNames.size(); i++) {
                if (colMax1 > 0) {
                    // The label column with its colon is left-aligned, and the amounts are
                    // right-aligned to the widest amount.
                    sb.append(String.format("%-" + colMax1 + "s", taxesNames.get(i)));
                }
                sb.append(" ");
                if (colMax2 > 0) {
                    sb.append(String.format("%" + colMax2 + "s", taxesValues.get(i)));
                }
                sb.append("\n");
            }
        }
    }

    /**
     * Returns 0 for an empty list, which makes the callers leave that column out.
     */
    private int findMax(List<String> stringList) {
        int max = 0;
        for (String current : stringList) {
            if (current.length() > max) {
                max = current.length();
            }
        }
        return max;
    }

    private String cutText(String text, int maxWidth) {
        // Keeps the first maxWidth characters.
        if (text.length() > maxWidth) {
            return text.substring(0, maxWidth);
        }
        return text;
    }

    /**
     * Amounts and plain numbers are formatted by the current country's print rules.
     */
    private String formatAmount(BigDecimal amount) {
        return CountryService.getInstance().findCountry().formatPrintAmount(amount);
    }

    private String formatNumber(BigDecimal amount) {
        return CountryService.getInstance().findCountry().formatPrintNumber(amount);
    }

}
