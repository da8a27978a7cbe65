/*
 * Saves, reads and deletes named text pages as UTF-8 files in one directory inside the app's
 * private files area. Every operation finds its file through pageFile, which creates the directory
 * on first use, so callers never need to prepare it. Reading a page that is missing or can't be
 * read gives null instead of an exception, while a failed save throws to the caller.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;

import com.dalrevik.mod_near_pie.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pages the web app saves for offline use, kept by name as files under getFilesDir()/appDir.
 */
public class OfflineOperations implements AppConstants {

    /**
     * The name is used directly as the child path, so the same name always maps to the same file
     * across saves, reads and removals.
     */
    private static File pageFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), appDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    public static void savePage(Context context, String name, String contents) throws IOException {
        // Opening the stream truncates any page already saved under that name, so a save replaces
        // the old contents rather than appending to them.
        FileOutputStream out = new FileOutputStream(pageFile(context, name));
        try {
            out.write(contents.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Returns the saved contents, or null when no page of that name is saved.
     */
    public static String getSavedPage(Context context, String name) {
        File page = pageFile(context, name);
        if (!page.exists()) {
            return null;
        }
        try {
            // Utils.toString reads the whole file and closes the stream itself.
            return Utils.toString(new FileInputStream(page));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void removePage(Context context, String name) {
        // The result of delete is ignored, so removing a page that was never saved does nothing.
        pageFile(context, name).delete();
    }
}
