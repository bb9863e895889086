/*
 * Picks the theme before the activity is created and adds the settings fragment once. It also
 * joins the shared activeCount so that polling stops only when no started screen is left.
 */
package com.ralrovik.cameraconnectcast;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.cameraconnectcast.aic.R;

/**
 * The settings screen: hosts MyPreferenceFragment in the light or dark theme that prefDarkmode
 * picks, and counts as a started screen, so the camera's events are still polled while it shows.
 */
public class MyPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The system night mode only serves as the default. A stored prefDarkmode value overrides
        // it either way.
        boolean systemDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean darkMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefDarkmode", systemDarkMode);
        // The theme has to be set before super.onCreate so that the views and action bar are built
        // with it.
        setTheme(darkMode ? R.style.SettingsThemeDark : R.style.SettingsTheme);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation, such as rotation, the fragment manager restores the fragment itself.
        // Adding another one would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        // The started activity's onStart runs before the previous activity's onStop. Moving from
        // another started screen to this one therefore takes the count from 1 to 2 and back to 1,
        // and polling never stops.
        ConnectActivity.activeCount++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        ConnectActivity.activeCount--;
        if (ConnectActivity.cameraSession != null && ConnectActivity.activeCount == 0) {
            ConnectActivity.cameraSession.stopPolling();
        }
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes the screen, returning to whichever screen opened it.
        finish();
        return true;
    }
}
