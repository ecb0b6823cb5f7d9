/*
 * Tests the CordovaAnalytics plugin by reading back the queue file that AnalyticsDataStorage
 * writes, one JSON record per line, filtered by record type. It covers the device identity, which
 * must stay the same across restarts and be kept as a file, a preference and a copy on external
 * storage. It also covers the meta-data that getInfo adds, how login and sub-app start change the
 * identity on later records, the property names of pay, consume and event records, and the
 * once-a-day Active record.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.calnera.lovegame.onesdk.AppTest;
import com.calnera.lovegame.onesdk.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class CordovaAnalyticsTest extends AppTest {
    /**
     * Returns every queued record of the given type, in file order; last() takes the newest of
     * them.
     */
    private List<JSONObject> records(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : Files.readAllLines(new File(page.main.get().getFilesDir(), AnalyticsDataStorage.QUEUE_FILE_NAME).toPath())) {
            JSONObject record = new JSONObject(line);
            if (record.getString("type").equals(type)) found.add(record);
        }
        return found;
    }

    private JSONObject last(String type) throws Exception {
        List<JSONObject> found = records(type);
        return found.get(found.size() - 1);
    }

    @Test
    public void startRecordsDeviceAndKeepsOneIdInThreePlaces() throws Exception {
        // The DeviceInfo record can appear after startup, so the test polls for up to about a
        // second.
        for (int i = 0; i < 100 && records("DeviceInfo").isEmpty(); i++) page.pass(10);
        String uuid = last("DeviceInfo").getString("uuid");
        // The uuid on the record is 32 characters long and matches the uuid inside the record's
        // properties.
        assertEquals(32, uuid.length());
        assertEquals(uuid, last("DeviceInfo").getJSONObject("properties").getString("uuid"));
        assertEquals("onesdk", last("Active").getString("channelName"));
        byte[] id = Files.readAllBytes(new File(page.main.get().getFilesDir(), "lobbyuuid").toPath());
        assertEquals(16, id.length);

        // External storage is mounted and the preference is set to another value before a restart.
        // This shows which stored copy wins.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(page.main.get()).edit().putString("xd.lobby.uuid", "AAAA").commit();
        page.main.pause().stop().destroy();
        // A fresh app start reads the stored identity again.
        page = new Page(null);
        JSONObject info = new JSONObject(page.call("CordovaAnalytics", "getInfo", "[[]]").last().getMessage());
        assertEquals(uuid, info.getString("udid"));
        String pref = PreferenceManager.getDefaultSharedPreferences(page.main.get()).getString("xd.lobby.uuid", null);
        // The preference is rewritten as Base64 of the 16 bytes in the lobbyuuid file, replacing
        // the planted value.
        assertArrayEquals(id, Base64.decode(pref, Base64.DEFAULT));
        assertArrayEquals(id, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid").toPath()));
    }

    @Test
    public void getInfoAddsRequestedMetaData() throws Exception {
        // Requested meta-data keys are added to the info; a key with no meta-data entry, such as
        // Absent, is left out.
        JSONObject info = new JSONObject(page.call("CordovaAnalytics", "getInfo", "[[\"LobbySiteName\", \"Absent\"]]").last().getMessage());
        assertEquals("calnera", info.getString("LobbySiteName"));
        assertEquals("calnera", info.getString("siteName"));
        assertEquals("onesdk", info.getString("channelName"));
        assertEquals("lovegame", info.getString("contentRealm"));
        assertEquals("android", info.getString("os"));
        assertFalse(info.has("Absent"));
    }

    @Test
    public void loginAndSubAppStartSetTheRecordsIdentity() throws Exception {
        // onLogin's accountId is stamped on records queued from then on.
        page.call("CordovaAnalytics", "onLogin", "[{\"accountId\": \"acc-1\"}]");
        assertEquals("acc-1", last("Logon").getString("accountId"));
        page.call("CordovaAnalytics", "onSubAppStart", "[\"sub-7\"]");
        assertEquals("sub-7", last("AppStart").getString("subAppId"));
        // Starting a sub-app keeps the account set earlier.
        assertEquals("acc-1", last("AppStart").getString("accountId"));
    }

    @Test
    public void payConsumeAndEventsRecordTheirProperties() throws Exception {
        page.call("CordovaAnalytics", "onPay", "[\"order-1\", 6, \"alipay\", \"gems\"]");
        JSONObject pay = last("Pay").getJSONObject("properties");
        // The amount 6 is stored under Currency as the string "6.0".
        assertEquals("order-1 6.0 alipay gems", pay.getString("OrderID") + " " + pay.getString("Currency") + " "
                + pay.getString("PayMethod") + " " + pay.getString("ItemName"));
        page.call("CordovaAnalytics", "onConsume", "[6, \"sword\"]");
        assertEquals("6.0", last("Consume").getJSONObject("properties").getString("Price"));
        page.call("CordovaAnalytics", "onEvent", "[\"fight\", {\"stage\": \"boss\"}]");
        assertEquals("boss", last("Event").getJSONObject("properties").getString("stage"));
        page.call("CordovaAnalytics", "onPublicEvent", "[\"level_up\", {\"level\": 3}]");
        // A public event is queued with its own name as the record type.
        assertEquals("3", last("level_up").getJSONObject("properties").getString("level"));
    }

    @Test
    public void activeIsRecordedOnceADay() throws Exception {
        // A pause and resume on the same day does not add a second Active record.
        page.main.pause().resume();
        page.call("CordovaAnalytics", "onConsume", "[1, \"x\"]");
        assertEquals(1, records("Active").size());
        // Setting the last-report day to yesterday makes the next pause queue another Active
        // record.
        int yesterday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        PreferenceManager.getDefaultSharedPreferences(page.main.get()).edit().putInt("xd.lobby.lastreport", yesterday).commit();
        page.main.pause();
        assertEquals(2, records("Active").size());
    }
}
