/*
 * Wires the Baidu game SDK into an activity's lifecycle through the IActivityStub callbacks.
 * onCreate builds the SDK settings from BdGameConfig, starts SDK init and creates the analytics
 * and ad-page helpers. The pause, stop and resume callbacks act only while the shared static
 * initialized flag is true, and they forward to those helpers and to the SDK.
 */
package com.belsanex.cn.ganga.bdgame.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.belsanex.cn.ganga.base.IActivityStub;
import com.belsanex.cn.ganga.base.IUtils;
import com.belsanex.cn.ganga.bdgame.a.BdGameConfig;

public final class BdGameActivityStub
implements IActivityStub
{
  /**
   * Shared by every instance, and read as the gate in onStop, onResume and onPause.
   */
  static boolean initialized = false;
  private static final byte[] classNameBytes = { 99, 111, 109, 46, 115, 110, 111, 119, 102, 105, 115, 104, 46, 99, 110, 46, 103, 97, 110, 103, 97, 46, 98, 97, 115, 101, 46, 73, 73, 110, 105, 116, 76, 105, 115, 116, 101, 110, 101, 114 };

  /**
   * Created once on the application's main looper by the first gated onResume, then reused for
   * every later delayed task.
   */
  private static Handler handler = null;
  ActivityAnalytics analytics;
  ActivityAdPage adPage;

  /**
   * Asks the activity's class loader for the class named by classNameBytes. It returns true when
   * the class loads, and false, with a warning log, when loading throws.
   */
  static boolean isClassPresent(Activity mainActivity)
  {
    try
    {
      if (mainActivity.getClassLoader().loadClass(IUtils.bytesToString(classNameBytes)) != null) {
        return true;
      }
    }
    catch (Exception ex) {
      Log.w("BDGAME", IUtils.bytesToString(classNameBytes) + " not found");
    }
    return false;
  }
  public final void applicationInit(Activity mainActivity) {
  }

  public final void applicationDestroy(Activity mainActivity) {
  }

  /**
   * The orientation flag maps 0 to landscape and any other value to portrait. The old DK
   * credentials are registered before BDGameSDK.init runs.
   */
  public final void onCreate(Activity mainActivity) {
    ChannelLog.setEnabled(false);
    BDGameSDKSetting bdsetting = new BDGameSDKSetting();
    bdsetting.setAppID(Integer.valueOf(BdGameConfig.get().appId));
    bdsetting.setAppKey(BdGameConfig.get().appKey);
    bdsetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
    bdsetting.setOrientation(BdGameConfig.get().orientation == 0 ? BDGameSDKSetting.Orientation.LANDSCAPE : BDGameSDKSetting.Orientation.PORTRAIT);

    Log.w("BDGAME", "oriDKSDKSupport = " + BdGameConfig.get().oldDKSupport);

    if (BdGameConfig.get().oldDKSupport == 1) {
      BDGameSDK.oldDKSdkSetting(BdGameConfig.get().oldDKAppId, BdGameConfig.get().oldDKAppKey);
    }
    BDGameSDK.init(mainActivity, bdsetting, new InitResponse(this, mainActivity));
    this.analytics = new ActivityAnalytics(mainActivity);
    this.adPage = new ActivityAdPage(mainActivity, new AdPageListener());
  }

  public final void onDestroy(Activity mainActivity) {
    this.adPage.onDestroy();
  }

  public final void onStop(Activity mainActivity) {
    if (initialized)
      this.adPage.onStop();
  }

  public final void onResume(Activity mainActivity)
  {
    if (initialized)
    {
      if (handler == null) {
        // The application's main looper is used rather than the calling thread's, so ResumeTask
        // always runs on the UI thread.
        handler = new Handler(mainActivity.getApplication().getMainLooper());
      }
      // Each gated resume posts its own ResumeTask 1500 ms later, so repeated resumes queue one
      // task each.
      handler.postDelayed(new ResumeTask(this, mainActivity), 1500L);
      BDGameSDK.onResume(mainActivity);
    }
  }

  public final void onRestart(Activity mainActivity)
  {
  }

  public final void onNewIntent(Intent intent)
  {
  }

  public final void onPause(Activity mainActivity) {
    Log.w("BDGAME", "SDK baidu onPause");
    if (initialized) {
      this.analytics.onPause();
      this.adPage.onPause();
      BDGameSDK.onPause(mainActivity);
    }
  }

  public final void onActivityResult(Activity mainActivity, int requestCode, int resultCode, Intent data)
  {
  }
}
