package com.calnera.lovegame.onesdk;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its Android host (see README): starts the app, then reads
 * the page's calls from the file that -Dcalls names, one a line: "service action [args]", or
 * "pause", "resume", "wait ms".
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Page page = new Page(System.out);
        System.out.println("started " + page.main.get().getClass().getName() + " after "
                + page.splash.get().getClass().getName() + " at " + page.webView.getUrl());
        System.out.println("plugins loaded: " + page.loaded());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] w = line.trim().split("\\s+", 3);
            System.out.println("> " + line.trim());
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w[0].equals("pause")) page.main.pause();
            else if (w[0].equals("resume")) page.main.resume();
            else if (w[0].equals("wait")) page.pass(Long.parseLong(w[1]));
            else page.call(w[0], w[1], w.length > 2 ? w[2] : "[]");
            page.idle();
        }
    }
}
