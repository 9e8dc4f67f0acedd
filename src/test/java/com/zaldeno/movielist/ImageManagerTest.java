/*
 * Creates two folders of files in a temporary directory, has MediaStoreStandIn scan them, and
 * checks ImageManager.allImages and the bucket lists through the content resolver. In these calls
 * the third argument of allImages set to 4 yields the videos and set to 1 the single image,
 * followed by a sort code and an optional bucket id. The tests cover item fields, the four sort
 * codes, listing buckets and filtering by one, closing the cursor used for buckets, and removing
 * an item together with its file.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tellevel.stubs.MediaStoreStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video lists over the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentResolver cr;
    private File alpha;
    private File beta;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        alpha = tmp.newFolder("Alpha");
        beta = tmp.newFolder("beta");
        // title order b, c, d; date order c, d, b
        video(alpha, "b.mp4", 3000);
        video(alpha, "D.MKV", 2000);
        video(beta, "c.avi", 1000);
        video(alpha, "b.smi", 4000);
        video(beta, "notes.txt", 5000);
        video(beta, "p.jpg", 6000);
        // Scans only after every file exists, so the provider knows about all of them.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").scan(tmp.getRoot());
    }

    private static void video(File dir, String name, long seconds) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        f.setLastModified(1500000000000L + seconds * 1000);
    }

    private String titles(IImageList list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            sb.append(list.getImageAt(i).getTitle());
        }
        return sb.toString();
    }

    @Test
    public void allVideosOfTheMediaStore() {
        IImageList list = ImageManager.allImages(cr, ImageManager.DataLocation.NONE, 4, 0, null);
        // Titles drop the extension and sort 0 ignores case, giving b, c, D.
        assertEquals("bcD", titles(list));
        IImage first = list.getImageAt(0);
        assertTrue(first instanceof VideoObject);
        assertEquals(new File(alpha, "b.mp4").getAbsolutePath(), first.getDataPath());
        assertEquals("b.mp4", first.getDisplayName());
        // The date comes from the file's modification time in milliseconds: base plus 3000 s.
        assertEquals(1500003000000L, first.getDateTaken());
        assertNull(first.miniThumbBitmap());
        // Looking up an item's own full-size URI returns that same item.
        assertEquals("D.MKV", list.getImageForUri(list.getImageAt(2).fullSizeImageUri()).getDisplayName());
        // Past the end, getImageAt returns null instead of throwing.
        assertNull(list.getImageAt(3));
        // A list made without a bucket filter has no bucket id.
        assertNull(list.getBucketId());

        IImageList images = ImageManager.allImages(cr, ImageManager.DataLocation.NONE, 1, 0, null);
        assertEquals(1, images.getCount());
        assertEquals(new File(beta, "p.jpg").getAbsolutePath(), images.getImageAt(0).getDataPath());
    }

    @Test
    public void sortOrders() {
        // Sort 0 is title A to Z, 1 is Z to A, 2 is oldest first (c at 1000 s, D at 2000 s, b at
        // 3000 s), and 3 is newest first.
        String[] expected = {"bcD", "Dcb", "cDb", "bDc"};
        for (int sort = 0; sort < 4; sort++) {
            assertEquals("sort " + sort, expected[sort],
                    titles(ImageManager.allImages(cr, ImageManager.DataLocation.NONE, 4, sort, null)));
        }
    }

    @Test
    public void bucketsByNameAndTheVideosOfOne() {
        // Sort 0 lists bucket names ascending, ignoring case; sort 1 below puts beta first.
        ArrayList<FolderItem> buckets = ImageManager.getBucketIds(cr, Locale.US, 0);
        assertEquals(2, buckets.size());
        assertEquals("Alpha", buckets.get(0).getValue());
        assertEquals("beta", buckets.get(1).getValue());
        assertEquals("beta", ImageManager.getBucketIds(cr, Locale.US, 1).get(0).getValue());
        String alphaId = buckets.get(0).getKey();
        // A bucket's key maps back to its folder's absolute path.
        assertEquals(alpha.getAbsolutePath(), Util.getFolderFromBucketId(context, alphaId));

        // Passing the key limits the list to Alpha's two videos, and the list then reports that
        // key.
        IImageList list = ImageManager.allImages(cr, ImageManager.DataLocation.NONE, 4, 0, alphaId);
        assertEquals("bD", titles(list));
        assertEquals(alphaId, list.getBucketId());
    }

    /** The stand-in, keeping the cursors it hands out. */
    public static class KeptCursors extends MediaStoreStandIn {
        /**
         * Keeps every cursor the provider returns, so the test can check afterwards that each was
         * closed.
         */
        final ArrayList<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, args, sortOrder);
            cursors.add(c);
            return c;
        }
    }

    @Test
    public void imageBucketsCloseTheirCursor() {
        IImageList images = ImageManager.allImages(cr, ImageManager.DataLocation.NONE, 1, 0, null);
        // The list was made before this second provider took over the authority, so the cursor
        // kept first comes from getBucketIds' own query, not from the list's.
        KeptCursors store = Robolectric.setupContentProvider(KeptCursors.class, "media");
        store.scan(tmp.getRoot());
        assertEquals("beta", images.getBucketIds(Locale.US).get(0).getValue());
        // The bucket query's cursor must be closed once the buckets have been read.
        assertTrue(store.cursors.get(0).isClosed());
    }

    @Test
    public void removeImageDropsTheRowAndItsFile() {
        IImageList list = ImageManager.allImages(cr, ImageManager.DataLocation.NONE, 4, 0, null);
        // Index 1 in title order is c.avi.
        IImage c = list.getImageAt(1);
        assertTrue(list.removeImage(c));
        assertEquals("bD", titles(list));
        // Removing the item deletes the file on disk along with the row.
        assertFalse(new File(c.getDataPath()).exists());
        // Removing the same item again fails, and its URI no longer resolves.
        assertFalse(list.removeImage(c));
        assertNull(list.getImageForUri(c.fullSizeImageUri()));
    }
}
