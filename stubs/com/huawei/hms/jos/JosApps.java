/*
 * Stand-in for HMS's app update service (HMS Core, not served by Maven Central). Without HMS Core
 * and AppGallery no update can be looked up: every check ends in the update store's error.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class JosApps {
    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient() {
            @Override
            public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
                callback.onUpdateStoreError(HuaweiApiAvailability.SERVICE_MISSING);
            }

            /** Never reached: no check finds an update. */
            @Override
            public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
            }
        };
    }
}
