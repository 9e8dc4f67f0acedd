/*
 * Checks the URL screen through Robolectric: a click on play with no input starts nothing and
 * shows the no-input toast, while a padded URL is trimmed and handed to MovieView as the intent's
 * data. A second test fills MovieProvider with a local path and an http URL, and checks that only
 * the URL is listed and can be replayed. It then deletes all entries after confirming the dialog,
 * and checks that one provider row is left.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenURLTest {
    @Test
    public void playsTheTypedUrlInThePlayer() {
        OpenURL open = Robolectric.buildActivity(OpenURL.class).setup().get();
        open.findViewById(R.id.urlplay).performClick();
        // With the field still empty, no activity may be started.
        assertNull(shadowOf(open).getNextStartedActivity());
        assertEquals(open.getString(R.string.error_noinput), ShadowToast.getTextOfLatestToast());

        ((EditText) open.findViewById(R.id.url_desc)).setText(" rtsp://127.0.0.1/clip.3gp ");
        // The text has spaces on both sides, so the data checked below shows that the input is
        // trimmed before it is played.
        open.findViewById(R.id.urlplay).performClick();
        Intent play = shadowOf(open).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1/clip.3gp", play.getData().toString());
    }

    @Test
    public void listsTheUrlsPlayedBeforeAndDeletesThem() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (String path : new String[] {"/sdcard/Movies/a.mp4", "http://127.0.0.1/a.mp4"}) {
            ContentValues v = new ContentValues();
            v.put("fullpath", path);
            v.put("bookmark", 0);
            v.put("duration", 0);
            v.put("playdate", 1L);
            cr.insert(MovieProvider.CONTENT_URI, v);
        }
        OpenURL open = Robolectric.buildActivity(OpenURL.class).setup().get();
        ListView list = open.getListView();
        // Two rows were inserted but one is listed; clicking it gives the http address, so the
        // local file path is the one left out.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertEquals("http://127.0.0.1/a.mp4", shadowOf(open).getNextStartedActivity().getDataString());

        open.findViewById(R.id.buttonDeleteAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's click left queued on the main thread, so the list is
        // counted after the delete.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        Cursor left = cr.query(MovieProvider.CONTENT_URI, null, null, null, null);
        // The provider still holds one of the two rows, so delete-all did not clear the whole
        // table.
        assertEquals(1, left.getCount());
        left.close();
    }
}
