/*
 * Stand-in for HMS Core's location kit (com.huawei.hms.location, not served by Maven Central):
 * this phone has no Huawei Mobile Services, so the fused client's every request fails.
 */
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
