// Stand-in for the TalkingData analytics SDK, which is not available here (see README).
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps and logs what it is told. */
public final class TalkingDataGA {
    /** Everything the SDK was told, a line each. */
    public static final List<String> records = new CopyOnWriteArrayList<>();

    static void record(String line) {
        records.add(line);
        Log.i("TalkingDataGA", line);
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) { record("onEvent " + eventId + " " + eventData); }
    public static void onPause(Activity activity) { record("onPause"); }
    public static void onResume(Activity activity) { record("onResume"); }
}
