/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to a
 * handler. The handlers cover clearing the camera cache, choosing a download folder, opening legal
 * pages in a web view, resetting preferences, syncing the camera clock and switching dark mode.
 * The fragment registers itself as a listener on the static camera session held by ConnectActivity
 * and turns the camera's time properties into a summary on the time entry. That summary corrects
 * for daylight saving when camera and phone disagree. A download folder comes from the system tree
 * picker, whose result arrives in onActivityResult under request code 6060, or from a fallback
 * directory dialog; it is stored as a URI string under prefDownloadDir. On destroy the fragment
 * unregisters and releases the session once no listeners remain.
 */
package com.ralrovik.cameraconnectcast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.cameraconnectcast.helper.directoryselector.DirectorySelectorDialog;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;

import util.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.logging.Logger;

public class MyPreferenceFragment extends PreferenceFragmentCompat implements DeviceEventListener {
    /**
     * Starts from the phone's default time zone; onCreatePreferences may replace it with the
     * GridActivity override, and property -11906 overwrites it whenever reported.
     */
    private boolean cameraInDaylight = TimeZone.getDefault().inDaylightTime(new Date());


    /**
     * Returns false without a session so the click is not consumed; the number of deleted rows
     * from deleteAll is shown in a toast and sent as the event label.
     */
    private boolean onClearCacheClicked(final Preference pref) {
        final CameraSession cameraSession = ConnectActivity.cameraSession;
        if (cameraSession == null) return false;
        final int count = cameraSession.getCache().deleteAll();
        Toast.makeText(getActivity(), getString(R.string.deletedRows, "" + count), Toast.LENGTH_SHORT).show();
        ConnectActivity.trackEventWithLabel("Db", "clear cache", "" + count);
        return true;
    }

    /**
     * Any exception while building or starting the web view activity is caught and ignored, and
     * the click is still reported as handled.
     */
    private boolean onPolicyClicked(final Preference pref) {
        ConnectActivity.trackEvent("Pref", "Show_Policy");
        Intent intent = null;
        try {
            intent = new Intent(getActivity(), WebviewActivity_Settings.class);
            intent.putExtra("link", getString(R.string.policy_link_cn));
            startActivity(intent);
        }catch(Exception e){
        }
        return true;
    }

    private boolean onUserAgreementClicked(final Preference pref) {
        ConnectActivity.trackEvent("Pref", "Show_User_Agreement");
        Intent intent = null;
        try {
            intent = new Intent(getActivity(), WebviewActivity_Settings.class);
            intent.putExtra("link", getString(R.string.user_agreement_cn));
            startActivity(intent);
        }catch(Exception e){
        }
        return true;
    }

    private boolean onPaymentAgreementClicked(final Preference pref) {
        ConnectActivity.trackEvent("Pref", "Show_Payment_Agreement");
        Intent intent = null;
        try {
            intent = new Intent(getActivity(), WebviewActivity_Settings.class);
            intent.putExtra("link", getString(R.string.payment_agreement_cn));
            startActivity(intent);
        }catch(Exception e){
        }
        return true;
    }

    /**
     * Removing the keys makes every later read fall back to its default; lastDownloadDirKitKat is
     * kept, so the fallback dialog still opens at the last folder picked there.
     */
    private boolean resetPreferences(final android.content.SharedPreferences prefs, final Preference pref) {
        ConnectActivity.trackEvent("Pref", "reset prefs");
        prefs.edit().remove("prefNumColumnsPInt")
                .remove("prefNumColumnsLInt")
                .remove("prefDarkmode")
                .remove("prefUsePortrait")
                .remove("prefGallery")
                .remove("prefPlayer")
                .remove("prefHiResBmp")
                .remove("prefDownloadDir")
                .remove("prefNumPicsPbInt")
                .remove("prefCountDownPbInt")
                .remove("prefMintimeInt")
                .remove("prefJpegQualityInt")
                .remove("prefShowThumbs")
                .apply();
        // Recreating the activity rebuilds this fragment, so the summaries, divider and theme are
        // read again from the reset values.
        getActivity().recreate();
        return true;
    }

    /**
     * Static and returns true even without a session; it sends the phone's current time and then
     * asks the session to refresh camera info.
     */
    private static boolean syncCameraTime(final Preference pref) {
        if (ConnectActivity.cameraSession == null) return true;
        ConnectActivity.trackEvent("Pref", "set time");
        ConnectActivity.cameraSession.sendCurrentTime();
        ConnectActivity.cameraSession.refreshCameraInfo();

        return true;
    }


