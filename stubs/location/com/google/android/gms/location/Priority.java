// Stand-in for Google Play services' fused location provider (play-services-location), which
// works only through Google Play services on a phone: the priority GpsService asks for.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
