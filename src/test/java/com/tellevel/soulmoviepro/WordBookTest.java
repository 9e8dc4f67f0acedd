/*
 * Exercises the word book screen end to end: a movie row is inserted through MovieProvider, two
 * words are saved against its id, then the WordBook activity is built and driven through its list.
 * Each preference write comes before the step it steers: the sort order is set before the activity
 * is built, and the click action is changed after setup and still takes effect on the next click.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {
    @Test
    public void listsWordsOpensTheDictionaryOrTheMovieAndDeletesThem() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put("fullpath", "/sdcard/Movies/a.mp4");
        v.put("bookmark", 0);
        v.put("duration", 600000);
        v.put("playdate", 1L);
        v.put("title", "a.mp4");
        // The insert returns the new row's URI and parseId takes the id from its end; both words
        // below are linked to the movie through this id.
        int movieId = (int) ContentUris.parseId(context.getContentResolver().insert(MovieProvider.CONTENT_URI, v));
        // The last argument is the position in the movie, in milliseconds, where the word occurs;
        // banana's 90000 is what the movie intent must carry later.
        Utils.AddWordToWordbook(context, movieId, "apple", "An apple a day", 30000);
        Utils.AddWordToWordbook(context, movieId, "banana", "A banana", 90000);

        // Sorted by word (preference "wordsort" 1); a click plays the movie at the word (the default).
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("wordsort", 1).commit();
        // Built after the wordsort write, so the list comes out sorted by word: apple at position
        // 0, banana at position 1.
        WordBook book = Robolectric.buildActivity(WordBook.class).setup().get();
        ListView list = book.getListView();
        assertEquals(2, list.getCount());
        // getView with a null convertView inflates a fresh row, so the title can be read without
        // the list ever being laid out.
        TextView word = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_title);
        assertEquals("banana", word.getText().toString());
        // Under the default click setting, clicking banana starts MovieView with the path as a
        // file: URI and the word's 90000 ms as startpos.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent movie = shadowOf(book).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), movie.getComponent().getClassName());
        assertEquals("file:///sdcard/Movies/a.mp4", movie.getDataString());
        assertEquals(90000L, movie.getLongExtra("startpos", 0));

        // Setting click_wordlist to "0" switches clicks to a dictionary lookup, whose intent data
        // ends with the clicked word as the query.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("click_wordlist", "0").commit();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent dictionary = shadowOf(book).getNextStartedActivity();
        assertTrue(dictionary.getDataString(), dictionary.getDataString().endsWith("query=apple"));

        book.findViewById(R.id.buttonDeleteAll).performClick();
        // Only the positive button of the confirmation deletes; idling the main looper then runs
        // any pending main-thread work, so the adapter count is read after the refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
