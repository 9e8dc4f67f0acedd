package com.zaldeno.movielist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.YouTubeStandIn;

/** The YouTube list's thumbnail worker (YouTubeListFragment.checkThumbBitmap). */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    @Test
    public void fetchedOnceWhileTheThreadMayDecode() throws Exception {
        YouTubeStandIn standIn = new YouTubeStandIn(new File("stubs"), 0);
        String base = "http://127.0.0.1:" + standIn.getPort() + "/vi/";
        Thread worker = Thread.currentThread();
        Drawable first;
        try {
            // a cancelled thread decodes nothing, and nothing is kept
            BitmapManager.instance().cancelThreadDecoding(worker);
            assertNull(Thumbnail.getCachedArtwork(base + "Hz6yG1oVb8M/default.jpg"));

            BitmapManager.instance().allowThreadDecoding(worker);
            first = Thumbnail.getCachedArtwork(base + "Kx7pLm2QwRt/default.jpg");
            assertNotNull(first);
        } finally {
            standIn.stop();
        }
        // the stand-in is gone: a second call gives the kept drawable without fetching
        assertSame(first, Thumbnail.getCachedArtwork(base + "Kx7pLm2QwRt/default.jpg"));
        assertNull(Thumbnail.getCachedArtwork(base + "Hz6yG1oVb8M/default.jpg"));
        // Leaves the test thread's decoding cancelled after the checks.
        BitmapManager.instance().cancelThreadDecoding(worker);
    }
}
