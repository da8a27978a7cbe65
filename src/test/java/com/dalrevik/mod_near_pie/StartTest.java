/*
 * Checks the launch itself. A signed-out start loads the login page, while the client serves
 * bundled HTML for app-host URLs; links on the app host stay in the WebView and any other link
 * opens outside with ACTION_VIEW. A signed-in start loads the host root with email, userKey and
 * ver headers, and keeps a launch intent's js extra for the bridge to hand over once. The back key
 * runs the page's backPressed.
 */
package com.dalrevik.mod_near_pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.dalrevik.mod_near_pie.utilities.Utils;
import com.dalrevik.mod_near_pie.utilities.WebViewJavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void signedOutStartShowsLoginAndServesTheBundledApp() throws Exception {
        launch();
        assertEquals("https://www.app-host.example/userLogin.html", page().getLastLoadedUrl());

        WebResourceResponse home = client().shouldInterceptRequest(WebViewActivity.myWebView,
                "https://www.app-host.example/");
        assertEquals("text/html", home.getMimeType());
        // The served text contains the page's own markers, which shows the response came from the
        // bundled files.
        assertTrue(Utils.toString(home.getData()).contains("function backPressed()"));
        WebResourceResponse login = client().shouldInterceptRequest(WebViewActivity.myWebView,
                "https://www.app-host.example/userLogin.html");
        assertTrue(Utils.toString(login.getData()).contains("_ni.saveCredentials"));

        // false leaves loading to the WebView, so app-host pages stay inside the app.
        assertFalse(client().shouldOverrideUrlLoading(WebViewActivity.myWebView, "https://www.app-host.example/browse.html"));
        // A foreign site opens outside even when the app host appears elsewhere in its URL.
        String foreign = "https://elsewhere.example/page?from=www.app-host.example";
        assertTrue(client().shouldOverrideUrlLoading(WebViewActivity.myWebView, foreign));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(foreign, out.getDataString());
    }

    @Test
    public void signedInStartSendsCredentialsAndKeepsTheScriptForThePage() throws Exception {
        signIn("start@example.com");
        launch(new Intent(app, WebViewActivity.class).putExtra("js", "newMsgNotification();"));

        assertEquals("https://www.app-host.example", page().getLastLoadedUrl());
        Map<String, String> headers = page().getLastAdditionalHttpHeaders();
        assertEquals("start@example.com", headers.get("email"));
        assertEquals("key-start@example.com", headers.get("userKey"));
        assertEquals("29", headers.get("ver"));
        WebViewJavaScriptInterface bridge = bridge();
        assertEquals("newMsgNotification();", bridge.getPendingJS());
        // The second read is null because the first read cleared the script.
        assertNull(bridge.getPendingJS());
    }

    @Test
    public void backKeyRunsThePagesHandler() {
        launch();
        // The back key is passed to the page rather than closing the activity.
        activity.onBackPressed();
        assertEquals("javascript:backPressed();", page().getLastLoadedUrl());
    }
}
