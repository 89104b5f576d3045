/*
 * Starts the nexo card flow for a receipt by starting BackgroundThreadForegroundService with type
 * nexo and the receipt id.
 */
package com.braredex.client.sunmi.nexo;

import android.content.Context;

import com.braredex.client.foreground.BackgroundThreadForegroundService;
import com.braredex.client.receipt.model.ReceiptId;

public class NexoCard {

  public static void goNexo(Context context, ReceiptId receiptId) {
    BackgroundThreadForegroundService.startService(context, BackgroundThreadForegroundService.Type.nexo, receiptId);
  }
}
