/*
 * Looks up a company name for a business id number in an external registry, and only when the
 * configured country is Czechia. A trimmed id that parses as a long and is exactly eight
 * characters long is passed to AresConnector.getCompany on a new background thread. The answer
 * comes back on the main thread as a one-element list, or an empty one. Every other input,
 * including null, gets an empty list at once on the caller's thread.
 */
package com.braredex.client.receipt.fragment;

import android.os.Handler;
import android.os.Looper;

import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.receipt.fragment.connectors.AresConnector;

import java.util.Collections;
import java.util.List;

public class ExternalCustomerSystem {

    public ExternalCustomerSystem() {
    }

    public void getFromExternalSystem(String idNumber, GetCustomersExternal result) {
        if (CountryService.getInstance().findCountry() instanceof CzechiaCountry) {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            try {
                if (idNumber != null) {
                    idNumber = idNumber.trim();
                    // only numeric ids are looked up
                    Long.parseLong(idNumber);
                    // Example: " 12345678 " trims to eight digits and is looked up; "1234567"
                    // parses but is too short, so it gets the empty result.
                    if (idNumber.length() == 8) {
                        final String finalIdNumber = idNumber;
                        new Thread(() -> {
                            String company = AresConnector.getCompany(finalIdNumber);
                            uiHandler.post(() -> {
                                if (company != null) {
                                    result.onResult(Collections.singletonList(company));
                                } else {
                                    result.onResult(Collections.emptyList());
                                }
                            });
                        }).start();
                        // Returning here keeps the empty result below from also firing, so the
                        // callback runs once per request.
                        return;
                    }
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        result.onResult(Collections.emptyList());
    }

    @FunctionalInterface
    public interface GetCustomersExternal {

        void onResult(List<String> customers);
    }
}
