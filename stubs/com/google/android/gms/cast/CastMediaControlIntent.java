// Stand-in for the Cast SDK of Google Play services: the media route category of a receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
