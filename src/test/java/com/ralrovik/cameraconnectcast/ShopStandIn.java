/*
 * JUnit rule that runs a ShopServer on a free port for one test and points prefShopUrl at it. It
 * resets ConnectActivity's static purchase and trial state both before and after. pay drives the
 * real login and purchase screens against that server until the app reports access. openGrid,
 * click and fromGridMenu reach screens the way the grid's menu does. The grid opened by
 * fromGridMenu is kept in a field so after can destroy it before the server stops.
 */
package com.ralrovik.cameraconnectcast;

import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.google.android.material.navigation.NavigationView;
import com.ralrovik.cameraconnectcast.aic.LoginActivity;
import com.ralrovik.cameraconnectcast.aic.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.PrefsStore;
import shop.ShopServer;

/**
 * The shop stand-in on 127.0.0.1 for one test with prefShopUrl pointed at it, and the test's own
 * payment through it; the paid screens from the grid's menu (chain this rule inside StandInCamera:
 * the grid ends before the session is released).
 */
public class ShopStandIn extends ExternalResource {
    /**
     * Public so tests can read SMS codes and payment status and mark orders paid.
     */
    public ShopServer shop;
    private ActivityController<GridActivity> grid;

    @Override
    protected void before() throws Exception {
        reset();
        // Port 0 lets the server choose a free port; getUrl then carries the chosen one into
        // prefShopUrl.
        shop = new ShopServer(0);
        shop.start();
        // Set before anything here uses PrefsStore, such as the token read in pay.
        PrefsStore.setContext(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefShopUrl", shop.getUrl()).commit();
    }

    @Override
    protected void after() {
        // Null when the test never called fromGridMenu.
        if (grid != null) {
            grid.destroy();
        }
        shop.stop();
        // Resetting again keeps a paid state from leaking into the next test through the static
        // fields.
        reset();
    }

    private static void reset() {
        wb.c_2.setTrial(4, 0);
        // Chained assignment clears every access flag together; all of these are static, so they
        // outlive a single activity.
        ConnectActivity.hasPurchased = ConnectActivity.hasLite = ConnectActivity.hasSubscription = ConnectActivity.trialRunning = false;
        ConnectActivity.trialChecked = ConnectActivity.trialStarted = false;
        ConnectActivity.activeCount = 0;
    }

    /** Signs in, orders the full version with WeChat Pay, the shop marks it paid, the app checks. */
    public void pay() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobileNumber)).setText("13800138000");
        login.findViewById(R.id.btn_smsCode).performClick();
        // The submit button appears once the code request has gone through.
        waitFor(() -> login.findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.smsCode)).setText(shop.lastSmsCode("13800138000"));
        login.findViewById(R.id.btn_submit).performClick();
        // The login screen finishing is the sign of an accepted sign-in.
        waitFor(login::isFinishing);
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Remembered so the wait below can tell when a new dialog has appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((LinearLayout) screen.findViewById(R.id.products)).getChildAt(0).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The order number is the customer id followed by "ccc_pro"; for example, a customerId of
        // 42 gives "42ccc_pro".
        String bizNo = JSON.parseObject(PrefsStore.getPreference("TOKEN")).getString("customerId") + "ccc_pro";
        // The order is marked paid only once the server has recorded it.
        waitFor(() -> shop.paymentStatus(bizNo) != null);
        shop.markPaid(bizNo);
        // The callbacks are left empty; the wait on hasAnyAccess below is the check.
        ConnectActivity.queryPurchases(PaymentProvider.create(screen), new ConnectActivity.TrialCallback() {
            @Override public void onFreeUser() { }
            @Override public void onPurchaseConsumed() { }
            @Override public void onPurchaseFound() { }
        });
        waitFor(ConnectActivity::hasAnyAccess);
        // Clears intents started during the flow, so later started-activity checks see only the
        // test's own.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Connects from the launcher and opens the grid it hands on to. */
    public static ActivityController<GridActivity> openGrid() throws InterruptedException {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Waits until the launcher has started its next screen.
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        Intent intent = shadowOf(connect).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(GridActivity.class, intent).setup();
    }

    /** The drawer's item (the toolbar's menu follows the same rules), clicked when visible. */
    public static boolean click(GridActivity grid, int id) {
        // Refreshes the menu first, so item visibility matches the current access.
        grid.invalidateOptionsMenu();
        Menu menu = ((NavigationView) grid.findViewById(R.id.nav_view)).getMenu();
        // A hidden item returns false without being selected.
        return menu.findItem(id).isVisible() && grid.onNavigationItemSelected(menu.findItem(id));
    }

    /** The screen the grid's menu item starts: the grid pauses, the screen starts, the grid stops. */
    public <T extends Activity> ActivityController<T> fromGridMenu(int itemId, Class<T> screen) throws InterruptedException {
        grid = openGrid();
        // Retried on every tick until the session has objects and the click is accepted.
        waitFor(() -> ConnectActivity.cameraSession.getHandleCount() > 0 && click(grid.get(), itemId));
        Intent intent = shadowOf(grid.get()).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        grid.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        grid.stop();
        return opened;
    }
}
