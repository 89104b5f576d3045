/*
 * Drives a Sunmi printer through the printerx SDK to print receipts and open the cash drawer. init
 * asks the SDK for the default printer, which arrives later through a listener and is stored in a
 * volatile field; until it arrives, print and openDrawer do nothing. print passes a Paper's
 * commands through PrintUtil.shrinkTextCommands and walks the result. For each command,
 * printCommand either sends ESC bytes or prints a styled text line, recursing into wrapper
 * commands. One TextStyle is shared across the whole print job and is reset after each text line.
 */
package com.braredex.client.sunmi;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.braredex.client.print.PrintBytes;
import com.braredex.client.print.PrintUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.print.paper.command.BitmapCommand;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.Command;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.ModernCommand;
import com.braredex.client.print.paper.command.PrinterDescription;
import com.braredex.client.print.paper.command.SeparatorCommand;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.settings.print.PrintStorage;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.PrintResult;
import com.sunmi.printerx.style.TextStyle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class SunmiPrinter implements SunmiPrinterInterface {
  /**
   * Written by the SDK listener callback and read by print and openDrawer; null means no default
   * printer has been delivered yet.
   */
  private volatile PrinterSdk.Printer printer = null;

  @Override
  public void init(Context applicationContext) {
    // Only requests a printer while none is stored, so several calls made before the callback
    // fires can each issue a request.
    if (printer == null) {
      try {
        PrinterSdk.getInstance().getPrinter(applicationContext, new PrinterSdk.PrinterListen() {
          @Override
          public void onDefPrinter(PrinterSdk.Printer printer) {
            SunmiPrinter.this.setPrinter(printer);
          }

          @Override
          public void onPrinters(List<PrinterSdk.Printer> list) {
          }
        });
      } catch (SdkException e) {
        // An SDK setup failure is shown to the user and leaves printer null.
        Toast.makeText(applicationContext, "Cannot init sunmi printer " + e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void setPrinter(PrinterSdk.Printer printer) {
    this.printer = printer;
  }

  @Override
  public void openDrawer() {
    try {
      if (printer != null) {
        // The drawer's result code and message are ignored.
        printer.cashDrawerApi().open(new PrintResult() {
          @Override
          public void onResult(int code, String msg) throws RemoteException {

          }
        });
      }
    } catch (Exception e) {
      Log.e("sunmi", "Cannot print", e);
    }
  }

  @Override
  public void print(Paper paper, Context applicationContext) {
    try {
      TextStyle style = TextStyle.getStyle();
      if (printer != null) {
        List<Command> commands = PrintUtil.shrinkTextCommands(paper.getCommands());
        // An exception from any command ends the loop; the catch below logs it and the remaining
        // commands are not printed.
        for (Command command : commands) {
          printCommand(command, applicationContext, style);
        }

      }
    } catch (Exception e) {
      Log.e("sunmi", "Cannot print", e);
    }
  }

  private void printCommand(Command command, Context applicationContext, TextStyle style) throws SdkException, IOException {
    // The type checks are independent ifs, not else-ifs, so a command matching several types would
    // be handled by each branch in turn.
    if (command instanceof BitmapCommand) {
      try (ByteArrayOutputStream printBytes = new ByteArrayOutputStream()) {
        // The bitmap is rendered into ESC/POS bytes in memory and sent as one raw command.
        command.generatePOSBytes(new PrinterDescription(ReceiptPresentment.modern, "UTF-8", false, false), printBytes, applicationContext);
        printer.commandApi().sendEscCommand(printBytes.toByteArray());
      }
    }

    if (command instanceof CenterCommand) {
      printer.commandApi().sendEscCommand(PrintBytes.generateCenter());
      Command centeredCommand = ((CenterCommand) command).getCommand();
      printCommand(centeredCommand,applicationContext, style);
      // Sends the left-alignment bytes after the wrapped command so that later commands are not
      // centered.
      printer.commandApi().sendEscCommand(PrintBytes.generateLeft());
    }


    if (command instanceof ModernCommand) {
      Command printCommand = ((ModernCommand) command).getCommand();
      printCommand(printCommand, applicationContext, style);
    }
    if (command instanceof SeparatorCommand) {
      // Example: a stored width of 80 gives 64 dashes and a width of 32 gives 32; a width of zero
      // or less gives an empty line.
      int width = PrintStorage.getInstance(applicationContext).getCharactersWidth();
      int smallW = Math.min(width, 64);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < smallW; i++) {
        sb.append("-");
      }
      // Routed back through printCommand so the dashes get the TextCommand handling at normal
      // size, not bold.
      TextCommand separatorLine = new TextCommand(sb.toString(), false, FontSize.NORMAL);
      printCommand(separatorLine, applicationContext, style);
    }
    if (command instanceof TextCommand) {
      TextCommand cmd = (TextCommand) command;
      if (cmd.isBold()) {
        style.enableBold(true);
      }
      // S2 maps to size 32 and S3 to 40; any other size keeps the size already in the style, which
      // is 24 after any earlier text line.
      if (cmd.getFontSize() == FontSize.S2) {
        style.setTextSize(32);
      }
      if (cmd.getFontSize() == FontSize.S3) {
        style.setTextSize(40);
      }
      printer.lineApi().printText(cmd.getText(), style);
      // Resets the shared style so bold or a larger size does not carry into the next line.
      style.setTextSize(24);
      style.enableBold(false);
    }
  }

}
