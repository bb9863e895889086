/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): the outcome of a purchase screen.
 */
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    /** The purchase failed. */
    public static final int ORDER_STATE_FAILED = -1;
    private final int returnCode;

    public PurchaseResultInfo(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
