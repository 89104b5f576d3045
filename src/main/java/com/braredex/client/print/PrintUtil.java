/*
 * Small helpers for the printing flow. increasePrintCount records that a receipt was printed and
 * triggers the follow-up work in storage, fiscal handling and sending. shrinkTextCommands merges
 * runs of plain text commands so fewer commands reach the printer. formatWords wraps text into
 * lines no longer than a character limit, except for words that are longer on their own.
 */
package com.braredex.client.print;

import android.content.Context;

import com.braredex.client.PosApplication;
import com.braredex.client.print.paper.command.Command;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.storage.ReceiptStorage;

import java.util.ArrayList;
import java.util.List;

public class PrintUtil {


    public static void increasePrintCount(ReceiptId id, Context context) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        // The new count is the stored count plus one, and that same value is both saved and passed
        // to Fiscal.whenPrinted.
        int printNum = receiptStorage.getReceiptById(id).getPrintNum()+1;
        receiptStorage.updateReceiptPrintNum(id, printNum);

        Fiscal.whenPrinted(context, id, printNum);

        // After the stored update, listeners are told to refresh receipt lists, then background
        // sending is queued.
        receiptStorage.sendRefreshReceiptsBroadcast();
        ReceiptSender.enqueueWork(context);
    }


    public static List<Command> shrinkTextCommands(List<Command> orig) {
        List<Command> result = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();

        for (Command command : orig) {
            // Only text commands that are normal size and not bold join the current run; these
            // produce identical output when concatenated.
            if (command instanceof TextCommand && (((TextCommand)command).getFontSize() == FontSize.NORMAL) && !((TextCommand)command).isBold()){
                stringBuilder.append(((TextCommand)command).getText());
            } else {
                // Any other command ends the run: the collected text is emitted first, so command
                // order is kept. Example: [text "a", text "b", bold "c", text "d"] becomes [text
                // "ab", bold "c", text "d"].
                if (stringBuilder.length() > 0){
                    result.add(new TextCommand(stringBuilder.toString(), false, FontSize.NORMAL));
                    stringBuilder = new StringBuilder();
                }

                result.add(command);
            }
        }

        // A run still open at the end of the list is emitted here, so trailing plain text is not
        // lost.
        if (stringBuilder.length() > 0){
            result.add(new TextCommand(stringBuilder.toString(), false, FontSize.NORMAL));
        }

        return result;
    }

    public static List<String> formatWords(String text, int maxChars) {
            // Splitting on single spaces means consecutive spaces produce empty tokens, and these
            // are kept as words.
            String[] split = text.split(" ");
        List<String> result = new ArrayList<>();

            String tmpStr;

            if (split.length > 0) {
                tmpStr = split[0];

                for (int j = 1; j < split.length; j++) {

                    String newString = tmpStr + " " + split[j];

                    // The line wraps greedily, only when adding the next word would exceed
                    // maxChars. For "aa bb cc" with maxChars 5 the result is "aa bb" (exactly 5 is
                    // allowed), then "cc". A word longer than maxChars sits alone on an overlong
                    // line.
                    if (newString.length() > maxChars) {

                        result.add(tmpStr);

                        tmpStr = split[j];

                    } else {
                        tmpStr +=" " + split[j];
                    }
                }
                result.add(tmpStr);

            }
            return result;
    }
}
