/*
 * Checks the BookMark screen as the player opens it for movie 7. A bookmark stored with other ids
 * is not listed. The add button stores one at the intent's playtime, with the desc shown as plain
 * text. Picking a row returns its time to the caller.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BookMarkTest {
    /** As the player opens it: add a bookmark at the player's time, then pick it. */
    @Test
    public void addsABookmarkAndReturnsThePickedOne() {
        // Added with arguments other than the screen's movie 7, so the list count of 0 below shows
        // the list keeps only that movie's bookmarks.
        BookMark.addBookmark(RuntimeEnvironment.getApplication().getContentResolver(), 1, 8, 1000, "another movie");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookMark.class)
                .putExtra("isinternaldb", 1).putExtra("movie_id", 7)
                .putExtra("playtime", 65000).putExtra("desc", "<b>Hello</b> world");
        BookMark activity = Robolectric.buildActivity(BookMark.class, intent).setup().get();
        ListView list = activity.getListView();
        assertEquals(0, list.getAdapter().getCount());

        activity.findViewById(R.id.addbookmark).performClick();
        // Idling the main looper runs whatever the click posted before the list is counted again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Utils.stringForTime(65000), ((TextView) row.findViewById(R.id.bookmarktime)).getText().toString());
        // The tags of the desc extra are dropped, so "<b>Hello</b> world" shows as "Hello world".
        assertEquals("Hello world", ((TextView) row.findViewById(R.id.bookmarkdesc)).getText().toString());

        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(activity);
        // Picking row 0 finishes the screen with RESULT_OK and that row's time, 65000 ms, in the
        // playtime extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(65000, shadow.getResultIntent().getIntExtra("playtime", -1));
    }
}
