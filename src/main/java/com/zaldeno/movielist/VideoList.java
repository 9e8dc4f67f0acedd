/*
 * Lists media-store videos, either all of them or one bucket's, for BaseImageList. The constructor
 * opens a single cursor over VIDEO_PROJECTION, filtered by whereClause and whereClauseArgs and
 * ordered by sortOrder(). The index methods answer the base class's column lookups with positions
 * in that projection, or -1 for a column it lacks. make() wraps a row as a VideoObject.
 * getBucketIds runs a separate query with the same filter to list the folders those videos sit in.
 */
package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;

/**
 * The videos of the media store, all of them or those of one bucket. The counterpart of ImageList.
 */
public class VideoList extends BaseImageList implements IImageList {
    private static final String TAG = "VideoList";

    static final String[] VIDEO_PROJECTION = new String[] {
        VideoColumns._ID,
        VideoColumns.DATA,
        VideoColumns.DATE_TAKEN,
        VideoColumns.TITLE,
        VideoColumns.DISPLAY_NAME,
        VideoColumns.DURATION,
        VideoColumns.BOOKMARK,
        VideoColumns.MIME_TYPE};

    /**
     * Each INDEX_ constant is its column's position in VIDEO_PROJECTION, found by Util.indexOf
     * when the class loads. Reordering the projection keeps these right, and a column dropped from
     * it gives -1.
     */
    private static final int INDEX_ID           = Util.indexOf(VIDEO_PROJECTION, VideoColumns._ID);
    private static final int INDEX_DATA         = Util.indexOf(VIDEO_PROJECTION, VideoColumns.DATA);
    private static final int INDEX_DATE_TAKEN   = Util.indexOf(VIDEO_PROJECTION, VideoColumns.DATE_TAKEN);
    private static final int INDEX_TITLE        = Util.indexOf(VIDEO_PROJECTION, VideoColumns.TITLE);
    private static final int INDEX_DISPLAY_NAME = Util.indexOf(VIDEO_PROJECTION, VideoColumns.DISPLAY_NAME);
    private static final int INDEX_DURATION     = Util.indexOf(VIDEO_PROJECTION, VideoColumns.DURATION);
    private static final int INDEX_BOOKMARK     = Util.indexOf(VIDEO_PROJECTION, VideoColumns.BOOKMARK);
    private static final int INDEX_MIME_TYPE    = Util.indexOf(VIDEO_PROJECTION, VideoColumns.MIME_TYPE);

    public VideoList(ContentResolver cr, Uri uri, int sort, String bucketId) {
        super(cr, uri, sort, bucketId);

        // createCursor reads mBaseUri and mBucketId, so it can only run after super(...). When the
        // query returns null, the error is logged and the constructor throws, so every VideoList
        // that gets built holds a cursor.
        mCursor = createCursor();
        if (mCursor == null) {
            Log.e(TAG, "unable to create video cursor for " + mBaseUri);
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The buckets of the listed videos, sorted by name for sort 0 and 1. Never returns null; a
     * SQLiteException is logged and the list comes back empty.
     */
    public ArrayList<FolderItem> getBucketIds(Locale locale) {
        ArrayList<FolderItem> array = new ArrayList<FolderItem>();
        try {
            // The query Uri carries a distinct flag. Rows that still repeat a bucket are merged by
            // the HashMap below, which is keyed on bucket id, so each id gives one FolderItem,
            // named by the last row read for it.
            Uri uri = mBaseUri.buildUpon().appendQueryParameter("distinct", "true").build();
            Cursor c = mContentResolver.query(uri,
                    new String[] {VideoColumns.BUCKET_DISPLAY_NAME, VideoColumns.BUCKET_ID},
                    whereClause(), whereClauseArgs(), null);
            // bucket id -> bucket display name
            HashMap<String, String> hash = new HashMap<String, String>();
            if (c != null) {
                while (c.moveToNext()) {
                    // Column 1 is BUCKET_ID and column 0 is BUCKET_DISPLAY_NAME, following the
                    // order of the projection above.
                    hash.put(c.getString(1), c.getString(0));
                }
                c.close();
            }
            for (Entry<String, String> e : hash.entrySet()) {
                array.add(new FolderItem(e.getKey(), e.getValue()));
            }
            // HashMap iteration order is arbitrary, so this sort is the only thing that fixes the
            // order of the result.
            Collections.sort(array, new IgnoreLocaleCaseComparator(mSort, locale));
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException: " + e.getMessage());
        }
        return array;
    }

    protected Cursor createCursor() {
        return mContentResolver.query(mBaseUri, VIDEO_PROJECTION, whereClause(), whereClauseArgs(), sortOrder());
    }

    /**
     * whereClause and whereClauseArgs must agree: one "?" with one argument. When mBucketId is
     * null both are null and every video is listed. createCursor and getBucketIds both use this
     * pair.
     */
    protected String whereClause() {
        return mBucketId != null ? VideoColumns.BUCKET_ID + " = ?" : null;
    }

    protected String[] whereClauseArgs() {
        return mBucketId != null ? new String[] {mBucketId} : null;
    }

    @Override
    protected int indexId() {
        return INDEX_ID;
    }

    @Override
    protected int indexData() {
        return INDEX_DATA;
    }

    @Override
    protected int indexMimeType() {
        return INDEX_MIME_TYPE;
    }

    @Override
    protected int indexDateTaken() {
        return INDEX_DATE_TAKEN;
    }

    @Override
    protected int indexMiniThumbMagic() {
        // -1 marks a column that is not in VIDEO_PROJECTION.
        return -1;
    }

    /**
     * Orientation is not in VIDEO_PROJECTION either, so this returns -1 as well.
     */
    @Override
    protected int indexOrientation() {
        return -1;
    }

    @Override
    protected int indexTitle() {
        return INDEX_TITLE;
    }

    @Override
    protected int indexDisplayName() {
        return INDEX_DISPLAY_NAME;
    }

    @Override
    protected int indexDuration() {
        return INDEX_DURATION;
    }

    @Override
    protected int indexBookmark() {
        return INDEX_BOOKMARK;
    }

    @Override
    protected IImage make(long id, long miniThumbMagic, ContentResolver cr, IImageList list, int index, int rotation) {
        // The cr and list arguments are not used; the new object gets this list's own
        // mContentResolver and this.
        return new VideoObject(id, miniThumbMagic, mContentResolver, this, index, rotation);
    }
}
