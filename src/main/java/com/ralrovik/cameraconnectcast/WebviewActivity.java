/*
 * Shows the page named by the "link" intent extra in a WebView, while listening to the camera
 * session shared through ConnectActivity. Creation finishes the activity if there is no session or
 * the link is null or shorter than five characters. Start and stop move
 * ConnectActivity.activeCount, so polling stops once no counted screen is started. Destroy
 * unregisters the listener and releases the session if it was the last listener. Requests under
 * "/assets/" are served from bundled assets, and Back walks the page history first.
 */
package com.ralrovik.cameraconnectcast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebViewAssetLoader;

import com.ralrovik.cameraconnectcast.aic.R;

import app.camera.DeviceEventListener;

public class WebviewActivity extends AppCompatActivity implements DeviceEventListener {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dark mode follows the system night setting unless a "prefDarkmode" value has been
        // stored, in which case the stored value wins.
        boolean systemDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean darkMode = preferences.getBoolean("prefDarkmode", systemDarkMode);
        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(darkMode ? R.style.HelpThemeDark : R.style.HelpTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.help_toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.darkblue2));
        }

        // With no shared session there is nothing to listen to, so the activity closes before
        // registering; onDestroy's null check covers this path.
        if(ConnectActivity.cameraSession == null)
        {
            finish();
            return;
        }

        ConnectActivity.cameraSession.registerListener(this);

        Intent intent = getIntent();
        String action = intent.getStringExtra("link");

        // A null link or one under five characters, e.g. "abcd", is rejected; the listener
        // registered above is removed again in onDestroy.
        if(action == null || action.length() < 5)
        {
            finish();
            return;
        }

        webView = findViewById(R.id.webview);

        // Serves the bundled assets under the "/assets/" path
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();

        // Both overloads pass the URL to the asset loader, which returns null for paths it does
        // not serve, so WebView loads those normally.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return loader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return loader.shouldInterceptRequest(Uri.parse(url));
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript runs, but the page cannot reach file or content URLs; local content comes
        // through the asset loader instead.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webView.loadUrl(action);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(ConnectActivity.cameraSession != null)
        {
            ConnectActivity.cameraSession.unregisterListener(this);

            // The session is released only when this was its last listener, so other screens still
            // using it keep it alive.
            if(ConnectActivity.cameraSession.getListenerCount() == 0)
            {
                ConnectActivity.releaseCameraSession();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the page history first; with no history, or if creation ended before
        // the WebView was looked up, default handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        // activeCount is shared through ConnectActivity across started screens; it is raised here
        // and lowered in onStop.
        ConnectActivity.activeCount++;

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        ConnectActivity.activeCount--;

        // Polling stops only when this stop leaves no counted screen started, e.g. the count going
        // from 1 to 0.
        if((ConnectActivity.cameraSession != null) && (ConnectActivity.activeCount == 0))
        {
            ConnectActivity.cameraSession.stopPolling();
        }

        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();

        return true;
    }

    public void page1(View view) {
        // Calls the page's m2LoadPage function with argument 1; needs webView to have been set up
        // in onCreate.
        webView.loadUrl("javascript:m2LoadPage(1)");
    }
}
