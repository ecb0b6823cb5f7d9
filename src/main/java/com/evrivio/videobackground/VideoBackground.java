/*
 * Cordova plugin that plays one video in a full-screen VideoView behind a transparent webview.
 * JavaScript drives it through execute with the actions play, stop, watch, pause and resume, and
 * each handler does its view work on the UI thread. A non-null videoView means a video is loaded.
 * The watcher uses timer and progressCallbackContext to stream the playback position. isPlayPaused
 * and pauseRestorePos let the activity lifecycle restore playback without undoing an explicit
 * pause.
 */
package com.evrivio.videobackground;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoBackground extends CordovaPlugin {
    private static final String TAG = "BACKGROUND_VIDEO";

    private static final String ACTION_START = "play";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_WATCH = "watch";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_RESUME = "resume";

    private static final String FILE_EXTENSION = ".mp4";
    /**
     * The watch caller's callback. While it is non-null, no second watcher is accepted; Stop and
     * completion clear it.
     */
    CallbackContext progressCallbackContext;
    private Timer timer;
    /**
     * Records an explicit pause from JavaScript, so that onResume leaves the video paused.
     */
    private boolean isPlayPaused = false;
    private VideoView videoView = null;
    /**
     * The position in milliseconds saved in onPause and restored in onResume.
     */
    private int pauseRestorePos;

    public VideoBackground() {
        progressCallbackContext = null;
        timer = null;
    }

    /**
     * Sets isPlayPaused so that a later activity resume does not restart the video.
     */
    private void Pause(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView == null) {
                    callbackContext.error("no video playing");
                    return;
                }
                videoView.pause();
                isPlayPaused = true;
                callbackContext.success();
            }
        });
    }

    private void Resume(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView == null) {
                    callbackContext.error("no video playing");
                    return;
                }
                videoView.start();
                isPlayPaused = false;
                callbackContext.success();
            }
        });
    }

    private void Start(JSONArray arr, final CallbackContext callbackContext) throws JSONException {
        String dir = arr.getString(0);
        final boolean loop = arr.getBoolean(1);
        BuglyLog.i(TAG,"[PLAY]"+dir);
        // bundled asset paths are played as app resources, addressed without the file extension
        if(dir.startsWith("file:///android_asset/")){
            dir= dir.replaceFirst("file:///android_asset/", "android.resource://"+ this.cordova.getActivity().getApplication().getPackageName() +"/").replace(".mp4","");
        }
        final Uri uri = Uri.parse(dir);
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one video may exist at a time; a second play fails until stop clears
                    // videoView.
                    if (videoView != null){
                        callbackContext.error("cannot play:already has a video playing");
                        return;
                    }
                    videoView = new VideoView(cordova.getActivity());

                    // Returning false leaves the error unhandled, so the VideoView's default error
                    // handling runs and the completion listener is then called.
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            BuglyLog.e(TAG,"[onError]" + uri.toString() + " what:" + Integer.toString(what) + " extra:" + Integer.toString(extra));
                            CrashReport.postCatchedException(new Exception("[VideoView]:onError plz check error log for detail"));
                            return false;
                        }
                    });
                    // Looping can only be set on the MediaPlayer once it is prepared, so the flag
                    // is captured by this listener.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(loop);
                        }
                    });
                    videoView.setVideoURI(uri);
                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    layoutParam.gravity = Gravity.CENTER;
                    // The webview is made transparent and moved in front of the video, so the page
                    // draws over the playing video and keeps input focus.
                    View view = VideoBackground.this.webView.getView();
                    view.setBackgroundColor(Color.TRANSPARENT);
                    cordova.getActivity().addContentView(videoView, layoutParam);
                    videoView.start();
                    isPlayPaused = false;
                    view.bringToFront();
                    view.requestFocus();
                    callbackContext.success();
                } catch (Exception e) {
                    BuglyLog.e(TAG,"videoView error to start:"+e.getMessage());
                    CrashReport.postCatchedException(e);
                    // Clearing videoView after a failure lets a later play attempt start again.
                    videoView = null;
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }

            }
        });
    }

    /**
     * callbackContext may be null when called from onReset, so every reply is guarded. Teardown
     * cancels the progress timer, stops playback, detaches the view and drops the watcher, leaving
     * the plugin ready for a new play.
     */
    private void Stop(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VideoBackground.this.videoView == null) {
                    if (callbackContext != null)
                        callbackContext.error("already stopped");
                    return;
                }
                if (VideoBackground.this.timer != null)
                    timer.cancel();
                timer = null;
                videoView.stopPlayback();
                ((ViewGroup) videoView.getParent()).removeView(videoView);
                videoView = null;
                progressCallbackContext = null;
                if (callbackContext != null)
                    callbackContext.success();
            }
        });
    }

    /**
     * Allows one watcher per video. Position reports use keepCallback so the same JavaScript
     * callback receives every tick, and completion ends the stream with an error result of
     * "stopped".
     */
    private void watch(final CallbackContext callbackContext) {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView == null) {
                    callbackContext.error("there are no video current playing");
                } else if (progressCallbackContext != null) {
                    callbackContext.error("already has watcher");
                } else {
                    // Cancels any timer left from an earlier watcher, so only one ticker runs.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    progressCallbackContext = callbackContext;
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (timer != null)
                                timer.cancel();
                            progressCallbackContext = null;
                            callbackContext.error("stopped");
                        }
                    });
                    // Ticks every 100 ms after a 100 ms delay on the timer thread. Each tick hops
                    // to the UI thread before reading the VideoView.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stop or the video's end may clear the view or the watcher
                                    // between a tick being scheduled and this runnable running.
                                    if (videoView != null && progressCallbackContext != null) {
                                        // Converts the position from milliseconds to seconds: for
                                        // example, 2350 becomes 2.35.
                                        float sec_elapsed = (float) videoView.getCurrentPosition() / 1000;
                                        PluginResult result = new PluginResult(PluginResult.Status.OK, sec_elapsed);
                                        result.setKeepCallback(true);
                                        progressCallbackContext.sendPluginResult(result);
                                    }
                                }
                            });
                        }
                    }, 100, 100);
                }
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        try {
            Log.d(TAG, "ACTION: " + action);
            if (ACTION_START.equals(action)) {
                Start(data, callbackContext);
            } else if (ACTION_STOP.equals(action)) {
                Stop(callbackContext);
            } else if (ACTION_WATCH.equals(action)) {
                watch(callbackContext);
            } else if (ACTION_PAUSE.equals(action)) {
                Pause(callbackContext);
            } else if (ACTION_RESUME.equals(action)) {
                Resume(callbackContext);
            } else {
                callbackContext.error(TAG + ": INVALID ACTION");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e.getMessage(), e);
            callbackContext.error(TAG + ": " + e.getMessage());
        }

        return true;
    }

    @Override
    public void initialize(CordovaInterface cordovaInterface, CordovaWebView webView) {
        super.initialize(cordovaInterface, webView);
    }

    @Override
    public void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause(boolean multitasking) {
        // Saves the position so that onResume can seek back to it.
        if (videoView != null) {
            pauseRestorePos = videoView.getCurrentPosition();
        }
        super.onPause(multitasking);
    }

    @Override
    public void onReset() {
        Stop(null);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Seeks to the saved position, and restarts playback only if the video was not explicitly
        // paused: after a JavaScript pause, the video is repositioned but stays paused.
        if (videoView != null) {
            videoView.seekTo(pauseRestorePos);
            if (!isPlayPaused)
                videoView.start();
        }
    }
}
