package systems.prirovik.buslife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The host's part: Robolectric has no ServiceWorkerController, which the bridge sets up. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Launches the app as Android does, on a host that reports a WebView. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a message to the bridge the way JavaScript does. */
    static void post(MainActivity activity, String callbackId, String pluginId, String method, JSONObject options)
            throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", method).put("options", options).toString());
    }

    /** Runs the main looper and returns what the bridge sent to the WebView, up to the answer to callbackId. */
    static List<JSONObject> answers(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<JSONObject> sent = new ArrayList<>();
        String last = webView.getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script == last) continue;
            last = script;
            assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
            sent.add(answer);
            if (callbackId.equals(answer.getString("callbackId"))) return sent;
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    @Test
    public void startsTheWebAppWithThePluginReachable() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        try (InputStream page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request).getData()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }

        post(activity, "1", "PrirovikDownload", "remove", new JSONObject());
        JSONObject answer = answers(activity, "1").get(0);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("remove", answer.getString("methodName"));
    }

    @Test
    public void backAsksTheWebAppAndOnlyTrueKeepsTheAppInFront() {
        MainActivity activity = start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.__prirovikAndroidBack()"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        MainActivity other = start();
        other.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(other.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(other).isTaskMovedToBack());
    }
}
