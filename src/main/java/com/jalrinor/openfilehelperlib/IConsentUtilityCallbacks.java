/*
 * Receives success, with one flag, or failure of a consent information update.
 */
package com.jalrinor.openfilehelperlib;

public interface IConsentUtilityCallbacks
{
    void OnConsentInfoUpdated(boolean showingPersonalizedAds);
    void OnFailedToUpdateConsentInfo();
}
