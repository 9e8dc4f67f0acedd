/*
 * Drives EditPreferences opened as the main screen's menu opens it. The test seeds two list
 * settings, a movieinfo row and a search suggestion. It then checks the summaries shown, and that
 * each history item empties its table after its confirmation dialog. It also checks that the
 * version item starts UpdateNotify.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;

import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movielist.UpdateNotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen as the main screen's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {
    /**
     * MySuggestionProvider's table of saved queries, which SearchRecentSuggestionsProvider serves
     * under the "suggestions" path.
     */
    private static final Uri SUGGESTIONS = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions");

    /**
     * Counts the rows of an unfiltered query on uri. The cursor must not be null, because a null
     * cursor throws here.
     */
    private static int count(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Confirms the latest dialog with its positive button, then runs whatever that posts to the
     * main looper, so any deletion has happened before the next count.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSummariesAndDeletesHistoriesAndShowsTheUpdateNotice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("repeatmode", "2").putString("list_view_mode", "2").commit();
        ContentValues v = new ContentValues();
        v.put("fullpath", "/sdcard/Movies/a.mp4");
        v.put("bookmark", 30000);
        v.put("duration", 120000);
        v.put("playdate", 1L);
        context.getContentResolver().insert(MovieProvider.CONTENT_URI, v);
        // saveRecentQuery writes on a background thread, so the loop polls up to 100 times, 20 ms
        // apart (2 s in all), until the row appears.
        new SearchRecentSuggestions(context, MySuggestionProvider.AUTHORITY,
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery("cats", null);
        for (int i = 0; i < 100 && count(context, SUGGESTIONS) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, count(context, SUGGESTIONS));

        // The call_from extra names MainActivity as the opener, as the main screen's menu sets it.
        Intent intent = new Intent(context, EditPreferences.class).putExtra("call_from", MainActivity.TAG);
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
        // Each stored value "2" is shown as the text of its entry: repeat mode 2 reads "Play the
        // next video", and list mode 2 reads "Files and folders".
        assertEquals("Play the next video", settings.findPreference("repeatmode").getSummary().toString());
        assertEquals("Files and folders", settings.findPreference("list_view_mode").getSummary().toString());
        assertTrue(settings.findPreference("show_hidden").isEnabled());
        assertTrue(settings.findPreference("caption_encode").isEnabled());

        // onPreferenceClick is called directly, and the movieinfo count is checked only after ok()
        // confirms the dialog the click opens.
        settings.onPreferenceClick(settings.findPreference("delete_history"));
        ok();
        assertEquals(0, count(context, MovieProvider.CONTENT_URI));

        settings.onPreferenceClick(settings.findPreference("key_youtube_clear_history"));
        ok();
        assertEquals(0, count(context, SUGGESTIONS));

        // The version item is checked without ok(): clicking it starts UpdateNotify straight away.
        settings.onPreferenceClick(settings.findPreference("package_version"));
        assertEquals(UpdateNotify.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
