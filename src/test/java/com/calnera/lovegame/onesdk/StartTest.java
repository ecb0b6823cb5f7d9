/*
 * Checks that the splash screen finishes and hands over to MainActivity with the start page
 * loaded. It also checks exactly which plugins Cordova created at startup, and in what order.
 */
package com.calnera.lovegame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void splashEndsInMainActivityWithStartPageAndOnloadPlugins() throws Exception {
        assertTrue(page.splash.get().isFinishing());
        assertEquals("https://localhost/index.html", page.webView.getUrl());
        assertEquals(List.of("CordovaAllowListPlugin", "OneSDKCordova", "CordovaAnalytics", "TalkingdataCordova"), page.loaded());
    }
}
