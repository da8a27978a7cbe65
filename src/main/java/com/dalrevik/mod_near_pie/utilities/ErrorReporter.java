/*
 * Reports an exception to the app's error endpoint by sending the caller's message and the full
 * stack trace as one POST body. The saved email and userKey from the UserDetails preferences and
 * the manifest version go in the headers. The call runs synchronously on the calling thread, so on
 * Android it must not be made from the main thread. The reply is read only to log it, and any
 * failure is printed and dropped.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrevik.mod_near_pie.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ErrorReporter implements AppConstants {

    public void sendErrorDetails(Context cntx, String messg, Exception ex) {
        HttpURLConnection urlConnection = null;
        try {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            String data = errors.toString();

            URL u = new URL("https://www.sample-app.example/rest/app/appErr");
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            // Missing preference entries produce headers with empty values rather than leaving the
            // headers out.
            SharedPreferences userDetails = cntx.getSharedPreferences("UserDetails", 0);
            urlConnection.setRequestProperty("email", userDetails.getString("email", ""));
            urlConnection.setRequestProperty("userKey", userDetails.getString("userKey", ""));
            urlConnection.setRequestProperty("ver", MANIFEST_VERSION+"");

            urlConnection.connect();
            BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            // Body layout is the message, two newlines, then the trace; for example "Sync failed"
            // is followed by a blank line and then the printStackTrace text.
            os.write((messg + "\n\n").getBytes());
            os.write(data.getBytes());
            os.flush();
            os.close();

            BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int read = -1;
            // read returns -1 at the end of the stream, which ends the loop; 0 cannot occur with a
            // non-empty buffer.
            while ((read = bis.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            bis.close();

            String responseData = new String(out.toByteArray());
            Log.d("Error Reporter", "response   : "+responseData);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

}
