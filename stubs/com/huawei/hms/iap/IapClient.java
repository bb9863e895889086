/*
 * Stand-in for the HMS In-App Purchases client (not served by Maven Central); see Iap.
 */
package com.huawei.hms.iap;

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

/**
 * Declares just five of the HMS purchase client's calls; the real client has more, such as
 * isEnvReady.
 */
public interface IapClient {
    Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request);

    Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request);

    Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request);

    Task<Void> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request);

    PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data);
}
