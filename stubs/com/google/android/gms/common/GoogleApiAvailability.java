// Stand-in for Play Services' GoogleApiAvailability: this host has no Play Services, so it
// answers SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    public static final int SERVICE_MISSING = 1;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
