/*
 * Drives the app from the web page's side under Robolectric. The constructor installs the keystore
 * provider and launches MainActivity. call wraps a plugin call in Capacitor's message envelope and
 * hands it to post. post gives it to the bridge's JavaScript interface, waits on the bridge's
 * executor, then drains the main looper through replies, which reads answers back from the
 * fromNative scripts the bridge evaluates.
 */
package net.gardazo.pegosport.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.MessageHandler;

import net.gardazo.pegosport.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The web page's part under Robolectric: it launches the app and posts calls to Capacitor. */
public final class Page {
    public final Intent launchIntent;
    public final ActivityController<MainActivity> app;
    /**
     * Kept between drains, so a script left over from an earlier task is not parsed again on the
     * next drain.
     */
    private String lastScript;
    /**
     * Pre-incremented in call, so the first id is 1 and each call through one Page gets a fresh
     * one.
     */
    private int callbackId;

    /** Launches MainActivity as the launcher does, after the platform installs its keystore. */
    public Page() {
        AndroidKeyStoreProvider.install();
        launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        app = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
    }

    /** Posts one message as the page's postMessage does, and returns the replies it brought. */
    public List<JSONObject> post(String message) throws Exception {
        WebView webView = app.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        CountDownLatch done = new CountDownLatch(1);
        // The latch task goes through the same execute, so its run means the executor has reached
        // it. The ten-second limit turns a blocked plugin thread into an exception instead of a
        // hang.
        app.get().getBridge().execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("plugin thread stuck");
        return replies();
    }

    /** Calls a plugin method as the page's Capacitor does; options may quote with ' for ". */
    public List<JSONObject> call(String pluginId, String methodName, String options) throws Exception {
        // For a first call("SportEmergency", "openDialer", "{'phone':'+34600111222'}") this posts
        // {"type":"message","callbackId":"1",...,"options":{"phone":"+34600111222"}}. Every '
        // becomes ", so options cannot carry a literal apostrophe.
        return post("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options.replace('\'', '"') + "}");
    }

    /** Runs the main looper one task at a time and collects what each sends to the page. */
    public List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript();
            // The WebView shadow keeps only the last script; each new one is a new object.
            if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                // The text between the first '(' and the last ')' is the reply object, so
                // fromNative({"success":true}) gives {"success":true}.
                replies.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
            lastScript = script;
        }
        return replies;
    }
}
