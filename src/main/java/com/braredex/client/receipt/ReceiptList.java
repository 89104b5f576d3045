/*
 * Serializable holder for a list of receipt items; it stores and returns the given list itself,
 * without copying.
 */
package com.braredex.client.receipt;

import com.braredex.client.receipt.model.ReceiptItem;

import java.io.Serializable;
import java.util.List;

public class ReceiptList implements Serializable {

   public List<ReceiptItem> getReceiptLists() {
      return receiptLists;
   }
   List<ReceiptItem> receiptLists;


   public ReceiptList(List<ReceiptItem> receiptLists){
      this.receiptLists = receiptLists;
   }
}
