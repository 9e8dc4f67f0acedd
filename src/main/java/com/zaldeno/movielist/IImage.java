package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.InputStream;

/**
 * One row of a media-store list, a video or an image.
 */
public interface IImage {
	/**
	 * This is the list's base Uri with the row id appended, which is how BaseImageList matches
	 * items.
	 */
	Uri fullSizeImageUri();
	InputStream fullSizeImageData();
	// null when the media store has no thumbnail for the row
	Bitmap miniThumbBitmap();
	String getDisplayName();
	String getTitle();
	String getDataPath();
	long getDateTaken();
	// in ms
	long getDuration();
}
