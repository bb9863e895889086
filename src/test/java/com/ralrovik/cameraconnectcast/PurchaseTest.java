/*
 * Robolectric tests for sign-in, purchases and the licence rules, run against a ShopServer started
 * fresh for each test. setUp points the app at that server through the prefShopUrl preference and
 * clears ConnectActivity's static licence flags, so no earlier result carries over. Tests sign in
 * through LoginActivity with the SMS code the server recorded, order through PurchaseActivity's
 * product buttons, and then pass WeChat's answer to WXPayEntryActivity. check runs
 * ConnectActivity.queryPurchases and returns the first callback name heard. access sets the flags
 * directly and reads hasAnyAccess, hasTrialOrPurchase and licenseName without the shop.
 */
package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.ralrovik.cameraconnectcast.aic.LoginActivity;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.cameraconnectcast.aic.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.ApiHelper;
import app.config.PrefsStore;
import shop.ShopServer;

/**
 * Purchases, sign-in and the licence check against the shop stand-in on 127.0.0.1. The WeChat
 * SDK's classes carry no stack map frames (a desktop JVM refuses them); Robolectric's
 * instrumentation writes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class PurchaseTest {
    private static final String NUMBER = "13800138000";
    private ShopServer shop;
    private Application app;
    /**
     * Callback names in the order they arrive; check clears it before each query.
     */
    private final List<String> heard = new ArrayList<>();
    private final ConnectActivity.TrialCallback recorder = new ConnectActivity.TrialCallback() {
        @Override public void onFreeUser() { heard.add("free"); }
        @Override public void onPurchaseConsumed() { heard.add("consumed"); }
        @Override public void onPurchaseFound() { heard.add("found"); }
    };

    @Before
    public void setUp() throws Exception {
        shop = new ShopServer(0);
        shop.start();
        app = RuntimeEnvironment.getApplication();
        PrefsStore.setContext(app); // as the launcher does
        // commit stores the URL at once, before any screen or check reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefShopUrl", shop.getUrl()).commit();
        // Chained assignment sets every flag on the line to false.
        ConnectActivity.hasPurchased = ConnectActivity.hasLite = ConnectActivity.hasUpgrade = false;
        ConnectActivity.hasSubscription = ConnectActivity.subscriptionActive = ConnectActivity.trialRunning = false;
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** ConnectActivity's purchase check with a provider made for this screen, as GridActivity does. */
    private String check(Activity screen) throws InterruptedException {
        heard.clear();
        ConnectActivity.queryPurchases(PaymentProvider.create(screen), recorder);
        // Returns once any callback arrives; only the first name is returned if more follow.
        waitFor(() -> !heard.isEmpty());
        return heard.get(0);
    }

    private LoginActivity askCode() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobileNumber)).setText(NUMBER);
        login.findViewById(R.id.btn_smsCode).performClick();
        // The submit button becomes visible once the code request has been handled.
        waitFor(() -> login.findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE);
        return login;
    }

    private void submit(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.smsCode)).setText(code);
        login.findViewById(R.id.btn_submit).performClick();
    }

    private void signIn() throws InterruptedException {
        LoginActivity login = askCode();
        // The server records each code it sends, so the test can submit the real one.
        submit(login, shop.lastSmsCode(NUMBER));
        waitFor(login::isFinishing);
    }

    private String customerId() {
        // Reads the customer id from the JSON that sign-in stores under TOKEN.
        return JSON.parseObject(PrefsStore.getPreference("TOKEN")).getString("customerId");
    }

    /**
     * Taps the product's button and pays with WeChat; returns the shop's order number once the app
     * has left its Messenger for WXPayEntryActivity (it does so as it hands the order to WeChat).
     */
    private String orderWithWechat(PurchaseActivity screen, int product, String productId) throws InterruptedException {
        // Reset so the later wait for a size above zero is met only by this order's handoff.
        ApiHelper.parcel.setDataSize(0);
        // The previous dialog is kept so the wait can tell when a new one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((LinearLayout) screen.findViewById(R.id.products)).getChildAt(product).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The negative button is the one that takes the WeChat path in this dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // For example, customer "c1" and "ccc_pro" give the order number "c1ccc_pro".
        String bizNo = customerId() + productId;
        waitFor(() -> shop.paymentStatus(bizNo) != null && ApiHelper.parcel.dataSize() > 0);
        return bizNo;
    }

    /** What WeChat sends the app after a payment: the result to aic.wxapi.WXPayEntryActivity. */
    private void wechatResult() {
        // An empty PayResp, which is then turned into the bundle WeChat would send.
        PayResp resp = new PayResp();
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The new bundle is assigned to args.bundle and filled in the same step.
        resp.toBundle(args.bundle = new Bundle());
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + ShopServer.WECHAT_APP_ID;
        MMessageActV2.send(app, args);
        // Robolectric only records the activities that are started, so the intent sent above is
        // taken back and WXPayEntryActivity is built from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXPayEntryActivity.class, intent).create();
    }

    @Test
    public void freshInstallIsAFreeUserOfferedSignIn() throws Exception {
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertEquals("free", check(screen));
        assertFalse(ConnectActivity.hasTrialOrPurchase());
        // The positive button leads to sign-in, which is started for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void signInTakesOnlyTheCodeTheShopSent() throws Exception {
        LoginActivity login = askCode();
        String sent = shop.lastSmsCode(NUMBER);
        // Submits a code that differs from the one sent: "111111" if the sent code is "000000",
        // else "000000".
        submit(login, sent.equals("000000") ? "111111" : "000000");
        // The submit button is enabled again once the shop has answered.
        waitFor(() -> login.findViewById(R.id.btn_submit).isEnabled());
        assertEquals("wrong code", ShadowToast.getTextOfLatestToast());
        // A wrong code stores no token.
        assertNull(PrefsStore.getPreference("TOKEN"));
        submit(login, sent);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(NUMBER, JSON.parseObject(PrefsStore.getPreference("TOKEN")).getString("mobileNo"));
    }

    @Test
    public void wechatOrderStaysUnpaidUntilTheShopIsPaid() throws Exception {
        signIn();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // The shop offers four products; index 0 is ordered as ccc_pro and index 1 as ccc_lite.
        assertEquals(4, ((LinearLayout) screen.findViewById(R.id.products)).getChildCount());
        String bizNo = orderWithWechat(screen, 0, "ccc_pro");
        wechatResult();
        // WeChat's result alone leaves the order unpaid; the shop's own status decides.
        assertEquals("UNPAID", shop.paymentStatus(bizNo));
        assertEquals("free", check(screen));
        assertFalse(screen.isFinishing());
        // Once the shop marks the order paid, the same check reports it as found.
        shop.markPaid(bizNo);
        assertEquals("found", check(screen));
        assertTrue(ConnectActivity.hasPurchased && ConnectActivity.hasAnyAccess());
    }

    @Test
    public void wechatResultOfAPaidOrderEndsThePurchase() throws Exception {
        signIn();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // The order is marked paid before WeChat's result, so that result ends the purchase.
        shop.markPaid(orderWithWechat(screen, 1, "ccc_lite"));
        wechatResult();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void purchasesRestoreFromHistoryAndFromTheCacheWhenTheShopIsDown() throws Exception {
        signIn();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shop.markPaid(orderWithWechat(screen, 0, "ccc_pro"));
        // Clearing every preference except the shop URL starts over as a new install.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putString("prefShopUrl", shop.getUrl()).commit();
        signIn(); // a new install, the same customer
        assertEquals("found", check(screen));
        shop.stop();
        // Reset so that only the cached result can set the flag again while the shop is down.
        ConnectActivity.hasPurchased = false;
        assertEquals("found", check(screen));
        assertTrue(ConnectActivity.hasPurchased);
        // offline for a week and six checks: the cache no longer counts
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastCheckTime", 0).putInt("checkCount", 6).commit();
        assertEquals("free", check(screen));
    }

    @Test
    public void historyTroubleStillAnswersTheCheck() throws Exception {
        signIn();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shop.markPaid(orderWithWechat(screen, 1, "ccc_lite"));
        shop.markPaid(orderWithWechat(screen, 0, "ccc_pro"));
        // With two paid orders and one order per page, a single page holds fewer orders than the
        // total.
        shop.setPageSize(1); // the shop pages: fewer orders than totalCount
        assertEquals("found", check(screen));
        // The shop does not know this customer and answers with an error; the check still ends,
        // with "free".
        PrefsStore.putPreference("TOKEN", "{\"customerId\":\"c1\"}"); // unknown to the shop: an error answer
        assertEquals("free", check(screen));
        PrefsStore.putPreference("TOKEN", "{}"); // no customer id
        assertEquals("free", check(screen));
    }

    /** Sets the licence flags (t trial, p pro, s subscription, a active, l lite, u upgrade) and reads the rules. */
    private static String access(String flags, boolean lvSupported) {
        // Each letter turns on one flag, e.g. "sa" sets a subscription that is active and gives
        // "full, CCC Pro".
        ConnectActivity.trialRunning = flags.contains("t");
        ConnectActivity.hasPurchased = flags.contains("p");
        ConnectActivity.hasSubscription = flags.contains("s");
        ConnectActivity.subscriptionActive = flags.contains("a");
        ConnectActivity.hasLite = flags.contains("l");
        ConnectActivity.hasUpgrade = flags.contains("u");
        return (ConnectActivity.hasAnyAccess() ? "full" : ConnectActivity.hasTrialOrPurchase() ? "some" : "none")
                + ", " + ConnectActivity.licenseName(lvSupported);
    }

    @Test
    public void accessFollowsTheLicenceFlagsAndTheCamera() {
        for (boolean lv : new boolean[] {false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lvsupported", lv).commit();
            // Only create runs, so ConnectActivity reads the lvsupported preference; its camera
            // session is then released before the checks.
            Robolectric.buildActivity(ConnectActivity.class).create(); // reads whether the camera has live view
            ConnectActivity.releaseCameraSession();
            assertEquals("none, CCC Free", access("", lv));
            assertEquals("full, CCC Trial", access("t", lv));
            assertEquals("full, CCC Pro", access("p", lv));
            assertEquals("none, CCC Free", access("s", lv));
            assertEquals("full, CCC Pro", access("sa", lv));
            assertEquals("full, CCC Pro", access("lu", lv));
            // The only case whose result depends on whether the camera has live view.
            assertEquals(lv ? "some, CCC Lite (no live view)" : "full, CCC Lite", access("l", lv));
        }
    }
}
