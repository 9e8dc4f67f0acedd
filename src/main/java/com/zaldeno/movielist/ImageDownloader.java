package com.zaldeno.movielist;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Video;
import android.widget.ImageView;

/**
 * Fills list rows with video thumbnails made off the UI thread. The ImageView's tag holds the path
 * whose load is still pending for it: a load finds another tag when the row was reused or the list
 * set a thumbnail itself (and cleared the tag), and then leaves the view alone.
 */
public class ImageDownloader {
    public void download(Context context, String videoPath, ImageView imageView) {
        // The tag is set first, so a task still running for this view's previous path finds
        // another tag and drops its bitmap.
        imageView.setTag(videoPath);
        // This clears the previous row's image while the thumbnail loads.
        imageView.setImageDrawable(null);
        new ThumbnailTask(videoPath, imageView).execute();
    }

    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final ImageView mImageView;

        ThumbnailTask(String path, ImageView imageView) {
            mPath = path;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // This is null when no frame can be read; the view then stays empty.
            return ThumbnailUtils.createVideoThumbnail(mPath, Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the UI thread, so the tag check and the set cannot interleave
            // with download.
            if (mPath.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
                // A cleared tag tells later tasks for an old path that the view is done.
                mImageView.setTag(null);
            }
        }
    }
}
