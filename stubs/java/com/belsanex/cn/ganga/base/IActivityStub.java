// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.base;

import android.app.Activity;
import android.content.Intent;

/** The lifecycle a channel adapter gets. */
public interface IActivityStub {
    void applicationInit(Activity activity);
    void applicationDestroy(Activity activity);
    void onCreate(Activity activity);
    void onDestroy(Activity activity);
    void onStop(Activity activity);
    void onResume(Activity activity);
    void onRestart(Activity activity);
    void onNewIntent(Intent intent);
    void onPause(Activity activity);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
