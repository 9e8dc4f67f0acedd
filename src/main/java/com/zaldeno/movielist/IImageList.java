/*
 * Contract for an indexed list of IImage items: lookup by position or Uri, removal, thumbnail
 * checks, deactivation and per-locale bucket listings.
 */
package com.zaldeno.movielist;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public interface IImageList {
	int getCount();	
	IImage getImageAt(int index);
	IImage getImageForUri(Uri uri);
	boolean isEmpty();
	void removeImageAt(int index);
	boolean removeImage(IImage image);
	
	void checkThumbnail(int index) throws IOException;
	void deactivate();	
	String getBucketId();
	ArrayList<FolderItem> getBucketIds(Locale locale);
}
