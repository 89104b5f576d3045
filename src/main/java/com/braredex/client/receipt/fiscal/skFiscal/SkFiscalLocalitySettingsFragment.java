/*
 * Edits the stored business locality, which takes one of three exclusive forms chosen in a radio
 * group: a street address, GPS coordinates or a free-text description. onCreateView binds the
 * views and fills them from SkFiscalSettingsStorage.getLocality through populate. refresh then
 * shows only the panel for the checked type. On save, validateAndBuild hands off to the checked
 * type's validator, which either shows an error dialog and returns null or builds a new Locality.
 * A valid one is sent through SkFiscalClient.updateLocality while the progress bar shows, and
 * success pops the navigation back stack. The GPS button gets fine-location permission if needed,
 * and fetchCurrentLocation fills the coordinate fields from one location update.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SkFiscalLocalitySettingsFragment extends Fragment {
    RadioGroup localityTypeGroup;

    LinearLayout addressSettings;
    LinearLayout gpsSettings;
    LinearLayout otherSettings;

    EditText streetNameView;
    EditText municipalityView;
    EditText buildingNumberView;
    EditText postalCodeView;
    EditText propertyRegistrationNumberView;

    EditText latitudeView;
    EditText longitudeView;
    Button fillGpsButton;

    EditText otherValueView;

    Button save;

    ProgressBar progressBar;

    /**
     * Obtained once in onCreateView and used by fetchCurrentLocation and onDestroyView.
     */
    private LocationManager locationManager;
    /**
     * Stays null until the first location fetch and is replaced on each fetch. onDestroyView
     * removes it so a pending update is not delivered after the view is gone.
     */
    private LocationListener locationListener;

    /**
     * Its callback fetches the location when permission is granted and shows a dialog when it is
     * refused.
     */
    private ActivityResultLauncher<String> requestLocationPermissionLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sk_fiscal_locality_settings, container, false);

        locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // The Activity Result API needs this registration before the fragment is started, so it
        // happens during view creation rather than in the click handler.
        requestLocationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        fetchCurrentLocation();
                    } else {
                        Util.showDialog(getContext(), "Bez povolenia na prístup k polohe nie je možné zistiť súradnice.", null);
                    }
                }
        );

        localityTypeGroup = view.findViewById(R.id.localityTypeGroup);

        addressSettings = view.findViewById(R.id.addressSettings);
        gpsSettings = view.findViewById(R.id.gpsSettings);
        otherSettings = view.findViewById(R.id.otherSettings);

        streetNameView = view.findViewById(R.id.streetName);
        municipalityView = view.findViewById(R.id.municipality);
        buildingNumberView = view.findViewById(R.id.buildingNumber);
        postalCodeView = view.findViewById(R.id.postalCode);
        propertyRegistrationNumberView = view.findViewById(R.id.propertyRegistrationNumber);

        latitudeView = view.findViewById(R.id.latitude);
        longitudeView = view.findViewById(R.id.longitude);
        fillGpsButton = view.findViewById(R.id.buttonFillGps);
        fillGpsButton.setOnClickListener(v -> {
            // If permission is missing, the launcher reaches fetchCurrentLocation only through the
            // grant callback above.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fetchCurrentLocation();
            } else {
                requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });

        otherValueView = view.findViewById(R.id.otherValue);

        save = view.findViewById(R.id.buttonSave);

        progressBar = view.findViewById(R.id.progressBar);
        // Hidden at first; it is shown only while a save or a location fetch is pending.
        progressBar.setVisibility(View.GONE);

        // Runs before the change listener is installed, so the check() calls inside populate do
        // not fire it. refresh is therefore called once by hand afterwards to set the panel
        // visibility.
        populate(SkFiscalSettingsStorage.getLocality());

        localityTypeGroup.setOnCheckedChangeListener((group, checkedId) -> refresh());
        refresh();

        // The context and activity are captured once here and reused by the save handler and the
        // client callbacks. The activity is null-checked before navigating.
        Context context = getContext();

        Activity activity = getActivity();

        save.setOnClickListener(v -> {
            Locality locality = validateAndBuild(context);
            // Null means the validator has already shown a dialog, so the screen stays as it is.
            if (locality == null) {
                return;
            }

            progressBar.setVisibility(View.VISIBLE);

            // The first callback runs on success and the second on failure. Both hide the progress
            // bar, but only success leaves the screen.
            SkFiscalClient.getInstance().updateLocality(context, locality,
                () -> {
                    progressBar.setVisibility(View.GONE);

                    if (activity != null) {
                        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                        navController.popBackStack();
                    }
                }, () -> {
                    progressBar.setVisibility(View.GONE);
                });
        });

        return view;
    }

    /**
     * Checks address, then GPS, then other, and shows the first non-null one. A null locality, or
     * one with all three null, selects address with empty fields. For example, a locality holding
     * both an address and GPS shows only the address.
     */
    private void populate(Locality locality) {
        if (locality == null) {
            localityTypeGroup.check(R.id.radioAddress);
            return;
        }

        if (locality.getAddress() != null) {
            localityTypeGroup.check(R.id.radioAddress);
            LocalityAddress address = locality.getAddress();

            streetNameView.setText(address.getStreetName());
            municipalityView.setText(address.getMunicipality());
            buildingNumberView.setText(address.getBuildingNumber());
            postalCodeView.setText(address.getPostalCode());
            // A null number leaves the field empty; otherwise it is shown in decimal, so 123
            // becomes "123".
            if (address.getPropertyRegistrationNumber() != null) {
                propertyRegistrationNumberView.setText(String.valueOf(address.getPropertyRegistrationNumber()));
            }
            return;
        }

        if (locality.getGps() != null) {
            localityTypeGroup.check(R.id.radioGps);
            LocalityGPS gps = locality.getGps();

            // toPlainString avoids exponent notation, so a value stored as 1E-7 is shown as
            // "0.0000001", which validateAndBuildGps can parse back.
            latitudeView.setText(gps.getLatitude().toPlainString());
            longitudeView.setText(gps.getLongitude().toPlainString());
            return;
        }

        if (locality.getOther() != null) {
            localityTypeGroup.check(R.id.radioOther);
            otherValueView.setText(locality.getOther().getValue());
            return;
        }

        localityTypeGroup.check(R.id.radioAddress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both are checked because the listener stays null until a fetch has started.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * The lint warning is suppressed because permission is checked below before the request, and a
     * SecurityException from the request is caught.
     */
    @SuppressLint("MissingPermission")
    private void fetchCurrentLocation() {
        String provider;
        // The GPS provider is preferred over the network provider. If neither is enabled, a dialog
        // is shown and nothing else changes.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            Util.showDialog(getContext(), "Poloha (GPS) je vypnutá. Zapnite ju v nastaveniach zariadenia.", null);
            return;
        }

        // Checked again here because this method is also reached from the permission callback. A
        // missing permission returns silently.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The button is disabled so only one request is pending at a time. It is enabled again
        // when a location arrives, when the provider is disabled, or when the request throws
        // SecurityException.
        fillGpsButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Coordinates are rounded half-up to 6 decimals, so 48.1486237 becomes 48.148624.
                // That stays inside the 10-decimal limit that saving enforces.
                latitudeView.setText(new BigDecimal(location.getLatitude()).setScale(6, RoundingMode.HALF_UP).toPlainString());
                longitudeView.setText(new BigDecimal(location.getLongitude()).setScale(6, RoundingMode.HALF_UP).toPlainString());
                fillGpsButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // Unregisters this listener once the first fix has been written into the fields.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                fillGpsButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Util.showDialog(getContext(), "Poloha (GPS) je vypnutá.", null);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        try {
            // Callbacks are delivered on the main looper, so the listener can update views
            // directly.
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            fillGpsButton.setEnabled(true);
            Util.showDialog(getContext(), "Nie je možné zistiť polohu: " + e.getMessage(), null);
        }
    }

    /**
     * Shows the one panel whose radio button is checked. When nothing is checked (id -1), all
     * three panels stay hidden.
     */
    private void refresh() {
        int checkedType = localityTypeGroup.getCheckedRadioButtonId();

        addressSettings.setVisibility(checkedType == R.id.radioAddress ? View.VISIBLE : View.GONE);
        gpsSettings.setVisibility(checkedType == R.id.radioGps ? View.VISIBLE : View.GONE);
        otherSettings.setVisibility(checkedType == R.id.radioOther ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null after showing a dialog for invalid input or when no type is selected. Otherwise
     * it returns a Locality holding only the chosen form.
     */
    private Locality validateAndBuild(Context context) {
        int checkedType = localityTypeGroup.getCheckedRadioButtonId();

        if (checkedType == R.id.radioAddress) {
            return validateAndBuildAddress(context);
        }

        if (checkedType == R.id.radioGps) {
            return validateAndBuildGps(context);
        }

        if (checkedType == R.id.radioOther) {
            return validateAndBuildOther(context);
        }

        Util.showDialog(context, "Vyberte typ miesta podnikania.", null);
        return null;
    }

    /**
     * Street and municipality are required with 1 to 100 characters after trimming. Building
     * number, postal code and property registration number are optional.
     */
    private Locality validateAndBuildAddress(Context context) {
        String streetName = streetNameView.getText().toString().trim();
        String municipality = municipalityView.getText().toString().trim();
        String buildingNumber = buildingNumberView.getText().toString().trim();
        String postalCode = postalCodeView.getText().toString().trim();
        String propertyRegistrationNumberStr = propertyRegistrationNumberView.getText().toString().trim();

        if (streetName.isEmpty() || streetName.length() > 100) {
            Util.showDialog(context, "Chyba. Ulica musí mať 1 až 100 znakov.", null);
            return null;
        }

        if (municipality.isEmpty() || municipality.length() > 100) {
            Util.showDialog(context, "Chyba. Obec musí mať 1 až 100 znakov.", null);
            return null;
        }

        if (!buildingNumber.isEmpty() && buildingNumber.length() > 20) {
            Util.showDialog(context, "Chyba. Číslo budovy môže mať najviac 20 znakov.", null);
            return null;
        }

        // Only surrounding whitespace is trimmed, so "81101" passes while "811 01" is rejected.
        if (!postalCode.isEmpty() && !postalCode.matches("\\d{5}")) {
            Util.showDialog(context, "Chyba. PSČ musí obsahovať presne 5 číslic.", null);
            return null;
        }

        // Stays null when the field is empty. Non-integer text is rejected with a dialog.
        Integer propertyRegistrationNumber = null;
        if (!propertyRegistrationNumberStr.isEmpty()) {
            try {
                propertyRegistrationNumber = Integer.parseInt(propertyRegistrationNumberStr);
            } catch (NumberFormatException e) {
                Util.showDialog(context, "Chyba. Súpisné číslo musí byť celé číslo.", null);
                return null;
            }

            if (propertyRegistrationNumber < 1 || propertyRegistrationNumber > 9999999999L) {
                Util.showDialog(context, "Chyba. Súpisné číslo musí byť v rozsahu 1 až 9999999999.", null);
                return null;
            }
        }

        // Empty optional fields are passed as null rather than as empty strings.
        LocalityAddress address = new LocalityAddress(
                streetName,
                municipality,
                buildingNumber.isEmpty() ? null : buildingNumber,
                postalCode.isEmpty() ? null : postalCode,
                propertyRegistrationNumber
        );

        return new Locality(address);
    }

    private Locality validateAndBuildGps(Context context) {
        // Replacing a decimal comma lets "48,1486" parse as 48.1486.
        String latitudeStr = latitudeView.getText().toString().trim().replace(',', '.');
        String longitudeStr = longitudeView.getText().toString().trim().replace(',', '.');

        if (latitudeStr.isEmpty() || longitudeStr.isEmpty()) {
            Util.showDialog(context, "Chyba. Zadajte zemepisnú šírku aj dĺžku.", null);
            return null;
        }

        BigDecimal latitude;
        try {
            latitude = new BigDecimal(latitudeStr);
        } catch (NumberFormatException e) {
            Util.showDialog(context, "Chyba. Zemepisná šírka nie je platné číslo.", null);
            return null;
        }

        BigDecimal longitude;
        try {
            longitude = new BigDecimal(longitudeStr);
        } catch (NumberFormatException e) {
            Util.showDialog(context, "Chyba. Zemepisná dĺžka nie je platné číslo.", null);
            return null;
        }

        // Both bounds are inclusive, so exactly -90 or 90 is accepted. The longitude check below
        // treats ±180 the same way.
        if (latitude.compareTo(new BigDecimal("-90")) < 0 || latitude.compareTo(new BigDecimal("90")) > 0) {
            Util.showDialog(context, "Chyba. Zemepisná šírka musí byť v rozsahu -90 až 90.", null);
            return null;
        }

        if (longitude.compareTo(new BigDecimal("-180")) < 0 || longitude.compareTo(new BigDecimal("180")) > 0) {
            Util.showDialog(context, "Chyba. Zemepisná dĺžka musí byť v rozsahu -180 až 180.", null);
            return null;
        }

        // Scale counts the decimal digits as typed, trailing zeros included. So "1.00000000000"
        // (scale 11) is rejected even though its value is 1.
        if (latitude.scale() > 10) {
            Util.showDialog(context, "Chyba. Zemepisná šírka môže mať najviac 10 desatinných miest.", null);
            return null;
        }

        if (longitude.scale() > 10) {
            Util.showDialog(context, "Chyba. Zemepisná dĺžka môže mať najviac 10 desatinných miest.", null);
            return null;
        }

        return new Locality(new LocalityGPS(latitude, longitude));
    }

    /**
     * The description must have 1 to 255 characters after trimming.
     */
    private Locality validateAndBuildOther(Context context) {
        String value = otherValueView.getText().toString().trim();
        if (value.isEmpty() || value.length() > 255) {
            Util.showDialog(context, "Chyba. Popis miesta musí mať 1 až 255 znakov.", null);
            return null;
        }

        return new Locality(new LocalityOther(value));
    }
}
