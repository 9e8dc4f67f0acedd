package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An item of a media-store list. The values are read from the list's cursor when the item is
 * made, so they stay as they were if the list queries again.
 */
public class Image implements IImage {
    protected ContentResolver mContentResolver;
    protected long mId;
    protected long mMiniThumbMagic;
    protected int mRotation;
    private Uri mUri;
    private String mDataPath;
    private String mTitle;
    private String mDisplayName;
    private long mDateTaken;
    private long mDuration;

    /**
     * The list's cursor must stand on the row at index, as BaseImageList.getImageAt leaves it.
     */
    public Image(long id, long miniThumbMagic, ContentResolver cr, BaseImageList list, int index, int rotation) {
        mContentResolver = cr;
        mId = id;
        mMiniThumbMagic = miniThumbMagic;
        mRotation = rotation;
        // e.g. base ".../media" and id 42 give ".../media/42", so parseId gives mId back.
        mUri = ContentUris.withAppendedId(list.mBaseUri, id);
        // This reads whatever row the cursor stands on; moving it first would copy another row's
        // values.
        Cursor c = list.getCursor();
        // Data and date taken have no -1 check, so every projection must include them.
        mDataPath = c.getString(list.indexData());
        // Missing columns leave the title and name null and the duration 0.
        mTitle = list.indexTitle() < 0 ? null : c.getString(list.indexTitle());
        mDisplayName = list.indexDisplayName() < 0 ? null : c.getString(list.indexDisplayName());
        mDateTaken = c.getLong(list.indexDateTaken());
        mDuration = list.indexDuration() < 0 ? 0 : c.getLong(list.indexDuration());
    }

    public Uri fullSizeImageUri() {
        return mUri;
    }

    /**
     * null when the file can't be opened.
     */
    public InputStream fullSizeImageData() {
        try {
            // The caller owns the stream and must close it.
            return new FileInputStream(mDataPath);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public Bitmap miniThumbBitmap() {
        return Images.Thumbnails.getThumbnail(mContentResolver, mId, Images.Thumbnails.MINI_KIND, null);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public long getDuration() {
        return mDuration;
    }
}
