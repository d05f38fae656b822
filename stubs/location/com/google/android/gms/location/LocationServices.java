// Stand-in for Google Play services' fused location provider (play-services-location), which
// works only through Google Play services on a phone: hands out the client.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
