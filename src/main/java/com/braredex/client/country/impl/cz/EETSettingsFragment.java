/*
 * Shows the EET status screen. It inflates the layout, reads the company settings and the server's
 * fiscal start time, and picks one of three status messages with a matching icon. It then reveals
 * the premise id when one is set and wires a button that opens the office EET settings page. All
 * values are read once, while the view is created.
 */
package com.braredex.client.country.impl.cz;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.country.CountryService;

import org.threeten.bp.LocalDateTime;

public class EETSettingsFragment extends Fragment {

    /**
     * Parsed once when the class loads; showStatus uses each value for both the icon tint and the
     * text color.
     */
    private static final int COLOR_ERROR = Color.parseColor("#D50000");
    private static final int COLOR_OK = Color.parseColor("#64DD17");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_eet_settings, container, false);

        ImageView eetStatusIcon = view.findViewById(R.id.eetStatusIcon);
        TextView eetStatusText = view.findViewById(R.id.eetStatusText);
        Button eetSettingsButton = view.findViewById(R.id.eetSettingsButton);

        LocalDateTime fiscalFrom = ServerConfiguration.getInstance().getServerConf().getFiscalFrom();
        // The date is formatted by the active country's print-date rule. When the server sends no
        // start time, the string is empty and the success message ends without a date.
        String fiscalFromDate = fiscalFrom != null ? CountryService.getInstance().findCountry().formatPrintDate(fiscalFrom.toLocalDate()) : "";

        Company company = PosApplication.get().getSettingsStorage().getCompany();
        // The order of checks matters: a fiscal mode other than cz shows an error even when a
        // premise id exists, and the missing premise id is checked only in cz mode.
        if (company.getServerFiscalMode() != FiscalMode.cz) {
            showStatus(eetStatusIcon, eetStatusText, R.drawable.ic_baseline_cancel_24, "EET není nastaveno.", COLOR_ERROR);
        } else if (company.getEetPremiseId() == null) {
            showStatus(eetStatusIcon, eetStatusText, R.drawable.ic_warning, "EET není kompletně nastaveno. Je nutné nastavit evidenční jednotku.", COLOR_ERROR);
        } else {
            showStatus(eetStatusIcon, eetStatusText, R.drawable.ic_baseline_check_24, "EET je v pořádku nastaveno. Pokladna bude automaticky evidovat EET od " + fiscalFromDate, COLOR_OK);
        }

        // The premise row is made visible whenever an id is set, whatever status branch was taken
        // above.
        Integer eetId = company.getEetPremiseId();
        if (eetId != null) {
            TextView eetId2 = view.findViewById(R.id.eetPremiseIdText);
            eetId2.setText(String.valueOf(eetId));
            View eetLayout = view.findViewById(R.id.eetPremiseLayout);
            eetLayout.setVisibility(View.VISIBLE);
        }

        // getActivity is evaluated when the button is clicked, not when the view is created.
        eetSettingsButton.setOnClickListener(v -> Util.goToOffice(getActivity(), Util.Page.eetSettings));

        return view;
    }

    /**
     * One color drives both the icon tint and the text, so the icon and the message always match.
     */
    private static void showStatus(ImageView eetStatusIcon, TextView eetStatusText, int icon, String text, int color) {
        eetStatusIcon.setImageResource(icon);
        ImageViewCompat.setImageTintList(eetStatusIcon, ColorStateList.valueOf(color));
        eetStatusText.setText(text);
        eetStatusText.setTextColor(color);
    }

}
