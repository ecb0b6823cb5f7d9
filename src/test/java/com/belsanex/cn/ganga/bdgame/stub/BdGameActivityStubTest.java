/*
 * Checks, through the lines the SDK logs under the BDGameSDK tag, that the channel settings reach
 * the SDK's init call. It also checks how the stub forwards the activity lifecycle. Pause reaches
 * the SDK at once, while the analytics and ad-page resume arrives later on the main looper. The
 * static initialized flag decides whether anything but destroy is forwarded. Because that flag is
 * shared by every test in the process, a test that clears it must set it back.
 */
package com.belsanex.cn.ganga.bdgame.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnera.lovegame.onesdk.AppTest;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BdGameActivityStubTest extends AppTest {
    private static List<String> sdkLog() {
        return ShadowLog.getLogsForTag("BDGameSDK").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void settingsReachInitAndResumeIsForwardedLater() throws Exception {
        // The old DK settings are logged before init, with their own app id and key.
        assertTrue(sdkLog().contains("oldDKSdkSetting 20010 dk-app-key"));
        assertTrue(sdkLog().contains("init 10086 bdgame-app-key RELEASE LANDSCAPE"));
        assertTrue(BdGameActivityStub.initialized);

        // Lets the delayed startup work run first, so clearing the log leaves only what the
        // lifecycle calls below produce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowLog.clear();
        // Right after resume, only the immediate pauses and onResume appear; the analytics and
        // ad-page resumes are still queued.
        page.main.pause().resume();
        assertEquals(List.of("analytics onPause", "adPage onPause", "onPause", "onResume"), sdkLog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After the looper advances, the posted resume task has added the analytics and ad-page
        // resumes.
        assertEquals(List.of("analytics onPause", "adPage onPause", "onPause", "onResume", "analytics onResume", "adPage onResume"), sdkLog());
    }

    @Test
    public void nothingButDestroyIsForwardedBeforeInit() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Clearing the flag makes the stub behave as if init had failed.
        BdGameActivityStub.initialized = false;
        ShadowLog.clear();
        page.main.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        page.main.pause().stop().destroy();
        // Of the whole lifecycle, only the ad page's destroy got through.
        assertEquals(List.of("adPage onDestroy"), sdkLog());
        // Restored so that later tests see a successful init again.
        BdGameActivityStub.initialized = true;
    }
}
