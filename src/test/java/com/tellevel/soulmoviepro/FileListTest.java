/*
 * Walks FileList, the caption picker, through a temporary tree. It opens in the folder saved as
 * lastcaptionpath and lists ".." first, then folders and caption files but not videos. Going into
 * a folder and back updates the path shown in textdir. A picked caption's absolute path comes back
 * under FileList.CAPTION_FILE with result code 5.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Into a folder and back up, then a caption file picked: its path comes back with result code 5. */
    @Test
    public void walksFoldersAndReturnsThePickedCaption() throws Exception {
        File root = tmp.getRoot();
        File sub = tmp.newFolder("sub");
        File caption = new File(sub, "a.srt");
        caption.createNewFile();
        new File(sub, "a.mp4").createNewFile();
        // lastcaptionpath sets the folder the picker opens in: here the temporary root, which
        // holds only sub.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastcaptionpath", root.getPath()).commit();

        Activity activity = Robolectric.buildActivity(FileList.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.filelist);
        TextView dir = (TextView) activity.findViewById(R.id.textdir);
        assertEquals(2, list.getCount());                     // "..", sub

        // Row 1 is sub. Opening it changes the path in textdir and relists the folder.
        click(list, 1);
        assertEquals(sub.getPath(), dir.getText().toString());
        assertEquals(2, list.getCount());                     // "..", a.srt (not the video)
        // Row 0 is "..", which goes back up to the parent.
        click(list, 0);
        assertEquals(root.getPath(), dir.getText().toString());

        // Open sub again, then pick a.srt, which is its row 1.
        click(list, 1);
        click(list, 1);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(5, shadow.getResultCode());
        assertEquals(caption.getAbsolutePath(), shadow.getResultIntent().getStringExtra(FileList.CAPTION_FILE));
        assertEquals(true, activity.isFinishing());
    }

    /**
     * Clicks with a null view, then idles the main looper so the list rebuilt for the new folder
     * is in place before it is counted.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
