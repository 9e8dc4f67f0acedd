/*
 * Each test opens one seek bar preference the way a user would, by clicking its row, then moves
 * the bar, presses OK and reads back the stored string. The stored value is not always the raw
 * progress: caption_size stores progress plus 14 (16 becomes "30"), vdrag_sensitivity stores
 * progress plus 2 (10 becomes "12"), and caption_pos stores it unchanged (35 stays "35").
 */
package com.tellevel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.tellevel.soulmoviepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings' seek bar dialogs, opened from the settings list: OK saves the string the player reads. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceDialogTest {

    /** A bare settings screen; EditPreferences joins the build with the main screen. */
    public static class Settings extends PreferenceActivity {
    }

    @Test
    public void captionSizeIsSavedFromTheMinimumUp() {
        assertEquals("30", setInDialog("caption_size", 16));
    }

    @Test
    public void captionPositionIsSavedAsSet() {
        assertEquals("35", setInDialog("caption_pos", 35));
    }

    @Test
    public void sensitivityIsSavedFromItsMinimumUp() {
        assertEquals("12", setInDialog("vdrag_sensitivity", 10));
    }

    @SuppressWarnings("deprecation")
    private String setInDialog(String key, int progress) {
        PreferenceActivity activity = Robolectric.buildActivity(Settings.class).setup().get();
        // The empty Settings activity is given the app's preferences XML here, so its screen holds
        // the same preferences as the real settings.
        activity.addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen screen = activity.getPreferenceScreen();
        DialogPreference pref = (DialogPreference) screen.findPreference(key);
        ListAdapter rows = screen.getRootAdapter();
        // The dialog only opens through a click on the preference's row, so the root adapter is
        // searched for the position holding this preference; that position is also passed as the
        // id.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) screen.onItemClick(null, null, i, i);
        }
        // getDialog is set only once the click above has shown the dialog, and seekBarSize is the
        // bar inside each of these three dialogs.
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBarSize)).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the OK click finish before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A null default makes a value that was never saved show up as null rather than as a
        // plausible number.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
    }
}
