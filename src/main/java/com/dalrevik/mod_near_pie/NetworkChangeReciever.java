/*
 * On a connectivity broadcast, if wifi or mobile data is available, uploads the offline page saved
 * as "entries" to the server's sync endpoint. The static flag Global.syncing lets only one upload
 * start at a time: the receiver sets it before starting PostTask and onPostExecute clears it.
 * PostTask sends stored credentials and the app version as headers, and on any non-"fail" result
 * deletes the saved page and tells the open WebView to run clearSyncing().
 */
package com.dalrevik.mod_near_pie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dalrevik.mod_near_pie.utilities.Global;
import com.dalrevik.mod_near_pie.utilities.OfflineOperations;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChangeReciever extends BroadcastReceiver implements AppConstants {
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isAvailable reports that connecting is possible on that network type, not that a
        // connection is already up.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // devices without wifi or mobile hardware report no NetworkInfo for that type
        if( (wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable()) )
        {
            Log.d("Network Available ", "Flag No 1");

            String savePageName = "entries";
            String pageContents = OfflineOperations.getSavedPage(context,savePageName);
            String urlLink =  domain + "/rest/client/sync" ;
            // Trimmed content of three characters or fewer, such as "[ ]" (length 3), is treated
            // as nothing to sync.
            if( pageContents != null && pageContents.trim().length() > 3) {
                if( Global.syncing ){
                    Toast.makeText(context, "Already Syncing", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Log.d(TAG_NAME, "Global.syncing = " + Global.syncing);
                    // Set before the task starts, so a second broadcast arriving during the upload
                    // finds it true and only shows the toast.
                    Global.syncing = true;
                    // The task gets the URL as message[0] and the JSON body as message[1].
                    new PostTask( context  ).execute(urlLink, pageContents);
                }
            }


        }


    }



    /**
     * A static nested class, so the task keeps no reference to the receiver, only to the context
     * passed in.
     */
    static class PostTask extends AsyncTask<String, String, String> {

        Context context;

        public PostTask( Context context ){
            this.context = context;
        }

        @Override
        protected String doInBackground(String... message ) {
            // Returned on any exception; onPostExecute compares against it case-insensitively to
            // decide whether to delete the saved page.
            String fail = "fail";
            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL( message[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                SharedPreferences settings = context.getSharedPreferences("UserDetails", 0);
                urlConnection.setRequestProperty("email",  settings.getString("email", ""));
                urlConnection.setRequestProperty("userKey", settings.getString("userKey", ""));
                urlConnection.setRequestProperty("ver",""+ NetworkChangeReciever.MANIFEST_VERSION);
                urlConnection.setRequestProperty("content-type","application/json");
                urlConnection.connect();
                OutputStream os = urlConnection.getOutputStream();
                // The body is encoded with the platform default charset.
                os.write(message[1].getBytes());
                os.flush();
                os.close();


                // reading from server
                InputStream inputStream = urlConnection.getInputStream();
                // putting response into string buffer
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int bytesRead;
                // Copies the response in chunks of up to 1024 bytes until read signals end of
                // stream, e.g. a 2500-byte reply arrives as 1024, 1024 and 452.
                while((bytesRead = bis.read(buff)) > 0){
                    buf.write(buff,0,bytesRead);
                }
                bis.close();
                String fileContent = new String(buf.toByteArray());
                // The code is only logged; for error statuses getInputStream above already throws,
                // which sends the method to the "fail" return.
                String serverResponseCode =  urlConnection.getResponseCode() + "";
                Log.d(TAG_NAME, "response code  : " + serverResponseCode);

                return fileContent;
            }

            catch (Exception ex) {
                ex.printStackTrace();
                return fail;

            }
            finally {
                // Runs on both the success and the failure path, releasing the connection either
                // way.
                if( urlConnection != null ){
                    urlConnection.disconnect();
                }
            }

        }
        @Override
        protected void onPostExecute(String result){
            // Cleared on failure too, so a later connectivity change syncs again.
            Global.syncing = false;
            // delete all records
            if( result.equalsIgnoreCase("fail") == false)
            {
                try {
                    String savePageName = "entries";
                    // After removal the next connectivity change finds no saved page and starts no
                    // upload.
                    OfflineOperations.removePage(context, savePageName);
                    // myWebView is static and may be null when no activity has set it; post runs
                    // the script call on the WebView's UI thread.
                    if( WebViewActivity.myWebView != null) {
                        WebViewActivity.myWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // A javascript: URL makes the page execute clearSyncing() rather
                                // than navigate.
                                WebViewActivity.myWebView.loadUrl("javascript:clearSyncing();");
                            }
                        });
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
