package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

/**
 * Cursor-backed list of media-store rows. The subclass gives the query, the column indexes of its
 * projection (-1 for a column it lacks) and the item made for a row.
 */
public abstract class BaseImageList implements IImageList {
    /**
     * The image MIME types ImageList accepts; ImageList binds them to its three placeholders.
     */
    protected static final String[] ACCEPTABLE_IMAGE_TYPES =
        new String[] { "image/jpeg", "image/png", "image/gif" };

    protected ContentResolver mContentResolver;
    protected Uri mBaseUri;
    protected Uri mThumbUri;
    protected Cursor mCursor;
    protected String mBucketId;
    protected int mSort;

    public BaseImageList(ContentResolver cr, Uri baseUri, int sort, String bucketId) {
        mContentResolver = cr;
        mBaseUri = baseUri;
        mSort = sort;
        mBucketId = bucketId;
    }

    /**
     * getCursor calls this only when it has no cursor, so it runs again after deactivate.
     */
    protected abstract Cursor createCursor();

    /**
     * These are indexes into the createCursor projection; a negative value marks a missing column,
     * read as 0 or null.
     */
    protected abstract int indexId();
    protected abstract int indexData();
    protected abstract int indexMimeType();
    protected abstract int indexDateTaken();
    protected abstract int indexMiniThumbMagic();
    protected abstract int indexOrientation();
    protected abstract int indexTitle();
    protected abstract int indexDisplayName();
    protected abstract int indexDuration();
    protected abstract int indexBookmark();

    protected abstract IImage make(long id, long miniThumbMagic, ContentResolver cr, IImageList list, int index, int rotation);

    /**
     * deactivate closes the cursor; the next use queries again.
     */
    protected Cursor getCursor() {
        if (mCursor == null) {
            mCursor = createCursor();
        }
        return mCursor;
    }

    public int getCount() {
        return getCursor().getCount();
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Makes a new item for each call; an index out of range gives null.
     */
    public IImage getImageAt(int index) {
        Cursor c = getCursor();
        // This fails for an index below 0 or at or past the count. On success the cursor stays on
        // the row that make reads from.
        if (!c.moveToPosition(index)) {
            return null;
        }
        long id = c.getLong(indexId());
        // Without the column, miniThumbMagic is 0.
        long miniThumbMagic = indexMiniThumbMagic() < 0 ? 0 : c.getLong(indexMiniThumbMagic());
        int rotation = indexOrientation() < 0 ? 0 : c.getInt(indexOrientation());
        return make(id, miniThumbMagic, mContentResolver, this, index, rotation);
    }

    public IImage getImageForUri(Uri uri) {
        // This is -1 when no row has the Uri's id.
        int index = indexOfId(ContentUris.parseId(uri));
        return index < 0 ? null : getImageAt(index);
    }

    /**
     * Deletes the row from the media store and queries again.
     */
    public void removeImageAt(int index) {
        IImage image = getImageAt(index);
        if (image != null) {
            mContentResolver.delete(image.fullSizeImageUri(), null, null);
            // The next call queries again without the deleted row, so indexes held from before may
            // now name other rows.
            deactivate();
        }
    }

    /**
     * Items are matched by their row id, since each getImageAt makes a new object.
     */
    public boolean removeImage(IImage image) {
        int index = indexOfId(ContentUris.parseId(image.fullSizeImageUri()));
        if (index < 0) {
            return false;
        }
        removeImageAt(index);
        return true;
    }

    /**
     * Loads the row's thumbnail from the media store, which makes one when it has none.
     */
    public void checkThumbnail(int index) {
        IImage image = getImageAt(index);
        if (image != null) {
            image.miniThumbBitmap();
        }
    }

    public void deactivate() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    public String getBucketId() {
        return mBucketId;
    }

    private int indexOfId(long id) {
        Cursor c = getCursor();
        // This walks every row and moves the shared cursor; it ends once moveToPosition runs past
        // the last row.
        for (int i = 0; c.moveToPosition(i); i++) {
            if (c.getLong(indexId()) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sort codes 0 and 1 order by title, ascending or descending. Sort 2 puts the oldest datetaken
     * first and sort 3 the newest. Any other code returns null, which leaves the provider's
     * default order.
     */
    protected String sortOrder() {
        String sortString = null;
        if (mSort == 0) {
            // UPPER makes the title order ignore case.
            sortString = "UPPER(title) ASC ";
        } else if (mSort == 1) {
            sortString = "UPPER(title) DESC";
        } else if (mSort == 2) {
            sortString = "datetaken ASC";
        } else if (mSort == 3) {
            sortString = "datetaken DESC";
        }
        return sortString;
    }
}
