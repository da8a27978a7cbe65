/*
 * Small helpers the app shares: a sleep that keeps the thread's interrupt status, a toast and a
 * page script run on the UI thread, and HTTP POST and GET calls that return the response body as a
 * string. Both HTTP helpers and toString end in copy, which reads a stream in 4096-byte chunks and
 * closes both ends. Network failures are logged and come back as null, so callers only have to
 * check for null.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dalrevik.mod_near_pie.WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here and code further up can still see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Callers run on background threads, so the toast is shown on the activity's UI thread.
     */
    public static void showToast(final String msg, final WebViewActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts data with the default headers, and the content type when one is given. Returns the
     * response body, or null on any failure.
     */
    public static String postData(Context context, String url, String data, String contentType) {
        HttpURLConnection urlConnection = null;
        try {
            // From here on any failure lands in the catch and returns null: a malformed url, a
            // refused connection, or an error status, which getInputStream reports by throwing.
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // Headers have to be set before getOutputStream, because that call starts the request.
            Global.setDefaultHeaders(context, urlConnection);
            if (contentType != null) {
                urlConnection.setRequestProperty("content-type", contentType);
            }
            OutputStream os = urlConnection.getOutputStream();
            // The body is sent as UTF-8; a null data throws here and is reported as null, like any
            // other failure.
            os.write(data.getBytes("UTF-8"));
            os.close();
            return toString(urlConnection.getInputStream());
        } catch (Exception e) {
            Log.d("Near Pie", "post to " + url + " failed : " + e.getMessage());
            return null;
        } finally {
            if (urlConnection != null) {
                // The finally block disconnects on success and on failure alike, and is skipped
                // only when the URL never opened.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns the body of a GET, or null on any failure.
     */
    public static String getDataFromUrl(String url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            return toString(urlConnection.getInputStream());
        } catch (Exception e) {
            Log.d("Near Pie", "get from " + url + " failed : " + e.getMessage());
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs the script in the page on the web view's thread; nothing when there is no web view.
     */
    public static void runJS(final String js) {
        if (WebViewActivity.myWebView != null) {
            // post queues the work on the web view's own thread; myWebView is read again when the
            // task runs, not when it is queued.
            WebViewActivity.myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The javascript: scheme makes loadUrl run js in the page that is already
                    // loaded instead of going to a new page.
                    WebViewActivity.myWebView.loadUrl("javascript:" + js);
                }
            });
        }
    }

    public static void copyRAWtoFile(InputStream is, File file) throws IOException {
        // copy closes both the given input stream and the file stream it opens here.
        copy(is, new FileOutputStream(file));
    }

    public static String toString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        // The whole body is buffered before it is decoded, so a multi-byte UTF-8 character split
        // across two 4096-byte reads still decodes correctly.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream is, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[4096];
            for (int read; (read = is.read(buf)) != -1; ) {
                out.write(buf, 0, read);
            }
        } finally {
            // Both streams are closed whether copying finished or threw, so callers must not use
            // either stream afterwards.
            out.close();
            is.close();
        }
    }
}
