/*
 * Doesn't extend AppTest, so nothing is reset first and no wait for the delayed start runs
 * afterwards. It asserts nothing and fails only if something throws, for example if the client
 * serves no response for the loaded URL.
 */
package com.dalrevik.mod_near_pie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import backend.BackendServer;

import com.dalrevik.mod_near_pie.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: `mvn test -Dtest=Start` launches WebViewActivity in Robolectric, the host, and prints
 * the URL the WebView loaded and the first lines of the page that the app serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup();
        ShadowWebView webView = shadowOf(WebViewActivity.myWebView);
        String url = webView.getLastLoadedUrl();
        // The URL is passed to the client's interception directly, so the printed page is what the
        // app serves itself, with no network involved.
        WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(WebViewActivity.myWebView, url);
        String[] lines = Utils.toString(page.getData()).split("\n");
        System.out.println("Loaded: " + url + " (" + page.getMimeType() + ")");
        // Math.min prints at most 12 lines and stops early on a shorter page.
        for (int i = 0; i < Math.min(12, lines.length); i++) {
            System.out.println("  " + lines[i]);
        }
    }
}
