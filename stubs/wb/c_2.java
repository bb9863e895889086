// Stand-in for the trial service SDK's client (a client library served by no registry; no key is
// made for it). It answers that no trial runs (over, status 4); only a test's own call to setTrial
// puts another answer in.
package wb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The trial check: i(sku, callback) answers on the UI thread, as the service's reply would.
 */
public class c_2 {
    private static int status = 4;
    private static long remaining;

    public c_2(Context context, String appKey) {
    }

    /** For tests only: what the service answers from now on. */
    public static void setTrial(int trialStatus, long secondsRemaining) {
        status = trialStatus;
        remaining = secondsRemaining;
    }

    public void i(String sku, d_2 callback) {
        int answer = status;
        long left = remaining;
        new Handler(Looper.getMainLooper()).post(() -> callback.a(answer, left, sku));
    }

    /** The status as text, for the log. */
    public static String o(int status) {
        switch (status) {
            case 1: return "STATUS_TRIAL_JUST_STARTED";
            case 2: return "STATUS_TRIAL_RUNNING";
            case 3: return "STATUS_TRIAL_JUST_ENDED";
            case 4: return "STATUS_TRIAL_OVER";
            case 5: return "STATUS_TRIAL_NOT_YET_STARTED";
            default: return "STATUS_" + status;
        }
    }
}
