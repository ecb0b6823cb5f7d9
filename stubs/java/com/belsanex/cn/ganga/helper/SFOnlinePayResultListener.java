// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.helper;

public interface SFOnlinePayResultListener {
    void onFailed(String reason);
    void onSuccess(String mode);
    void onOderNo(String orderNo);
}
