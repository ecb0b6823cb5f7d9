// Stand-in for the Baidu game SDK, which is not available here (see README).
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

/** Logs the lifecycle it gets. */
public class ActivityAnalytics {
    public ActivityAnalytics(Activity activity) {
    }

    public void onResume() { Log.i(BDGameSDK.TAG, "analytics onResume"); }
    public void onPause() { Log.i(BDGameSDK.TAG, "analytics onPause"); }
}
