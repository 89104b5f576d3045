/*
 * Repairs receipts in which some items carry no tax. isInvalidReceipt detects them, and fixReceipt
 * gives every such item one chosen tax, recomputes the total and reports the repair to the server.
 * selectTax prefers the highest-rate usable tax already on the receipt's own items, else the
 * highest-rate usable, non-deleted company tax.
 */
package com.braredex.client.receipt;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FixInvalidReceipt {

   /**
    * A null item list counts as valid; a single item with a null tax id makes the receipt invalid.
    */
   public static boolean isInvalidReceipt(Receipt receipt) {
      final List<ReceiptItem> items = receipt.getItems();
      if (items != null) {
         for (var item : items) {
            if (item.getTaxId() == null) {
               return true;
            }
         }
      }

      return false;
   }
   /**
    * Only a strictly higher rate replaces the current pick, so ties keep the first tax met, and a
    * null percent ranks as 0. Example: items taxed 9.5% and 20% plus one untaxed item give 20%.
    */
   private static Tax selectTax(Receipt receipt, Company company) {
      Tax selected = null;

      for (var item : receipt.getItems()) {
         if (item.getTaxId() == null) {
            continue;
         }
         var tax = company.getTax(item.getTaxId());
         if (!isUsable(tax)) {
            continue;
         }
         if (selected == null || percent(tax).compareTo(percent(selected)) > 0) {
            selected = tax;
         }
      }
      if (selected != null) {
         return selected;
      }

      // Fallback when no item has a usable tax; this pass also skips deleted taxes.
      for (var tax : company.getTaxes()) {
         if (isUsable(tax) && !tax.isDeleted() && (selected == null || percent(tax).compareTo(percent(selected)) > 0)) {
            selected = tax;
         }
      }
      return selected;
   }
   /**
    * Null, multiple, constant and exempt taxes are never chosen.
    */
   private static boolean isUsable(Tax tax) {
      if (tax == null) {
         return false;
      }
      return tax.getTaxType() != TaxType.MULTIPLE
          && tax.getTaxType() != TaxType.CONSTANT
          && tax.getTaxType() != TaxType.TAX_EXEMPT;
   }

   private static BigDecimal percent(Tax tax) {
      if (tax.getPercent() != null) {
         return tax.getPercent();
      }
      return BigDecimal.ZERO;
   }

   /**
    * Returns the receipt unchanged when the company has no taxes or none is usable. The item list
    * must be non-null here, unlike in isInvalidReceipt; item order is kept and already taxed items
    * pass through as they are.
    */
   public static Receipt fixReceipt(Receipt receipt) {
      Company company = PosApplication.get().getSettingsStorage().getCompany();
      if (company == null || company.getTaxes() == null || company.getTaxes().isEmpty()) {
         return receipt;
      }
      var tax = selectTax(receipt, company);
      if (tax == null) {
         return receipt;
      }
      final List<ReceiptItem> items = new ArrayList<>();
      int count = 0;
      for (var item : receipt.getItems()) {
         if (item.getTaxId() == null) {
            items.add(item.updateTax(tax));
            count++;
            continue;
         }
         items.add(item);
      }

      // The total is recomputed from the new items with the receipt's payment type, so the amount
      // may change; the log records old and new.
      var total = ReceiptFactory.calculateTotal(receipt.getPaymentType(), items);

      logRepair(receipt, tax, count, total);

      return receipt.updateReceiptList(items, total);
   }
   /**
    * Any exception while building or sending the report is swallowed, so a failing log call does
    * not stop fixReceipt returning the repaired receipt.
    */
   private static void logRepair(Receipt receipt, Tax tax, int count, BigDecimal total) {
      try {
         final String taxName = tax.getName();
         final String taxType = tax.getTaxType().toStorage();
         final String taxValue = String.valueOf(tax.getPercent());
         final String oldAmount = String.valueOf(receipt.getAmount());
         final String newAmount = String.valueOf(total);
         final String receiptData = receipt.toString();

         final var settingsStorage = PosApplication.get().getSettingsStorage();
         final var apiKey = settingsStorage.getApiKey();
         PosApplication.get().getConnectorService().logError(apiKey,
                 "fixInvalidReceipt",
             "invalid receipt fixed" +
             ", items without tax: " + count +
             "\nused tax: " + taxName + " " + taxType + " " + taxValue +
             "\namount: " + oldAmount + " -> " + newAmount
             + "\n" + receiptData,
                 null);
      } catch (Exception ignore) {
      }
   }
}
