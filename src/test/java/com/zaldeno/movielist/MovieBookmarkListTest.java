/*
 * Inserts two movie rows into the provider, gives only a.mp4 a bookmark at 65000 ms through
 * BookMark.addBookmark, then opens the bookmark list. It checks that only movies with bookmarks
 * form groups, that a bookmark's time shows as minutes and seconds, and that clicking a bookmark
 * starts MovieView on the file URI at that position.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tellevel.soulmoviepro.BookMark;
import com.tellevel.soulmoviepro.MovieProvider;
import com.tellevel.soulmoviepro.MovieView;
import com.tellevel.soulmoviepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieBookmarkListTest {
    /**
     * Sets the title from the last path segment, so "/sdcard/Movies/a.mp4" gets "a.mp4", and
     * returns the row id parsed from the URI that insert gives back.
     */
    private static long movie(ContentResolver cr, String path) {
        ContentValues v = new ContentValues();
        v.put("fullpath", path);
        v.put("bookmark", 0);
        v.put("duration", 600000);
        v.put("playdate", 1L);
        v.put("title", path.substring(path.lastIndexOf('/') + 1));
        return ContentUris.parseId(cr.insert(MovieProvider.CONTENT_URI, v));
    }

    @Test
    public void listsMoviesWithBookmarksAndPlaysFromOne() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long a = movie(cr, "/sdcard/Movies/a.mp4");
        // A movie row without bookmarks, expected to be left out of the groups.
        movie(cr, "/sdcard/Movies/no_bookmarks.mp4");
        BookMark.addBookmark(cr, 1, (int) a, 65000, "the scene");

        MovieBookmarkList list = Robolectric.buildActivity(MovieBookmarkList.class).setup().get();
        ExpandableListView lv = list.getExpandableListView();
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("a.mp4", ((TextView) adapter.getGroupView(0, false, null, lv).findViewById(R.id.text)).getText().toString());
        lv.expandGroup(0);
        assertEquals(1, adapter.getChildrenCount(0));
        TextView time = (TextView) adapter.getChildView(0, 0, true, null, lv).findViewById(R.id.bookmarktime);
        // 65000 ms is 65 s, which shows as 1:05.
        assertEquals("1:05", time.getText().toString());

        // Calls the click handler directly, passing the child id the adapter reports.
        list.onChildClick(lv, null, 0, 0, adapter.getChildId(0, 0));
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
        // The stored path becomes a file URI, and the bookmark time goes in "startpos".
        assertEquals("file:///sdcard/Movies/a.mp4", play.getData().toString());
        assertEquals(65000L, play.getLongExtra("startpos", 0));
    }
}
