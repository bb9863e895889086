/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): the request to consume a purchase.
 */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
