package com.zaldeno.movielist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.webkit.MimeTypeMap;

import com.tellevel.soulmoviepro.MovieProvider;

import java.io.File;

/**
 * Media-store, bookmark and settings helpers of the movie list.
 */
public class Util {
    /**
     * A movie's saved duration and resume position, in ms.
     */
    public static class VideoInfo {
        public int duration;
        public int bookmark;
    }

    /**
     * Reads the movieinfo row of fullpath (a local path, or "vnd.youtube:<id>") into info and
     * returns whether there is one. As in the player, a path under /mnt matches only itself and any
     * other path also matches its "/mnt" form.
     */
    public static boolean getVideoInfo(Context context, String fullpath, VideoInfo info) {
        String where;
        String[] wherearg;
        // A path under /mnt is searched only as given. Any other path is also searched in its
        // "/mnt" form, so "/sdcard/a.mp4" also matches a row stored as "/mnt/sdcard/a.mp4".
        if (fullpath.startsWith("/mnt")) {
            where = "fullpath = ?";
            wherearg = new String[] {fullpath};
        } else {
            where = "fullpath = ? OR fullpath = ?";
            wherearg = new String[] {fullpath, "/mnt" + fullpath};
        }
        boolean found = false;
        Cursor c = context.getContentResolver().query(MovieProvider.CONTENT_URI,
                new String[] {"duration", "bookmark"}, where, wherearg, null);
        // A null cursor counts as no row. When false is returned, info keeps whatever values it
        // held before the call.
        if (c != null) {
            // Only the first row is read. No sort order is given, so if both path forms are
            // stored, the provider decides which row wins.
            if (c.moveToFirst()) {
                info.duration = c.getInt(0);
                info.bookmark = c.getInt(1);
                found = true;
            }
            c.close();
        }
        return found;
    }

    /**
     * The folder holding the videos of a bucket, or null when the bucket has none.
     */
    public static String getFolderFromBucketId(Context context, String bucketId) {
        String folder = null;
        Cursor c = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {VideoColumns.DATA}, VideoColumns.BUCKET_ID + " = ?", new String[] {bucketId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The folder is taken from the first row only and stands for the whole bucket.
                folder = new File(c.getString(0)).getParent();
            }
            c.close();
        }
        return folder;
    }

    /**
     * Broadcasts action with the extras "mode" and "backword" that the main screen's play-next
     * receiver reads.
     */
    public static void notifyChange(Context context, String action, int mode, boolean backword) {
        Intent intent = new Intent(action);
        intent.putExtra("mode", mode);
        intent.putExtra("backword", backword);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the media-store rows of path, files and folders alike; the media store deletes the
     * file with its row. Returns the count of rows deleted, 0 when the media store doesn't know
     * path.
     */
    public static int deleteVideoFile(Context context, String path) {
        // The path must equal the stored DATA value exactly; no "/mnt" form is tried here.
        return context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?", new String[] {path});
    }

    /**
     * The MIME type of a file name's extension, or null when the extension is unknown.
     */
    public static String chooseMimeTypeFromFilename(String filename) {
        // The extension is lower-cased first, so "MOVIE.MP4" gives the same type as "movie.mp4".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FilePath.getExtension(filename).toLowerCase());
    }

    /**
     * Returns the first index whose element equals s, or -1 when there is none. A null s never
     * matches, and every element must be non-null.
     */
    public static int indexOf(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called on each start with the version code stored before (0 when none was). On an upgrade,
     * the settings whose stored values an older version may have kept in another form go back to
     * their defaults: the aspect mode and the three drag sensitivities, which the player reads as
     * numbers.
     */
    public static void resetSettings(Context context, int oldVersionCode) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, no version can be compared and nothing is reset.
            return;
        }
        // A first start passes 0, so it also clears the keys. An equal or lower stored version
        // code keeps them.
        if (oldVersionCode < versionCode) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes before returning, so the player's next read of these keys falls back
            // to its defaults.
            prefs.edit()
                .remove("aspect_mode2")
                .remove("vdrag_sensitivity")
                .remove("vleftdrag_sensitivity")
                .remove("hdrag_sensitivity")
                .commit();
        }
    }
}
