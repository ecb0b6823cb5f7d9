package com.belsanex.cn.ganga.bdgame.stub;

import com.baidu.gamesdk.ActivityAdPage;

/** The ad page's listener. */
final class c implements ActivityAdPage.Listener {
  @Override
  public void onClose() {
    l.d("ad page closed");
  }
}
