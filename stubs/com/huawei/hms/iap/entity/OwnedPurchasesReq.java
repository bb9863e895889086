/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): the query for owned purchases.
 */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
