// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.helper;

public interface SFOnlineExitListener {
    void onNoExiterProvide();
    void onSDKExit(boolean exit);
}
