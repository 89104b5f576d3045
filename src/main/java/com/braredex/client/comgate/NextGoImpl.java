/*
 * Prints receipts on the device printer through the vendor device engine. init prepares the
 * printer and loads a monospace font from the app assets. print passes the paper's commands
 * through PrintUtil.shrinkTextCommands, appends each one to the printer through printCommand, then
 * starts printing. Errors are never rethrown: init shows a toast and print only logs.
 */
package com.braredex.client.comgate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import com.braredex.client.print.PrintUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.BitmapCommand;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.Command;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.ModernCommand;
import com.braredex.client.print.paper.command.SeparatorCommand;
import com.braredex.client.print.paper.command.TextCommand;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.Printer;

import java.util.List;

public class NextGoImpl implements NextGoInterface {
    @Override
    public void init(Context ctx) {
        try {
            Printer printer = APIProxy.getDeviceEngine(ctx).getPrinter();
            printer.initPrinter();
            printer.setTypeface(Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), "fonts/RobotoMono-Regular.ttf"));
        } catch (Throwable e) {
            Toast.makeText(ctx, "Cannot init printer", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void print(Paper paper, Context ctx) {
        try {
            Printer printer = APIProxy.getDeviceEngine(ctx).getPrinter();

            List<Command> commands = PrintUtil.shrinkTextCommands(paper.getCommands());

            for (Command command : commands) {
                // Top-level commands start left-aligned, and only a CenterCommand changes the
                // alignment of what it wraps.
                printCommand(command, ctx, printer, AlignEnum.LEFT);
            }

            // The result callback is empty, so any result it reports is ignored.
            printer.startPrint(true, ret -> {
            });
        } catch (Throwable e) {
            // We cannot print
            Log.e("nextgo", "Cannot print", e);
        }
    }

    /**
     * The checks are separate ifs rather than else-ifs, and wrapper commands recurse with their
     * inner command and the chosen alignment.
     */
    private void printCommand(Command command, Context ctx, Printer printer, AlignEnum align) {
        if (command instanceof BitmapCommand) {
            Bitmap b = ((BitmapCommand) command).loadBitmap(ctx);
            // Images are always centered, whatever alignment was passed in.
            printer.appendImage(b, AlignEnum.CENTER);
        }
        if (command instanceof CenterCommand) {
            Command subCommand = ((CenterCommand) command).getCommand();
            printCommand(subCommand, ctx, printer, AlignEnum.CENTER);
        }
        if (command instanceof ModernCommand) {
            Command subCommand = ((ModernCommand) command).getCommand();
            // ModernCommand passes its inner command through with the alignment unchanged.
            printCommand(subCommand, ctx, printer, align);
        }
        if (command instanceof SeparatorCommand) {
            StringBuilder builder = new StringBuilder();
            // A separator is printed as a line of 29 dashes at normal size, not bold.
            for (int i = 0; i < 29; i++) {
                builder.append("-");
            }
            printCommand(new TextCommand(builder.toString(), false, FontSize.NORMAL), ctx, printer, align);
        }
        if (command instanceof TextCommand) {
            TextCommand textCommand = (TextCommand) command;
            // Any size other than NORMAL prints at 32, and NORMAL prints at 20.
            int fontSize = textCommand.getFontSize() != FontSize.NORMAL ? 32 : 20;
            printer.appendPrnStr(textCommand.getText(), fontSize, align, textCommand.isBold());
        }
    }
}
