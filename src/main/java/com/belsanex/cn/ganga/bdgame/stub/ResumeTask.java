package com.belsanex.cn.ganga.bdgame.stub;

import android.app.Activity;

/** Posted by onResume: resumes the analytics and the ad page that onPause paused. */
final class ResumeTask implements Runnable {
  private final BdGameActivityStub stub;
  private final Activity activity;

  ResumeTask(BdGameActivityStub stub, Activity activity) {
    this.stub = stub;
    this.activity = activity;
  }

  @Override
  public void run() {
    ChannelLog.d("resume " + activity);
    stub.analytics.onResume();
    stub.adPage.onResume();
  }
}
