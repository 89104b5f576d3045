/*
 * Builds a loyalty card layout and either prints it or turns it into a PNG that is offered to a
 * share chooser. generatePaper is the one layout both paths use, so changing it changes the
 * printed and the shared card alike. Sharing is asynchronous: nothing happens until
 * HtmlToImageUtil calls back with a file or null.
 */
package com.braredex.client.customer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.braredex.client.R;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.TextCommand;

import java.io.File;

public class LoyaltyCard {

    /**
     * Appends in order a centered bold header, the logo, a QR code holding customerCode, the bold
     * customer name, a blank line, a centered footer and a final blank line, which is the order
     * the card is laid out.
     */
    private static Paper generatePaper(Context context, String customerCode, String customerName) {
        Paper paper = Paper.create();

        // Centered header
        TextCommand headerText = new TextCommand(context.getResources().getString(R.string.loyalty_card) + "\n", true, FontSize.NORMAL);
        paper.append(new CenterCommand(headerText));

        // Logo
        paper.appendLogo(true);

        // QR code with the customer code
        paper.appendQRCode(customerCode);

        TextCommand customerNameText = new TextCommand(customerName + "\n", true, FontSize.NORMAL);
        paper.append(customerNameText);

        paper.appendText("\n");

        // Powered by section
        TextCommand poweredBy = new TextCommand("Powered by Elementary POS", false, FontSize.NORMAL);
        paper.append(new CenterCommand(poweredBy));

        paper.appendText("\n");

        return paper;
    }

    public static void printLoyaltyCard(Context context, String customerCode, String customerName) {
        Paper paper = generatePaper(context, customerCode, customerName);
        GeneralPrint printer = GeneralPrint.getInstance(context);
        printer.print(paper);
    }

    /**
     * The Paper is written out as HTML so it can be drawn into a bitmap instead of being sent to a
     * printer.
     */
    public static void shareLoyaltyCard(Context context, String customerCode, String customerName, String customerEmail) {
        Paper paper = generatePaper(context, customerCode, customerName);
        StringBuilder htmlBuilder = new StringBuilder();
        paper.generateHtml(htmlBuilder, context);

        HtmlToImageUtil.convertDynamicHtmlToImage(context, htmlBuilder.toString(), fileToShare -> {
            // A null file means the bitmap could not be written, so a toast is shown instead of an
            // empty share.
            if (fileToShare != null) {
                // Use FileProvider to share the image
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileToShare);

                // Create the intent to share the image
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");

                // The recipient is filled in only for a non-empty address, so a blank email field
                // leaves it open in the chosen app.
                if (customerEmail != null && !customerEmail.isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{customerEmail});
                }
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.loyalty_card));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_loyalty_card_body));
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Without the read grant the receiving app could not open the FileProvider content
                // URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Let the user pick the app to share with
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via)));
            } else {
                Toast.makeText(context, context.getString(R.string.cannot_generate_loyalty_card), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
