/*
 * Covers the offline sync that a connectivity broadcast starts, and the error reporter. Saved
 * entries are posted to the sync endpoint under the signed-in account, then removed, and the page
 * is told through clearSyncing. When nobody is signed in the entries stay and Global.syncing goes
 * back to false, so a later broadcast can still sync. An empty array posts nothing. ErrorReporter
 * posts the message, a blank line and the stack trace.
 */
package com.dalrevik.mod_near_pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import backend.BackendServer;

import com.dalrevik.mod_near_pie.utilities.ErrorReporter;
import com.dalrevik.mod_near_pie.utilities.Global;
import com.dalrevik.mod_near_pie.utilities.OfflineOperations;
import com.dalrevik.mod_near_pie.utilities.WebViewJavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncAndErrorTest extends AppTest {

    private static final String SYNC = "/rest/client/sync";

    @Test
    public void connectivityChangePostsSavedEntriesThenClearsThem() throws Exception {
        signIn("sync@example.com");
        launch();
        WebViewJavaScriptInterface bridge = bridge();
        // The page saves its offline entries through the bridge under the name entries, which is
        // the page the sync reads.
        bridge.savePage("entries", "[{\"note\":\"offline\"}]");

        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the sync", () -> "javascript:clearSyncing();".equals(page().getLastLoadedUrl()));

        assertEquals("[{\"note\":\"offline\"}]", BackendServer.held("sync@example.com", SYNC).get(0));
        assertNull(bridge.getSavedPage("entries"));
        assertFalse(Global.syncing);
    }

    @Test
    public void aRefusedSyncLetsALaterOneRun() throws Exception {
        OfflineOperations.savePage(app, "entries", "[{\"note\":\"signed out\"}]");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // syncing goes back to false even though nothing was sent; otherwise the later broadcast
        // would be skipped.
        await("the refused sync", () -> !Global.syncing);
        assertEquals("[{\"note\":\"signed out\"}]", OfflineOperations.getSavedPage(app, "entries"));

        signIn("later@example.com");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The entries page being removed shows that this sync finished.
        await("the later sync", () -> OfflineOperations.getSavedPage(app, "entries") == null);
        assertEquals("[{\"note\":\"signed out\"}]", BackendServer.held("later@example.com", SYNC).get(0));
    }

    @Test
    public void emptyEntriesPostNothing() throws Exception {
        signIn("nosync@example.com");
        OfflineOperations.savePage(app, "entries", "[]");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Checked at once with no await, so an empty array must not leave a sync running.
        assertFalse(Global.syncing);
        assertEquals("[]", OfflineOperations.getSavedPage(app, "entries"));
        assertTrue(BackendServer.held("nosync@example.com", SYNC).isEmpty());
    }

    @Test
    public void errorReportPostsMessageBlankLineAndStackTrace() {
        signIn("err@example.com");
        // Called directly with no await; the single report is checked straight after, so the post
        // has finished when this returns.
        new ErrorReporter().sendErrorDetails(app, "Sync broke", new IllegalStateException("boom"));

        List<String> reports = BackendServer.held("err@example.com", "/rest/app/appErr");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith("Sync broke\n\njava.lang.IllegalStateException: boom\n\tat "));
    }
}
