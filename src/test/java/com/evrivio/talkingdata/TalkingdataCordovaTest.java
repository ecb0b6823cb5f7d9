/*
 * Checks that the TalkingdataCordova plugin's calls and the activity's pause and resume reach the
 * TalkingDataGA class in order. It also checks that a call missing an argument fails with a JSON
 * error status.
 */
package com.evrivio.talkingdata;

import static org.junit.Assert.assertEquals;

import com.calnera.lovegame.onesdk.AppTest;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class TalkingdataCordovaTest extends AppTest {
    @Test
    public void callsAndLifecycleReachTalkingData() throws Exception {
        // The records list is static, so it is cleared first to keep only this test's calls.
        TalkingDataGA.records.clear();
        assertEquals("OK \"OK\"", page.call("TalkingdataCordova", "init", "[]").text());
        page.call("TalkingdataCordova", "onLogin", "[{\"accountId\": \"acc-1\", \"accountName\": \"Ann\"}]");
        page.call("TalkingdataCordova", "onPay", "[\"order-1\", 6, \"wechat\", \"gem_pack\"]");
        page.call("TalkingdataCordova", "onConsume", "[6, \"sword\"]");
        page.call("TalkingdataCordova", "onEvent", "[\"boss\", {\"stage\": 3}]");
        page.main.pause().resume();
        // The charge request shows amount 6.0 in CNY alongside a virtual amount of 60.0, ten times
        // the paid amount.
        assertEquals(List.of("setAccount acc-1", "setAccountName acc-1 Ann", "onChargeRequest order-1 gem_pack 6.0 CNY 60.0 wechat",
                "onChargeSuccess order-1", "onPurchase sword 1 6.0", "onEvent boss {stage=3}", "onPause", "onResume"), TalkingDataGA.records);
    }

    @Test
    public void callMissingAnArgumentFails() throws Exception {
        // onEvent without its properties argument throws a JSON error, which Page.call turns into
        // the JSON_EXCEPTION status.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), page.call("TalkingdataCordova", "onEvent", "[\"boss\"]").last().getStatus());
    }
}
