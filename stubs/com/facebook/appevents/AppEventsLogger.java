// Stand-in for the Facebook SDK's app events logger: records each event in the log (tag "AppEventsLogger").
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeSet;

/**
 * Each logged event is written as {@code Log.i("AppEventsLogger", "logEvent <name> <params as JSON>")}.
 */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        JSONObject params = new JSONObject();
        if (parameters != null) {
            try {
                for (String key : new TreeSet<>(parameters.keySet())) {
                    params.put(key, parameters.get(key));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Log.i(TAG, "logEvent " + eventName + " " + params);
    }
}
