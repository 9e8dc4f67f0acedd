/*
 * Runs a relevance-ordered video search against a local YouTubeStandIn server that reads from the
 * stubs folder, and checks how YouTubeVideoFeed maps the reply: the paging counts, one video's
 * fields, and an empty second page. setUp must call pointSettingsAtIt before any search so that
 * requests reach the local server, and tearDown stops that server.
 */
package com.tellevel.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.api.client.http.HttpTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zaldeno.movielist.Utils;

import standin.YouTubeStandIn;

/** A YouTube search as YouTubeListFragment.doSearch makes it, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoFeedTest {
    private YouTubeStandIn mStandIn;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getPort reports the one chosen, and it appears
        // in the thumbnail URLs.
        mStandIn = new YouTubeStandIn(new File("stubs"), 0);
        mStandIn.pointSettingsAtIt();
    }

    @After
    public void tearDown() {
        mStandIn.stop();
    }

    /**
     * Builds a paged search: q is the text, maxResults the page size, and startIndex the 1-based
     * position of the first result wanted.
     */
    private static YouTubeVideoFeed search(String query, int startIndex) throws Exception {
        HttpTransport transport = Utils.setUpTransport();
        YouTubeUrl url = YouTubeUrl.relativeToRoot("videos");
        url.q = query;
        url.set("orderby", "relevance");
        url.maxResults = 10;
        url.startIndex = startIndex;
        return YouTubeVideoFeed.executeGet(transport, url);
    }

    @Test
    public void searchListsTheMatchingVideosPaged() throws Exception {
        YouTubeVideoFeed feed = search("Lesson", 1);
        // Four matches in total, fewer than the ten per page, so the whole result fits on the
        // first page.
        assertEquals(4, feed.totalItems);
        assertEquals(1, feed.startIndex);
        assertEquals(10, feed.itemsPerPage);
        List<String> ids = new ArrayList<String>();
        for (YouTubeVideo v : feed.items) {
            ids.add(v.id);
        }
        // title, tags or description match, in the catalogue's order
        assertEquals(List.of("Qm4vZ8nYs1E", "Tb9wH3cUe6J", "Fp2sN7dRa5K", "Lr5tJ0kXc2N"), ids);
        // Index 1 is the second match in catalogue order.
        YouTubeVideo guitar = feed.items.get(1);
        assertEquals("Guitar Lesson: Your First Three Chords", guitar.title);
        assertEquals("stringsandkeys", guitar.uploader);
        assertEquals(1789929900000L, guitar.uploaded.value); // 2026-09-20T18:45:00.000Z
        assertEquals(1325, guitar.duration);
        assertEquals(120500, guitar.viewCount);
        assertEquals(List.of("guitar", "lesson", "chords", "music"), guitar.tags);
        // Thumbnails are keyed by quality; SQDEFAULT gives default.jpg under the video's id,
        // served from the same local port.
        assertEquals("http://127.0.0.1:" + mStandIn.getPort() + "/vi/Tb9wH3cUe6J/default.jpg",
                guitar.thumbnail.get(YouTubeVideo.SQDEFAULT));

        // the list asks for the next page at start-index 1 + itemsPerPage
        YouTubeVideoFeed next = search("Lesson", 1 + feed.itemsPerPage);
        // A start of 11 when only 4 results exist still echoes the start index and the total, but
        // items is null rather than an empty list, so callers must check for null.
        assertEquals(11, next.startIndex);
        assertEquals(4, next.totalItems);
        assertNull(next.items);
    }
}
