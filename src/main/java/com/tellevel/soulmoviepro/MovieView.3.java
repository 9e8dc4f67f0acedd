package com.tellevel.soulmoviepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tellevel.ui.Analytics;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView
		extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private VideoViewEx mVideoView;
	private Uri mUri;
	private Uri mYouTobeUrl;
	private boolean mIsYouTube = false;
	private boolean mIsStreaming;
	private long mDuration;
	private boolean mFinishOnCompletion;

	private CheckBox mAutoListSync;
	private View mBatteryPanel;
	private TextView mCaption;
	private TextView mCaption2;
	private TextView mCaption2Out;
	private TextView mCaptionOut;
	private View mControlPannel;
	private ImageButton mDummyButton;
	private TextView mInfo;
	private ImageButton mLockButton;
	private ImageButton mMenuButton;
	private View mProgressView;
	private TextView mTime;
	private TextView mTitle;
	private ImageButton mVolumeButton;
	private boolean mShowing;
	private CaptionManager mSmi;
	private boolean mSmiExist;
	private boolean mUseRuby;
	private int mTouchSlopHDrag;
	private int mTouchSlopVDrag;
	private int mTouchSlopVLDrag;
	public boolean mUseLastYouTube;
	public int mLastYouTubeResolution;
	public boolean mUseLastYouTube3D;

	private int mPositionWhenPaused = -1;
	private boolean mWasPlayingWhenPaused = false;
	private boolean mWasPlayingUsed = true;
	private boolean mStartPlay = false;
	private boolean mWasError = false;

	private boolean mPlayingWhenLocked = false;
	private boolean mbForRightHands = false;
	private boolean mbReverseVolume = false;
	private boolean mbUseLongClick = false;
	private boolean mTouchLockStatus = false;
	private boolean mbShowRemain = false;
	private boolean mShowCaptoin = true;
	private float mCaptionSize = 14;
	private long mCaptionColor = 0xFFFFFFFF;
	private int mCaptionSync = 0;
	private int mCaptionPos = 0;
	private int mCaptionAbove = -1;
	private String mDefaultCaptionColor = "FFFFFFFF";
	private int mLastCaptionIndex = -1;
	private boolean mbShowList = false;
	private boolean mbAutoSync = false;
	private boolean mbUseRotate = false;
	private boolean mbUseRortrait = false;
	private boolean mbHideNavigation = false;
	private int mRepeatMode = 0;
	private int mABRepeatMode = 0;
	private boolean mbAutoPause = false;
	private int mbAspectMode = 0;

	private boolean mbSeekOnDragging = false;
	private boolean mActivityPausing = true;

	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3; // controller display time, in seconds
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	
	private BroadcastReceiver mReceiver = null;

	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(8);
		}
	};

	private BroadcastReceiver mHeadsetPlugReceiver = null;

	/**
	 * Handles message 5. It restores the saved position only while the window has focus; otherwise
	 * it posts itself again after 500 ms and keeps mSentPlayMessage true until focus arrives.
	 */
	private void playLastByMessage() {
		final MovieView movieView = this;
		mSentPlayMessage = false;
		if (movieView.hasWindowFocus()) {
			// A position of -1 means nothing was saved, and a video that is already playing is not
			// reloaded.
			if (mPositionWhenPaused >= 0 && !mVideoView.isPlaying()) {
				updateAspect();

				if (mIsYouTube) {
					mVideoView.setVideoURI(mYouTobeUrl);
				} else {
					mVideoView.setVideoURI(mUri);
				}

				// The URI is set again before seeking because stop may have released the player;
				// seeking first would act on a player with no source.
				seek(mPositionWhenPaused);

				if (mWasPlayingWhenPaused) {
					mVideoView.start();
					mStartPlay = true;
					// The flag is consumed here so that a later retry does not start playback a
					// second time.
					mWasPlayingWhenPaused = false;
				}
				mWasPlayingUsed = true;
				// Resetting the index forces the next caption update to redraw even if the caption
				// index has not changed.
				mLastCaptionIndex = -1;
			}

			if (mABRepeatMode == 2) {
				movieView.mHandler.sendEmptyMessage(7);
			}
			if (mSmiExist && mShowCaptoin) {
				movieView.mHandler.sendEmptyMessage(3);
			}
		} else {
			// retry once the window has focus
			mSentPlayMessage = true;
			Message msg = movieView.mHandler.obtainMessage(5);
			movieView.mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Pausing around seekTo and starting again afterwards keeps the play state the same across the
	 * jump; the caption is cleared because the shown line may no longer match the new position.
	 */
	private void seek(int seektime) {
		boolean bPlay = mVideoView.isPlaying();
		if (bPlay) {
			mVideoView.pause();
		}
		mVideoView.seekTo(seektime);
		if (bPlay) {
			mVideoView.start();
			mStartPlay = true;
		}
		clearCaption();
	}

	private boolean mSentPlayMessage;

	@Override
	public void onPause() {
		boolean bStop = true;

		mActivityPausing = true;
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				Log.e("SoulMovieView", "IllegalArgumentException" + e.toString());
			}
			mReceiver = null;
		}
		if (mHeadsetPlugReceiver != null) {
			try {
				unregisterReceiver(mHeadsetPlugReceiver);
			} catch (IllegalArgumentException e) {
				Log.e("SoulMovieView", "IllegalArgumentException" + e.toString());
			}
			mHeadsetPlugReceiver = null;
		}

		unregisteTimeReceiver();
		// Unlike the other receivers this call has no try/catch, so it relies on onResume having
		// registered the battery receiver; an unmatched pause would throw
		// IllegalArgumentException.
		unregisterReceiver(mBatteryInfoReceiver);

		hideBrightnessPanel();
		hideVolumePanel();
		hide();

		// When playing on lock is enabled, stop receives false, so pausing the activity does not
		// stop playback.
		bStop = mPlayingWhenLocked ? false : true;

		stop(bStop);

		super.onPause();
	}

	@Override
	public void onResume() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mRepeatMode = Integer.parseInt(prefs.getString("repeatmode", "0"));
		if (mCaption != null) {
			try {
				mCaptionSize = Float.parseFloat(prefs.getString("caption_size", "20"));
			} catch (NumberFormatException ex) {
				mCaptionSize = 14;
			}
			mCaption.setTextSize(mCaptionSize);
			mCaptionOut.setTextSize(mCaptionSize);
			mCaption2.setTextSize(mCaptionSize);
			mCaption2Out.setTextSize(mCaptionSize);

			mDefaultCaptionColor = prefs.getString("captioncolor", "FFFFFFFF");

			try {
				// The preference is parsed as hex, so "FFFFFFFF" gives 4294967295; the int cast
				// below keeps the low 32 bits, which is the ARGB color -1 (opaque white).
				mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
			} catch (NumberFormatException ex) {
				// This literal is the int -1 widened to long, not 0xFFFFFFFFL; after the int cast
				// both give the same color, so the fallback still shows opaque white.
				mCaptionColor = 0xFFFFFFFF;
			}

			mCaption.setTextColor((int) mCaptionColor);
			mCaptionOut.setTextColor((int) mCaptionColor);
			mCaption2.setTextColor((int) mCaptionColor);
			mCaption2Out.setTextColor((int) mCaptionColor);
		}

		int newCaptionPos = 0;
		try {
			newCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
		} catch (NumberFormatException ex) {
			newCaptionPos = 0;
		}
		if (newCaptionPos != mCaptionPos) {
			mCaptionPos = newCaptionPos;
			setCaptionPanelPos(mCaptionAbove, mCaptionPos);
		}

		boolean newForRightHands = prefs.getBoolean("right_handler", false);
		if (newForRightHands != mbForRightHands) {
			swapButton(newForRightHands);
		}
		mbReverseVolume = prefs.getBoolean("reverse_volume", false);
		mbUseLongClick = prefs.getBoolean("use_long_skip", false);
		mPlayingWhenLocked = prefs.getBoolean("play_on_lock", false);

		try {
			mSkipTime = Integer.parseInt(prefs.getString("skip_time", "20"));
		} catch (NumberFormatException ex) {
			mSkipTime = 20;
		}
		try {
			mSkipMethod = Integer.parseInt(prefs.getString("skip_method", "0"));
		} catch (NumberFormatException ex) {
			mSkipMethod = 0;
		}

		try {
			mShowTime = Integer.parseInt(prefs.getString("show_time", "3"));
		} catch (NumberFormatException ex) {
			mShowTime = 3;
		}
		mUseRuby = prefs.getBoolean("caption_ruby", true);
		int classindex = -1;
		mShowCaptoin = prefs.getBoolean("caption_show", true);
		if (mSmi != null) {
			String captionClass = prefs.getString("caption_lang", "ALL");
			mSmi.setClass(captionClass);
			classindex = mSmi.getClassIndex();
		}
		updateCaptionButton(mShowCaptoin, classindex);

		updateInfo(0);

		// These four values are parsed without the NumberFormatException guard used elsewhere, so
		// a non-numeric stored value makes onResume throw.
		mLongClickMethod = Integer.parseInt(prefs.getString("longclick_key", "0"));
		mVDragMethod = Integer.parseInt(prefs.getString("vdrag_method", "0"));
		mVLeftDragMethod = Integer.parseInt(prefs.getString("vleftdrag_method", "0"));
		mHDragMethod = Integer.parseInt(prefs.getString("hdrag_method", "0"));

		try {
			mbAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
		} catch (NumberFormatException ex) {
			mbAspectMode = 0;
		}

		mbSeekOnDragging = prefs.getBoolean("seek_move", false);

		mbAutoPause = prefs.getBoolean("auto_pause", false);
		mbAutoSync = prefs.getBoolean("auto_sync", false);
		mAutoListSync.setChecked(mbAutoSync);
		mbShowRemain = prefs.getBoolean("show_remain", false);
		mbUseRotate = prefs.getBoolean("rotate_on", false);
		mbUseRortrait = prefs.getBoolean("use_portrait", false);
		mbHideNavigation = prefs.getBoolean("hide_navi", true);

		try {
			mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));
		} catch (NumberFormatException ex) {
			mTouchSlopVDrag = 0;
		}
		// A stored value of 0 means the system touch slop is used; the same rule applies to the
		// two sliders below.
		if (mTouchSlopVDrag == 0) {
			mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop();
		}

		try {
			mTouchSlopVLDrag = Integer.parseInt(prefs.getString("vleftdrag_sensitivity", "0"));
		} catch (NumberFormatException ex) {
			mTouchSlopVLDrag = 0;
		}
		if (mTouchSlopVLDrag == 0) {
			mTouchSlopVLDrag = ViewConfiguration.get(this).getScaledTouchSlop();
		}

		try {
			mTouchSlopHDrag = Integer.parseInt(prefs.getString("hdrag_sensitivity", "0"));
		} catch (NumberFormatException ex) {
			mTouchSlopHDrag = 0;
		}
		if (mTouchSlopHDrag == 0) {
			mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop();
		}

		mUseLastYouTube = prefs.getBoolean("key_youtube_use_last", false);
		mLastYouTubeResolution = prefs.getInt("key_youtube_last_resolution", 0);
		mUseLastYouTube3D = prefs.getBoolean("key_youtube_last_3d", false);

		setScreenOrientation();

		setShowSystemBar(mShowing);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
					stop(true);
					finish();
				}
			}
		};
		registerReceiver(mReceiver, intentFilter);

		IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// The headset receiver is created only when null; onPause always nulls it, so each resume
		// registers a fresh one.
		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						// State 0 means unplugged; the default of 1 keeps playback going when the
						// extra is missing.
						final int state = intent.getIntExtra("state", 1);
						if (state == 0) {
							if (mVideoView.isPlaying()) {
								doPauseResume();
							}
						}
					}

				}
			};
			registerReceiver(mHeadsetPlugReceiver, intentFilter1);

		}
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registeTimeReceiver();
		// Playback is restored only after a start has already happened and either playing on lock
		// is enabled or the window has focus; otherwise playLastByMessage waits for focus.
		if (mStartPlay && (mPlayingWhenLocked || hasWindowFocus())) {
			if (mPositionWhenPaused >= 0 && !mVideoView.isPlaying()) {
				// Set before sending message 5 so other code can tell that a restore is pending;
				// playLastByMessage clears it.
				mSentPlayMessage = true;
				this.mHandler.sendEmptyMessage(5);
			}
		}
		if (mProgressView.isShown()) {
			mHandler.postDelayed(mPlayingChecker, 300);
		}

		setButtonBacklight(false);
		// Cleared last, after all receivers are registered, so the rest of the class sees the
		// activity as paused until resume is complete.
		mActivityPausing = false;
		mWasError = false;

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getInstance(this).sendScreenView(Analytics.TrackerName.APP_TRACKER, "SoulMovieView");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void registeTimeReceiver() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, intentFilter);
	}

	private void unregisteTimeReceiver() {
		// Pending clock refresh messages are dropped together with the receiver, so the clock is
		// not updated while paused.
		mHandler.removeMessages(8);
		try {
			unregisterReceiver(mTimeReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("SoulMovieView", "IllegalArgumentException" + e.toString());
		}
	}

	public void show() {
		show(mShowTime * 1000);
	}

	// This method is use to display the controls
	public void show(int timeout) {

		// Nothing happens while the progress view is visible, so the controls never cover the
		// loading indicator.
		if (!mProgressView.isShown()) {

			mLockButton.setVisibility(View.VISIBLE);
			mVolumeButton.setVisibility(View.VISIBLE);
			mTime.setVisibility(View.VISIBLE);
			refreshTimeAndDateDisplay();
			mBatteryPanel.setVisibility(View.VISIBLE);

			// While touch is locked only the lock, volume, clock and battery items appear; the
			// playback controls stay hidden.
			if (!mTouchLockStatus) {
				setProgress();

				if (mTitle != null) {
					mTitle.setVisibility(View.VISIBLE);
				}
				mMenuButton.setVisibility(View.VISIBLE);
				mControlPannel.setVisibility(View.VISIBLE);
				setCaptionPanelPos(R.id.controlpanel, mCaptionPos);
				updatePausePlay();
				updateInfo(timeout);
				mHandler.sendEmptyMessage(2);
			}

			mShowing = true;

			// schedule hiding the controls after the timeout
			mHandler.removeMessages(1);
			Message msg = mHandler.obtainMessage(1);
			// A timeout of 0 keeps the controls visible until hide is called; any earlier hide
			// request was already removed above.
			if (timeout != 0) {
				mHandler.sendMessageDelayed(msg, timeout);
			}

			setShowSystemBar(mShowing);

		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hide() {
		mLockButton.setVisibility(View.INVISIBLE);// INVISIBLE
		mVolumeButton.setVisibility(View.INVISIBLE);// INVISIBLE
		mBatteryPanel.setVisibility(View.GONE);
		mTime.setVisibility(View.INVISIBLE);// INVISIBLE
		// Guarded because hide runs from onPause and key handlers even when the controls are not
		// showing.
		if (mShowing) {
			try {
				mHandler.removeMessages(2);

				if (mTitle != null) {
					mTitle.setVisibility(View.INVISIBLE);
				}
				mMenuButton.setVisibility(View.INVISIBLE);

				mControlPannel.setVisibility(View.INVISIBLE);
				setCaptionPanelPos(-1, mCaptionPos);

				updateInfo(0);
			} catch (IllegalArgumentException ex) {
				Log.w("SoulMovieView", "already removed");
			}
			mShowing = false;
		}
		// The system bars stay as they are while the list is open, so hiding the controls does not
		// collapse them under the list.
		if (!mbShowList) {
			setShowSystemBar(mShowing);
		}
		closeQuickActionBar();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateButtonsAtTop() {
		if (Build.VERSION.SDK_INT >= 11) {
			int statusBarHeight = Utils.getStatusBarHeight(this.getWindow());
			// Falls back to 40 pixels when the status bar height cannot be measured, so the top
			// buttons still clear the bar.
			if (statusBarHeight <= 0) {
				statusBarHeight = 40;
			}

			if (mVolumeButton != null) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mVolumeButton
						.getLayoutParams();
				param.topMargin = statusBarHeight;
				mVolumeButton.setLayoutParams(param);
			}
			if (mTime != null) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mTime
						.getLayoutParams();
				param.topMargin = statusBarHeight;
				mTime.setLayoutParams(param);
			}
			if (mLockButton != null) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mLockButton
						.getLayoutParams();
				param.topMargin = statusBarHeight;
				mLockButton.setLayoutParams(param);
			}
			if (mInfo != null) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mInfo
						.getLayoutParams();
				param.topMargin = statusBarHeight;
				mInfo.setLayoutParams(param);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setShowSystemBar(boolean bShow) {
		int flag = 0;
		// The flags go on the dummy button; system UI visibility only reaches the window through
		// an attached view.
		if (mDummyButton != null && Build.VERSION.SDK_INT >= 11) {
			if (mbHideNavigation) {
				if (Build.VERSION.SDK_INT < 14) {
					// for Honeycomb (API level 11 to 13)
					if (bShow) {
						flag |= View.STATUS_BAR_VISIBLE;
					} else {
						flag |= View.STATUS_BAR_HIDDEN;
					}
				} else if (Build.VERSION.SDK_INT <= 15) {
					// for ICS (API level 14 to 15)
					if (bShow) {
						flag |= View.SYSTEM_UI_FLAG_VISIBLE;
					} else {
						flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LOW_PROFILE;
					}
				} else {
					// for jelly bean and later (API level 16 and later)
					if (bShow) {
						flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
					} else {
						flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LOW_PROFILE;
					}
				}
			} else {
				// Without hiding navigation, API 16 and later keeps a stable layout so the video
				// does not jump when the bars toggle; earlier levels clear all flags.
				if (Build.VERSION.SDK_INT > 15) {
					flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				} else {
					flag = 0;
				}
			}
			mDummyButton.setSystemUiVisibility(flag);
		}
	}

	private void setFullscreen(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mVideoView != null) {
			// Only the first non-zero duration is stored; later prepares (repeat, resume) keep it.
			if (mDuration == 0) {
				mDuration = mVideoView.getDuration();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int framework_err, int impl_err) {
		Log.i("SoulMovieView", "onError(" + framework_err + ", " + impl_err + ")");
		mWasError = true;
		int messageId;

		// Every streaming failure is reported as a progressive-playback error, whatever the code
		// was.
		if (mIsStreaming || framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			messageId = R.string.VideoView_error_text_invalid_progressive_playback;
		} else {
			messageId = R.string.VideoView_error_text_unknown;
		}

		new AlertDialog.Builder(this).setTitle(R.string.VideoView_error_title).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing the dialog goes through the completion path; mWasError set
						// above makes single repeat finish instead of looping on a broken file.
						onCompletion(null);
					}
				}).setCancelable(false).show();

		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		// This clears every pending message and callback, including the playing checker; the three
		// calls above are already covered by it.
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		// Returning true stops the MediaPlayer from also calling onCompletion on its own.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mDuration == 0 && mVideoView != null) {
			mDuration = mVideoView.getDuration();
		}

		if (mRepeatMode == 1) { // repeat single
			if (mWasError) {
				finish();
			} else {
				if (mIsYouTube) {
					mVideoView.setVideoURI(mYouTobeUrl);
				} else {
					mVideoView.setVideoURI(mUri);
				}
				seek(0);
				mVideoView.start();
				mStartPlay = true;
			}

		} else if (mFinishOnCompletion) {
			// A repeat mode above 1 asks the list to play the next item before this screen closes.
			if (mRepeatMode > 1) {
				notifyChange("com.zaldeno.movieview.playnext", mRepeatMode, false);
			}
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			// These keys do their work on key-up; consuming key-down stops the system from acting
			// on them as well.
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				controlVolume(true);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				controlVolume(false);
				break;
			case KeyEvent.KEYCODE_MENU:
				popupMenu();
				break;
			default:
				// While touch is locked, other keys only show the limited controls and are not
				// passed to the system, so Back cannot leave.
				if (mTouchLockStatus) {
					show(mShowTime * 1000);
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
				break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				doPauseResume();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				stop(true);
				finish();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				doFwd();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				doRew();
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			default:
				if (mTouchLockStatus) {
					break;
				} else {
					handled = super.onKeyUp(keyCode, event);
				}
				break;
		}
		return handled;
	}

	private void updateInfo(int timeout) {
		if (mInfo != null) {
			// A positive timeout shows the caption sync offset and schedules message 4 to hide it
			// after that delay; 0 hides it at once.
			if (timeout > 0) {
				mInfo.setVisibility(View.VISIBLE);
				mInfo.setText(mCaptionSync + " ms");
				mInfo.invalidate();
				Message msg = mHandler.obtainMessage(4);
				mHandler.sendMessageDelayed(msg, timeout);
			} else {
				mInfo.setVisibility(View.INVISIBLE);
				mInfo.setText("");
				mInfo.invalidate();
			}
		}
	}

}
