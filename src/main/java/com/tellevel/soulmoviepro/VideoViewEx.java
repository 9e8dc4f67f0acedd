package com.tellevel.soulmoviepro;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The player's video view (surface_view in movie_view). It sizes the video for the aspect mode
 * the player cycles through: 0 the video's own aspect, 1 full screen, 2 4:3, 3 16:9 and 4 32:9
 * (two 16:9 pictures side by side).
 */
public class VideoViewEx extends VideoView {
	private int mAspectMode = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public VideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The video's own size is known once it is prepared; the player's listener is called after.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				requestLayout();
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mp);
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		// Kept here instead of passed to VideoView, whose own listener is the wrapper set in the
		// constructor.
		mOnPreparedListener = l;
	}

	public void setKeepAspectRatio(int mode) {
		// Takes effect at the next measure.
		mAspectMode = mode;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the video is prepared its size is 0, so the view takes what the spec gives.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		// width / height of the picture; 0 fills the whole area
		float ratio = 0;
		// Modes 2 to 4 force a fixed ratio. Mode 1, or mode 0 before the size is known, keeps
		// ratio 0.
		if (mAspectMode == 2)
			ratio = 4f / 3f;
		else if (mAspectMode == 3)
			ratio = 16f / 9f;
		else if (mAspectMode == 4)
			ratio = 32f / 9f;
		else if (mAspectMode == 0 && mVideoWidth > 0 && mVideoHeight > 0)
			ratio = (float) mVideoWidth / mVideoHeight;
		// Shrinks whichever side is too long for the ratio. E.g. for a 1280x720 area in 4:3, 1280
		// > 720*4/3 = 960, so the width becomes 960.
		if (ratio > 0 && width > 0 && height > 0) {
			if (width > height * ratio)
				width = (int) (height * ratio);
			else
				height = (int) (width / ratio);
		}
		setMeasuredDimension(width, height);
	}
}
