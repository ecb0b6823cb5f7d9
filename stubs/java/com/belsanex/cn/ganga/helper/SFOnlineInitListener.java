// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.helper;

public interface SFOnlineInitListener {
    void onResponse(String status, String startupParams);
}
