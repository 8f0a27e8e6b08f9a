package com.cylavio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Android starts it, and its page as cordova.js drives it: the bridge opened with
 * gap_init, then cordova.exec calls and the polling of native-to-JS messages.
 */
public class StartedApp {
    public final MainActivity activity;
    private final WebView webView;
    public final CordovaWebView cordovaWebView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final StringBuilder messages = new StringBuilder();
    private int callbackCount;

    public StartedApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
        ShadowWebView shadow = shadowOf(webView);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, shadow.getLastLoadedUrl(), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args); returns the call's callback id. */
    public String exec(String service, String action, String argsJson) throws Exception {
        String callbackId = service + ++callbackCount;
        append(bridge.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /** The native-to-JS messages so far, once one holds the text, waiting for worker threads. */
    public String awaitMessages(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !messages.toString().contains(text)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            append(bridge.retrieveJsMessages(secret, false));
        }
        return messages.toString();
    }

    public String lastLoadedUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void append(String encoded) {
        if (encoded != null) {
            messages.append(encoded);
        }
    }
}
