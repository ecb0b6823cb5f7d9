// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.helper;

import android.app.Activity;
import android.util.Log;

import com.belsanex.cn.ganga.base.IActivityStub;
import com.belsanex.cn.ganga.bdgame.stub.BdGameActivityStub;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Runs the app's one channel, BdGameActivityStub, signs in the account that
 * onesdk-account.properties describes and answers every payment as unpaid.
 */
public final class SFOnlineHelper {
    private static final String TAG = "SFOnlineHelper";
    static final int UNPAID = 0, PAID = 1, NO_ANSWER = 2;
    /** How pay answers; only tests change it. */
    static int payAnswer = UNPAID;
    /** The account file on the class path; only tests change it. */
    static String accountFile = "/onesdk-account.properties";

    private static IActivityStub channel;
    private static SFOnlineLoginListener loginListener;
    static String roleData;
    static final Map<String, String> data = new HashMap<>();

    public static void onCreate(Activity activity, SFOnlineInitListener listener) {
        channel = new BdGameActivityStub();
        channel.applicationInit(activity);
        channel.onCreate(activity);
        listener.onResponse("success", "");
    }

    public static void onResume(Activity activity) { Log.i(TAG, "onResume"); channel.onResume(activity); }
    public static void onPause(Activity activity) { Log.i(TAG, "onPause"); channel.onPause(activity); }
    public static void onStop(Activity activity) { Log.i(TAG, "onStop"); channel.onStop(activity); }
    public static void onRestart(Activity activity) { Log.i(TAG, "onRestart"); channel.onRestart(activity); }
    public static void onDestroy(Activity activity) { Log.i(TAG, "onDestroy"); channel.onDestroy(activity); }

    public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
        loginListener = listener;
    }

    public static void login(Activity activity, Object customParams) {
        Properties account = new Properties();
        try (InputStream in = SFOnlineHelper.class.getResourceAsStream(accountFile)) {
            account.load(in);
        } catch (Exception e) {
            loginListener.onLoginFailed("no account: " + e, customParams);
            return;
        }
        loginListener.onLoginSuccess(new SFOnlineUser(account.getProperty("productCode"), account.getProperty("channelId"),
                account.getProperty("channelUserId"), account.getProperty("token"), account.getProperty("userName")), customParams);
    }

    /** The channel's own sign-out, as when the player leaves the account in the channel's screen. */
    public static void logout(Activity activity, Object customParams) {
        loginListener.onLogout(customParams);
    }

    public static void pay(Activity activity, int unitPrice, String itemName, int count, String callBackInfo,
            String callBackUrl, SFOnlinePayResultListener listener) {
        Log.i(TAG, "pay " + count + " x " + itemName + " at " + unitPrice + " cents for " + callBackInfo + " " + callBackUrl);
        if (payAnswer == PAID) listener.onSuccess("stand-in");
        else if (payAnswer == UNPAID) listener.onFailed("unpaid: no billing in the stand-in");
    }

    public static void setRoleData(Activity activity, String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
        roleData = roleId + "," + roleName + "," + roleLevel + "," + zoneId + "," + zoneName;
        Log.i(TAG, "setRoleData " + roleData);
    }

    public static void setData(Activity activity, String key, String value) {
        data.put(key, value);
        Log.i(TAG, "setData " + key + "=" + value);
    }

    public static void exit(Activity activity, SFOnlineExitListener listener) {
        listener.onNoExiterProvide();
    }
}
