/*
 * Exposes MediaStore images of three MIME types as a cursor-backed list, optionally limited to one
 * bucket. whereClause and whereClauseArgs build the filter that both createCursor and getBucketIds
 * send, and sortOrder from the base class orders both queries. The constructor opens the cursor at
 * once and throws if none is returned. The index methods report where each column sits in
 * IMAGE_PROJECTION, and make wraps a row as an Image.
 */
package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class ImageList extends BaseImageList implements IImageList {
    private static final String TAG = "ImageList";

    /**
     * The three placeholders are filled from ACCEPTABLE_IMAGE_TYPES by whereClauseArgs.
     */
    private static final String WHERE_CLAUSE =
        "(" + Images.Media.MIME_TYPE + " in (?, ?, ?))";

    static final String[] IMAGE_PROJECTION = new String[] {
        ImageColumns._ID,
        ImageColumns.DATA,
        ImageColumns.DATE_TAKEN,
        ImageColumns.MINI_THUMB_MAGIC,
        ImageColumns.ORIENTATION,
        ImageColumns.MIME_TYPE};

    private static final int INDEX_ID            = Util.indexOf(IMAGE_PROJECTION, ImageColumns._ID);
    private static final int INDEX_DATA          = Util.indexOf(IMAGE_PROJECTION, ImageColumns.DATA);
    private static final int INDEX_MIME_TYPE     = Util.indexOf(IMAGE_PROJECTION, ImageColumns.MIME_TYPE);
    private static final int INDEX_DATE_TAKEN    = Util.indexOf(IMAGE_PROJECTION, ImageColumns.DATE_TAKEN);
    private static final int INDEX_MINI_THUMB_MAGIC    = Util.indexOf(IMAGE_PROJECTION, ImageColumns.MINI_THUMB_MAGIC);
    private static final int INDEX_ORIENTATION = Util.indexOf(IMAGE_PROJECTION, ImageColumns.ORIENTATION);


    public ArrayList<FolderItem> getBucketIds(Locale locale) {
		ArrayList<FolderItem> array = new ArrayList<FolderItem>();
        try {
        	// The distinct query parameter asks the provider for unique name/id pairs, and the
        	// query reuses the same filter and sort order as the main cursor.
        	Uri uri = mBaseUri.buildUpon()
        	.appendQueryParameter("distinct", "true")
        	.build();
        	Cursor c = Images.Media.query(
        			mContentResolver,
        			uri,
        			new String [] {ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.BUCKET_ID},
	    			whereClause(),
	    			whereClauseArgs(),
	    			sortOrder());
	    	// bucket id -> bucket display name
	    	HashMap<String, String> hash = new HashMap<String, String>();
	    	if (c != null && c.moveToFirst()) {
	    		do {
	    			// Keying by bucket id collapses repeated rows and keeps the display name from
	    			// the last row seen for each id.
	    			hash.put(c.getString(1), c.getString(0));
	    		}
	    		while (c.moveToNext());
	    	}
	    	if (c != null)
	    		c.close();

	    	Set<Entry<String, String>> entries = hash.entrySet();
	    	for(Entry<String, String> e : entries) {
	    		FolderItem bucket = new FolderItem(e.getKey(), e.getValue());
	    		array.add(bucket);
	    	}
	    	// HashMap iteration order is unspecified. A single entry keeps that arbitrary order,
	    	// and so does sort mode 2 or 3, where the comparator returns 0 for every pair.
	    	if (array.size() > 1) {
	    		IgnoreLocaleCaseComparator cc = new IgnoreLocaleCaseComparator(mSort, locale);
	            Collections.sort(array, cc);
	    	}

        }
        catch(SQLiteException e) {
            Log.e(TAG, "SQLiteException: " + e.getMessage()); 
        }
        
        return array;
	}
    
    public ImageList(
            ContentResolver cr, Uri imageUri, Uri thumbUri, int sort, String bucketId) {
        super(cr, imageUri, sort, bucketId);
        mThumbUri = thumbUri;

        // The cursor is opened only after super(...) has run, since the query reads inherited
        // state such as mBaseUri and mBucketId. A null cursor aborts construction.
        mCursor = createCursor();
        if (mCursor == null) {
            Log.e(TAG, "unable to create image cursor for " + mBaseUri);
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * whereClause and whereClauseArgs must stay in step: the bucket placeholder is appended last,
     * and its value is appended as the last argument.
     */
    protected String whereClause() {
    	return mBucketId != null
				?	WHERE_CLAUSE+ " and bucket_id = ?"
				:	WHERE_CLAUSE;
	}
    
    protected String[] whereClauseArgs() {
    	if (mBucketId != null) {
    		// Example: with three accepted types and bucket id "42", args holds the three types
    		// followed by "42", matching the four placeholders.
    		String[] args = Arrays.copyOf(ACCEPTABLE_IMAGE_TYPES, ACCEPTABLE_IMAGE_TYPES.length + 1);
    		args[ACCEPTABLE_IMAGE_TYPES.length] = mBucketId;
    		return args;
    	}
    	return ACCEPTABLE_IMAGE_TYPES;
    }

    protected Cursor createCursor() {
        return Images.Media.query(
                mContentResolver,
                mBaseUri,
                IMAGE_PROJECTION,
                whereClause(),
                whereClauseArgs(),
                sortOrder());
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
        return INDEX_MINI_THUMB_MAGIC;
    }

    @Override
    protected int indexOrientation() {
        return INDEX_ORIENTATION;
    }
    
    /**
     * Title, display name, duration and bookmark all return -1, because IMAGE_PROJECTION holds
     * none of these columns.
     */
    @Override
    protected int indexTitle() {
    	return -1;
    }
    
    @Override
    protected int indexDisplayName() {
    	return -1;
    }
    
    @Override
    protected int indexDuration() {
    	return -1;
    }
    
    @Override
    protected int indexBookmark() {
    	return -1;
	}

    @Override
    protected IImage make(long id, long miniThumbMagic, ContentResolver cr, IImageList list, int index, int rotation) {
        // Passes this list's own mContentResolver and this list to the Image, not the cr and list
        // arguments.
        return new Image(id, miniThumbMagic, mContentResolver, this, index, rotation);
    }
}
