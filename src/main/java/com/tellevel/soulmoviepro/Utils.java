package com.tellevel.soulmoviepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Window;

import java.util.Locale;

public class Utils {

    /** The time text of the player and the lists: h:mm:ss, or m:ss when there are no hours. */
    public static String stringForTime(long timeMs) {
        // Negative times keep a leading minus, and the rest is formatted from the absolute value,
        // so -1500 ms gives -0:01.
        String sign = timeMs < 0 ? "-" : "";
        // Milliseconds below a whole second are dropped: 3725999 ms gives 1:02:05.
        long totalSeconds = Math.abs(timeMs) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
    }

    /** Shows the licence refusal; closing it finishes the activity. */
    public static void errorCopyRight(final Activity activity, String message) {
        // Not cancelable, so only the button closes the dialog, and the activity always finishes
        // then.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.error_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            })
            .show();
    }

    public static void setIntPref(Context context, String name, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        // commit writes synchronously and returns once the value is stored.
        ed.commit();
    }

    /** The top of the window's visible frame, which the status bar covers; 0 before layout. */
    public static int getStatusBarHeight(Window window) {
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    public static float convertDipToPixel(Context context, float dip) {
        // Delegates to the movielist Utils method of the same name.
        return com.zaldeno.movielist.Utils.convertDipToPixel(context, dip);
    }

    /** ACTION_SEND through a chooser with the text, the stream or both; a null one is left out. */
    public static void launchSendFile(Context context, String chooserTitle, String subject, String text, Uri stream) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(stream != null ? "*/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null)
            intent.putExtra(Intent.EXTRA_STREAM, stream);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /** Opens the word in the dictionary chosen in the settings (a URL prefix); false when nothing can show it. */
    public static boolean showDictionary(Context context, String word) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefix = prefs.getString("dictionarymode", EditPreferences.DEFAULT_DICTIONARY_URL);
        // The word is Uri-encoded and appended to the prefix unchanged, so the prefix has to end
        // where the word begins, e.g. with "=" or "/".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + Uri.encode(word)));
        // No handler for the URL gives false instead of an exception.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /** Saves the word with its caption and time; a word already in the book is updated. */
    public static void AddWordToWordbook(Context context, int movieId, String word, String sentence, long positionMs) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MovieProvider.Words.DESC, sentence);
        values.put(MovieProvider.Words.MODIFIED, System.currentTimeMillis());
        values.put(MovieProvider.Words.MOVIE_ID, movieId);
        values.put(MovieProvider.Words.PLAYTIME, positionMs);
        // Updates first, matching the word text. A new row, with view count and important flag 0,
        // is inserted only when no row has that word.
        int count = cr.update(MovieProvider.WORDS_URI, values, MovieProvider.Words.WORD + " = ?", new String[] {word});
        if (count == 0) {
            values.put(MovieProvider.Words.WORD, word);
            values.put(MovieProvider.Words.VIEWCOUNT, 0);
            values.put(MovieProvider.Words.IMPORTANT, 0);
            cr.insert(MovieProvider.WORDS_URI, values);
        }
    }

    /**
     * Deletes the play history of a path (also stored in its "/mnt" form, as the player matches
     * it) with its bookmarks; a null path deletes all of it.
     */
    public static void removeHistory(Context context, String path) {
        ContentResolver cr = context.getContentResolver();
        String where = null;
        String[] whereArgs = null;
        if (path != null) {
            // A path already in its /mnt form is matched alone. Any other path is matched in both
            // forms, e.g. /sdcard/a.mp4 and /mnt/sdcard/a.mp4.
            if (path.startsWith("/mnt")) {
                where = "fullpath = ?";
                whereArgs = new String[] {path};
            } else {
                where = "fullpath = ? OR fullpath = ?";
                whereArgs = new String[] {path, "/mnt" + path};
            }
        }
        // Bookmarks go first, found by the _id of each matched history row, because those rows are
        // gone after the delete below.
        Cursor cursor = cr.query(MovieProvider.CONTENT_URI, new String[] {"_id"}, where, whereArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    cr.delete(MovieProvider.BOOKMARK_URI, "movie_id = ?", new String[] {cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        }
        // With a null path, where and whereArgs are both null and every history row is deleted.
        cr.delete(MovieProvider.CONTENT_URI, where, whereArgs);
    }
}
