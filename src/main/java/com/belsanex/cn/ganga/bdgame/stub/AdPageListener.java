/*
 * Logs through the channel's switchable log when the ad page closes.
 */
package com.belsanex.cn.ganga.bdgame.stub;

import com.baidu.gamesdk.ActivityAdPage;

/** The ad page's listener. */
final class AdPageListener implements ActivityAdPage.Listener {
  @Override
  public void onClose() {
    ChannelLog.d("ad page closed");
  }
}
