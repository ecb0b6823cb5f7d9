// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.helper;

/** A signed-in account. */
public class SFOnlineUser {
    private final String productCode, channelId, channelUserId, token, userName;

    SFOnlineUser(String productCode, String channelId, String channelUserId, String token, String userName) {
        this.productCode = productCode;
        this.channelId = channelId;
        this.channelUserId = channelUserId;
        this.token = token;
        this.userName = userName;
    }

    public String getProductCode() { return productCode; }
    public String getChannelId() { return channelId; }
    public String getChannelUserId() { return channelUserId; }
    public String getToken() { return token; }
    public String getUserName() { return userName; }
}
