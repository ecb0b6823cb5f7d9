// Stand-in for the Baidu game SDK, which is not available here (see README).
package com.baidu.gamesdk;

/** The settings init gets. */
public class BDGameSDKSetting {
    public enum Domain { DEBUG, RELEASE }
    public enum Orientation { LANDSCAPE, PORTRAIT }

    int appId;
    String appKey;
    Domain domain;
    Orientation orientation;

    public void setAppID(int appId) { this.appId = appId; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public void setDomain(Domain domain) { this.domain = domain; }
    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
}
