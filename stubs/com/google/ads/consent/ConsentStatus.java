// Stand-in for the ads consent SDK (com.google.ads.consent): what the user agreed to.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
