/*
 * Routes a receipt to the right output. print picks the presentment and builds a
 * PrinterDescription from print storage, pads the paper with blank lines, then hands it to the
 * first matching backend. That is the fiscal client in one fiscal mode, otherwise an
 * edition-specific printer, and for the remaining editions the stored printer type: Bluetooth, USB
 * or network raw bytes, or HTML through the system print dialog. openDrawer is routed in a similar
 * way, and warmUpPrinter sends an init sequence over Bluetooth. The class is a lazily created
 * singleton holding the first context passed in.
 */
package com.braredex.client.print;

import android.content.Context;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.comgate.NextGoFactory;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.icod.IcodFactory;
import com.braredex.client.mypos.MyPosFactory;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.print.paper.command.PrinterDescription;
import com.braredex.client.pt7003.Pt7003Factory;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.fiscal.skFiscal.SkFiscalClient;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.print.PrintType;
import com.braredex.client.sunmi.SunmiFactory;
import com.braredex.client.teyasdk.TeyaSdkClient;

import java.io.UnsupportedEncodingException;

public class GeneralPrint {

    private Context context;
    private static GeneralPrint instance;

    public static GeneralPrint getInstance(Context context) {
        if (instance == null) {
            instance = new GeneralPrint(context);
        }
        return instance;
    }

    private GeneralPrint(Context context) {
        this.context = context;
    }

    /**
     * The template setting or the receipt QR code forces the modern presentment, whatever the
     * stored one is.
     */
    public void print(Paper paper) {
        PrintStorage ps = PrintStorage.getInstance(context);
        ReceiptPresentment presentment = ps.getReceiptPresentment();
        if (PosApplication.get().getSettingsStorage().isEnableReceiptTemplate()
                || PrintStorage.getInstance(context).isPrintReceiptQRCode()) {
            presentment = ReceiptPresentment.modern;
        }
        PrinterDescription printerDescription = new PrinterDescription(presentment, ps.getEncoding(), ps.isStripAccents(), ps.isCutPaper());
        // The blank lines are appended before routing, so every backend gets the extra feed; the
        // optional setting adds four more.
        paper.appendText("\n\n\n");
        if (ps.isAddEmptyLines()) {
            paper.appendText("\n\n\n\n");
        }

        // Branch order matters: the fiscal mode check wins over the edition checks, and each
        // matched backend returns so later ones are skipped.
        if (Fiscal.getFiscalMode() == FiscalMode.skLocalNine) {
            SkFiscalClient.getInstance().print(context, paper);
            return;
        }
        if (Edition.getEdition() == Edition.MYPOS) {
            MyPosFactory.getMyPos().print(context, paper);
            return;
        }
        // These editions get three more blank lines. When the drawer is set to open on print, it
        // opens before the paper is printed.
        if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
            paper.appendText("\n\n\n");
            if (ps.getOpenDrawer() == CashDrawerOpenType.print) {
                SunmiFactory.getSunmiPrinter().openDrawer();
            }
            SunmiFactory.getSunmiPrinter().print(paper, context);
            return;
        }
        if (Edition.getEdition() == Edition.ICOD) {
            IcodFactory.getIcodPrinter().print(paper, context);
            return;
        }
        if (Edition.getEdition() == Edition.COMGATE) {
            NextGoFactory.getInstance().print(paper, context);
            return;
        }

        if (Edition.getEdition() == Edition.TEYA) {
            TeyaSdkClient.getInstance().printPaper(context, paper);
            return;
        }

