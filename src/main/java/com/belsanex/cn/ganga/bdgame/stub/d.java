package com.belsanex.cn.ganga.bdgame.stub;

import android.app.Activity;

/** Posted by onResume: resumes the analytics and the ad page that onPause paused. */
final class d implements Runnable {
  private final BdGameActivityStub stub;
  private final Activity activity;

  d(BdGameActivityStub stub, Activity activity) {
    this.stub = stub;
    this.activity = activity;
  }

  @Override
  public void run() {
    l.d("resume " + activity);
    stub.analytics.onResume();
    stub.adPage.onResume();
  }
}
