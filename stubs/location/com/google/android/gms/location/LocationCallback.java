// Stand-in for Google Play services' fused location provider (play-services-location), which
// works only through Google Play services on a phone: receives the fixes of a request.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
