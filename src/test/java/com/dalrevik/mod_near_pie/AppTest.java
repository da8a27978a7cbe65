package com.dalrevik.mod_near_pie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;
import com.dalrevik.mod_near_pie.billing.BillingManager;
import com.dalrevik.mod_near_pie.utilities.Global;
import com.dalrevik.mod_near_pie.utilities.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests share: the replacement server, a clean start, and the host's part of a launch. */
public abstract class AppTest {

    protected final Context app = RuntimeEnvironment.getApplication();
    protected ActivityController<WebViewActivity> controller;
    protected WebViewActivity activity;
    private long startedAt;

    @Before
    public void cleanStart() throws Exception {
        BackendServer.start();
        // The singleton is reached by reflection and set to null; otherwise a BillingManager tied
        // to an earlier test's activity would be reused.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.clearPurchases();
        // Static fields outlive a single test in the same JVM, so they are reset here by hand.
        Global.pendingJS = null;
        Global.syncing = false;
    }

    /** Lets the start's delayed block (3 s) and what it starts end inside the test that started it. */
    @After
    public void awaitDelayedStart() throws Exception {
        if (activity != null) {
            // 4000 ms leaves a one-second margin over the 3 s delay; a test that never launched an
            // activity skips the wait.
            await("the delayed start", () -> System.currentTimeMillis() - startedAt > 4000);
        }
    }

    protected void signIn(String email) {
        Global.saveCredentials(app, email, "key-" + email);
    }

    protected WebViewActivity launch(Intent intent) {
        startedAt = System.currentTimeMillis();
        // setup runs the activity through create, start, resume and visible, so the page has been
        // loaded by the time launch returns.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected WebViewActivity launch() {
        return launch(new Intent(app, WebViewActivity.class));
    }

    protected ShadowWebView page() {
        return shadowOf(WebViewActivity.myWebView);
    }

    protected WebViewClient client() {
        return page().getWebViewClient();
    }

    protected WebViewJavaScriptInterface bridge() {
        return (WebViewJavaScriptInterface) page().getJavascriptInterface("_ni");
    }

    /** Sends a broadcast as the system does, to the receivers that the manifest registers. */
    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is only queued; running the main looper until idle delivers it to the
        // receivers before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until done holds, as the app's own looper would. */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The wait is capped at 20 s; each pass runs the main looper and then sleeps 20 ms so
        // background threads can make progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
