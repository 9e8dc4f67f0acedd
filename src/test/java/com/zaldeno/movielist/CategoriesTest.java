/*
 * Starts a local YouTubeStandIn server, points the settings at it, and checks that
 * Categories.executeGet for en-US returns a map from category term to label, without the entries
 * the document marks as not assignable. The finally block stops the server even when the assertion
 * fails.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.YouTubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    @Test
    public void executeGetKeepsOnlyAssignableCategories() throws Exception {
        YouTubeStandIn standIn = new YouTubeStandIn(new File("stubs"), 0);
        try {
            standIn.pointSettingsAtIt();
            HashMap<String, String> categories = Categories.executeGet("en-US");
            // Movies and Trailers are in the document but not assignable
            assertEquals(Map.of("Film", "Film & Animation", "Music", "Music", "Travel", "Travel & Events",
                    "Education", "Education", "Howto", "Howto & Style"), categories);
        } finally {
            standIn.stop();
        }
    }
}
