package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * The thumbnails of the YouTube list, fetched by URL on the caller's thread and kept by URL.
 */
public class Thumbnail {
    private static final String TAG = Thumbnail.class.getSimpleName();

    /**
     * Entries are never removed, so each drawable stays as long as the class is loaded.
     */
    private static final HashMap<String, Drawable> sArtCache = new HashMap<String, Drawable>();

    /**
     * Returns the cached drawable for the url, or fetches and decodes it. Decoding happens only
     * while BitmapManager allows the calling thread; a cancelled thread gets null and nothing is
     * cached. A failed fetch gives null.
     */
    public static Drawable getCachedArtwork(String url) {
        if (url == null) {
            return null;
        }
        // The lock covers only the lookup, not the fetch, so two threads may fetch one url; the
        // later put wins.
        synchronized (sArtCache) {
            Drawable d = sArtCache.get(url);
            if (d != null) {
                return d;
            }
        }
        BitmapManager manager = BitmapManager.instance();
        Thread thread = Thread.currentThread();
        Bitmap bitmap = null;
        try {
            InputStream stream = new URL(url).openStream();
            try {
                // Checked after the stream opens, so a thread cancelled while connecting does not
                // decode.
                if (manager.canThreadDecode(thread)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            } finally {
                // The stream is closed even when decoding throws.
                stream.close();
            }
        } catch (IOException e) {
            // A malformed url is an IOException too, so it also gives null.
            Log.d(TAG, "getCachedArtwork fail : " + e.getMessage());
        }
        // Checked again, so a thread cancelled during decoding gets null and nothing is cached.
        if (bitmap == null || !manager.canThreadDecode(thread)) {
            return null;
        }
        Drawable d = new BitmapDrawable(bitmap);
        synchronized (sArtCache) {
            sArtCache.put(url, d);
        }
        return d;
    }
}
