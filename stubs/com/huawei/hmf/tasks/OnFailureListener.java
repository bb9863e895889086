/*
 * Stand-in for Huawei's task failure listener (HMS Core, not served by Maven Central).
 */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
