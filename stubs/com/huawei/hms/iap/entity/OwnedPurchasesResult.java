/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): the owned purchases, one JSON string each.
 */
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private List<String> inAppPurchaseDataList;

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }
}
