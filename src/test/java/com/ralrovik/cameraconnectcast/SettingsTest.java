/*
 * Robolectric tests of the settings screen, MyPreferenceActivity, each run with the PTP/IP camera
 * server and the shop server started by the rule chain. setUp launches ConnectActivity and waits
 * until its shared session has listed its objects, so every test begins with a connected session.
 * Each test then builds the preference screen directly and clicks preferences by key through the
 * fragment in android.R.id.content. Paid features are checked while locked, then again after
 * ShopStandIn.pay has granted access. Results are read from the default SharedPreferences, toasts,
 * dialogs and started intents.
 */
package com.ralrovik.cameraconnectcast;

import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ralrovik.cameraconnectcast.aic.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.camera.CameraSession;
import app.camera.ObjectInfo;
import app.camera.ObjectListener;

/**
 * The settings screen as the grid's menu opens it, against the camera stand-in on 127.0.0.1; the
 * paid jobs after the test's own payment through the shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class SettingsTest {
    private final StandInCamera standIn = new StandInCamera();
    private final ShopStandIn shop = new ShopStandIn();
    /**
     * standIn is the outer rule and shop the inner one, so the shop starts after the camera server
     * is up, and its after (which destroys any grid) runs before the camera session is released.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(standIn).around(shop);
    /**
     * The same Application the activities use, so prefs reads exactly what the screen writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Taken from ConnectActivity's static field, so the screens under test use this same session.
     */
    private CameraSession session;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(ConnectActivity.class).setup();
        session = ConnectActivity.cameraSession;
        // Waiting for both objects to be listed keeps the tests from racing the initial listing.
        waitFor(() -> session.getHandleCount() == 2);
        shadowOf(app).clearNextStartedActivities(); // the grid the launcher hands on to
    }

    /** Opened as GridActivity's menu item does (no licence check). */
    private ActivityController<MyPreferenceActivity> open() {
        // An explicit intent with no extras, so nothing gates the screen before it opens.
        return Robolectric.buildActivity(MyPreferenceActivity.class, new Intent(app, MyPreferenceActivity.class)).setup();
    }

    private static Preference pref(Activity screen, String key) {
        // The casts expect the preference fragment to be attached to the content view; any other
        // container gives null here and a NullPointerException on the next line.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((MyPreferenceActivity) screen).getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    @Test
    public void clearCacheTellsHowManyRowsWent() throws Exception {
        // Fetching one object's info puts exactly one row in the cache, so the first clear reports
        // 1 and the second reports 0. This shows the toast carries the count actually deleted, not
        // fixed text.
        boolean[] cached = {false};
        session.requestObjectInfo(session.getHandles().get(0), new ObjectListener() {
            @Override public void onObjectAdded(int handle, ObjectInfo data) { cached[0] = true; }
            @Override public void onObjectChanged(int handle, ObjectInfo data) { }
        }, false);
        waitFor(() -> cached[0]);
        MyPreferenceActivity screen = open().get();
        pref(screen, "prefClearCacheButton").performClick();
        assertEquals("1 cached entries deleted", ShadowToast.getTextOfLatestToast());
        pref(screen, "prefClearCacheButton").performClick();
        assertEquals("0 cached entries deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFolderAfterPayment() throws Exception {
        ActivityController<MyPreferenceActivity> controller = open();
        MyPreferenceActivity screen = controller.get();
        // The same row is clicked three times: unpaid, paid with a document picker, and paid with
        // no picker available.
        pref(screen, "prefDownloadDir").performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult()); // unpaid: nothing opens
        shop.pay();
        // the system's document tree picker
        pref(screen, "prefDownloadDir").performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // The tree URI is stored as its string, unchanged, while the summary shows a path ending
        // in the folder name.
        assertEquals(tree.toString(), prefs.getString("prefDownloadDir", null));
        assertTrue(pref(screen, "prefDownloadDir").getSummary().toString().endsWith("/DCIM"));
        // no picker on the phone: the app's own folder dialog
        File start = Files.createTempDirectory("dl").toFile();
        new File(start, "Camera").mkdir();
        prefs.edit().putString("lastDownloadDirKitKat", start.getPath()).commit();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the tree picker fails and the screen has to fall back to its
        // dialog.
        shadowOf(app).checkActivities(true);
        pref(screen, "prefDownloadDir").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The folder list is the first child of the dialog's custom view.
        ListView folders = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        shadowOf(folders).performItemClick(1); // "Camera"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work the positive button posts finish before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        File camera = new File(start, "Camera");
        // Both forms are kept: a file URI as the download folder and the absolute path as the
        // start for the next dialog.
        assertEquals(Uri.fromFile(camera).toString(), prefs.getString("prefDownloadDir", null));
        assertEquals(camera.getAbsolutePath(), prefs.getString("lastDownloadDirKitKat", null));
        // turned with the dialog open: the screen comes back, the dialog closed
        pref(screen, "prefDownloadDir").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating while the dialog is open checks that no "directoryDialog" fragment is
        // restored into the new screen.
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("directoryDialog"));
    }

    @Test
    public void cameraTimeShownAndSetAfterPayment() throws Exception {
        // Unpaid, the time row stays hidden.
        assertFalse(pref(open().get(), "prefTime").isVisible()); // unpaid: no time row
        shop.pay();
        MyPreferenceActivity screen = open().get();
        Preference time = pref(screen, "prefTime");
        // The summary is filled asynchronously from the camera, hence the wait.
        waitFor(time::isVisible); // the camera's clock, never set
        assertTrue(time.getSummary().toString().contains("1970"));
        time.performClick();
        // The camera keeps seconds, so wall-clock milliseconds are divided by 1000. Up to 5
        // seconds of drift is allowed for the round trip.
        waitFor(() -> Math.abs(standIn.camera.getCameraTime() - System.currentTimeMillis() / 1000) < 5);
        // Today's date in the medium format for this screen's locale, which the refreshed summary
        // must contain.
        String today = DateFormat.getMediumDateFormat(screen).format(new Date());
        waitFor(() -> time.getSummary().toString().contains(today));
    }

    @Test
    public void darkModeOnAndOff() throws Exception {
        ActivityController<MyPreferenceActivity> controller = open();
        // Dark on, then off. The switch is clicked only when it differs, so the check holds
        // whatever state it starts in.
        for (boolean dark : new boolean[]{true, false}) {
            // Looked up again on each pass through controller.get(), so the check still holds if
            // the theme change rebuilds the screen.
            SwitchPreferenceCompat sw = (SwitchPreferenceCompat) pref(controller.get(), "prefDarkmode");
            if (sw.isChecked() != dark) sw.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TypedValue light = new TypedValue();
            controller.get().getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
            // A dark theme resolves isLightTheme to 0.
            assertEquals(dark, light.data == 0);
            // The default is the opposite of the expected value, so a missing key fails the check.
            assertEquals(dark, prefs.getBoolean("prefDarkmode", !dark));
        }
    }

    @Test
    public void resetRemovesTheSettings() throws Exception {
        // Three settings of different types are written first. The assertion below needs their
        // keys removed, not merely changed.
        prefs.edit().putInt("prefNumColumnsPInt", 3).putBoolean("prefDarkmode", true).putString("prefDownloadDir", "file:///sdcard/x").commit();
        MyPreferenceActivity screen = open().get();
        pref(screen, "prefReset").performClick();
        assertFalse(prefs.contains("prefNumColumnsPInt") || prefs.contains("prefDarkmode") || prefs.contains("prefDownloadDir"));
    }

    @Test
    public void versionAndAgreementPages() throws Exception {
        MyPreferenceActivity screen = open().get();
        assertEquals("0.1 (1)", pref(screen, "prefVersion").getSummary());
        // Each preference key paired with the heading its page must contain.
        String[][] pages = {{"prefPolicy", "Privacy policy"}, {"prefUserAgree", "User agreement"}, {"prefPaymentAgree", "Payment agreement"}};
        for (String[] page : pages) {
            pref(screen, page[0]).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(WebviewActivity_Settings.class.getName(), intent.getComponent().getClassName());
            WebView view = Robolectric.buildActivity(WebviewActivity_Settings.class, intent).setup().get().findViewById(R.id.webview);
            String link = shadowOf(view).getLastLoadedUrl();
            // The HTML is read from the WebViewClient's shouldInterceptRequest answer for the last
            // loaded URL, so the check needs the client to serve that URL itself.
            String html = new String(view.getWebViewClient().shouldInterceptRequest(view, link).getData().readAllBytes());
            assertTrue(html.contains("<h1>" + page[1] + "</h1>"));
        }
    }
}
