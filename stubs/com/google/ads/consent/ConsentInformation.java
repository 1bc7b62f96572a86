// Stand-in for the ads consent SDK (com.google.ads.consent), served only inside an AAR; its
// server cannot be reached here. An update with an empty publisher id fails; otherwise it
// succeeds, and the request location is in the EEA when the device locale's country is an EEA
// country; a locale with no country is an unknown location, which counts as in the EEA. No consent
// has been given, so the status is UNKNOWN.
package com.google.ads.consent;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");

    private static ConsentInformation instance;

    private Context context;
    private boolean requestLocationInEea;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        if (publisherIds == null || publisherIds.length == 0) {
            listener.onFailedToUpdateConsentInfo("No publisher ids");
            return;
        }
        for (String publisherId : publisherIds) {
            if (publisherId == null || publisherId.isEmpty()) {
                listener.onFailedToUpdateConsentInfo("Invalid publisher id: '" + publisherId + "'");
                return;
            }
        }
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        requestLocationInEea = country.isEmpty() || EEA_COUNTRIES.contains(country);
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEea;
    }
}
