package com.calnera.lovegame.onesdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lantanix.plugins.onesdk.OneSDKSplashActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does and plays the web page's part: each call goes to the plugin
 * that Cordova made from config.xml, and each result that the plugin sends back is kept (and
 * printed, when out is set).
 */
public class Page {
    public final ActivityController<OneSDKSplashActivity> splash;
    public final ActivityController<MainActivity> main;
    public final CordovaWebView webView;
    public final PluginManager plugins;
    private final PrintStream out;
    private int calls;

    public Page(PrintStream out) throws Exception {
        this.out = out;
        splash = Robolectric.buildActivity(OneSDKSplashActivity.class).setup();
        pass(1000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(main.get());
        plugins = webView.getPluginManager();
        idle();
    }

    /** The services whose plugins Cordova has made so far. */
    @SuppressWarnings("unchecked")
    public List<String> loaded() throws ReflectiveOperationException {
        Field pluginMap = PluginManager.class.getDeclaredField("pluginMap");
        pluginMap.setAccessible(true);
        List<String> loaded = new ArrayList<>();
        ((Map<String, ?>) pluginMap.get(plugins)).forEach((service, plugin) -> {
            if (plugin != null) loaded.add(service);
        });
        return loaded;
    }

    /** A page's call: the results come to the returned callback. */
    public Call call(String service, String action, String args) throws JSONException {
        Call cb = new Call(service + "." + action + "#" + ++calls, webView);
        try {
            if (!plugins.getPlugin(service).execute(action, new JSONArray(args), cb))
                cb.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        } catch (JSONException e) {
            // as PluginManager answers a plugin that throws
            cb.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        idle();
        return cb;
    }

    /** Lets time pass, for the main looper and for the plugins' own threads. */
    public void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String describe(PluginResult r) {
        if (r.getMessageType() != PluginResult.MESSAGE_TYPE_MULTIPART)
            return r.getMessage();
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < r.getMultipartMessagesSize(); i++)
            parts.add(describe(r.getMultipartMessage(i)));
        return parts.toString();
    }

    public class Call extends CallbackContext {
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());

        Call(String id, CordovaWebView webView) {
            super(id, webView);
        }

        @Override
        public void sendPluginResult(PluginResult r) {
            results.add(r);
            if (out != null)
                out.println(getCallbackId() + " " + PluginResult.StatusMessages[r.getStatus()] + " " + describe(r)
                        + (r.getKeepCallback() ? " (kept)" : ""));
        }

        /** Waits (5 s at most) until count results have come from the plugins' threads. */
        public Call await(int count) throws InterruptedException {
            for (int i = 0; i < 500 && results.size() < count; i++)
                pass(10);
            return this;
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }

        /** The last result's status and message, as "OK OK" or "ERROR [-220, ...]". */
        public String text() {
            PluginResult r = last();
            return PluginResult.Status.values()[r.getStatus()] + " " + describe(r);
        }
    }
}
