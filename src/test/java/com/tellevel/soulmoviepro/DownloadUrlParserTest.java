/*
 * Checks DownloadUrlParser.ParseDownloadURL against the pages YouTubeStandIn serves. setUp starts
 * it and points the app settings at it before each test, and tearDown stops it. The test covers a
 * vnd.youtube: id, a full watch URL and an unknown id.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.YouTubeStandIn;

/** The player reads a YouTube video's formats from its watch page (MovieView's YouTubeChangeUrlThread). */
@RunWith(RobolectricTestRunner.class)
public class DownloadUrlParserTest {
    private YouTubeStandIn mStandIn;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets YouTubeStandIn choose its port, which is read back later through getPort.
        // pointSettingsAtIt runs before any parsing so the parser's requests go to it.
        mStandIn = new YouTubeStandIn(new File("stubs"), 0);
        mStandIn.pointSettingsAtIt();
    }

    @After
    public void tearDown() {
        mStandIn.stop();
    }

    @Test
    public void playInfoFromTheWatchPage() throws Exception {
        DownloadUrlParser.YouTubePlayInfo info = DownloadUrlParser.ParseDownloadURL("vnd.youtube:Kx7pLm2QwRt");
        assertEquals("Morning Walk Through the Old Harbour", info.title);
        List<String> resolutions = new ArrayList<String>();
        for (DownloadUrlParser.YouTubePlayUrl u : info.urlList) {
            resolutions.add(u.resolution);
        }
        // largest first; the webm format (43) is left out
        assertEquals(List.of("1920x1080 (3D)", "1280x720", "640x360", "176x144"), resolutions);
        // The first entry is the 3D one. Its widthXheight is the product of width and height: 1920
        // * 1080 = 2073600.
        assertTrue(info.urlList.get(0).b3D);
        assertEquals(1920 * 1080, info.urlList.get(0).widthXheight);
        DownloadUrlParser.YouTubePlayUrl hd = info.urlList.get(1);
        assertTrue(!hd.b3D);
        assertTrue(hd.url, hd.url.startsWith("http://127.0.0.1:" + mStandIn.getPort()
                + "/videoplayback?id=Kx7pLm2QwRt&itag=22&signature="));

        // A full watch URL with an extra query parameter is read by its v value just as a
        // vnd.youtube: id is.
        DownloadUrlParser.YouTubePlayInfo watch = DownloadUrlParser.ParseDownloadURL(
                "http://www.youtube.com/watch?v=Qm4vZ8nYs1E&feature=related");
        assertEquals("Learning Korean: Greetings", watch.title);
        assertEquals(2, watch.urlList.size());
        assertEquals("640x360", watch.urlList.get(0).resolution);

        // An id the pages don't have gives null, not an empty info.
        assertNull(DownloadUrlParser.ParseDownloadURL("vnd.youtube:NoSuchVideo"));
    }
}
