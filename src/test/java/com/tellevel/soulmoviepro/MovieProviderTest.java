/*
 * Uses MovieProvider through the app's ContentResolver, as the player and the word book do. The
 * tests cover three things: the movieinfo update made when a position is saved, bookmark rows per
 * movie read in play-time order, and the words table. For the words table they check that a word
 * is refused when repeated, that its wordsview join to movieinfo works, and that the single-row
 * Uri returned by insert finds the row.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MovieProvider, declared in the manifest, through a ContentResolver as the player and the word book use it. */
@RunWith(RobolectricTestRunner.class)
public class MovieProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts a movieinfo row with zero bookmark and duration and returns its new _id, read from
     * the Uri that insert returns. parseId throws if insert returns null.
     */
    private long insertMovie(String path, String title) {
        ContentValues values = new ContentValues();
        values.put("fullpath", path);
        values.put("bookmark", "0");
        values.put("duration", "0");
        values.put("playdate", 1L);
        values.put("title", title);
        values.put("sync", "0");
        return ContentUris.parseId(cr.insert(MovieProvider.CONTENT_URI, values));
    }

    /**
     * Builds a words row with fixed fields. movieId may be null for a word not tied to any movie.
     */
    private static ContentValues word(String word, Long movieId) {
        ContentValues values = new ContentValues();
        values.put(MovieProvider.Words.WORD, word);
        values.put(MovieProvider.Words.DESC, "d");
        values.put(MovieProvider.Words.VIEWCOUNT, 0);
        values.put(MovieProvider.Words.IMPORTANT, 0);
        values.put(MovieProvider.Words.MODIFIED, 1);
        values.put(MovieProvider.Words.MOVIE_ID, movieId);
        values.put(MovieProvider.Words.PLAYTIME, 61000);
        return values;
    }

    @Test
    public void movieinfoUpdatedAsTheBookmarkIsSaved() {
        long id = insertMovie("/sdcard/a.mp4", "a");
        ContentValues values = new ContentValues();
        values.put("bookmark", "120000");
        values.put("sync", "-500");
        // The same match Util.getVideoInfo uses for a path outside /mnt: the path itself or its
        // "/mnt" form. The double space makes no difference to SQL.
        String where = "fullpath = ?  OR fullpath = ?";
        String[] args = {"/sdcard/a.mp4", "/mnt/sdcard/a.mp4"};
        // Only /sdcard/a.mp4 exists, so exactly one row is updated. The stored sync keeps the
        // negative value -500 given as a string.
        assertEquals(1, cr.update(MovieProvider.CONTENT_URI, values, where, args));
        Cursor c = cr.query(MovieProvider.CONTENT_URI, new String[] {"_id", "duration", "bookmark", "sync"}, where, args, null);
        assertTrue(c.moveToFirst());
        assertEquals(id, c.getLong(0));
        assertEquals(120000, c.getInt(2));
        assertEquals(-500, c.getInt(3));
        c.close();
    }

    @Test
    public void bookmarksOfAMovie() {
        long movie = insertMovie("/sdcard/b.mp4", "b");
        for (int t : new int[] {30000, 10000}) {
            ContentValues values = new ContentValues();
            values.put(MovieProvider.MovieBookmark.ISINTERNALDB, 1);
            values.put(MovieProvider.MovieBookmark.MOVIE_ID, movie);
            values.put(MovieProvider.MovieBookmark.PLAYTIME, t);
            assertNotNull(cr.insert(MovieProvider.BOOKMARK_URI, values));
        }
        // Sorted by PLAYTIME, so 10000 comes first even though it was inserted second.
        Cursor c = cr.query(MovieProvider.BOOKMARK_URI, new String[] {MovieProvider.MovieBookmark.PLAYTIME},
                MovieProvider.MovieBookmark.MOVIE_ID + " = ?", new String[] {Long.toString(movie)},
                MovieProvider.MovieBookmark.PLAYTIME);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(10000, c.getInt(0));
        c.close();
    }

    @Test
    public void wordsAndTheWordsviewJoin() {
        long movie = insertMovie("/sdcard/c.mp4", "The Movie");
        Uri apple = cr.insert(MovieProvider.WORDS_URI, word("apple", movie));
        assertNotNull(apple);
        assertNotNull(cr.insert(MovieProvider.WORDS_URI, word("pear", null)));
        // a word is kept once
        assertNull(cr.insert(MovieProvider.WORDS_URI, word("apple", null)));

        // wordsview joins each word to its movie. apple gets the movie's title and fullpath. pear,
        // whose MOVIE_ID is null, is still listed with a null title, so words without a movie are
        // kept in the join.
        Cursor c = cr.query(MovieProvider.WORDSVIEW_URI, new String[] {"_id", "word", "title", "fullpath"}, null, null, "word");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The view's _id is the word's own id, the one its insert returned.
        assertEquals(ContentUris.parseId(apple), c.getLong(0));
        assertEquals("apple", c.getString(1));
        assertEquals("The Movie", c.getString(2));
        assertEquals("/sdcard/c.mp4", c.getString(3));
        c.moveToNext();
        assertEquals("pear", c.getString(1));
        assertNull(c.getString(2));
        c.close();

        // The Uri returned by insert addresses that one word row.
        c = cr.query(apple, new String[] {"word"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
