/*
 * Stand-in for Huawei's task completion listener (com.huawei.hmf.tasks, part of HMS Core, not
 * served by Maven Central).
 */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
