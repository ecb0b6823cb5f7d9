/*
 * Shows the helper's splash screen on white, then starts the main activity and finishes itself so
 * back does not return to the splash.
 */
package lantanix.plugins.onesdk;

import android.content.Intent;
import android.graphics.Color;

import com.calnera.lovegame.onesdk.MainActivity;
import com.belsanex.cn.ganga.helper.SFOnlineSplashActivity;

public class OneSDKSplashActivity extends SFOnlineSplashActivity {


    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
            startActivity(new Intent(OneSDKSplashActivity.this,
                    MainActivity.class));
            finish();
    }
}
