// Stand-in for the Baidu game SDK, which is not available here (see README).
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

/** Checks its settings and logs the lifecycle. */
public final class BDGameSDK {
    static final String TAG = "BDGameSDK";
    public static final int INIT_FAILED = -1;

    public static void oldDKSdkSetting(String appId, String appKey) {
        Log.i(TAG, "oldDKSdkSetting " + appId + " " + appKey);
    }

    public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> response) {
        Log.i(TAG, "init " + setting.appId + " " + setting.appKey + " " + setting.domain + " " + setting.orientation);
        if (setting.appId <= 0 || setting.appKey == null || setting.appKey.isEmpty())
            response.onResponse(INIT_FAILED, "app id and app key must be set", null);
        else
            response.onResponse(0, "init success", null);
    }

    public static void onResume(Activity activity) { Log.i(TAG, "onResume"); }
    public static void onPause(Activity activity) { Log.i(TAG, "onPause"); }
}
