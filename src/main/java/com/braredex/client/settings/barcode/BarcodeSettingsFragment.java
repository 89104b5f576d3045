/*
 * Shows the barcode scanner settings screen. onCreateView loads the stored input types, scanner
 * source, weight detection mode and custom weight positions into switches, radio buttons and text
 * fields, and its listeners show or enable dependent controls as the user toggles them. The fields
 * hold the state read at view creation and changed by those listeners. The save handler reads the
 * fields and radio buttons, writes each setting to storage, sends the settings to the server and
 * relaunches the app. onResume fills the device spinner asynchronously with the other devices from
 * the connector service, so the remote source can only be chosen once that list has arrived.
 */
package com.braredex.client.settings.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.barcode.WeightBarcodeDetector;
import com.braredex.client.connector.info.device.Device;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.DeviceId;

import java.util.ArrayList;
import java.util.List;

public class BarcodeSettingsFragment extends Fragment {

	/**
	 * Filled in onResume with the other devices; the save handler reads its selection as the
	 * remote barcode source.
	 */
	Spinner spinnerDevices;

	/**
	 * These flags mirror the enabled input types. Only barcodeScannerChecked can change on this
	 * screen; the other two are carried through to the save so their stored values are kept.
	 */
	boolean selectorChecked = false;
	boolean calculatorChecked = false;
	boolean barcodeScannerChecked = false;
	/**
	 * Tracks the custom weight switch; it is reloaded from storage each time the view is created.
	 */
	boolean customWeightChecked = false;
	/**
	 * The stored scanner source, used only to pick the initial radio button. The save handler
	 * computes its own local value.
	 */
	SettingsStorage.BarcodeType barcodeType = null;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_barcode_settings, container, false);

		SwitchCompat switchBarcodeEnable = view.findViewById(R.id.switchEnableBarcode);

		Button saveButton = view.findViewById(R.id.save);

		RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
		RadioButton radioButtonCamera = view.findViewById(R.id.radioButtonCamera);
		RadioButton radioButtonExternal = view.findViewById(R.id.radioButtonExternal);
		RadioButton radioButtonExternalDirect = view.findViewById(R.id.radioButtonExternalDirect);
		RadioButton radioButtonRemote = view.findViewById(R.id.radioButtonRemote);
		RadioButton radioButtonSerialPort = view.findViewById(R.id.radioButtonSerialPort);

		RadioGroup radioGroupWeight = view.findViewById(R.id.radioGroupWeight);
		TextView textViewWeightUseTitle = view.findViewById(R.id.barcodeWeightTitle);
		RadioButton radioButtonNoWeight = view.findViewById(R.id.radioButtonNoWeight);
		RadioButton radioButtonWeight = view.findViewById(R.id.radioButtonWeight);
		RadioButton radioButtonWeight1000 = view.findViewById(R.id.radioButtonWeight1000);
		RadioButton radioButtonWeight100 = view.findViewById(R.id.radioButtonWeight100);
		RadioButton radioButtonWeight10 = view.findViewById(R.id.radioButtonWeight10);

		SwitchCompat switchCustomWeight = view.findViewById(R.id.switchCustomWeightSettings);

		LinearLayout customWeightSettings = view.findViewById(R.id.customWeightSettings);

		TextView customCodePosition = view.findViewById(R.id.customCodePosition);
		TextView customWeightPosition = view.findViewById(R.id.customWeightPosition);

		TextView selectDeviceTitle = view.findViewById(R.id.selectDeviceTitle);
		spinnerDevices = view.findViewById(R.id.spinnerDevices);

		barcodeType = PosApplication.get().getSettingsStorage().getBarcodeScannerType();
		// The flags are reset before scanning the stored list, so a type missing from it counts as
		// off even when this instance creates its view again.
		selectorChecked = false;
		calculatorChecked = false;
		barcodeScannerChecked = false;
		customWeightChecked = false;
		// Each stored input type turns its flag on; a duplicate entry just sets the same flag
		// again.
		for(InputType inputType : PosApplication.get().getSettingsStorage().getInputTypes()){
			switch(inputType){
				case items: selectorChecked = true; break;
				case barcode: barcodeScannerChecked = true; break;
				case calculator: calculatorChecked = true; break;
			}
		}

		// The position fields are filled even while the custom switch is off, so their text is
		// still validated at save time.
		customWeightChecked = PosApplication.get().getSettingsStorage().getBarcodeWeightCustom();
		switchCustomWeight.setChecked(customWeightChecked);
		customCodePosition.setText(PosApplication.get().getSettingsStorage().getCustomCodePosition());
		customWeightPosition.setText(PosApplication.get().getSettingsStorage().getCustomWeightPosition());

		// The device picker starts hidden and is shown only when the remote source is checked.
		selectDeviceTitle.setVisibility(View.GONE);
		spinnerDevices.setVisibility(View.GONE);

		// One source radio button is checked to match the stored type. A null or unmatched type
		// leaves none checked, and the save then falls back to external.
		if(barcodeType == SettingsStorage.BarcodeType.external){

			radioButtonCamera.setChecked(false);
			radioButtonRemote.setChecked(false);
			radioButtonExternal.setChecked(true);
			radioButtonExternalDirect.setChecked(false);
			radioButtonSerialPort.setChecked(false);
		}
		else if(barcodeType == SettingsStorage.BarcodeType.camera){
			radioButtonCamera.setChecked(true);
			radioButtonRemote.setChecked(false);
			radioButtonExternal.setChecked(false);
			radioButtonExternalDirect.setChecked(false);
			radioButtonSerialPort.setChecked(false);
		}
		else if(barcodeType == SettingsStorage.BarcodeType.externalDirect){
			radioButtonCamera.setChecked(false);
			radioButtonRemote.setChecked(false);
			radioButtonExternal.setChecked(false);
			radioButtonExternalDirect.setChecked(true);
			radioButtonSerialPort.setChecked(false);
		}
		else if(barcodeType == SettingsStorage.BarcodeType.serialPort){
			radioButtonCamera.setChecked(false);
			radioButtonRemote.setChecked(false);
			radioButtonExternal.setChecked(false);
			radioButtonExternalDirect.setChecked(false);
			radioButtonSerialPort.setChecked(true);
		}
		else if(barcodeType == SettingsStorage.BarcodeType.wsRemote){
			radioButtonCamera.setChecked(false);
			radioButtonRemote.setChecked(true);
			radioButtonExternal.setChecked(false);
			radioButtonExternalDirect.setChecked(false);
			radioButtonSerialPort.setChecked(false);
			selectDeviceTitle.setVisibility(View.VISIBLE);
			spinnerDevices.setVisibility(View.VISIBLE);
		}

		// Any non-remote choice hides the device picker. The chosen source itself is read from the
		// buttons only when saving.
		radioButtonCamera.setOnClickListener(v -> {
			selectDeviceTitle.setVisibility(View.GONE);
			spinnerDevices.setVisibility(View.GONE);
		});

		radioButtonExternal.setOnClickListener(v -> {
			selectDeviceTitle.setVisibility(View.GONE);
			spinnerDevices.setVisibility(View.GONE);
		});
		radioButtonSerialPort.setOnClickListener(v -> {
			selectDeviceTitle.setVisibility(View.GONE);
			spinnerDevices.setVisibility(View.GONE);
		});
		radioButtonExternalDirect.setOnClickListener(v -> {
			selectDeviceTitle.setVisibility(View.GONE);
			spinnerDevices.setVisibility(View.GONE);
		});

		radioButtonRemote.setOnClickListener(v -> {
			selectDeviceTitle.setVisibility(View.VISIBLE);
			spinnerDevices.setVisibility(View.VISIBLE);
		});

		// While barcode input is off the source choices are disabled, but their checked state is
		// kept and still saved.
		radioButtonCamera.setEnabled(barcodeScannerChecked);
		radioButtonExternal.setEnabled(barcodeScannerChecked);
		radioButtonSerialPort.setEnabled(barcodeScannerChecked);
		radioButtonRemote.setEnabled(barcodeScannerChecked);
		radioButtonExternalDirect.setEnabled(barcodeScannerChecked);

		// Weight options are visible only while barcode input is on. Hidden controls keep their
		// values and are saved anyway.
		textViewWeightUseTitle.setVisibility(View.GONE);
		radioGroupWeight.setVisibility(View.GONE);
		switchCustomWeight.setVisibility(View.GONE);
		if(barcodeScannerChecked){
			textViewWeightUseTitle.setVisibility(View.VISIBLE);
			switchCustomWeight.setVisibility(View.VISIBLE);
			radioGroupWeight.setVisibility(View.VISIBLE);
		}

		switchBarcodeEnable.setChecked(barcodeScannerChecked);
		// Toggling barcode input updates the flag the save handler reads and reapplies the same
		// enable and visibility rules as the initial setup. The device picker reappears only if
		// remote was already checked.
		switchBarcodeEnable.setOnClickListener(v -> {
			barcodeScannerChecked = ((SwitchCompat)v).isChecked();
			radioButtonCamera.setEnabled(barcodeScannerChecked);
			radioButtonExternal.setEnabled(barcodeScannerChecked);
			radioButtonSerialPort.setEnabled(barcodeScannerChecked);
			radioButtonRemote.setEnabled(barcodeScannerChecked);
			radioButtonExternalDirect.setEnabled(barcodeScannerChecked);

			selectDeviceTitle.setVisibility(View.GONE);
			spinnerDevices.setVisibility(View.GONE);
			if(barcodeScannerChecked && radioButtonRemote.isChecked()) {
				selectDeviceTitle.setVisibility(View.VISIBLE);
				spinnerDevices.setVisibility(View.VISIBLE);
			}

			textViewWeightUseTitle.setVisibility(View.GONE);
			radioGroupWeight.setVisibility(View.GONE);
			switchCustomWeight.setVisibility(View.GONE);
			if(barcodeScannerChecked) {
				textViewWeightUseTitle.setVisibility(View.VISIBLE);
				radioGroupWeight.setVisibility(View.VISIBLE);
				switchCustomWeight.setVisibility(View.VISIBLE);
			}
		});

		SettingsStorage.BarcodeWeightType weightDetectionType = PosApplication.get().getSettingsStorage().getBarcodeWeightDetectionType();
		// Weight detection uses the same one-checked pattern. An unmatched stored value leaves no
		// button checked, which the save turns into none.
		if(weightDetectionType == SettingsStorage.BarcodeWeightType.none){
			radioButtonNoWeight.setChecked(true);
			radioButtonWeight.setChecked(false);
			radioButtonWeight1000.setChecked(false);
			radioButtonWeight100.setChecked(false);
			radioButtonWeight10.setChecked(false);
		}
		else if(weightDetectionType == SettingsStorage.BarcodeWeightType.weight){
			radioButtonNoWeight.setChecked(false);
			radioButtonWeight.setChecked(true);
			radioButtonWeight1000.setChecked(false);
			radioButtonWeight100.setChecked(false);
			radioButtonWeight10.setChecked(false);
		}
		else if(weightDetectionType == SettingsStorage.BarcodeWeightType.weight1000){
			radioButtonNoWeight.setChecked(false);
			radioButtonWeight.setChecked(false);
			radioButtonWeight1000.setChecked(true);
			radioButtonWeight100.setChecked(false);
			radioButtonWeight10.setChecked(false);
		}
		else if(weightDetectionType == SettingsStorage.BarcodeWeightType.weight100){
			radioButtonNoWeight.setChecked(false);
			radioButtonWeight.setChecked(false);
			radioButtonWeight1000.setChecked(false);
			radioButtonWeight100.setChecked(true);
			radioButtonWeight10.setChecked(false);
		}
		else if(weightDetectionType == SettingsStorage.BarcodeWeightType.weight10){
			radioButtonNoWeight.setChecked(false);
			radioButtonWeight.setChecked(false);
			radioButtonWeight1000.setChecked(false);
			radioButtonWeight100.setChecked(false);
			radioButtonWeight10.setChecked(true);
		}

		// Builds the input type list in the fixed order items, barcode, calculator. If every type
		// is off, the handler returns before storing anything, so this save never writes an empty
		// list.
		saveButton.setOnClickListener(v -> {
			List<InputType> inputTypeList = new ArrayList<>();
			if(selectorChecked){
				inputTypeList.add(InputType.items);
			}
			if(barcodeScannerChecked){
				inputTypeList.add(InputType.barcode);
			}
			if(calculatorChecked){
				inputTypeList.add(InputType.calculator);
			}
			if(inputTypeList.isEmpty()){
				return;
			}

			PosApplication.get().getSettingsStorage().storeInputValue(inputTypeList);

			SettingsStorage.BarcodeType barcodeType = SettingsStorage.BarcodeType.external;
			barcodeType = radioButtonExternal.isChecked()?SettingsStorage.BarcodeType.external:barcodeType;
			barcodeType = radioButtonSerialPort.isChecked()?SettingsStorage.BarcodeType.serialPort:barcodeType;
			barcodeType = radioButtonExternalDirect.isChecked()?SettingsStorage.BarcodeType.externalDirect:barcodeType;
			barcodeType = radioButtonCamera.isChecked()?SettingsStorage.BarcodeType.camera:barcodeType;
			barcodeType = radioButtonRemote.isChecked()?SettingsStorage.BarcodeType.wsRemote:barcodeType;
			PosApplication.get().getSettingsStorage().setBarcodeScannerType(barcodeType);


			// The weight type defaults to none when no weight button is checked; otherwise the
			// last checked button in this order wins.
			SettingsStorage.BarcodeWeightType weightType = SettingsStorage.BarcodeWeightType.none;
			weightType = radioButtonWeight.isChecked()?SettingsStorage.BarcodeWeightType.weight:weightType;
			weightType = radioButtonWeight1000.isChecked()?SettingsStorage.BarcodeWeightType.weight1000:weightType;
			weightType = radioButtonWeight100.isChecked()?SettingsStorage.BarcodeWeightType.weight100:weightType;
			weightType = radioButtonWeight10.isChecked()?SettingsStorage.BarcodeWeightType.weight10:weightType;
			PosApplication.get().getSettingsStorage().setBarcodeWeightDetectionType(weightType);

			// The spinner holds the Device items set in onResume. Before that list arrives, or
			// when it is empty, nothing is selected and the stored source id stays unchanged.
			Device barcodeDevice = (Device) spinnerDevices.getSelectedItem();
			if(barcodeDevice != null){
				PosApplication.get().getSettingsStorage().setBarcodeSourceDeviceId(barcodeDevice.getDeviceId());
			}

			// The custom flag is stored even if the positions below are then rejected.
			PosApplication.get().getSettingsStorage().setBarcodeWeightCustom(customWeightChecked);
			String codePsition = customCodePosition.getText().toString();
			String weightPosition = customWeightPosition.getText().toString();

			// Both position strings are checked with parseCustomSettings, even when the custom
			// switch is off. Validation runs after the earlier settings were written, so a null
			// result stops only the remaining steps: storing positions, clearing the map, sending
			// and relaunching.
			if(WeightBarcodeDetector.parseCustomSettings(codePsition) == null ||
				WeightBarcodeDetector.parseCustomSettings(weightPosition) == null){
				Toast.makeText(getContext(), "Invalid custom barcode position", Toast.LENGTH_SHORT).show();
				return;
			}

			PosApplication.get().getSettingsStorage().setCustomCodePosition(codePsition);
			PosApplication.get().getSettingsStorage().setCustomWeightPosition(weightPosition);

			// Clears the company's barcode map before the new settings are sent to the server and
			// the app is relaunched.
			PosApplication.get().getSettingsStorage().getCompany().clearBarcodeMap();
			SettingsSender.sendSettingsToServer();
			// restart the app so the new barcode settings take effect
			Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
			// CLEAR_TOP and CLEAR_TASK start the launch activity in a fresh task and discard the
			// current screens, so the app comes back up reading the newly stored settings.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		});

		// The custom position panel follows the switch state loaded from storage. The listener
		// below keeps the panel in step and updates the flag the save handler stores.
		customWeightSettings.setVisibility(View.GONE);
		if(customWeightChecked){
			customWeightSettings.setVisibility(View.VISIBLE);
		}
		switchCustomWeight.setOnClickListener(v -> {
			customWeightChecked = ((SwitchCompat)v).isChecked();
			customWeightSettings.setVisibility(View.GONE);
			if(customWeightChecked){
				customWeightSettings.setVisibility(View.VISIBLE);
			}
		});

		return view;
	}

	/**
	 * Reloads the device list on every resume, so the spinner shows the devices the connector
	 * service currently returns.
	 */
	@Override
	public void onResume() {
		super.onResume();

		String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
		DeviceId selectedBarcodeSourceDeviceId = PosApplication.get().getSettingsStorage().getBarcodeSourceDeviceId();
		DeviceId selfId = PosApplication.get().getSettingsStorage().getDeviceId();
		PosApplication.get().getConnectorService().getDevices(apiKey, deviceInfos -> {
			// The callback can arrive after the fragment is detached. With no context there is no
			// adapter to build, so it returns.
			if(getContext() == null)
				return;

			// list other devices only, remembering the position of the selected source
			ArrayList<Device> allowedDeviceInfos = new ArrayList<>();
			// selectedIndex is a position in the filtered list, not in deviceInfos, because
			// counter advances only for kept devices. For example, [self, A, B] with B stored
			// gives allowed [A, B] and index 1.
			Integer selectedIndex = null;
			int counter = 0;
			for(Device deviceInfo : deviceInfos){
				// This device is skipped, so it never appears as a choice for its own barcode
				// source.
				if(deviceInfo.getDeviceId().equals(selfId))
					continue;

				allowedDeviceInfos.add(deviceInfo);

				if(selectedBarcodeSourceDeviceId != null &&
						selectedBarcodeSourceDeviceId.equals(deviceInfo.getDeviceId()))
					selectedIndex = counter;
				counter++;
			}
			ArrayAdapter<Device> adapter = new ArrayAdapter<>(getContext(),
					android.R.layout.simple_spinner_dropdown_item,
					allowedDeviceInfos);
			spinnerDevices.setAdapter(adapter);
			// With no stored match the spinner keeps its default first item, and the save handler
			// will store that item as the source.
			if(selectedIndex != null){
				spinnerDevices.setSelection(selectedIndex);
			}
		}, message -> {
			// Errors are shown only while the fragment still has a context.
			if(getContext() != null)
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		});

	}
}
