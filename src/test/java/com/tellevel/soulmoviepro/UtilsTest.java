/*
 * Runs the Utils helpers against MovieProvider through the application's content resolver and
 * inspects the tables afterwards. One test adds the same word twice and expects a single words row
 * holding the second call's caption, movie id and play time. The other inserts two movies, each
 * with a bookmark, removes one by its "/sdcard" path and then removes the rest with a null path.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void aWordAddedTwiceKeepsOneRowWithTheLastCaption() {
        Utils.AddWordToWordbook(RuntimeEnvironment.getApplication(), 3, "apple", "an apple a day", 1000);
        Utils.AddWordToWordbook(RuntimeEnvironment.getApplication(), 4, "apple", "the apple tree", 2000);

        Cursor c = cr.query(MovieProvider.WORDS_URI, new String[] {"desc", "movie_id", "playtime"}, "word = ?",
                new String[] {"apple"}, null);
        // The second call replaced the first word instead of adding a row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("the apple tree", c.getString(0));
        assertEquals(4, c.getInt(1));
        assertEquals(2000, c.getLong(2));
        c.close();
        // Counts the whole words table, so no row under another word was created either.
        assertEquals(1, count(MovieProvider.WORDS_URI));
    }

    /** The player keeps a path also in its "/mnt" form; removing one path leaves the others. */
    @Test
    public void removeHistoryOfOnePathThenOfAll() {
        movie("/mnt/sdcard/a.mp4");
        movie("/sdcard/b.mp4");

        // The stored row has the "/mnt/sdcard" form, yet this plain "/sdcard" path removes it.
        Utils.removeHistory(RuntimeEnvironment.getApplication(), "/sdcard/a.mp4");
        assertEquals(1, count(MovieProvider.CONTENT_URI));
        // The removed movie's bookmark goes with it, leaving only b.mp4's.
        assertEquals(1, count(MovieProvider.BOOKMARK_URI));

        // A null path removes every movie and every bookmark.
        Utils.removeHistory(RuntimeEnvironment.getApplication(), null);
        assertEquals(0, count(MovieProvider.CONTENT_URI));
        assertEquals(0, count(MovieProvider.BOOKMARK_URI));
    }

    private void movie(String path) {
        ContentValues v = new ContentValues();
        v.put("fullpath", path);
        v.put("bookmark", 60000);
        v.put("duration", 600000);
        v.put("playdate", 1L);
        Uri row = cr.insert(MovieProvider.CONTENT_URI, v);
        ContentValues b = new ContentValues();
        b.put("isinternaldb", 1);
        // Links the bookmark to the movie through the id at the end of the Uri the insert
        // returned.
        b.put("movie_id", row.getLastPathSegment());
        b.put("playtime", 30000);
        cr.insert(MovieProvider.BOOKMARK_URI, b);
    }

    private int count(Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
