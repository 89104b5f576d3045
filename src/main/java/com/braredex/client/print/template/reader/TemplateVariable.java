/*
 * Names a placeholder may use; a placeholder resolves only when its trimmed text equals a constant
 * name exactly, case and underscores included.
 */
package com.braredex.client.print.template.reader;

public enum TemplateVariable {

   date,
   date_time,
   time,
   title,
   header,
   footer,
   footer_generated,
   number,
   cash_register,
   items,
   itemsSL,
   taxes,
   rounding,
   total,
   subtotal,
   tax_value,
   payment_type,
   payment_type_details,
   cash_received,
   cash_returned,
   bank_account,
   download_info,
   card_transaction,
   validity_info,
   customer,
   merchant,
   user,
   note,
   bill_name,
   bill_num,
   duplicated_info,
   loyalty_info,
   fiscal_info,
   ;

   /**
    * Turns valueOf's exception for an unknown name into null, the value parseLine checks for.
    */
   public static TemplateVariable parse(String txt) {

      try {
         return TemplateVariable.valueOf(txt);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   /**
    * Every name followed by one space, trailing space included, for use in error messages.
    */
   public static String getAll() {
      StringBuilder sb = new StringBuilder();

      for (TemplateVariable variable : TemplateVariable.values()) {

         sb.append(variable.name());
         sb.append(" ");
      }

      return sb.toString();
   }
}
