/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): the purchase screen to start.
 */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private Status status;

    public Status getStatus() {
        return status;
    }
}
