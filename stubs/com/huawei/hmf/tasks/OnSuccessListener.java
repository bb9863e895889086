/*
 * Stand-in for Huawei's task success listener (HMS Core, not served by Maven Central).
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
