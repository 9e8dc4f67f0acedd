package com.zaldeno.movielist;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps which threads may decode bitmaps. A thread decodes only after allowThreadDecoding; once
 * cancelled, its decoding stops (Thumbnail checks before and after each decode).
 */
public class BitmapManager {
    private static BitmapManager sManager = null;

    /**
     * Weak keys let a thread that is gone drop out without a cancel call.
     */
    private final Set<Thread> mAllowedThreads = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());

    /**
     * Synchronized, so two threads never make two managers.
     */
    public static synchronized BitmapManager instance() {
        if (sManager == null) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    public synchronized void allowThreadDecoding(Thread t) {
        mAllowedThreads.add(t);
    }

    public synchronized void cancelThreadDecoding(Thread t) {
        mAllowedThreads.remove(t);
    }

    /**
     * Thumbnail checks this before and after each decode.
     */
    public synchronized boolean canThreadDecode(Thread t) {
        return mAllowedThreads.contains(t);
    }
}
