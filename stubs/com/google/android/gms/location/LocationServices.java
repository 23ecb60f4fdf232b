// Stand-in for Google Play services' LocationServices (play-services-location): Google Play
// services is not on the device, so the fused location client below asks the platform's
// LocationManager instead. Only the member the app calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
