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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** As MainActivity.onCreate runs it: the check is refused, and closing the message ends the screen. */
    @Test
    public void licenceCheckEndsInTheRefusalDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ILicense arm = new LGTArm();
        if (arm.init(activity)) {
            arm.checkLicense();
        }
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_copyright), shadowOf(dialog).getMessage().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("sk_arm"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        arm.release();
    }
}
