/*
 * Exercises the pickers the bridge starts and the app's image traffic. A chosen account logs the
 * page in, and a cancelled choice does nothing. A picked image is previewed at reduced size in a
 * dialog, uploaded on tap to the url the page gave, and then the page's callback runs; a file that
 * can't be decoded and a failed post each show a toast. Image requests from the page are
 * downloaded, cached under the Pictures directory and refreshed in the background. pick answers
 * the activity-for-result the bridge started and checks its request code.
 */
package com.dalrevik.mod_near_pie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.ProgressBar;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTest {

    /**
     * Builds a solid-colour PNG of the given size, so decoding and resizing get real image data.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The picker's answer to the request the activity started last. */
    private void pick(int requestCode, int result, Intent data) {
        // Takes the next recorded start-for-result and hands the result back to the activity, as
        // the system would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, result, data);
    }

    @Test
    public void chosenAccountLogsInThePageAndACancelRunsNothing() {
        launch();
        bridge().selectAccount();
        // Request code 2 is the one the bridge uses to select an account.
        pick(2, Activity.RESULT_OK, new Intent().putExtra("authAccount", "picked@example.com"));
        assertEquals("javascript:login(\"picked@example.com\",false);", page().getLastLoadedUrl());

        // Pressing back first makes backPressed the last loaded URL, so a login script run by the
        // cancelled pick would show up as a change.
        activity.onBackPressed();
        bridge().selectAccount();
        pick(2, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:backPressed();", page().getLastLoadedUrl());
    }

    @Test
    public void pickedImageIsPreviewedUploadedAndTheCallbackRuns() throws Exception {
        signIn("pic@example.com");
        launch();
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(640, 480, 0xff3366cc));
        bridge().uploadImage("/profile/pic.png", "Profile picture", "showPicture('pic');");
        // Request code 1 is the one the bridge uses to select a file.
        pick(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView preview = dialog.findViewById(R.id.imageview);
        // The 640-pixel-wide image is previewed at half width, 320 pixels.
        assertEquals(320, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        dialog.findViewById(R.id.button_upload).performClick();
        await("the upload", () -> "javascript:showPicture('pic');".equals(page().getLastLoadedUrl()));

        assertEquals("Uploaded", ShadowToast.getTextOfLatestToast());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.donut_progress)).getProgress());
        assertFalse(dialog.isShowing());
        // The backend received exactly the bytes of nearPie/resize.png, so the upload sends the
        // resized image, not the picked file.
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "nearPie/resize.png").toPath()),
                BackendServer.image("/profile/pic.png"));
    }

    @Test
    public void undecodableImageOrFailedPostSaySo() throws Exception {
        launch();
        File notImage = new File(app.getCacheDir(), "notes.txt");
        Files.write(notImage.toPath(), "not an image".getBytes("UTF-8"));
        bridge().uploadImage("/profile/x.png", "Profile picture", "showPicture('x');");
        pick(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
        // The failure shows up as a toast before any dialog, so no upload button is pressed for
        // this file.
        await("the toast", () -> "Unable to upload profile picture".equals(ShadowToast.getTextOfLatestToast()));

        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(64, 64, 0xff22aa55));
        // A url with no reachable host makes the post fail after the image itself has been
        // accepted.
        bridge().uploadImage("@unreachable.invalid/x.png", "Profile picture", "showPicture('x');");
        pick(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_upload).performClick();
        await("the failure", () -> "No Network".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog is closed after a failure as well as after a success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageImagesAreDownloadedCachedAndRefreshedInTheBackground() throws Exception {
        String url = "https://www.sample-app.example/shops/7.png";
        byte[] first = png(8, 8, 0xffcc3333);
        byte[] second = png(8, 8, 0xff3333cc);
        BackendServer.putImage("/shops/7.png", first);
        signIn("img@example.com");
        launch();

        WebResourceResponse downloaded = client().shouldInterceptRequest(WebViewActivity.myWebView, url);
        assertEquals("image/png", downloaded.getMimeType());
        assertArrayEquals(first, read(downloaded));

        // Changing the server's image does not change the next response, which comes from the
        // cached copy.
        BackendServer.putImage("/shops/7.png", second);
        assertArrayEquals(first, read(client().shouldInterceptRequest(WebViewActivity.myWebView, url)));
        // The cache file name is the url with every slash replaced by a dash, plus .png, under
        // Pictures/smApp/images.
        File cached = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "smApp/images/" + url.replace("/", "-") + ".png");
        // The background refresh rewrites the cached file with the server's new bytes; until then,
        // reading it may fail or return the old bytes.
        await("the refresh", () -> {
            try {
                return Arrays.equals(second, Files.readAllBytes(cached.toPath()));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Calls getData on every read and on close, which relies on the response returning the same
     * stream each time.
     */
    private static byte[] read(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = response.getData().read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        response.getData().close();
        return out.toByteArray();
    }
}
