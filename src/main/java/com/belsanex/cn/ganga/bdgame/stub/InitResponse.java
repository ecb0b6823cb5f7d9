/*
 * Handles the answer to the SDK's init call. Result code 0 sets the stub's static initialized
 * flag, which the stub checks before forwarding the lifecycle. Any other code only logs a warning
 * and leaves the flag as it was.
 */
package com.belsanex.cn.ganga.bdgame.stub;

import android.app.Activity;
import android.util.Log;

import com.baidu.gamesdk.IResponse;

/** BDGameSDK.init's answer: success lets the stub forward the lifecycle. */
final class InitResponse implements IResponse<Void> {
  InitResponse(BdGameActivityStub stub, Activity activity) {
  }

  @Override
  public void onResponse(int resultCode, String resultDesc, Void extraData) {
    if (resultCode == 0) {
      ChannelLog.d("init success");
      BdGameActivityStub.initialized = true;
    } else {
      Log.w("BDGAME", "init failed: " + resultCode + " " + resultDesc);
    }
  }
}
