package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenURLTest {
    @Test
    public void playsTheTypedUrlInThePlayer() {
        OpenURL open = Robolectric.buildActivity(OpenURL.class).setup().get();
        open.findViewById(R.id.urlplay).performClick();
        assertNull(shadowOf(open).getNextStartedActivity());
        assertEquals(open.getString(R.string.error_noinput), ShadowToast.getTextOfLatestToast());

        ((EditText) open.findViewById(R.id.url_desc)).setText(" rtsp://127.0.0.1/clip.3gp ");
        open.findViewById(R.id.urlplay).performClick();
        Intent play = shadowOf(open).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1/clip.3gp", play.getData().toString());
    }
}
