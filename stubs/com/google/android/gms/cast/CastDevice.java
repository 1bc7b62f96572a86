// Stand-in for the Cast SDK of Google Play services (com.google.android.gms.cast), served only
// inside an AAR; no Cast device can be reached here. A device as a media route's extras carry it.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_FRIENDLY_NAME";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** The device that a route's extras carry, or null when they carry none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
    }

    public void putInBundle(Bundle bundle) {
        bundle.putString(EXTRA_DEVICE_ID, deviceId);
        bundle.putString(EXTRA_FRIENDLY_NAME, friendlyName);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
