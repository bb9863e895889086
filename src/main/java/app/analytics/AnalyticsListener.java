/*
 * Receives Firebase analytics connector messages and forwards each event name and parameter bundle
 * to one of two registered listeners. The listener is picked by the bundle's "_o" value. Either
 * slot may be left unset, in which case events routed to it are dropped.
 */
package app.analytics;

import android.os.Bundle;

import java.util.Locale;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import u5.f_2;

import v5.b_2;

public class AnalyticsListener implements AnalyticsConnector.AnalyticsConnectorListener {

    private b_2 primaryListener;
    private b_2 secondaryListener;

    private static void deliver(b_2 listener, String name, Bundle params) {
        if (listener == null) return;
        listener.y(name, params);
    }

    private void dispatch(String name, Bundle params) {
        String origin = params.getString("_o");
        // Only an "_o" value of exactly "clx" selects primaryListener; any other value, or a
        // missing key, selects secondaryListener.
        deliver("clx".equals(origin) ? primaryListener : secondaryListener, name, params);
    }

    @Override
    public void onMessageTriggered(int origin, Bundle params) {
        // The raw extras are logged before any null checks, so messages that are later ignored
        // still appear in the log.
        f_2.f().i(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", origin, params));
        if (params == null) return;
        String name = params.getString("name");
        if (name == null) return;
        Bundle data = params.getBundle("params");
        // Missing "params" becomes an empty bundle, so dispatch never calls getString on null and
        // the event still goes out with no parameters.
        if (data == null) data = new Bundle();
        dispatch(name, data);
    }

    public void setSecondaryListener(b_2 listener) {
        this.secondaryListener = listener;
    }

    public void setPrimaryListener(b_2 listener) {
        this.primaryListener = listener;
    }
}
