/*
 * Drives the OneSDKCordova plugin through the Page helper and checks what reaches SFOnlineHelper
 * and what comes back to the page. That covers init, login and logout events, purchases under the
 * three pay answers, role data, generic data, exit and the activity lifecycle. The tests steer
 * SFOnlineHelper through its static fields: payAnswer picks how a purchase is answered, and
 * accountFile picks whether login finds an account. The After method puts both back, so each test
 * starts unpaid with the account file present.
 */
package com.belsanex.cn.ganga.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnera.lovegame.onesdk.AppTest;
import com.calnera.lovegame.onesdk.Page;

import java.time.Duration;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class OneSDKCordovaTest extends AppTest {
    /**
     * Static fields outlive a test, so they are reset here whether or not the test changed them.
     */
    @After
    public void unpaidWithAccount() {
        SFOnlineHelper.payAnswer = SFOnlineHelper.UNPAID;
        SFOnlineHelper.accountFile = "/onesdk-account.properties";
    }

    @Test
    public void initSucceedsOnceTheSdkDid() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), page.call("OneSDKCordova", "init", "[]").last().getStatus());
    }

    @Test
    public void loginLogoutAndFailedLoginReachTheEventListener() throws Exception {
        // The listener's callback stays open; each later event arrives as another result on this
        // same Call.
        Page.Call events = page.call("OneSDKCordova", "setEventListener", "[]");
        page.call("OneSDKCordova", "login", "[]");
        PluginResult login = events.last();
        // keepCallback must be set, or the page would drop the listener after its first event.
        assertTrue(login.getKeepCallback());
        assertEquals("onLogin", login.getMultipartMessage(0).getStrMessage());
        JSONObject user = new JSONObject(login.getMultipartMessage(1).getMessage());
        assertEquals("onesdk", user.getString("sdkName"));
        // Each user field is compared with the exact string the account file provides.
        assertEquals("6B1D2C3E4F504A6B8C7D9E0F1A2B3C4D", user.getString("onesdk_app"));
        assertEquals("0A1B2C3DAAAA4BBB8CCC123456789ABC", user.getString("onesdk_sdk"));
        assertEquals("10001", user.getString("onesdk_uin"));
        assertEquals("local-session-token", user.getString("onesdk_sess"));
        assertEquals("player1", user.getString("username"));

        // With no account file, login reports onError carrying errCode -401 instead of onLogin.
        SFOnlineHelper.accountFile = "/no-account.properties";
        page.call("OneSDKCordova", "login", "[]");
        assertEquals("onError", events.last().getMultipartMessage(0).getStrMessage());
        // The error's second part is a JSON object whose errCode is a string.
        assertEquals("-401", new JSONObject(events.last().getMultipartMessage(1).getMessage()).getString("errCode"));

        // Calling logout straight on the helper still reaches the page's listener, as a one-part
        // multipart result.
        SFOnlineHelper.logout(page.main.get(), null);
        assertEquals("[onLogout]", Page.describe(events.last()).replace("\"", ""));
    }

    @Test
    public void purchaseIsPaidInCentsUnpaidOrCountedOkAfterResume() throws Exception {
        // The price is a decimal string; the helper works in whole cents.
        String item = "[{\"Label\":\"gems\",\"price\":\"6.5\",\"transactionContext\":\"t1\"}]";
        // Under UNPAID the purchase fails with code -220 and a message.
        assertEquals("ERROR [-220, \"unpaid: no billing in the stand-in\"]", page.call("OneSDKCordova", "purchase", item).text());
        // The log line shows the conversion: price 6.5 times 100 gives 650 cents, for transaction
        // t1.
        assertTrue(ShadowLog.getLogsForTag("SFOnlineHelper").stream().anyMatch(l -> l.msg.equals("pay 1 x gems at 650 cents for t1 ")));

        // Under PAID the same purchase answers OK at once.
        SFOnlineHelper.payAnswer = SFOnlineHelper.PAID;
        assertEquals("OK \"OK\"", page.call("OneSDKCordova", "purchase", item).text());

        // Under NO_ANSWER nothing comes back until the activity has resumed and about three
        // seconds have passed.
        SFOnlineHelper.payAnswer = SFOnlineHelper.NO_ANSWER;
        Page.Call unanswered = page.call("OneSDKCordova", "purchase", item);
        page.main.pause().resume();
        // At 2900 ms after the resume no result has arrived yet; the next 100 ms bring the OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(unanswered.results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("OK \"OK\"", unanswered.text());
    }

    @Test
    public void roleDataAndDataReachTheSdk() throws Exception {
        // The helper keeps the role fields joined by commas in a fixed order: id, name, level,
        // zone id, zone name.
        page.call("OneSDKCordova", "setRoleData", "[{\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"3\",\"zoneId\":\"z1\",\"zoneName\":\"East\"}]");
        assertEquals("r1,Ann,3,z1,East", SFOnlineHelper.roleData);
        // setData stores its second argument as compact JSON text under the first argument's key.
        assertEquals(PluginResult.Status.OK.ordinal(), page.call("OneSDKCordova", "setData", "[\"enterServer\", {\"level\": 3}]").last().getStatus());
        assertEquals("{\"level\":3}", SFOnlineHelper.data.get("enterServer"));
    }

    @Test
    public void exitWithoutChannelDialogAnswersError0() throws Exception {
        // Without a channel exit dialog, exit answers an error whose message is 0.
        assertEquals("ERROR 0", page.call("OneSDKCordova", "exit", "[]").text());
    }

    @Test
    public void activityLifecycleReachesTheSdkAndTheChannel() {
        // Clearing the log first means the counts below include only this lifecycle run.
        ShadowLog.clear();
        page.main.pause().stop().restart().resume();
        page.main.pause().stop().destroy();
        assertEquals("onPause,onStop,onRestart,onResume,onPause,onStop,onDestroy", ShadowLog.getLogsForTag("SFOnlineHelper")
                .stream().map(l -> l.msg).collect(Collectors.joining(",")));
        // The channel's own log receives the first pause under the BDGAME tag.
        assertEquals("SDK baidu onPause", ShadowLog.getLogsForTag("BDGAME").get(0).msg);
        // Destroy is passed on to the SDK's ad page as well.
        assertTrue(ShadowLog.getLogsForTag("BDGameSDK").stream().anyMatch(l -> l.msg.equals("adPage onDestroy")));
    }
}
