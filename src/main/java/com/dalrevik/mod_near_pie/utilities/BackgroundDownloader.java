/*
 * Downloads a URL into a file on an AsyncTask worker thread, taking the URL, target file and JSON
 * flag from an InputOutput holder. doInBackground waits three seconds and opens a GET request. It
 * adds the shared default headers from Global only when the URL points at the app's own HTTPS
 * host, then streams the body to the target through Utils.copyRAWtoFile. Errors are printed and
 * swallowed, the task always returns null and onPostExecute does nothing, so callers get no
 * completion signal.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrevik.mod_near_pie.AppConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BackgroundDownloader extends AsyncTask<BackgroundDownloader.InputOutput, String, String>  implements AppConstants {

    Context context;

    public BackgroundDownloader(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(InputOutput... params) {
        HttpURLConnection urlConnection = null;
        try {
            // Fixed three-second pause before every request; it blocks this worker thread and,
            // when started with execute(), any AsyncTasks queued behind it on the serial executor.
            Thread.sleep(3000);
            // Only the first InputOutput is read; any extra arguments are ignored.
            URL u = new URL(params[0].getUrl());
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");
            // Credential headers go only to the app host over https; an http URL to the same host
            // gets just the version header.
            if (isAppServer(u)) {
                Global.setDefaultHeaders(context , urlConnection );
            }
            urlConnection.setRequestProperty("ver", MANIFEST_VERSION+"");

            if(params[0].isJson()) {
                urlConnection.setRequestProperty("content-type", "application/json");
            }

            urlConnection.connect();
            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // With a null output the request is still sent, but the response body is never read.
            if(params[0].getOutput()!=null) {
                Utils.copyRAWtoFile(bis, params[0].getOutput());
            }

        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    private static boolean isAppServer(URL u) {
        return "https".equalsIgnoreCase(u.getProtocol())
                && "www.sample-app.example".equalsIgnoreCase(u.getHost());
    }

    @Override
    protected void onPostExecute(String temp) {
    }

    /**
     * Holds one request: the source URL, the destination file, and whether to send a JSON
     * content-type.
     */
    public static class InputOutput {
        String url;
        File output;
        boolean json;

        public InputOutput(String url, File output, boolean json) {
            this.url = url;
            this.output = output;
            this.json = json;
        }

        public String getUrl() {
            return url;
        }

        public File getOutput() {
            return output;
        }

        public boolean isJson() {
            return json;
        }

        public void setJson(boolean json) {
            this.json = json;
        }
    }

}
