/*
 * Provides helpers that start MainActivity under Robolectric and talk to its Capacitor bridge as
 * JavaScript would, and uses them to test startup and the back button. start must come before
 * call, because call reads the bridge's WebView. The ServiceWorkerController shadow must be in
 * each test class's Config, because the bridge sets one up during startup. call posts to the
 * androidBridge interface, then runs the main looper one task at a time and parses each newly
 * evaluated script until the answer with the given callbackId appears.
 */
package systems.prirovik.buslife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The host's part: Robolectric has no ServiceWorkerController, which the bridge sets up. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a new controller on every call: it has no settings and ignores the client it is
         * given, which is enough for startup to go on.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Launches the app as Android does, on a host that reports a WebView. */
    static MainActivity start() {
        // ShadowWebView then reports this package as the installed WebView, so startup code that
        // checks for a WebView and its version finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create to resume and makes it visible, so the bridge
        // and its WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a message as JavaScript does; returns what the WebView is sent, up to the answer to callbackId. */
    static List<JSONObject> call(MainActivity activity, String callbackId, String method, JSONObject options)
            throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", callbackId).put("pluginId", "PrirovikDownload")
                .put("methodName", method).put("options", options).toString());
        List<JSONObject> sent = new ArrayList<>();
        if (method.equals("addListener")) return sent; // a listener gets no answer until an event
        // Remembered so that a script evaluated before this message is not taken for its answer.
        String last = webView.getLastEvaluatedJavascript();
        // Fails after 20 seconds. The plugin may answer from another thread, so an idle looper
        // means waiting 1 ms and looking again, not stopping.
        for (long end = System.currentTimeMillis() + 20_000; ; ) {
            assertTrue("no answer to " + callbackId, System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(1);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // Compares references: a task that evaluated no script leaves the same object, so it
            // is skipped.
            if (script == last) continue;
            last = script;
            // Strips the wrapper, so window.Capacitor.fromNative({"callbackId":"1"}) becomes
            // {"callbackId":"1"}.
            sent.add(new JSONObject(script.replaceAll("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1")));
            // Messages with other ids, such as progress events for a listener, are kept and the
            // loop goes on.
            if (callbackId.equals(sent.get(sent.size() - 1).getString("callbackId"))) return sent;
        }
    }

    @Test
    public void startsTheWebAppWithThePluginReachable() throws Exception {
        MainActivity activity = start();
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("public", activity.getBridge().getLocalServer().getBasePath());
        activity.getAssets().open("public/index.html").close();
        // remove with empty options still answers success, which shows that the PrirovikDownload
        // plugin is registered and reachable.
        assertTrue(call(activity, "1", "remove", new JSONObject()).get(0).getBoolean("success"));
    }

    @Test
    public void backAsksTheWebAppAndOnlyTrueKeepsTheAppInFront() {
        // Only the string true counts; false and null, the value a script with no result yields,
        // both move the task to the back.
        for (String answer : new String[] {"true", "false", "null"}) {
            MainActivity activity = start();
            activity.getOnBackPressedDispatcher().onBackPressed();
            ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
            assertTrue(webView.getLastEvaluatedJavascript().contains("window.__prirovikAndroidBack()"));
            // Delivers the answer as the WebView would to the evaluateJavascript callback.
            webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals(!answer.equals("true"), shadowOf(activity).isTaskMovedToBack());
            // Moving the task to the back must not finish the activity.
            assertFalse(activity.isFinishing());
        }
    }
}
