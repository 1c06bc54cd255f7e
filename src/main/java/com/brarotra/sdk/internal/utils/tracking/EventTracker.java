/*
 * Fires tracking pings as plain GET requests, on a new thread for each call, and logs the status
 * or the failure; results never reach the caller.
 */
package com.brarotra.sdk.internal.utils.tracking;

import android.content.Context;

import com.brarotra.sdk.internal.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pings tracking URLs. One instance serves the whole application.
 */
public class EventTracker {

    /**
     * Created lazily on first get; get is synchronized, so two threads cannot create two
     * instances.
     */
    private static EventTracker instance;

    private EventTracker() {
    }

    public static synchronized EventTracker get(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }

        return instance;
    }

    // Sends a GET to the URL on a background thread. A null or empty URL is skipped.
    public void track(final String url, final String name) {
        if (url == null || url.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // openConnection defaults to GET, and getResponseCode performs the request.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                    // Only the status is read; the body is never consumed.
                    Logger.log(String.format("track %s: %d", name, connection.getResponseCode()));

                    connection.disconnect();
                } catch (Exception e) {
                    // Failures are only logged at error level, so each ping is tried once.
                    Logger.log(String.format("track %s failed: %s", name, e.getMessage()), true);
                }
            }
        }).start();
    }
}
