package com.belsanex.cn.ganga.bdgame.a;

import java.io.InputStream;
import java.util.Properties;

/** The Baidu channel's settings, read once from bdgame.properties. */
public final class a {
  private static a instance;

  /** The app id and key. */
  public final String a, b_3;
  /** The orientation: 0 landscape, else portrait. */
  public final int d;
  /** Old DK support: 1 on; f and g are the old DK app id and key. */
  public final int e;
  public final String f, g;

  private a(Properties p) {
    this.a = p.getProperty("appId");
    this.b_3 = p.getProperty("appKey");
    this.d = Integer.parseInt(p.getProperty("orientation", "0"));
    this.e = Integer.parseInt(p.getProperty("oldDKSupport", "0"));
    this.f = p.getProperty("oldDKAppId");
    this.g = p.getProperty("oldDKAppKey");
  }

  public static synchronized a a() {
    if (instance == null) {
      Properties p = new Properties();
      try (InputStream in = a.class.getResourceAsStream("/bdgame.properties")) {
        p.load(in);
      } catch (Exception ex) {
        throw new IllegalStateException("bdgame.properties cannot be read", ex);
      }
      instance = new a(p);
    }
    return instance;
  }
}
