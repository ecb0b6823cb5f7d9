package com.belsanex.cn.ganga.bdgame.a;

import java.io.InputStream;
import java.util.Properties;

/** The Baidu channel's settings, read once from bdgame.properties. */
public final class BdGameConfig {
  private static BdGameConfig instance;

  public final String appId, appKey;
  /** 0 landscape, else portrait. */
  public final int orientation;
  /** 1 turns on the old DK SDK with its own app id and key. */
  public final int oldDKSupport;
  public final String oldDKAppId, oldDKAppKey;

  private BdGameConfig(Properties p) {
    this.appId = p.getProperty("appId");
    this.appKey = p.getProperty("appKey");
    this.orientation = Integer.parseInt(p.getProperty("orientation", "0"));
    this.oldDKSupport = Integer.parseInt(p.getProperty("oldDKSupport", "0"));
    this.oldDKAppId = p.getProperty("oldDKAppId");
    this.oldDKAppKey = p.getProperty("oldDKAppKey");
  }

  public static synchronized BdGameConfig get() {
    if (instance == null) {
      Properties p = new Properties();
      try (InputStream in = BdGameConfig.class.getResourceAsStream("/bdgame.properties")) {
        p.load(in);
      } catch (Exception ex) {
        throw new IllegalStateException("bdgame.properties cannot be read", ex);
      }
      instance = new BdGameConfig(p);
    }
    return instance;
  }
}
