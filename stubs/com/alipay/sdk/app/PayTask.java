/*
 * Stand-in for the Alipay SDK's PayTask (not served by Maven Central). There is no Alipay app to
 * pay in, so every payment ends unpaid: the answer is Alipay's "payment failed" status, and the
 * shop's order stays as it was.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Alipay's answer map: resultStatus 4000 (payment failed), no result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "no Alipay app: nothing was paid");
        return result;
    }
}
