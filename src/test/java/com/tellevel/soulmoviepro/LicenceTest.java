/*
 * Starts MainActivity with a media provider taken from MediaStoreStandIn and the settings pointed
 * at YouTubeStandIn. The test expects the licence check run at start to refuse: the
 * error_copyright dialog shows, no sk_arm setting is stored, and the dialog's positive button
 * finishes the activity.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tellevel.stubs.MediaStoreStandIn;
import com.zaldeno.movielist.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.YouTubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** MainActivity runs the check at its start: it is refused, and closing the message ends the screen. */
    @Test
    public void licenceCheckEndsInTheRefusalDialog() throws Exception {
        YouTubeStandIn standIn = new YouTubeStandIn(new File("stubs"), 0);
        standIn.pointSettingsAtIt();
        // Registers MediaStoreStandIn under the "media" authority, so the media-store queries made
        // by MainActivity reach a provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the main looper lets the check started at launch finish and post its dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_copyright), shadowOf(dialog).getMessage().toString());
        // The refused check writes no sk_arm value to the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("sk_arm"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        standIn.stop();
    }
}
