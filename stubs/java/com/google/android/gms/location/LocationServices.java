/*
 * Stand-in for Google Play services' location API (LocationServices), which runs inside Google
 * Play services on the phone, a host program that can't be had here. See README.md.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
