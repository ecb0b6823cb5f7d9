package com.belsanex.cn.ganga.bdgame.stub;

import android.util.Log;

/** The channel's own logging, off unless switched on. */
final class ChannelLog {
  private static boolean enabled = false;

  static void setEnabled(boolean on) {
    enabled = on;
  }

  static void d(String msg) {
    if (enabled)
      Log.d("BDGAME", msg);
  }
}
