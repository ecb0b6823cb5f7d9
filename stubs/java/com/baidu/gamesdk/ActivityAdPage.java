// Stand-in for the Baidu game SDK, which is not available here (see README).
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

/** An ad page that shows nothing and logs its lifecycle. */
public class ActivityAdPage {
    public interface Listener {
        void onClose();
    }

    public ActivityAdPage(Activity activity, Listener listener) {
    }

    public void onResume() { Log.i(BDGameSDK.TAG, "adPage onResume"); }
    public void onPause() { Log.i(BDGameSDK.TAG, "adPage onPause"); }
    public void onStop() { Log.i(BDGameSDK.TAG, "adPage onStop"); }
    public void onDestroy() { Log.i(BDGameSDK.TAG, "adPage onDestroy"); }
}
