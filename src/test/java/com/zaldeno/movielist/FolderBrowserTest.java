/*
 * Fills a temporary folder with folders and files that have set modification times, then lists it
 * through FolderBrowser.setFolder with a sort code and a hidden-folder flag. In every listing here
 * the .. entry comes first, then folders, then video files; d.smi and e.mp3 never appear. Sort 0
 * orders by name ignoring case, 1 by name descending, 2 oldest first and 3 newest first, each
 * applied within the folder group and the file group separately.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FolderBrowser over a real folder (it reads the storage paths when loaded). */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String path;

    @Before
    public void setUp() throws Exception {
        path = tmp.getRoot().getAbsolutePath();
        // names in one order, times in another
        make("Zeta", true, 1);
        make("alpha", true, 3);
        make(".hidden", true, 2);
        make("b.MP4", false, 1);
        make("a.k3g", false, 3);
        make("c.mkv", false, 2);
        make("d.smi", false, 4);
        make("e.mp3", false, 5);
    }

    private void make(String name, boolean dir, long seconds) throws Exception {
        File f = dir ? tmp.newFolder(name) : tmp.newFile(name);
        // Times are whole seconds past a fixed base, so each group has a strict order; the
        // assertion catches a file system that refuses to set the time.
        assertTrue(f.setLastModified(1500000000000L + seconds * 1000));
    }

    private String list(int sort, boolean showHidden) {
        FolderBrowser browser = new FolderBrowser(Locale.US);
        // The returned count includes the .. entry: six for the listing below.
        int count = browser.setFolder(path, sort, showHidden);
        StringBuilder sb = new StringBuilder();
        for (File f : browser.getFiles()) {
            sb.append(f.getName()).append(' ');
        }
        assertEquals(count, browser.getCount());
        return sb.toString().trim();
    }

    @Test
    public void upEntryThenFoldersThenVideosOnly() {
        // a.k3g counts as a video and the upper-case .MP4 still matches, while .smi and .mp3 are
        // left out.
        assertEquals(".. alpha Zeta a.k3g b.MP4 c.mkv", list(0, false));
    }

    @Test
    public void sortOrdersWithinEachGroup() {
        assertEquals(".. Zeta alpha c.mkv b.MP4 a.k3g", list(1, false));
        // the date codes as in the media lists and the sort dialog: 2 oldest first, 3 newest first
        assertEquals(".. Zeta alpha b.MP4 c.mkv a.k3g", list(2, false));
        assertEquals(".. alpha Zeta a.k3g c.mkv b.MP4", list(3, false));
    }

    @Test
    public void hiddenFoldersOnlyWhenAsked() {
        assertEquals(".. .hidden alpha Zeta a.k3g b.MP4 c.mkv", list(0, true));
    }

    @Test
    public void notAFolderKeepsTheLastListing() {
        FolderBrowser browser = new FolderBrowser(Locale.US);
        browser.setFolder(path, 0, false);
        // A file path returns 0 and leaves the previous listing, its count and its path in place.
        assertEquals(0, browser.setFolder(path + "/b.MP4", 0, false));
        assertEquals(6, browser.getCount());
        assertEquals(path, browser.getLastPath());
    }
}
