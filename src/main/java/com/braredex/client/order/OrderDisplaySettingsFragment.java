/*
 * Edits the order display settings: onCreateView copies each stored value from the application's
 * SettingsStorage into switches, radio buttons and a text field. save writes them back and then
 * calls SettingsSender.sendSettingsToServer. Saving happens on every pause and also before the
 * start button opens the order display. refreshVisible shows only the options that apply to the
 * chosen display type, and it runs again whenever a radio button or the hide-old-orders switch
 * changes. The eight color filter switches map to bits 1 through 128 of one stored mask.
 */
package com.braredex.client.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;

/**
 * The widget fields are bound in onCreateView and read by save and refreshVisible, so those two
 * can only work once the view has been created.
 */
public class OrderDisplaySettingsFragment extends Fragment {
    SwitchCompat orderAutoPrint;
    SwitchCompat orderShowActive;
    SwitchCompat orderShowFinished;
    SwitchCompat orderOrderDesc;
    SwitchCompat orderSound;
    SwitchCompat orderHideOldOrders;
    LinearLayout orderHideOldOrdersMinutesLayout;
    EditText orderHideOldOrdersMinutes;
    SwitchCompat orderHideDeleteButton;
    RadioButton radioButtonStaff;
    RadioButton radioButtonStaffGrouped;
    RadioButton radioButtonCustomer;
    RadioButton radioButtonPickupQR;
    LinearLayout colorSelection;
    /**
     * Each orderFilterN switch stands for bit 2^(N-1) of the stored color mask, so orderFilter1 is
     * 1 and orderFilter8 is 128.
     */
    SwitchCompat orderFilter1;
    SwitchCompat orderFilter2;
    SwitchCompat orderFilter3;
    SwitchCompat orderFilter4;
    SwitchCompat orderFilter5;
    SwitchCompat orderFilter6;
    SwitchCompat orderFilter7;
    SwitchCompat orderFilter8;
    Button startOrderDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_display_settings, container, false);

        orderAutoPrint = view.findViewById(R.id.orderAutoPrint);
        orderShowActive = view.findViewById(R.id.orderShowActive);
        orderShowFinished = view.findViewById(R.id.orderShowFinished);
        orderOrderDesc = view.findViewById(R.id.orderOrderDesc);
        orderSound = view.findViewById(R.id.orderSound);
        orderHideOldOrders = view.findViewById(R.id.orderHideOldOrders);
        orderHideOldOrdersMinutesLayout = view.findViewById(R.id.orderHideOldOrdersMinutesLayout);
        orderHideOldOrdersMinutes = view.findViewById(R.id.orderHideOldOrdersMinutes);
        orderHideDeleteButton = view.findViewById(R.id.orderHideDeleteButton);
        radioButtonStaff = view.findViewById(R.id.radioButtonStaff);
        radioButtonStaffGrouped = view.findViewById(R.id.radioButtonStaffGrouped);
        radioButtonCustomer = view.findViewById(R.id.radioButtonCustomer);
        radioButtonPickupQR = view.findViewById(R.id.radioButtonPickupQR);
        colorSelection = view.findViewById(R.id.colorSelection);
        orderFilter1 = view.findViewById(R.id.orderFilter1);
        orderFilter2 = view.findViewById(R.id.orderFilter2);
        orderFilter3 = view.findViewById(R.id.orderFilter3);
        orderFilter4 = view.findViewById(R.id.orderFilter4);
        orderFilter5 = view.findViewById(R.id.orderFilter5);
        orderFilter6 = view.findViewById(R.id.orderFilter6);
        orderFilter7 = view.findViewById(R.id.orderFilter7);
        orderFilter8 = view.findViewById(R.id.orderFilter8);
        startOrderDisplay = view.findViewById(R.id.startOrderDisplay);

        // Widgets are filled before any change listener is attached below, so these setChecked
        // calls do not trigger refreshVisible. One explicit call at the end sets the first
        // visibility.
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        orderAutoPrint.setChecked(settingsStorage.isOrderAutoPrint());
        orderShowActive.setChecked(settingsStorage.isShowActiveOrders());
        orderShowFinished.setChecked(settingsStorage.isShowFinishedOrders());
        orderOrderDesc.setChecked(settingsStorage.isOrderDesc());
        orderSound.setChecked(settingsStorage.isOrderSound());
        orderHideOldOrders.setChecked(settingsStorage.isHideOldOrders());
        orderHideOldOrdersMinutes.setText(String.valueOf(settingsStorage.getHideOldOrdersMinutes()));
        orderHideDeleteButton.setChecked(settingsStorage.isOrderHideDeleteButton());

        // All four radio buttons are cleared first, so exactly one is checked afterwards whatever
        // state the inflated layout gave them.
        radioButtonStaff.setChecked(false);
        radioButtonStaffGrouped.setChecked(false);
        radioButtonCustomer.setChecked(false);
        radioButtonPickupQR.setChecked(false);

        // Any other type, including customer or a null value, selects the customer button.
        if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staff)
            radioButtonStaff.setChecked(true);
        else if (settingsStorage.getOrderDisplayType() == OrderDisplayType.staffGrouped)
            radioButtonStaffGrouped.setChecked(true);
        else if (settingsStorage.getOrderDisplayType() == OrderDisplayType.pickupQR)
            radioButtonPickupQR.setChecked(true);
        else
            radioButtonCustomer.setChecked(true);

        // Decodes the mask bit by bit. For example, a stored value of 5 (binary 101) checks
        // orderFilter1 (5 & 1 = 1) and orderFilter3 (5 & 4 = 4) and leaves the other six off.
        orderFilter1.setChecked((settingsStorage.getOrderFilterColors() & 1) > 0);
        orderFilter2.setChecked((settingsStorage.getOrderFilterColors() & 2) > 0);
        orderFilter3.setChecked((settingsStorage.getOrderFilterColors() & 4) > 0);
        orderFilter4.setChecked((settingsStorage.getOrderFilterColors() & 8) > 0);
        orderFilter5.setChecked((settingsStorage.getOrderFilterColors() & 16) > 0);
        orderFilter6.setChecked((settingsStorage.getOrderFilterColors() & 32) > 0);
        orderFilter7.setChecked((settingsStorage.getOrderFilterColors() & 64) > 0);
        orderFilter8.setChecked((settingsStorage.getOrderFilterColors() & 128) > 0);

        // Saves first so the order display reads the values just chosen, then navigates with
        // showSettingsMenu set to false. Without an attached activity the values are still saved,
        // but no navigation happens.
        startOrderDisplay.setOnClickListener(v -> {
            save();

            if (getActivity() != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("showSettingsMenu", false);
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.orderDisplayFragment, bundle);
            }
        });
        // An arguments bundle that lacks showActivateButton hides the button too, because
        // Bundle.getBoolean returns false for a missing key. With no arguments at all, the button
        // stays visible.
        if(getArguments() != null && !getArguments().getBoolean("showActivateButton")) {
            startOrderDisplay.setVisibility(View.GONE);
        }


        // Each radio button gets its own listener because checking one changes which options
        // apply. The hide-old-orders switch affects only the minutes field.
        radioButtonStaff.setOnCheckedChangeListener(((buttonView, isChecked) -> refreshVisible()));
        radioButtonCustomer.setOnCheckedChangeListener(((buttonView, isChecked) -> refreshVisible()));
        radioButtonStaffGrouped.setOnCheckedChangeListener(((buttonView, isChecked) -> refreshVisible()));
        radioButtonPickupQR.setOnCheckedChangeListener(((buttonView, isChecked) -> refreshVisible()));
        orderHideOldOrders.setOnCheckedChangeListener(((buttonView, isChecked) -> refreshVisible()));

        refreshVisible();

        return view;
    }

    /**
     * Saving on pause keeps the edits however the screen is left; no path discards them.
     */
    @Override
    public void onPause() {
        super.onPause();
        save();
    }

    /**
     * Copies the current widget state into SettingsStorage and then sends it with
     * SettingsSender.sendSettingsToServer. Options hidden by refreshVisible are saved as well,
     * because hiding a switch does not change its checked state.
     */
    private void save() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        settingsStorage.setOrderAutoPrint(orderAutoPrint.isChecked());
        settingsStorage.setShowActiveOrders(orderShowActive.isChecked());
        settingsStorage.setShowFinishedOrders(orderShowFinished.isChecked());
        settingsStorage.setOrderDesc(orderOrderDesc.isChecked());
        settingsStorage.setOrderSound(orderSound.isChecked());
        settingsStorage.setHideOldOrders(orderHideOldOrders.isChecked());
        // Whitespace is trimmed before parsing, so " 15 " stores 15. Empty, non-numeric,
        // out-of-range or non-positive text such as "0" leaves the previously stored minutes
        // unchanged and raises no error.
        try {
            int minutes = Integer.parseInt(orderHideOldOrdersMinutes.getText().toString().trim());
            if (minutes > 0)
                settingsStorage.setHideOldOrdersMinutes(minutes);
        } catch (NumberFormatException ignored) {}
        settingsStorage.setOrderHideDeleteButton(orderHideDeleteButton.isChecked());

        // The four checks are independent. If more than one button were checked, the later
        // assignment in this order would win. If none is checked, the stored type stays as it was.
        if (radioButtonStaff.isChecked())
            settingsStorage.setOrderDisplayType(OrderDisplayType.staff);

        if (radioButtonCustomer.isChecked())
            settingsStorage.setOrderDisplayType(OrderDisplayType.customer);

        if (radioButtonStaffGrouped.isChecked())
            settingsStorage.setOrderDisplayType(OrderDisplayType.staffGrouped);

        if (radioButtonPickupQR.isChecked())
            settingsStorage.setOrderDisplayType(OrderDisplayType.pickupQR);

        // each color filter switch is one bit of the stored mask
        long colors = 0;
        // Adding distinct powers of two sets distinct bits. With filters 1 and 3 on, the mask is 1
        // + 4 = 5, which onCreateView decodes back to the same two switches.
        if (orderFilter1.isChecked()) colors += 1;
        if (orderFilter2.isChecked()) colors += 2;
        if (orderFilter3.isChecked()) colors += 4;
        if (orderFilter4.isChecked()) colors += 8;
        if (orderFilter5.isChecked()) colors += 16;
        if (orderFilter6.isChecked()) colors += 32;
        if (orderFilter7.isChecked()) colors += 64;
        if (orderFilter8.isChecked()) colors += 128;
        settingsStorage.setOrderFilterColors(colors);

        // Runs on every save, including each onPause, so it is called even when nothing changed.
        SettingsSender.sendSettingsToServer();
    }

    /**
     * Staff and staffGrouped show every option; pickupQR shows auto print, sound and colors;
     * customer shows only hide-old-orders and colors. If no radio button is checked, all
     * visibilities are left as they were.
     */
    private void refreshVisible() {
        if (radioButtonStaff.isChecked() || radioButtonStaffGrouped.isChecked()) {
            orderAutoPrint.setVisibility(View.VISIBLE);
            orderShowActive.setVisibility(View.VISIBLE);
            orderShowFinished.setVisibility(View.VISIBLE);
            orderOrderDesc.setVisibility(View.VISIBLE);
            orderSound.setVisibility(View.VISIBLE);
            orderHideDeleteButton.setVisibility(View.VISIBLE);
            orderHideOldOrders.setVisibility(View.VISIBLE);
            colorSelection.setVisibility(View.VISIBLE);
        } else if (radioButtonPickupQR.isChecked()) {
            orderAutoPrint.setVisibility(View.VISIBLE);
            orderShowActive.setVisibility(View.GONE);
            orderShowFinished.setVisibility(View.GONE);
            orderOrderDesc.setVisibility(View.GONE);
            orderSound.setVisibility(View.VISIBLE);
            orderHideDeleteButton.setVisibility(View.GONE);
            orderHideOldOrders.setVisibility(View.GONE);
            colorSelection.setVisibility(View.VISIBLE);
        } else if (radioButtonCustomer.isChecked()) {
            orderAutoPrint.setVisibility(View.GONE);
            orderShowActive.setVisibility(View.GONE);
            orderShowFinished.setVisibility(View.GONE);
            orderOrderDesc.setVisibility(View.GONE);
            orderSound.setVisibility(View.GONE);
            orderHideDeleteButton.setVisibility(View.GONE);
            orderHideOldOrders.setVisibility(View.VISIBLE);
            colorSelection.setVisibility(View.VISIBLE);
        }

        // The minutes field needs both conditions. In pickupQR mode the switch is gone, so the
        // field stays hidden even if the switch is still checked.
        if (orderHideOldOrders.getVisibility() == View.VISIBLE && orderHideOldOrders.isChecked()) {
            orderHideOldOrdersMinutesLayout.setVisibility(View.VISIBLE);
        } else
            orderHideOldOrdersMinutesLayout.setVisibility(View.GONE);
    }
}
