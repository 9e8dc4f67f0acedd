package com.tellevel.soulmoviepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Date;

/**
 * Full-screen player activity; it also receives the MediaPlayer error, prepared and completion
 * callbacks from the video view, which registers this object as their listener.
 */
public class MovieView extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private VideoViewEx mVideoView;
	private TextView mCaption;
	private TextView mCaption2;
	private TextView mCaptionOut;
	private TextView mCaption2Out;
	private RelativeLayout mCaptionPannel;
	private View mInnerCaptionPannel;
	private ImageButton mPauseButton;
	private ImageButton mPauseButton2;
	private ImageButton mPauseButtonforList;
	private ImageButton mRewButton;
	private ImageButton mRewButton2;
	private ImageButton mFfwdButton;
	private ImageButton mFfwdButton2;
	private ImageButton mAspectButton;
	private ImageButton mPlusButton;
	private ImageButton mMinusButton;
	private ImageButton mABRepeatButton;
	private ImageButton mABRepeatButtonforList;
	private ImageButton mCaptionOnOff;
	private View mCaptionOnOffLayer;
	private TextView mCaptionOnOffTitle;
	private View mControlPannel;
	private View mControlPannelforlist;
	private ImageButton mNextCaptionButton;
	private ImageButton mPrevCaptionButton;
	private View mBatteryPanel;
	private AnimatedImageView mBatteryView;
	private ImageButton mLockButton;
	private TextView mTime;
	private TextView mEndTime;
	private ImageButton mMenuButton;
	private SeekBar mProgress;
	private SeekBar mProgressforList;
	private TextView mCurrentTime;
	private ImageButton mCaptionListButton;
	private ImageButton mCaptionListButton2;
	private View mListPannel;
	private CaptionListAdapter mListAdapter;
	private ListView mlv;
	private CheckBox mAutoListSync;
	private View mSeekBarInfoPannel;
	private TextView mSeekBarText;
	private TextView mSeekBarTextSmall;
	private ImageButton mDummyButton;
	private ImageButton mBrightButton;
	private ImageButton mBrightButton2;
	private View brightnessPanel;
	private SeekBar brightnessControl;
	private CheckBox brightnessAuto;
	private ImageButton mVolumeButton;
	private TextView mVolumeTitle;
	private TextView mBatteryValue;
	private View volumePanel;
	private SeekBar volumeControl;
	private View mVideoArea;
	private View mProgressView;
	private View mCaptionpanelRight;
	private TextView mInfo;
	private TextView mTitle;
	private boolean mSmiExist;
	private int mLastSystemUiVis = 0;
	private boolean mbForRightHands = false; // for right hands people
	private boolean mbShowList = false;
	private boolean mbUseRotate = false;
	private boolean mbUseRortrait = false;
	private int mShowTime = 3;
	private ILicense mArm=null;

	private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changeDurationDisplay();
		}
	};
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doPauseResume();
			// The auto-hide timer starts again only while the caption list is closed, so an open
			// list is not hidden.
			if (!mbShowList)
				show(mShowTime * 1000);
		}
	};
	private View.OnClickListener mRewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doRew();
			show(mShowTime * 1000);
		}
	};
	private View.OnClickListener mFfwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doFwd();
			show(mShowTime * 1000);
		}
	};
	private View.OnClickListener mABRepeatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateABRepeat(mABRepeatMode + 1);
			if (!mbShowList)
				show(mShowTime * 1000);
		}
	};
	private View.OnClickListener mLockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doLockUnlock(false);
		}
	};
	private View.OnClickListener mMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupMenu(v);
		}
	};
	private View.OnClickListener mPrevCaptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			movePositionByCaption(false);
		}
	};
	private View.OnClickListener mNextCaptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			movePositionByCaption(true);
		}
	};
	private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hide();
			showBrightnessPanel();
		}
	};
	private View.OnClickListener mVolumeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hide();
			showVolumePanel();
		}
	};

	@TargetApi(11)
	private void setMovieTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
	private void setScreenOrientation(){
		// Sensor orientations require API 9. Without rotation enabled, or on older devices, the
		// screen stays in fixed landscape.
		if (mbUseRotate&&android.os.Build.VERSION.SDK_INT>=9){
			if (mbUseRortrait){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			} else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onDestroy() {
		// mArm is released before the superclass teardown so that it does not outlive the
		// activity.
		if(mArm!=null)
			mArm.release();
		super.onDestroy();
	}
	/**
	 * Binds all views and listeners. Optional buttons are null-checked because layouts may leave
	 * them out. mEndTime, mAutoListSync and the brightness and volume controls are used without a
	 * check, so every layout must contain them.
	 */
	private void initControllerView() {
		mVideoArea = findViewById(R.id.videoviewarea);

		mVideoView = (VideoViewEx) findViewById(R.id.surface_view);
		mVideoView.setOnTouchListener(mViewTouchListener);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			mVideoView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// XOR picks out the flags that changed; the controller is shown only
							// when the navigation bar has just reappeared and the caption list is
							// closed.
							int diff = mLastSystemUiVis ^ visibility;
							mLastSystemUiVis = visibility;
							if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
									&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
									&& !mbShowList) {
								show(mShowTime * 1000);
							}
						}
					});
		}
		mDummyButton = (ImageButton) findViewById(R.id.dummybtn);
		mDummyButton.setOnTouchListener(mViewTouchListener);

		mProgressView = findViewById(R.id.progress_indicator);

		mControlPannel = findViewById(R.id.controlpanel);
		mControlPannelforlist = findViewById(R.id.controlpanelforlist);

		mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}
		mPauseButton2 = (ImageButton) findViewById(R.id.pause2);
		if (mPauseButton2 != null) {
			mPauseButton2.requestFocus();
			mPauseButton2.setOnClickListener(mPauseListener);
		}
		mPauseButtonforList = (ImageButton) findViewById(R.id.pauseforlist);
		if (mPauseButtonforList != null) {
			mPauseButtonforList.requestFocus();
			mPauseButtonforList.setOnClickListener(mPauseListener);
		}
		mFfwdButton = (ImageButton) findViewById(R.id.ffwd);
		if (mFfwdButton != null) {
			mFfwdButton.setOnClickListener(mFfwdListener);
			mFfwdButton.setOnLongClickListener(mFfwdLongListener);
		}
		mFfwdButton2 = (ImageButton) findViewById(R.id.ffwd2);
		if (mFfwdButton2 != null) {
			mFfwdButton2.setOnClickListener(mFfwdListener);
			mFfwdButton2.setOnLongClickListener(mFfwdLongListener);
		}
		mRewButton = (ImageButton) findViewById(R.id.rew);
		if (mRewButton != null) {
			mRewButton.setOnClickListener(mRewListener);
			mRewButton.setOnLongClickListener(mRewLongListener);
		}
		mRewButton2 = (ImageButton) findViewById(R.id.rew2);
		if (mRewButton2 != null) {
			mRewButton2.setOnClickListener(mRewListener);
			mRewButton2.setOnLongClickListener(mRewLongListener);
		}
		mAspectButton = (ImageButton) findViewById(R.id.aspect);
		if (mAspectButton != null) {
			mAspectButton.requestFocus();
			mAspectButton.setOnClickListener(mAspectListener);
		}
		mCaptionOnOff = (ImageButton) findViewById(R.id.captiononoff);
		mCaptionOnOffLayer = findViewById(R.id.captiononoff_layout);
		mCaptionOnOffTitle = (TextView) findViewById(R.id.captiononoff_title);
		mPlusButton = (ImageButton) findViewById(R.id.plus);
		mMinusButton = (ImageButton) findViewById(R.id.minus);
		mABRepeatButton = (ImageButton) findViewById(R.id.abrepeat);
		if (mABRepeatButton != null) {
			mABRepeatButton.requestFocus();
			mABRepeatButton.setOnClickListener(mABRepeatListener);
		}
		mABRepeatButtonforList = (ImageButton) findViewById(R.id.abrepeatforlist);
		if (mABRepeatButtonforList != null) {
			mABRepeatButtonforList.requestFocus();
			mABRepeatButtonforList.setOnClickListener(mABRepeatListener);
		}
		mPrevCaptionButton = (ImageButton) findViewById(R.id.prev_caption);
		if (mPrevCaptionButton != null) {
			mPrevCaptionButton.setOnClickListener(mPrevCaptionListener);
		}
		mNextCaptionButton = (ImageButton) findViewById(R.id.next_caption);
		if (mNextCaptionButton != null) {
			mNextCaptionButton.setOnClickListener(mNextCaptionListener);
		}

		mBatteryPanel = findViewById(R.id.batterypanel);
		mBatteryView = (AnimatedImageView) findViewById(R.id.batteryicon);
		mBatteryValue = (TextView) findViewById(R.id.batteryvalue);

		mLockButton = (ImageButton) findViewById(R.id.lock);
		if (mLockButton != null) {
			mLockButton.setOnClickListener(mLockListener);
			mLockButton.setVisibility(View.INVISIBLE);
		}

		mCaptionPannel = (RelativeLayout) findViewById(R.id.captionpanel);
		mInnerCaptionPannel = findViewById(R.id.innercaptionpanel);
		mCaption = (TextView) findViewById(R.id.caption);
		mCaptionOut = (TextView) findViewById(R.id.captionout);
		mCaption2 = (TextView) findViewById(R.id.caption2);
		mCaption2Out = (TextView) findViewById(R.id.caption2out);
		mCaptionpanelRight = findViewById(R.id.captionpanelright);
		mInfo = (TextView) findViewById(R.id.info);
		mTitle = (TextView) findViewById(R.id.title);

		mTime = (TextView) findViewById(R.id.clocktime);
		mMenuButton = (ImageButton) findViewById(R.id.btn_menu);
		if (mMenuButton != null) {
			mMenuButton.setOnClickListener(mMenuListener);
			mMenuButton.setVisibility(View.INVISIBLE);
		}
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			// The seek bars use a 0..1000 scale rather than milliseconds, so the listener has to
			// convert the value to a position.
			mProgress.setMax(1000);
		}
		mProgressforList = (SeekBar) findViewById(R.id.mediacontroller_progress_forlist);
		if (mProgressforList != null) {
			mProgressforList.setOnSeekBarChangeListener(mSeekListener);
			mProgressforList.setMax(1000);
		}

		mEndTime = (TextView) findViewById(R.id.time);
		mEndTime.setOnClickListener(mDurationClickListener);
		mCurrentTime = (TextView) findViewById(R.id.time_current);

		mCaptionListButton = (ImageButton) findViewById(R.id.caplist);
		mCaptionListButton2 = (ImageButton) findViewById(R.id.caplist2);
		// This must run after the caption buttons are looked up; it depends on mSmiExist being set
		// beforehand.
		setCaptionButtonHandler();

		mListPannel = findViewById(R.id.listpanel);
		mListAdapter = new CaptionListAdapter(this);
		mlv = (ListView) findViewById(R.id.grid);
		mAutoListSync = (CheckBox) findViewById(R.id.autolistsync);
		mAutoListSync.setOnCheckedChangeListener(mAutoSyncListener);

		mSeekBarInfoPannel = findViewById(R.id.seekbar_panel);
		mSeekBarText = (TextView) findViewById(R.id.seekbar_text);
		mSeekBarTextSmall = (TextView) findViewById(R.id.seekbar_text_small);

		mBrightButton = (ImageButton) findViewById(R.id.brightness);
		if (mBrightButton != null) {
			mBrightButton.requestFocus();
			mBrightButton.setOnClickListener(mBrightButtonListener);
		}
		mBrightButton2 = (ImageButton) findViewById(R.id.brightness2);
		if (mBrightButton2 != null) {
			mBrightButton2.requestFocus();
			mBrightButton2.setOnClickListener(mBrightButtonListener);
		}
		brightnessPanel = findViewById(R.id.panelbright);
		brightnessControl = (SeekBar) findViewById(R.id.seekbright);
		brightnessControl.setOnSeekBarChangeListener(mSeekbarBrightListener);
		brightnessAuto = (CheckBox) findViewById(R.id.brightauto);
		brightnessAuto.setOnCheckedChangeListener( mCheckedListener);

		readLastBrightness();

		mVolumeButton = (ImageButton) findViewById(R.id.volumebutton);
		if (mVolumeButton != null) {
			mVolumeButton.setOnClickListener(mVolumeListener);
			mVolumeButton.setVisibility(View.INVISIBLE);
		}

		mVolumeTitle = (TextView) findViewById(R.id.volumetitle);
		volumePanel = findViewById(R.id.panelvolume);
		volumeControl = (SeekBar) findViewById(R.id.seekvolume);
		volumeControl.setOnSeekBarChangeListener(mSeekbarVolumeListener);

		readLastVolume();
		updateButtonsAtTop();
		setShowSystemBar(false);
	}

	/**
	 * Caption controls are shown and wired only when a caption file exists. Of the two list
	 * buttons, only the one for the current hand setting is made visible, but both receive the
	 * click handler.
	 */
	private void setCaptionButtonHandler() {
		if (mCaptionOnOff != null) {
			if (mSmiExist) {
				mCaptionOnOff.setOnClickListener(mCaptoinOnOffListener);
				mCaptionOnOffLayer.setVisibility(View.VISIBLE);
			} else {
				mCaptionOnOffLayer.setVisibility(View.GONE);
			}
		}
		if (mPlusButton != null) {
			if (mSmiExist) {
				mPlusButton.setOnClickListener(mPlusListener);
				mPlusButton.setVisibility(View.VISIBLE);
			} else {
				mPlusButton.setVisibility(View.GONE);
			}
		}
		if (mMinusButton != null) {
			if (mSmiExist) {
				mMinusButton.setOnClickListener(mMinusListener);
				mMinusButton.setVisibility(View.VISIBLE);
			} else {
				mMinusButton.setVisibility(View.GONE);
			}
		}
		if (mCaptionListButton != null) {
			if (mSmiExist) {
				if (!mbForRightHands)
					mCaptionListButton.setVisibility(View.VISIBLE);
				mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
			} else {
				mCaptionListButton.setVisibility(View.GONE);
			}
		}
		if (mCaptionListButton2 != null) {
			if (mSmiExist) {
				if (mbForRightHands)
					mCaptionListButton2.setVisibility(View.VISIBLE);
				mCaptionListButton2
						.setOnClickListener(mCaptionListBtnListener);
			} else {
				mCaptionListButton2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the saved resume position in ms, or null when there is none, it lies too near either
	 * end, or the query fails. It also loads mMovie_ID and mCaptionSync from the stored row.
	 */
	private Integer getBookmark() {
		// Set before the query runs, so it holds even when the lookup throws or finds nothing.
		mInternalDB = 1;
		String[] projection = new String[] {"_id", "duration", "bookmark", "sync"};
		String where;
		String[] wherearg;
		if (DATA != null) {
			// Paths under /mnt match only themselves; any other path also matches the same path
			// with "/mnt" in front, so a movie stored under either spelling finds one record.
			if (DATA.startsWith("/mnt")) {
				where = "fullpath = ?";
				wherearg = new String[] {DATA};
			} else {
				where = "fullpath = ?  OR fullpath = ?";
				wherearg = new String[] {DATA, "/mnt" + DATA};
			}
		} else {
			where = "fullpath = ?";
			wherearg = new String[] {mUri.toString()};
		}
		try {
			ContentResolver cr = getContentResolver();
			if (cr != null) {
				Cursor cursor = cr.query(MovieProvider.CONTENT_URI, projection, where, wherearg, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							mMovie_ID = getCursorInteger(cursor, 0);
							int duration = getCursorInteger(cursor, 1);
							int bookmark = getCursorInteger(cursor, 2);
							mCaptionSync = getCursorInteger(cursor, 3);
							// no resume near the start or the end of the movie
							if (duration <= 0 ? bookmark < 10000
									: bookmark < 10000 || duration < 20000 || bookmark > duration - 10000) {
								return null;
							}
							return bookmark;
						}
					} finally {
						cursor.close();
					}
				}
				// Reached when no row matched, or when a row existed but its bookmark was rejected
				// above; in that second case mMovie_ID was already set and no row is written.
				if (mMovie_ID < 0) {
					// create the record, then read back its id
					setBookmark(0, 0);
					cursor = cr.query(MovieProvider.CONTENT_URI, projection, where, wherearg, null);
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								mMovie_ID = getCursorInteger(cursor, 0);
							}
						} finally {
							cursor.close();
						}
					}
				}
			}
		} catch (SQLiteException e) {
		}
		return null;
	}

	/**
	 * Values are stored as text, so a bad value or a read error yields 0 instead of throwing.
	 */
	private int getCursorInteger(Cursor cursor, int index) {
		int value = 0;
		try {
			value = cursor.getInt(index);
		} catch (SQLiteException | NumberFormatException e) {
		}
		return value;
	}

	/**
	 * Update first and insert only when no row matched, so repeated calls keep one record per
	 * path. Storage errors are swallowed so that saving a bookmark never stops playback.
	 */
	private void setBookmark(int bookmark, int duration) {
		String where;
		String[] wherearg;
		if (DATA != null) {
			if (DATA.startsWith("/mnt")) {
				where = "fullpath = ?";
				wherearg = new String[] {DATA};
			} else {
				where = "fullpath = ?  OR fullpath = ?";
				wherearg = new String[] {DATA, "/mnt" + DATA};
			}
		} else {
			where = "fullpath = ?";
			wherearg = new String[] {mUri.toString()};
		}
		Date now = new Date();
		ContentValues values = new ContentValues();
		if (DATA != null)
			values.put("fullpath", DATA);
		else
			values.put("fullpath", mUri.toString());
		values.put("bookmark", Integer.toString(bookmark));
		values.put("duration", Integer.toString(duration));
		values.put("playdate", now.getTime());
		values.put("title", TITLE);
		values.put("sync", Integer.toString(mCaptionSync));
		try {
			int count = getContentResolver().update(MovieProvider.CONTENT_URI, values, where, wherearg);
			if (count == 0)
				getContentResolver().insert(MovieProvider.CONTENT_URI, values);
		} catch (SecurityException | SQLiteException | UnsupportedOperationException | IllegalArgumentException e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 4 returns a play time; only a positive value replaces the saved resume position.
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				int playtime = data.getIntExtra("playtime", -1);
				if (playtime > 0)
					mPositionWhenPaused = playtime;
			}
			break;
		case 5:
			if (data != null) {
				String dirPath = data.getExtras().getString("CAPTION_FILE");
				setCaptionFile(dirPath);
			}
			break;
		default:
			break;
		}
	}

	private void stop(boolean bStop) {
		// Duration is read again only after playback without an error; after an error the player's
		// values are not used.
		if (!mWasError && mDuration == 0)
			mDuration = mVideoView.getDuration();
		if (mDuration > 0) {
			// After an error the last caption position stands in for the current position, which
			// the player may no longer report.
			if (mWasError && mLastCaptionPosition > 0) {
				mPositionWhenPaused = mLastCaptionPosition;
			} else {
				mPositionWhenPaused = mVideoView.getCurrentPosition();
				// A reported position of 0 also falls back to the last caption position when one
				// is known.
				if (mPositionWhenPaused == 0 && mLastCaptionPosition > 0)
					mPositionWhenPaused = mLastCaptionPosition;
			}
			// A negative position without an error is treated as the end of the movie.
			if (!mWasError && mPositionWhenPaused < 0)
				mPositionWhenPaused = (int) mDuration;
			// The playing state is captured once per pause; if a pre-pause already stopped the
			// video, the state saved at that moment is used, since isPlaying() would now report
			// false.
			if (mWasPlayingUsed) {
				if (mdoPrePaused)
					mWasPlayingWhenPaused = mWasPlayingWhenPrePaused;
				else
					mWasPlayingWhenPaused = mVideoView.isPlaying();
				mWasPlayingUsed = false;
			}
			mdoPrePaused = false;
			// The bookmark is written only once playback has actually started, so a failed open
			// never overwrites a saved position.
			if (mStartPlay)
				setBookmark(mPositionWhenPaused, (int) mDuration);
		} else if (mWasPlayingUsed) {
			mWasPlayingWhenPaused = true;
			mWasPlayingUsed = false;
		}
		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		// Messages 5, 2 and 3 are always cancelled; a full stop also clears every other message
		// and releases the player.
		if (bStop) {
			mHandler.removeMessages(7);
			mHandler.removeCallbacksAndMessages(null);
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Resumes through message 5 only once the window is focused, the activity is not pausing,
		// no play message is pending and a valid position is saved. The short delay lets the
		// window settle first.
		if (hasFocus && mStartPlay && !mActivityPausing && !mSentPlayMessage && mPositionWhenPaused >= 0
				&& (mPlayingWhenLocked || !mVideoView.isPlaying())) {
			mHandler.sendEmptyMessageDelayed(5, 100);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The list panel layout is applied again for the new configuration, keeping the current
		// list visibility.
		ShowListPannel(mbShowList);
	}
}
