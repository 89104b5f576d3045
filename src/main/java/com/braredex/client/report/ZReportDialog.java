/*
 * Shows a dialog that cannot be cancelled, with Print and Share buttons that run caller-supplied
 * Runnables and a Continue button that closes it. As with create's dismiss-and-replace, only the
 * latest instance is kept in a static field. Callbacks must be set before a button is pressed,
 * since a null one is skipped.
 */
package com.braredex.client.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;

/**
 * Dialog that lets the user print or share the Z report.
 */
public class ZReportDialog extends DialogFragment {

    /**
     * Unlike TestUserDialog, this static is never cleared on destroy, so it keeps the last
     * instance.
     */
    private static ZReportDialog justOneDialog;

    private Runnable onPrint;
    private Runnable onShare;

    public static ZReportDialog create() {
        if (justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
        justOneDialog = new ZReportDialog();
        return justOneDialog;
    }

    public void setOnPrint(Runnable onPrint) {
        this.onPrint = onPrint;
    }

    public void setOnShare(Runnable onShare) {
        this.onShare = onShare;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_report_z, container);

        // Back press and outside touches cannot close it, so Continue is the only way to close it.
        setCancelable(false);

        // Neither Print nor Share closes the dialog, so both can be used in turn.
        Button cont = view.findViewById(R.id.printReport);
        cont.setOnClickListener(v -> {
            if (onPrint != null) {
                onPrint.run();
            }
        });

        Button back = view.findViewById(R.id.shareReport);
        back.setOnClickListener(v -> {
            if (onShare != null) {
                onShare.run();
            }
        });

        cont = view.findViewById(R.id.cont);
        cont.setOnClickListener(v -> {
            dismiss();
        });

        return view;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "zreport_dialog");
    }

}
