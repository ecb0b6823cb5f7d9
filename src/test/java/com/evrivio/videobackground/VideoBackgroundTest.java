/*
 * Drives the VideoBackground plugin through page.call with JSON argument arrays. Each test checks
 * the plugin's text replies and the Robolectric shadow of the VideoView that play adds to the
 * activity's content view. The first test follows one video through play, watch, pause across an
 * activity pause and resume, completion and stop. The second checks the error replies for calls
 * made out of order, and that a plugin reset removes the video and activity destruction ends the
 * watch ticks.
 */
package com.evrivio.videobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.VideoView;

import com.calnera.lovegame.onesdk.AppTest;
import com.calnera.lovegame.onesdk.Page;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class VideoBackgroundTest extends AppTest {
    /**
     * The play arguments are an asset URL and a boolean. The first test expects the URL to reach
     * the player as an android.resource URI without the .mp4 extension.
     */
    private static final String PLAY = "[\"file:///android_asset/www/video/bg.mp4\", true]";

    /**
     * Returns the first VideoView among the direct children of android.R.id.content, or null once
     * the plugin has removed it. The lookup is repeated on every call so that removal can be
     * asserted.
     */
    private VideoView video() {
        ViewGroup content = page.main.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof VideoView) return (VideoView) content.getChildAt(i);
        return null;
    }

    @Test
    public void videoPlaysUnderThePageIsWatchedPausedAndStopped() throws Exception {
        assertEquals("OK \"OK\"", page.call("VideoBackground", "play", PLAY).text());
        ShadowVideoView shadow = shadowOf(video());
        assertEquals("android.resource://com.calnera.lovegame.onesdk/www/video/bg", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        ViewGroup content = page.main.get().findViewById(android.R.id.content);
        // The web view must be the last child, so the page is drawn above the video that plays
        // underneath it.
        assertEquals(page.webView.getView(), content.getChildAt(content.getChildCount() - 1));

        Page.Call watch = page.call("VideoBackground", "watch", "[]");
        // After seeking to 2350 ms, the watch reports 2.35, the position in seconds, and keeps its
        // callback open for later ticks.
        video().seekTo(2350);
        page.pass(250);
        assertTrue(watch.results.size() >= 1);
        assertEquals("2.35", watch.last().getMessage());
        assertTrue(watch.last().getKeepCallback());

        assertEquals("OK \"OK\"", page.call("VideoBackground", "pause", "[]").text());
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        // Pausing the activity and forcing the position to 0 checks that resuming the activity
        // restores position 2350 and leaves the video paused rather than starting it.
        page.main.pause();
        video().seekTo(0); // the player loses its place while the app is away
        page.main.resume();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(2350, video().getCurrentPosition());
        assertEquals("OK \"OK\"", page.call("VideoBackground", "resume", "[]").text());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // Firing the completion listener ends the open watch with an error reply, after which a
        // new watch is accepted and gets OK ticks.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals("ERROR \"stopped\"", watch.text());
        Page.Call again = page.call("VideoBackground", "watch", "[]");
        page.pass(150);
        assertEquals(PluginResult.Status.OK.ordinal(), again.last().getStatus());
        assertEquals("OK \"OK\"", page.call("VideoBackground", "stop", "[]").text());
        assertNull(video());
    }

    @Test
    public void refusalsAndPageReset() throws Exception {
        // With nothing playing, stop and watch are refused. Further on, a second play and a second
        // watch are refused while the first ones are active.
        assertEquals("ERROR \"already stopped\"", page.call("VideoBackground", "stop", "[]").text());
        assertEquals("ERROR \"there are no video current playing\"", page.call("VideoBackground", "watch", "[]").text());
        page.call("VideoBackground", "play", PLAY);
        assertEquals("ERROR \"cannot play:already has a video playing\"", page.call("VideoBackground", "play", PLAY).text());
        page.call("VideoBackground", "watch", "[]");
        assertEquals("ERROR \"already has watcher\"", page.call("VideoBackground", "watch", "[]").text());
        // A plugin reset must take the video out of the view tree, and this is checked only after
        // page.idle().
        page.plugins.onReset();
        page.idle();
        assertNull(video());

        page.call("VideoBackground", "play", PLAY);
        Page.Call watch = page.call("VideoBackground", "watch", "[]");
        // Destroying the activity while a watch is open must stop its ticks. The count taken after
        // the sleep and idle must not grow over a further 300 ms.
        page.main.pause().stop().destroy();
        Thread.sleep(50);
        page.idle();
        int ticks = watch.results.size();
        page.pass(300);
        assertEquals(ticks, watch.results.size());
    }
}