        // This path ignores the stored printer settings. It uses basic presentment and UTF-8, with
        // no accent stripping, no cut, empty prefix and suffix, no drawer and no bitmap. The bytes
        // are then decoded back into a string for the text-only interface.
        if (Edition.getEdition() == Edition.PT7003) {
            PrinterDescription printerDescriptionBasic = new PrinterDescription(ReceiptPresentment.basic, "UTF-8", false, false);
            byte[] commands = PrintBytes.paperToBytes(context, paper, printerDescriptionBasic, "", "", false, false, false);
            String data = null;
            // UTF-8 is used for plain print. Create string to be able to print
            try {
                data = new String(commands, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this exception cannot occur in practice; it is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            Pt7003Factory.getInterface().print(context, data);
            return;
        }

        if (Edition.getEdition() == Edition.ELCOM) {
            // Same conversion as the branch above, but the string goes to the application's own
            // print service.
            PrinterDescription printerDescriptionBasic = new PrinterDescription(ReceiptPresentment.basic, "UTF-8", false, false);
            byte[] commands = PrintBytes.paperToBytes(context, paper, printerDescriptionBasic, "", "", false, false, false);
            String data = null;
            // UTF-8 is used for plain print. Create string to be able to print
            try {
                data = new String(commands, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            PosApplication.get().getElcomPrint().print(data);
            return;
        }

        // All three byte-based types render with the same stored options: prefix and suffix escape
        // codes, cut, drawer open on print, and bitmap mode. SYSTEM renders HTML instead and
        // ignores those options, and a type not listed prints nothing.
        PrintType pt = ps.getPrintType();
        switch (pt) {
            case BLUETOOTH:
                byte[] commands = PrintBytes.paperToBytes(context, paper, printerDescription, ps.getEscCodesPrefix(), ps.getEscCodesSuffix(), ps.isCutPaper(), ps.getOpenDrawer() == CashDrawerOpenType.print, ps.isBitmapPrint());
                BTPrint.getInstance(context).print(commands);
                break;
            case USB:
                byte[] commandsUsb = PrintBytes.paperToBytes(context, paper, printerDescription, ps.getEscCodesPrefix(), ps.getEscCodesSuffix(), ps.isCutPaper(), ps.getOpenDrawer() == CashDrawerOpenType.print, ps.isBitmapPrint());
                UsbPrint.getInstance(context).print(commandsUsb);
                break;
            case NETWORK:
                byte[] commandsNetwork = PrintBytes.paperToBytes(context, paper, printerDescription, ps.getEscCodesPrefix(), ps.getEscCodesSuffix(), ps.isCutPaper(), ps.getOpenDrawer() == CashDrawerOpenType.print, ps.isBitmapPrint());
                NetworkPrint.getInstance(context).print(commandsNetwork);
                break;
            case SYSTEM:
                StringBuilder sb = new StringBuilder();
                paper.generateHtml(sb, context);
                AndroidPrint.print(context, sb.toString());
                break;
        }
    }

    public void warmUpPrinter() {
        // Only the standard edition warms up, only over Bluetooth, and any error is not shown to
        // the user.
        if (Edition.getEdition() != Edition.STANDARD) {
            return;
        }
        if (PrintStorage.getInstance(context).isWarmUpPrinter()) {
            // print something to warm up the printer
            BTPrint.getInstance(context).print(PrintBytes.init(), false);
        }
    }

    public void openDrawer() {
        // The fiscal mode and the two editions open the drawer through their own APIs. Otherwise
        // the drawer command bytes go through the configured transport, and the SYSTEM type sends
        // nothing.
        if (Fiscal.getFiscalMode() == FiscalMode.skLocalNine) {
            SkFiscalClient.getInstance().drawerOpening(context);
            return;
        }
        if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
            SunmiFactory.getSunmiPrinter().openDrawer();
            return;
        }
        PrintType pt = PrintStorage.getInstance(context).getPrintType();
        byte[] commands = PrintBytes.openDrawer();
        switch (pt) {
            case BLUETOOTH:
                BTPrint.getInstance(context).print(commands);
                break;
            case USB:
                UsbPrint.getInstance(context).print(commands);
                break;
            case NETWORK:
                NetworkPrint.getInstance(context).print(commands);
                break;
        }
    }


}
