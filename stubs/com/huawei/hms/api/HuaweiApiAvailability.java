/*
 * Stand-in for HMS Core's availability check (not served by Maven Central): this phone has no
 * Huawei Mobile Services, so the answer is always 1, "services missing".
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class HuaweiApiAvailability {
    /** HMS Core is not installed. */
    public static final int SERVICE_MISSING = 1;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    /** Missing (1) or outdated (2) services are for the user to install. */
    public boolean isUserResolvableError(int result) {
        return result == SERVICE_MISSING || result == 2;
    }

    public Dialog getErrorDialog(Activity activity, int result, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Huawei Mobile Services are missing (" + result + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
