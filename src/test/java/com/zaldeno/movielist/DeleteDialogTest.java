/*
 * Starts DeleteDialog with two paths, a video and its caption, after MediaStoreStandIn has scanned
 * the temporary folder that holds them. OK deletes both files and finishes with RESULT_OK; cancel
 * finishes with RESULT_CANCELED and leaves both files; an empty path list shows no name. With two
 * paths, the prompt asks about all of them instead of naming one.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;
import com.tellevel.stubs.MediaStoreStandIn;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delete screen as the movie list starts it for a video and its caption file. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File video;
    private File caption;
    private DeleteDialog dialog;

    @Before
    public void setUp() throws Exception {
        video = tmp.newFile("movie.mp4");
        caption = tmp.newFile("movie.smi");
        // The provider is registered under the authority "media", the one MediaStore URIs use, so
        // the dialog's media queries reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").scan(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteDialog.class)
                .putExtra(DeleteDialog.EXTRA_PATHS, new String[] {video.getAbsolutePath(), caption.getAbsolutePath()});
        dialog = Robolectric.buildActivity(DeleteDialog.class, intent).setup().get();
        // Two paths give the plural prompt.
        assertEquals("Delete all of them?", ((TextView) dialog.findViewById(R.id.dialog_targetname)).getText().toString());
    }

    @Test
    public void okDeletesTheVideoAndItsCaption() throws Exception {
        dialog.findViewById(R.id.dialog_ok).performClick();
        // the delete runs on its own thread
        for (int i = 0; i < 500 && !dialog.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertFalse(video.exists());
        assertFalse(caption.exists());
    }

    @Test
    public void anEmptyListShowsNoName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteDialog.class)
                .putExtra(DeleteDialog.EXTRA_PATHS, new String[0]);
        DeleteDialog empty = Robolectric.buildActivity(DeleteDialog.class, intent).setup().get();
        // With no paths, the name field is empty rather than showing the plural prompt.
        assertEquals("", ((TextView) empty.findViewById(R.id.dialog_targetname)).getText().toString());
    }

    @Test
    public void cancelDeletesNothing() {
        dialog.findViewById(R.id.dialog_cancel).performClick();
        // Cancel finishes at once, with no thread to wait for.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertTrue(video.exists());
        assertTrue(caption.exists());
    }
}
