package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore.Video;

/**
 * A video row of VideoList; its thumbnail comes from the media store's video thumbnails.
 */
public class VideoObject extends Image {
    public VideoObject(long id, long miniThumbMagic, ContentResolver cr, BaseImageList list, int index, int rotation) {
        super(id, miniThumbMagic, cr, list, index, rotation);
    }

    @Override
    public Bitmap miniThumbBitmap() {
        // mId is the media-store video id. getThumbnail may block while the media store builds a
        // missing thumbnail.
        return Video.Thumbnails.getThumbnail(mContentResolver, mId, Video.Thumbnails.MINI_KIND, null);
    }
}
