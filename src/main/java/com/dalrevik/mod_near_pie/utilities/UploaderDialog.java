/*
 * Shows a dialog that previews a picked image and uploads it to the app server. The constructor
 * reads the image from its content Uri, scales it to 320 by 320 pixels, saves it as a PNG in
 * app-private storage and displays that file. The upload button then starts UploadFileToServer.
 * That task posts the file bytes to the app host plus Global.currentUploaderUrl and reports
 * percent progress to the progress bar. On success it dismisses the dialog and runs
 * Global.currentUploaderCallback as JavaScript in WebViewActivity.myWebView, so both Global fields
 * must be set before the upload starts.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrevik.mod_near_pie.AppConstants;
import com.dalrevik.mod_near_pie.R;
import com.dalrevik.mod_near_pie.WebViewActivity;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploaderDialog extends Dialog  implements AppConstants {


    Context context;
    Button uploadButton;
    ProgressBar progressBar;
    ImageView imageview;
    /**
     * Byte count of the file being uploaded; it is the divisor for the progress percentage.
     */
    int totalSize = 0;

    /**
     * A fixed path inside filesDir, so each new dialog overwrites the previous resized image.
     */
    File sourceFile;

    public UploaderDialog(Context context ,Uri selectedImageUri) {

        super(context);
        // Global.currentUploaderTitle must be set before this dialog is constructed.
        setTitle(Global.currentUploaderTitle);
        this.context = context;
        setContentView(R.layout.file_uploader);

        Log.d("UploaderDialog", "selectedImageUri :  "+ selectedImageUri);
        uploadButton = (Button)findViewById(R.id.button_upload);
        progressBar = (ProgressBar)findViewById(R.id.donut_progress);
        imageview = (ImageView)findViewById(R.id.imageview);
        try {
            // decodeStream returns null for data it cannot decode; the scaling call then throws
            // and the catch path runs.
            InputStream chosen = context.getContentResolver().openInputStream(selectedImageUri);
            Bitmap b = BitmapFactory.decodeStream(chosen);
            chosen.close();
            // Width and height are both forced to 320, so a non-square picture is stretched; false
            // turns off filtering.
            Bitmap bOut = Bitmap.createScaledBitmap(b , 320 , 320 , false);

            File path = new File(context.getFilesDir(), "nearPie");
            if (!path.exists()) {
                path.mkdirs();
            }
            sourceFile = new File(path , "resize.png");
            FileOutputStream fOut = new FileOutputStream(sourceFile);
            bOut.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Both bitmaps are recycled once the PNG is written, and the preview decodes the file
            // again instead.
            b.recycle();
            bOut.recycle();

                    Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                    imageview.setImageBitmap(bitmap);
                    uploadButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (sourceFile != null) {
                                new UploadFileToServer().execute();
                            } else {
                                Toast.makeText(context, "Please select a file to upload.", Toast.LENGTH_SHORT).show();
                            }
                    }
                });
        }catch (Exception e) {
            Log.e("Near Pie", "error while compressing : "+e.getMessage());
            // The cast requires the dialog's context to be a WebViewActivity; any other context
            // throws a ClassCastException here. A failure before the listener is set leaves the
            // upload button without an action.
            Utils.showToast("Unable to upload profile picture", (WebViewActivity)context);
        }
    }

    private class UploadFileToServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the upload and swaps the button for the progress bar,
            // so the upload cannot be started twice from this dialog.
            uploadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("PROG",progress[0]);
            // Values arrive as strings holding whole percentages from publishProgress.
            progressBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... args) {
            String responseString = null;

            HttpURLConnection connection = null;
            try {
                totalSize = (int)sourceFile.length();
                // The upload path is appended directly to the fixed host, so it has to begin with
                // a slash.
                URL u = new URL("https://www.sample-app.example" + Global.currentUploaderUrl );
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod("POST");


                Global.setDefaultHeaders(context , connection);


                connection.setDoOutput(true);
                connection.setRequestProperty("Content-length", sourceFile.length()+"");
                connection.setRequestProperty("Content-Type","multipart/form-data; ");


                DataOutputStream out = new DataOutputStream(connection.getOutputStream());

                int progress = 0;
                byte[] buf = new byte[1024];
                BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(sourceFile));
                for (int readNum; (readNum = bufInput.read(buf)) != -1;) {
                    out.write(buf, 0, readNum);
                    progress += readNum;
                    // Percent uses integer arithmetic: with totalSize 5000, the first 1024-byte
                    // chunk gives 1024*100/5000 = 20 and the last gives 100. An empty file never
                    // enters the loop, so the zero divisor is never used.
                    publishProgress(""+((progress*100)/totalSize));
                }
                bufInput.close();
                out.flush();
                out.close();

                // Reading the response completes the request; any exception before this point
                // leaves responseString null.
                responseString = Utils.toString(connection.getInputStream());

            } catch (Exception e) {
                Log.e("Near Pie", "Error while uploading image : "+ e.getMessage());
            } finally {
                if(connection!=null) {
                    connection.disconnect();
                }
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("Response", "Response from server: " + result);
            super.onPostExecute(result);
            // A null result covers every exception caught during the upload, not only a missing
            // network.
            if( result==null ) {
                Toast.makeText(context, "No Network", Toast.LENGTH_LONG).show();
                dismiss();
            }else {
                Toast.makeText(context, "Uploaded", Toast.LENGTH_LONG).show();
                if (WebViewActivity.myWebView != null) {
                    // Posting to the WebView queues the dismiss and the JavaScript callback
                    // together on its thread.
                    WebViewActivity.myWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismiss();
                                WebViewActivity.myWebView.loadUrl("javascript:" + Global.currentUploaderCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    dismiss();
                }
            }
        }
    }
}
