/*
 * Stand-in for HMS In-App Purchases (not served by Maven Central). Without HMS Core every request
 * fails, as the real client's do on a phone without the services.
 */
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        return new IapClient() {
            private <T> Task<T> missing() {
                return new Task<>(null, new Exception("HMS Core is not installed"));
            }

            @Override
            public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request) {
                return missing();
            }

            @Override
            public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
                return missing();
            }

            @Override
            public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
                return missing();
            }

            @Override
            public Task<Void> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request) {
                return missing();
            }

            /** No purchase screen ever ran, so any result is a failed one. */
            @Override
            public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
                return new PurchaseResultInfo(PurchaseResultInfo.ORDER_STATE_FAILED);
            }
        };
    }
}
