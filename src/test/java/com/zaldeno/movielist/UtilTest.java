package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.tellevel.soulmoviepro.MovieProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Util.getVideoInfo over the movieinfo rows the player stores. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private void store(Context context, String fullpath, int bookmark, int duration) {
        ContentValues values = new ContentValues();
        values.put("fullpath", fullpath);
        values.put("bookmark", Integer.toString(bookmark));
        values.put("duration", Integer.toString(duration));
        values.put("playdate", 1L);
        context.getContentResolver().insert(MovieProvider.CONTENT_URI, values);
    }

    @Test
    public void videoInfoByPathAndByItsMntForm() {
        Context context = RuntimeEnvironment.getApplication();
        store(context, "/sdcard/a.mp4", 30000, 120000);
        store(context, "/mnt/sdcard/b.mp4", 5000, 60000);

        Util.VideoInfo info = new Util.VideoInfo();
        assertTrue(Util.getVideoInfo(context, "/sdcard/a.mp4", info));
        assertEquals(30000, info.bookmark);
        assertEquals(120000, info.duration);

        assertTrue(Util.getVideoInfo(context, "/sdcard/b.mp4", info));
        assertEquals(5000, info.bookmark);
        assertEquals(60000, info.duration);

        assertFalse(Util.getVideoInfo(context, "/sdcard/c.mp4", new Util.VideoInfo()));
        // a path under /mnt matches only itself
        assertFalse(Util.getVideoInfo(context, "/mnt/sdcard/a.mp4", new Util.VideoInfo()));
    }
}
