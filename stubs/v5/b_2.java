/*
 * Stand-in for the crash reporter's analytics-event receiver (the crash-reporting SDK is not
 * served by any registry): it logs each event and keeps the latest ones in memory instead of
 * sending them anywhere.
 */
package v5;

import android.os.Bundle;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private final List<String> events = new ArrayList<>();

    public void y(String name, Bundle params) {
        Logger.log("event " + name + " " + params);
        events.add(name + " " + params);
        if (events.size() > 100) {
            events.remove(0);
        }
    }

    public List<String> getEvents() {
        return events;
    }
}