    /**
     * Captured once when the fragment is constructed and only compared against cameraInDaylight
     * when a camera time arrives.
     */
    private final boolean phoneInDaylight = TimeZone.getDefault().inDaylightTime(new Date());

    /**
     * Null times are ignored; the summary combines the device locale's medium date format and its
     * time format. The entry starts hidden (see onCreatePreferences) and becomes visible here only
     * with a trial or purchase.
     */
    private void setCameraTime(final Date time) {
        if (time == null) return;
        Logger.log("received camera time: " + time);
        final Preference theTime = findPreference("prefTime");
        if (theTime != null) {
            theTime.setSummary(getString(R.string.pref18_msg, DateFormat.getMediumDateFormat(getActivity()).format(time) + " " + DateFormat.getTimeFormat(getActivity()).format(time)));
            if(ConnectActivity.hasTrialOrPurchase()) {
                theTime.setVisible(true);
            }
        }
    }

    /**
     * Persisting the grant keeps access to the chosen tree across restarts; a failure is only
     * tracked, with the exception message as label.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void persistUriPermission(final Uri uri, final int takeFlags){
        try {
            getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
        } catch (Exception e) {
            ConnectActivity.trackEventWithLabel("Pref", "Exception in takePersistableUriPermission", e.getMessage());
        }
    }

    @Override
    public void onPropertyValue(final short id, final int value) {
        // daylight saving flag of the camera
        if (id == -11906) this.cameraInDaylight = (value == 1);
        // camera time in seconds, corrected when camera and phone differ in daylight saving
        if (id == -11908) {
            int corTime = value;
            // Example: a camera value of 1,000,000 s with the camera in daylight saving and the
            // phone not becomes 1,003,600 s, shifting the shown time one hour later.
            if (this.cameraInDaylight && !this.phoneInDaylight) corTime += 3600; //add 1h
            if (!this.cameraInDaylight && this.phoneInDaylight) corTime -= 3600; //reduce 1h
            // The 1000L factor makes the multiplication long, so second counts of a billion and
            // more do not overflow int when converted to milliseconds.
            final Date time = new Date(corTime * 1000L);
            setCameraTime(time);
        }

        // camera date and time as text
        if (id == 20497) {
            Logger.log(value);
            // The value argument is only logged; the text is read from the session and must be
            // eight digits of year, month and day, a literal T, then six digits of hour, minute
            // and second.
            final String dcf_time = ConnectActivity.cameraSession.getPropertyString((short) 20497);
            Logger.log(dcf_time);
            // Parsed in the default time zone with no daylight correction; on a ParseException the
            // trace is printed and the summary stays unchanged.
            java.text.DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
            try {
                final Date d = format.parse(dcf_time);
                setCameraTime(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 6060 matches the request code used by the download folder click; a missing intent, URI
        // or activity ends handling silently.
        if (requestCode == 6060 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            if (data.getData() == null) return;
            if (getActivity() == null) return;

            final Uri uri = data.getData();
            // Only the read and write grant bits are kept, since those are the flags
            // takePersistableUriPermission accepts.
            final int takeFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            persistUriPermission(uri, takeFlags);

            // The summary shows a file system path, while the stored value is the URI string that
            // onCreatePreferences converts back to a path.
            final String path = FileUtils.getPathFromUri(uri, getActivity());
            ((Preference) findPreference("prefDownloadDir")).setSummary(path);
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putString("prefDownloadDir", uri.toString())
                    .apply();
        }
        // Reached for every request code, including 6060, so other results still go to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The session is shared statically; it is released only when this fragment was its last
        // listener.
        if (ConnectActivity.cameraSession != null) {
            ConnectActivity.cameraSession.unregisterListener(this);
            if (ConnectActivity.cameraSession.getListenerCount() == 0) {
                ConnectActivity.releaseCameraSession();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The system night mode is the default when the user has never set prefDarkmode.
        final boolean darkmode = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        final boolean isDarkMode = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("prefDarkmode", darkmode);

        // A second divider drawable is used in dark mode, resolved against the activity's current
        // theme.
        this.setDivider(getActivity().getResources().getDrawable(isDarkMode ? R.drawable.divider2 : R.drawable.divider, requireActivity().getTheme()));
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean darkmode = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        final boolean isDarkMode = prefs.getBoolean("prefDarkmode", darkmode);
        // The resource must be inflated before any findPreference call below, or those lookups
        // would return null.
        this.addPreferencesFromResource(R.xml.preferences);

        final Preference clearCache = (Preference) this.findPreference("prefClearCacheButton");
        clearCache.setOnPreferenceClickListener(pref -> onClearCacheClicked(pref));

        String preferredDir = prefs.getString("prefDownloadDir", null);
        String path = null;

        final Preference downloadPref = ((Preference) this.findPreference("prefDownloadDir"));
        // A stored file: URI comes from the fallback dialog and is shown as its URI text; any
        // other URI is a tree URI converted to a path. With nothing stored, the public Downloads
        // directory is shown.
        if (preferredDir != null) {
            final Uri uri = Uri.parse(preferredDir);
            if (preferredDir.startsWith("file")) {
                path = uri.toString();
            } else {
                path = FileUtils.getPathFromUri(uri, getActivity());
            }

        } else {
            final File defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path = defaultPath.getPath();
        }
        downloadPref.setSummary(path);
        downloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference pref) {
                // Without a session or a trial or purchase, the click is ignored and returns
                // false.
                if (ConnectActivity.cameraSession == null) return false;

                if (!ConnectActivity.hasTrialOrPurchase()) return false;

                boolean showOwnDialog = false;
                try {
                    // If no activity can start the tree picker, the exception switches to the
                    // fallback directory dialog.
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 6060);
                } catch (Exception e) {
                    showOwnDialog = true;
                }

                if (showOwnDialog) {
                    // Opens at the last folder chosen in this dialog, or at the public Downloads
                    // directory the first time.
                    String initialPath = prefs.getString("lastDownloadDirKitKat", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

                    DirectorySelectorDialog.create(initialPath, R.style.MSB_Dialog_Default, new DirectorySelectorDialog.Callback() {


                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onDirectorySelected(File f) {
                            ((Preference) MyPreferenceFragment.this.findPreference("prefDownloadDir")).setSummary(f.getAbsolutePath());

                            // Saves both forms: the file URI read back by onCreatePreferences, and
                            // the plain path used as the dialog's next starting folder.
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .edit()
                                    .putString("prefDownloadDir", Uri.fromFile(f).toString())
                                    .putString("lastDownloadDirKitKat", f.getAbsolutePath())
                                    .apply();
                        }

                    }).showDialog(getActivity().getSupportFragmentManager(), "directoryDialog");
                }
                return true;
            }
        });

        final Preference version = findPreference("prefVersion");
        try {
            // Shows the version name followed by the version code in parentheses; the package info
            // is looked up twice, once for each field.
            version.setSummary(getActivity().getPackageManager().getPackageInfo("com.ralrovik.cameraconnectcast.aic", 0).versionName + " (" + getActivity().getPackageManager().getPackageInfo("com.ralrovik.cameraconnectcast.aic", 0).versionCode + ")");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        final Preference showPolicy = findPreference("prefPolicy");
        showPolicy.setOnPreferenceClickListener(pref -> onPolicyClicked(pref));

        final Preference showUserAgreement = findPreference("prefUserAgree");
        showUserAgreement.setOnPreferenceClickListener(pref -> onUserAgreementClicked(pref));

        final Preference showPaymentAgreement = findPreference("prefPaymentAgree");
        showPaymentAgreement.setOnPreferenceClickListener(pref -> onPaymentAgreementClicked(pref));

        final Preference resetPrefs = findPreference("prefReset");
        resetPrefs.setOnPreferenceClickListener(pref -> resetPreferences(prefs, pref));


        // Hidden until setCameraTime receives a camera time and a trial or purchase exists.
        final Preference syncTime = findPreference("prefTime");
        syncTime.setOnPreferenceClickListener(pref -> syncCameraTime(pref));
        syncTime.setVisible(false);


        final SwitchPreferenceCompat colorSwitch = findPreference("prefDarkmode");
        colorSwitch.setChecked(isDarkMode);
        colorSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference pref, final Object value) {
                // Returning true lets the switch store its new value, and the recreate applies the
                // matching theme and divider.
                getActivity().recreate();
                return true;
            }
        });


        // The override replaces the phone-based start value, though a later -11906 property still
        // overwrites it.
        if (GridActivity.hasDaylightOverride) {
            this.cameraInDaylight = GridActivity.daylightOverride;
        }

        if (ConnectActivity.cameraSession != null) {

            // Registering lets onPropertyValue receive camera properties; onDestroy undoes it.
            // Camera info is refreshed only with a trial or purchase.
            ConnectActivity.cameraSession.registerListener(this);

            if(ConnectActivity.hasTrialOrPurchase()) {
                ConnectActivity.cameraSession.refreshCameraInfo();
            }
        }
    }
}
