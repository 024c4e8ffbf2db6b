// Stand-in for Play services' fused location provider (play-services-location), working over the
// platform LocationManager: hands out the client.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
