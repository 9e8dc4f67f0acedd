/*
 * Points the settings at a local YouTubeStandIn server, then gives CaptionManager a vnd.youtube:
 * address instead of a file path. isCaptionFileExist reports CAPTION_TYPE_YOUTUBE when the video
 * has caption tracks and CAPTION_TYPE_NONE when it has none or is unknown, and parse(0) turns each
 * track into a class. Lookups then work as they do for local files, with ALL plus one class per
 * track name.
 */
package com.zaldeno.htmlparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.YouTubeStandIn;

/** YouTube captions through CaptionManager, as the player uses it for a vnd.youtube: video. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeCaptionTest {
    private YouTubeStandIn mStandIn;
    private final CaptionManager mSmi = new CaptionManager();

    @Before
    public void setUp() throws Exception {
        mStandIn = new YouTubeStandIn(new File("stubs"), 0);
        mStandIn.pointSettingsAtIt();
    }

    @After
    public void tearDown() {
        mStandIn.stop();
    }

    private String at(long ms) {
        // Resetting before each lookup lets times be asked in any order, as with 3600 after 5000
        // below.
        mSmi.resetCaption();
        return mSmi.getCaption(mSmi.getCaptionIndex(ms));
    }

    @Test
    public void twoTracksAsTwoClasses() {
        assertEquals(CaptionManager.CAPTION_TYPE_YOUTUBE, mSmi.isCaptionFileExist("vnd.youtube:Kx7pLm2QwRt"));
        // 3 English and 2 Korean lines, the blank ends before the gaps and after each track's last line
        assertEquals(10, mSmi.parse(0));
        // ALL comes first, followed by the track names.
        assertArrayEquals(new String[] {"ALL", "English", "Korean"}, mSmi.getClasses());
        // With ALL selected, the Korean line comes first and the English one after a <BR>.
        assertEquals("옛 항구에서 좋은 아침입니다.<BR>Good morning from the old harbour.", at(1500));
        mSmi.setClass("English");
        assertEquals("The boats come in before the sun is up.", at(5000));
        // 3600 ms falls in the gap after the first English line, so that line's blank end is
        // shown.
        assertEquals("", at(3600));
        // The & comes back as a plain ampersand.
        assertEquals("Fish & bread for breakfast.", at(10000));
        mSmi.setClass("Korean");
        assertEquals("해가 뜨기 전에 배들이 들어옵니다.", at(5000));
    }

    @Test
    public void lastCueOfEachTrackEnds() {
        mSmi.isCaptionFileExist("vnd.youtube:Kx7pLm2QwRt");
        mSmi.parse(0);
        mSmi.setClass("English");
        // 12 s is past the end of the last English line.
        assertEquals("", at(12000));
        // the Korean track's last line ends at 7 s
        mSmi.setClass("Korean");
        assertEquals("", at(10000));
    }

    @Test
    public void namedTrackAndVideosWithoutCaptions() {
        // The form with a double slash after the scheme is accepted as well.
        assertEquals(CaptionManager.CAPTION_TYPE_YOUTUBE, mSmi.isCaptionFileExist("vnd.youtube://Qm4vZ8nYs1E"));
        // One track: two lines, each followed by its blank end.
        assertEquals(4, mSmi.parse(0));
        assertEquals("Gamsahamnida means thank you.", at(3200));
        assertEquals(CaptionManager.CAPTION_TYPE_NONE, mSmi.isCaptionFileExist("vnd.youtube:Tb9wH3cUe6J"));
        assertEquals(CaptionManager.CAPTION_TYPE_NONE, mSmi.isCaptionFileExist("vnd.youtube:NoSuchVideo"));
    }
}
