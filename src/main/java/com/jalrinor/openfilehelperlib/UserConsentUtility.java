/*
 * Asks the consent SDK for the user's consent status for one app id and keeps the answer in two
 * static flags. On success it sets the flags and passes the EEA flag to the single registered
 * callbacks object. On failure it only logs and notifies, so the flags keep their earlier values.
 * A listener that is still null when the answer arrives is skipped.
 */
package com.jalrinor.openfilehelperlib;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

@SuppressWarnings("WeakerAccess")
public class UserConsentUtility
{
    public static boolean IsUserInEea;
    public static boolean IsConsentInfoIsUpdated;

    /**
     * Only one listener is held; each SetCallbacksListener call replaces the previous one.
     */
    private static IConsentUtilityCallbacks Callbacks;

    public static void SetCallbacksListener(IConsentUtilityCallbacks callbacks)
    {
        Callbacks = callbacks;
    }

    public static void RequestConsentInformation(Context context, final String admobAppId)
    {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(new String[]{admobAppId}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {
                // The SDK call is also true when the location is unknown, so a true IsUserInEea
                // means the location is in the EEA or is unknown.
                IsUserInEea = consentInformation.isRequestLocationInEeaOrUnknown();
                IsConsentInfoIsUpdated = true;
                Log.i("Unity", "User consent info is updated, IsUserInEea: " + IsUserInEea);

                if (Callbacks != null) {
                    Callbacks.OnConsentInfoUpdated(IsUserInEea);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.i("Unity", "Failed to get user consent info: " + errorDescription);

                if (Callbacks != null) {
                    Callbacks.OnFailedToUpdateConsentInfo();
                }
            }
        });
    }
}
