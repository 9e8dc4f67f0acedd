package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Makes the media-store lists the movie list shows.
 */
public class ImageManager {
    // Bits of the inclusion argument of allImages.
    private static final int INCLUDE_IMAGES = 1;
    /**
     * Only these two bits are checked; all others are ignored.
     */
    private static final int INCLUDE_VIDEOS = 4;

    /**
     * Where the media lives. The lists always read the external volume.
     */
    public enum DataLocation { NONE }

    /**
     * Videos when inclusion has the video bit (4), otherwise images when it has the image bit (1),
     * otherwise an empty list. Throws UnsupportedOperationException when the media store gives no
     * cursor.
     */
    public static IImageList allImages(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId) {
        // The video bit wins, so an inclusion of 5 (1|4) lists videos only.
        if ((inclusion & INCLUDE_VIDEOS) != 0) {
            return new VideoList(cr, Video.Media.EXTERNAL_CONTENT_URI, sort, bucketId);
        }
        if ((inclusion & INCLUDE_IMAGES) != 0) {
            return new ImageList(cr, Images.Media.EXTERNAL_CONTENT_URI, Images.Thumbnails.EXTERNAL_CONTENT_URI, sort, bucketId);
        }
        // Also reached when inclusion has neither bit, e.g. 0.
        return emptyImageList();
    }

    public static IImageList emptyImageList() {
        return new EmptyImageList();
    }

    /**
     * True while the media scanner is scanning the external volume.
     */
    public static boolean isMediaScannerScanning(ContentResolver cr) {
        boolean result = false;
        // A null cursor or an empty result counts as not scanning.
        Cursor cursor = cr.query(MediaStore.getMediaScannerUri(),
                new String[] {MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A scan of any other volume gives false.
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The buckets of all videos, sorted as IgnoreLocaleCaseComparator does for sort.
     */
    public static ArrayList<FolderItem> getBucketIds(ContentResolver cr, Locale locale, int sort) {
        IImageList list = new VideoList(cr, Video.Media.EXTERNAL_CONTENT_URI, sort, null);
        ArrayList<FolderItem> buckets = list.getBucketIds(locale);
        // This closes the list's cursor; the list is not used again.
        list.deactivate();
        return buckets;
    }

    /**
     * The list shown while there is nothing to list (storage unmounted or being scanned).
     */
    public static class EmptyImageList implements IImageList {
        public int getCount() {
            return 0;
        }

        /**
         * Every index gives null, as an out-of-range index does in BaseImageList.
         */
        public IImage getImageAt(int index) {
            return null;
        }

        public IImage getImageForUri(Uri uri) {
            return null;
        }

        public boolean isEmpty() {
            return true;
        }

        public void removeImageAt(int index) {
        }

        public boolean removeImage(IImage image) {
            return false;
        }

        public void checkThumbnail(int index) {
        }

        public void deactivate() {
        }

        public String getBucketId() {
            return null;
        }

        public ArrayList<FolderItem> getBucketIds(Locale locale) {
            // A new list each call, so callers may change it.
            return new ArrayList<FolderItem>();
        }
    }
}
