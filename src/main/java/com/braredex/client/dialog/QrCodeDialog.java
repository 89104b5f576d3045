/*
 * Downloads the payment QR code image for a receipt and shows it, with a progress bar until the
 * request answers. The receipt id goes into the arguments as a string and is parsed back in
 * onCreateView. A result shows either the decoded bitmap or a message (the returned error text, or
 * a default when that is empty), plus an optional note. The failure callback shows a toast and
 * dismisses the dialog. The static latest-instance field is handled as in the other dialogs.
 */
package com.braredex.client.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.receipt.model.ReceiptId;

public class QrCodeDialog extends DialogFragment {
    private static QrCodeDialog justOneDialog = null;

    Button buttonOk;
    ImageView qrCode;
    ProgressBar progressBar;
    TextView noQrCodeInfo;
    TextView noteText;

    public static QrCodeDialog create(ReceiptId receiptId) {
        if(justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            }
            catch(Exception e) {

            }
        }

        justOneDialog = new QrCodeDialog();

        Bundle b = new Bundle();
        // The id is kept in its string form and turned back into a ReceiptId with fromString when
        // the view is built.
        b.putString("receiptId", receiptId.getId().toString());
        justOneDialog.setArguments(b);

        return justOneDialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "qr_dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_qr_dialog, container);

        buttonOk =  v.findViewById(R.id.buttonOk);
        qrCode = v.findViewById(R.id.qrCode);
        progressBar = v.findViewById(R.id.progressBar);
        noQrCodeInfo = v.findViewById(R.id.noQrCodeInfo);
        noteText = v.findViewById(R.id.note);

        buttonOk.setOnClickListener(v1 -> {
            justOneDialog = null;
            this.dismiss();
        });

        String uuid = getArguments().getString("receiptId");
        ReceiptId receiptId = ReceiptId.fromString(uuid);

        // Until a callback arrives, only the progress bar is visible.
        progressBar.setVisibility(View.VISIBLE);
        qrCode.setVisibility(View.GONE);
        noQrCodeInfo.setVisibility(View.GONE);
        noteText.setVisibility(View.GONE);

        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        PosApplication.get().getConnectorService().downloadPaymentQRCode(apiKey, receiptId, (imageBytes, note, error)-> {
            if(imageBytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                qrCode.setImageBitmap(bitmap);
                qrCode.setVisibility(View.VISIBLE);
            }
            else {
                noQrCodeInfo.setVisibility(View.VISIBLE);

                // An empty error text falls back to the default no-QR-code message.
                if(!error.isEmpty()) {
                    noQrCodeInfo.setText(error);
                }
                else {
                    noQrCodeInfo.setText(R.string.no_qr_code_available);
                }
            }

            // The note is shown whether or not an image arrived.
            if(note != null && !note.isEmpty()) {
                noteText.setText(note);
                noteText.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);
        }, (err)-> {
            progressBar.setVisibility(View.GONE);

            // getContext is null once the fragment is detached, so in that case the toast is
            // skipped.
            Context cont = getContext();

            if(cont != null) {
                Toast.makeText(cont, err, Toast.LENGTH_SHORT).show();
            }

            justOneDialog = null;
            this.dismiss();
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }
}
