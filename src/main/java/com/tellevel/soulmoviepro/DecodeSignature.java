package com.tellevel.soulmoviepro;

import android.app.Activity;

/**
 * Made by MovieView's YouTube URL task for the activity it plays in. The task calls nothing on
 * it: DownloadUrlParser reads the stream URLs and their signatures itself.
 */
public class DecodeSignature {
	/**
	 * Takes the activity and keeps nothing; making one has no effect.
	 */
	public DecodeSignature(Activity activity) {
	}
}
