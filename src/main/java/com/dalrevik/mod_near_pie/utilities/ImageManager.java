/*
 * Serves images by URL from a file cache in the public Pictures directory, fetching them over HTTP
 * when needed. getImage maps the URL to a file name. A missing file is downloaded synchronously on
 * the calling thread before it is opened. An existing file is returned at once, and a
 * BackgroundDownloader is started to fetch the same URL into that file again. A separate
 * id-to-value map is kept as a colon-separated text file in app-private storage; initImgMap loads
 * it lazily on the first getImage, and updateImgModMap rewrites it whole.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dalrevik.mod_near_pie.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageManager implements AppConstants {

    Context context;
    File imgDir;
    /**
     * Null until the first getImage call fills it.
     */
    private HashMap<String, String> imgModMap;
    File imgMapFile;


    public ImageManager(Context context) {
        this.context = context;
        imgDir = getImageStorageDir();
        imgMapFile = getImgMapFile();
    }

    public InputStream getImage(String uid) {
        if(imgModMap==null) {
            initImgMap();
        }

        try {
            File file = new File(imgDir, uid.replace("/", "-") + ".png");
            Log.d("Near Pie", "Getting image : " + file.getName() +", exist : "+ file.exists());
            if (!file.exists()) {
                // The download result is ignored; if no file exists afterwards, opening it below
                // throws and the method returns null.
                downloadImage(uid, file);
            }else {
                // The refresh runs after BackgroundDownloader's three-second delay and downloads
                // into the same file that is being returned.
                new BackgroundDownloader(context).execute(new BackgroundDownloader.InputOutput(uid, file , false));
            }
            // The caller owns this stream and must close it.
            return new FileInputStream(file);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean downloadImage(String uid, File outFile) {
        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(uid);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");
            // Only the saved email and userKey are attached for the app host; the appKey and
            // User-Agent that Global.setDefaultHeaders adds are not.
            if (isAppServer(u)) {
                SharedPreferences userDetails = context.getSharedPreferences("UserDetails", 0);
                urlConnection.setRequestProperty("email", userDetails.getString("email", ""));
                urlConnection.setRequestProperty("userKey", userDetails.getString("userKey", ""));
            }
            urlConnection.setRequestProperty("ver", MANIFEST_VERSION+"");
            urlConnection.connect();
            InputStream is = urlConnection.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);
            Utils.copyRAWtoFile(bis , outFile);

            Log.d("Near Pie", "downloaded image for "+ outFile.getName());
            return true;
        }catch (Exception e) {
            Log.d("Near Pie", "downloaded image failed : "+ e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    private static boolean isAppServer(URL u) {
        return "https".equalsIgnoreCase(u.getProtocol())
                && "www.sample-app.example".equalsIgnoreCase(u.getHost());
    }

    private void initImgMap() {
        imgModMap = new HashMap<>();
        if(imgMapFile.exists()) {
            imgModMap.clear();
            try {
                BufferedReader br = new BufferedReader(new FileReader(imgMapFile));
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Lines without a colon are skipped, and only the first two split pieces are
                    // used, so "a:b:c" maps a to b. A line such as "a:" splits into one piece; the
                    // resulting index error is caught and stops loading of the remaining lines.
                    if (line.contains(":")) {
                        String [] parts = line.split(":");
                        imgModMap.put(parts[0].trim(), parts[1].trim());
                    }
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateImgModMap(String uid, String updt) {
        try {
            imgModMap.put(uid, updt);
            // FileWriter without append truncates the file, so every update rewrites all entries,
            // in HashMap iteration order.
            BufferedWriter bw = new BufferedWriter(new FileWriter(imgMapFile));
            for(String key : imgModMap.keySet()) {
                String line = key + ":" + imgModMap.get(key);
                bw.write(line + "\n");
            }
            bw.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private File getImageStorageDir() {
        // This is the shared external Pictures directory, so cached images live outside
        // app-private storage.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "smApp");
        mediaStorageDir = new File(mediaStorageDir, "images");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        return mediaStorageDir;
    }

    private File getImgMapFile() {
        // The map file sits in internal storage, separate from the images it describes.
        File mediaStorageDir = new File(context.getFilesDir(), "smApp");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        return new File(mediaStorageDir, "img_mod.txt");
    }
}
