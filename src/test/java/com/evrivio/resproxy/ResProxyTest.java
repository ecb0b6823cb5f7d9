/*
 * Tests the ResProxy plugin against a local HttpServer on a free loopback port, which serves the
 * bodies in the files map by path. Before each test, ResProxy is started with an unreachable
 * default server and the local server as its mirror. The cache folder is then located through the
 * path the plugin writes to lastCachePath.txt. The tests cover update detection (new, unchanged,
 * changed, missing and cut-off files), list-driven preload with progress, caching and deleting
 * single resources, and a failed start. Plugin work finishes off the calling thread, so results
 * are collected with await.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.calnera.lovegame.onesdk.AppTest;
import com.calnera.lovegame.onesdk.Page;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResProxyTest extends AppTest {
    /**
     * A concurrent map, because the server's handler thread reads it while the test thread writes
     * new bodies.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private String url;
    private File cache;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back below to build the
        // mirror URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Unknown paths get a 404. A response length of -1 means no body, so the empty array
            // written below sends nothing.
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // the default server is down: every fetch falls back to the mirror
        assertEquals("OK \"OK\"", page.call("ResProxy", "start", "[\"http://127.0.0.1:1/\", [\"" + url + "\"]]").text());
        // The first line of this file is the absolute path of the plugin's cache folder.
        File kept = new File(page.main.get().getFilesDir(), "lastCachePath.txt");
        cache = new File(Files.readAllLines(kept.toPath()).get(0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void startKeepsTheCacheFolderOrFailsWithoutServer() throws Exception {
        assertTrue(cache.isDirectory());
        // A second app instance is needed for a fresh start. A non-HTTP server with a null mirror
        // list makes start fail.
        Page other = new Page(null);
        assertEquals("ERROR \"error start server\"", other.call("ResProxy", "start", "[\"ftp://nowhere/\", null]").text());
        // AppTest only ends page, so this extra instance is destroyed here.
        other.main.pause().stop().destroy();
    }

    @Test
    public void detectUpdateTellsNewSameChangedAndMissing() throws Exception {
        files.put("/version.json", "{\"v\":1}");
        // A file not yet cached counts as new and gives status 1. It also asks the WebView to
        // clear its cache.
        assertEquals("OK [1, \"\"]", page.call("ResProxy", "detectUpdate", "[\"version.json\"]").await(1).text());
        WebView webView = (WebView) page.webView.getView();
        // The cache clearing is posted to the main looper, so the looper must run before it can be
        // checked.
        page.idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        // Identical content gives status 0; changed content gives 1 and replaces the cached copy.
        assertEquals("OK [0, \"\"]", page.call("ResProxy", "detectUpdate", "[\"version.json\"]").await(1).text());
        files.put("/version.json", "{\"v\":2}");
        assertEquals("OK [1, \"\"]", page.call("ResProxy", "detectUpdate", "[\"version.json\"]").await(1).text());
        assertEquals("{\"v\":2}", Files.readString(new File(cache, "version.json").toPath()));
        // A file the server lacks gives status -1 with its name in the error text.
        assertEquals("OK [-1, \"failed: missing.json\"]", page.call("ResProxy", "detectUpdate", "[\"missing.json\"]").await(1).text());
        // Length 0 selects a chunked response. One byte is sent before the handler throws, so the
        // client sees the transfer break partway through.
        server.createContext("/cut.json", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write('{');
            exchange.getResponseBody().flush();
            throw new IllegalStateException("connection lost mid-transfer");
        });
        // The status only says the fetch failed; the check below makes sure the partial file was
        // closed as well.
        assertEquals("OK [-1, \"failed: cut.json\"]", page.call("ResProxy", "detectUpdate", "[\"cut.json\"]").await(1).text());
        // The release may lag behind the result, so the test polls for up to about one second.
        for (int i = 0; i < 100 && opened("cut.json"); i++)
            Thread.sleep(10);
        assertFalse(opened("cut.json"));
    }

    /** Whether this process holds the named file open. */
    private static boolean opened(String name) throws IOException {
        // Each entry in /proc/self/fd is a symbolic link to a file the process holds open, so this
        // check only works on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains(name);
                } catch (IOException e) {
                    // A descriptor closed between listing and reading is treated as not open.
                    return false;
                }
            });
        }
    }

    @Test
    public void preloadReportsProgressThenTheEnd() throws Exception {
        files.put("/list.txt", "a.png\nsub/b.png\n");
        files.put("/a.png", "A");
        files.put("/sub/b.png", "B");
        // The list has two entries and four results are awaited. The third reports loaded 2 of
        // total 2 in phase 1.
        Page.Call preload = page.call("ResProxy", "preload", "[\"list.txt\"]").await(4);
        JSONObject second = new JSONObject(preload.results.get(2).getMessage());
        assertEquals(2, second.getInt("loaded"));
        assertEquals(2, second.getInt("total"));
        assertEquals(1, second.getInt("phase"));
        // The end of the preload comes back as an ERROR status carrying "complete".
        assertEquals("ERROR \"complete\"", preload.text());
        // Subfolder paths from the list are kept under the cache folder.
        assertEquals("B", Files.readString(new File(cache, "sub/b.png").toPath()));
        files.put("/list.txt", "a.png\nlost.png\n");
        // One missing list entry makes the preload fail, naming that entry.
        assertEquals("ERROR \"failed: lost.png\"", page.call("ResProxy", "preload", "[\"list.txt\"]").await(2).text());
    }

    @Test
    public void preloadResCachesOneResourceThenDeleteRemovesIt() throws Exception {
        files.put("/img/c.png", "C");
        // The first preloadRes downloads and answers "ok"; the repeat finds the file in the cache
        // and answers "cached".
        assertEquals("OK \"ok\"", page.call("ResProxy", "preloadRes", "[\"" + url + "img/c.png\", \"\"]").await(1).text());
        File c = new File(cache, "img/c.png");
        assertEquals("C", Files.readString(c.toPath()));
        assertEquals("OK \"cached\"", page.call("ResProxy", "preloadRes", "[\"" + url + "img/c.png\", \"\"]").await(1).text());

        // No await is used here: the file is already gone when the call returns.
        page.call("ResProxy", "deleteCachedRes", "[\"" + cache + "\", \"" + url + "img/c.png\"]");
        assertFalse(c.exists());
    }
}
