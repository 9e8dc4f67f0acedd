package com.tellevel.soulmoviepro;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private VideoViewEx mVideoView;

	private static String TOKENSTRING = " \r\n\t.,-()[]:;?!\"";

	// pause status
	private int mPositionWhenPaused = -1;
	private boolean mWasPlayingWhenPaused = false;
	private boolean mStartPlay = false;
	private boolean mSentPlayMessage;

	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;

	// CC
	private CaptionManager mSmi;
	private boolean mSmiDecodeEnd = false;
	private boolean mSmiExist = false;

	private DateFormat mTimeFormat;
	private TextView mTime;
	private TextView mCurrentTime;
	private TextView mEndTime;

	private int mLastCaptionPosition = -1;

	private boolean mbForRightHands = false;

	private SeekBar mProgress;
	private SeekBar mProgressforList;
	private View mCaptionpanelRight;

	private ImageButton mPauseButton;
	private ImageButton mPauseButton2;
	private ImageButton mPauseButtonforList;

	private ImageButton mLockButton;
	private boolean mTouchLockStatus = false;

	private boolean mbShowRemain = false;

	private ImageButton mCaptionListButton;
	private ImageButton mCaptionListButton2;
	private boolean mShowCaptoin = true;

	private ListView mlv;
	private CaptionListAdapter mListAdapter;

	private int mLastCaptionIndex = -1;
	private int mABRepeatMode = 0;
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;
	private String mLastPlayFile = null;

	private int mbAspectMode = 0;

	private int mSkipTime = 20;
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;

	private int mInternalDB;
	private int mMovie_ID = -1;
	private String DATA = null;
	String TITLE = null;

	private ImageButton mABRepeatButton;
	private ImageButton mAspectButton;
	private ImageButton mABRepeatButtonforList;

	private boolean mDragging;
	private long mDuration;
	private int mIsVerticalDrag;

	private void doPauseResume() {
		if (mVideoView.isPlaying()) {
			doPause();
		} else {
			doPlay();
		}
	}

	/**
	 * The mode is saved as a string under "aspect_mode2". Mode 4 also shows the second caption
	 * panel.
	 */
	private void updateAspect() {
		mVideoView.setKeepAspectRatio(mbAspectMode);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("aspect_mode2", String.valueOf(mbAspectMode)).commit();

		if (mAspectButton != null) {
			if (mbAspectMode == 1) {
				mAspectButton.setImageResource(R.drawable.screen_full);
			} else if (mbAspectMode == 4) {
				mAspectButton.setImageResource(R.drawable.screen_329);
			} else if (mbAspectMode == 3) {
				mAspectButton.setImageResource(R.drawable.screen_169);
			} else if (mbAspectMode == 2) {
				mAspectButton.setImageResource(R.drawable.screen_43);
			} else {
				mAspectButton.setImageResource(R.drawable.screen_org);
			}
			mAspectButton.invalidate();

			if (mbAspectMode == 4)
				SecondCaptionOnOff(true);
			else
				SecondCaptionOnOff(false);
		}
	}

	private void updateLockButton() {
		if (mLockButton != null) {
			if (mTouchLockStatus)
				mLockButton.setImageResource(R.drawable.lock);
			else
				mLockButton.setImageResource(R.drawable.unlock);
			mLockButton.invalidate();
		}
	}

	protected void onABRepeatByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			int pos = (int) caption.mSync;
			if (mABRepeatMode == 1) {
				int posnext = -1;
				// Captions sharing the same sync time are skipped, so B lands on the first caption
				// that starts later than A.
				do {
					position++;
					caption = mSmi.getCaptionByIndex(position);
					if (caption == null)
						break;
					posnext = (int) caption.mSync;
				} while(pos == posnext);

				// No later caption exists: B falls back to A plus 10 seconds, capped at the video
				// duration. E.g. A=95000 with duration 100000 gives B=100000.
				if (posnext < 0) {
					if (mDuration == 0) {
						mDuration = mVideoView.getDuration();
					}
					posnext = pos + 10000;
					if (mVideoView != null && posnext > mDuration) {
						posnext = (int) mDuration;
					}
				}
				pos = posnext;	
			}
			// Mode 0 sets point A at this caption's start; mode 1 sets point B at the next
			// caption's start, completing the A-B pair.
			updateABRepeatByPosition(mABRepeatMode + 1, pos);
		}
	}

	/**
	 * Sets both repeat points at once: A at this caption's start, B at the next distinct caption
	 * start (or A+10s, capped at duration), then seeks to A.
	 */
	protected void onRepeatByCaption(int position) {
		if (mSmi != null) {
			int posB = -1;
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if(caption != null) {
				int posA = (int) caption.mSync;
				do {
					position++;
					caption = mSmi.getCaptionByIndex(position);
					if (caption == null)
						break;
					posB = (int) caption.mSync;
				} while(posA == posB);

				if (posB < 0) {
					if (mDuration == 0) {
						mDuration = mVideoView.getDuration();
					}
					posB = posA + 10000;
					if (mVideoView != null && posB > mDuration) {
						posB = (int) mDuration;
					}
				}
				// The seek happens before the repeat points are set, so playback is already inside
				// the A-B range when the check loop starts.
				seek(posA);
				updateABRepeatByPosition(1, posA);
				updateABRepeatByPosition(2, posB);
			}
		}
	}

	/**
	 * Playback is paused before opening the bookmark screen; mdoPrePaused and
	 * mWasPlayingWhenPrePaused record that it should resume afterwards.
	 */
	private void onLaunchBookmark() {
		mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if (mWasPlayingWhenPrePaused) {
			doPauseResume();
		}

		Intent intent = new Intent(this, BookMark.class);

		intent.putExtra("isinternaldb", mInternalDB);
		intent.putExtra("movie_id", mMovie_ID);
		intent.putExtra("playtime", mVideoView.getCurrentPosition());

		// Only a caption index above 0 is attached as the bookmark description.
		if (mSmi != null && mLastCaptionIndex > 0) {
			String caption = mSmi.getCaption(mLastCaptionIndex);
			if (caption != null) {
				intent.putExtra("desc", caption);
			}
		}
		startActivityForResult(intent, 4);

	}

	protected void onBookmarkByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if (caption != null) {
				BookMark.addBookmark(getContentResolver(), mInternalDB, mMovie_ID, (int) caption.mSync, caption.mCaption);
			}
		}
	}

	/**
	 * Returns false when there is no caption to look up, so the long click can fall back to
	 * toggling the control bar.
	 */
	private boolean onDictionaryByLastCaption() {
		boolean bRet = false;
		if (mSmi != null && mLastCaptionIndex > 0) {
			String caption = mSmi.getCaption(mLastCaptionIndex);
			if (caption != null) {
				mdoPrePaused = true;
				mWasPlayingWhenPrePaused = mVideoView.isPlaying();
				if (mWasPlayingWhenPrePaused) {
					doPauseResume();
				}
				showWordDialog(caption, mLastCaptionPosition);
				bRet = true;
			}
		}
		return bRet;
	}

	protected void onDictionaryByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if (caption != null && caption.mCaption != null) {
				showWordDialog(caption.mCaption, caption.mSync);
			}
		}
	}

	protected void onShareByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if (caption != null && caption.mCaption != null) {
				Utils.launchSendFile(MovieView.this, this.getString(R.string.caption_share),
						this.TITLE, Html.fromHtml(caption.mCaption).toString(), null);
			}
		}
	}

	/**
	 * Tags are replaced by spaces, then the text is split on TOKENSTRING into unique words for the
	 * dictionary chooser. Every exit path resumes playback if it was paused for this dialog.
	 */
	private void showWordDialog(final String orgStr, final long pos) {

		if (orgStr != null) {
			final ArrayList<CharSequence> arrayString = new ArrayList<CharSequence>();
			String caption = orgStr.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", " ");

			StringTokenizer st = new StringTokenizer(caption, TOKENSTRING);

			while (st.hasMoreTokens()) {
				String word = st.nextToken();
				// Duplicates are dropped so each word appears once in the list, in order of first
				// appearance.
				if (!arrayString.contains(word)) {
					arrayString.add(word);
				}
			}

			if (arrayString.size() > 0) {

				CharSequence[] arr = new CharSequence[arrayString.size()];
				arrayString.toArray(arr);
				new AlertDialog.Builder(MovieView.this).setTitle(R.string.dic_title).setItems(arr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (mWasPlayingWhenPrePaused) {
									doPlay();
									mWasPlayingWhenPrePaused = false;
									mdoPrePaused = false;
								}
								final CharSequence word = arrayString.get(which);
								if (word != null && word.length() > 0 && word != null && word.length() > 0) {
									if (Utils.showDictionary(MovieView.this, word.toString())) {
										// A missing movie id is looked up before the word is added
										// to the wordbook.
										if (mMovie_ID < 0) {
											getBookmark();
										}
										Utils.AddWordToWordbook(MovieView.this, mMovie_ID, word.toString(), orgStr, pos);
									}
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mWasPlayingWhenPrePaused) {
							doPlay();
							mWasPlayingWhenPrePaused = false;
							mdoPrePaused = false;
						}
					}
				}).show();
			} else {
				if (mWasPlayingWhenPrePaused) {
					doPlay();
					mWasPlayingWhenPrePaused = false;
					mdoPrePaused = false;
				}
			}
		} else {
			if (mWasPlayingWhenPrePaused) {
				doPlay();
				mWasPlayingWhenPrePaused = false;
				mdoPrePaused = false;
			}
		}
	}

	/**
	 * True only when every character is a Java identifier part; an empty string gives true.
	 */
	private boolean StringCheck(String str) {
		int n = str.length();
		int cnt = 0;
		for(int i = 0; i < n; i++) {
			char chr = str.charAt(i);
			if(!Character.isJavaIdentifierPart(chr))
				break;
			cnt++;
		}
		return cnt == n;
	}

	private void updateABRepeat(int abRepeatMode) {
		int position = mVideoView.getCurrentPosition();
		updateABRepeatByPosition(abRepeatMode, position);
	}

	private void updateABRepeatByPosition(int abRepeatMode, int position){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("abrepeatmode",abRepeatMode);

		if (abRepeatMode == 1) {
			mABRepeatMode = 1;
			mABRepeatStart = position;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_a);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_a);
		} else if (abRepeatMode == 2) {

			mABRepeatMode = 2;

			mABRepeatEnd = position;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_ab);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_ab);

			// A and B are swapped when B was set earlier than A, so the loop always repeats from
			// the lower to the higher position.
			if (mABRepeatEnd < mABRepeatStart) {
				int temp = mABRepeatEnd;
				mABRepeatEnd = mABRepeatStart;
				mABRepeatStart = temp;
			}
			// start the A-B repeat check loop
			mHandler.sendEmptyMessage(7);

			mListAdapter.notifyDataSetInvalidated();

		} else {
			// Clearing the repeat removes any pending check message so the loop stops.
			mHandler.removeMessages(7);
			mListAdapter.notifyDataSetInvalidated();

			mABRepeatMode = 0;
			mABRepeatStart = -1;
			mABRepeatEnd = -1;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_none);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_none);
		}

		// Both points and the mode are saved so resumePlay can restore the range for the same
		// file.
		prefsEditor.putInt("abrepeatmode_a",mABRepeatStart);
		prefsEditor.putInt("abrepeatmode_b",mABRepeatEnd);
		prefsEditor.putBoolean("caption_show", mShowCaptoin);
		prefsEditor.commit();
	}

	/**
	 * Runs every 500 ms while playing and jumps back to A once B is reached; while paused it polls
	 * every 2000 ms. It always re-posts message 7, so only removeMessages(7) ends it.
	 */
	private void checkABRepeat() {
		Message msg = mHandler.obtainMessage(7);
		if (mVideoView.isPlaying()) {
			final int position = mVideoView.getCurrentPosition();
			if (position >= mABRepeatEnd) {
				seek(mABRepeatStart);
			}

			mHandler.sendMessageDelayed(msg, 500);
		} else {
			mHandler.sendMessageDelayed(msg, 2000);
		}
	}

	protected void changeDurationDisplay() {
		mbShowRemain = !mbShowRemain;
		setProgress();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("show_remain", mbShowRemain).commit();
	}

	private int setProgress() {
		int position = 0;
		if (mVideoView == null || mDragging) {
			return position;
		}

		position = mVideoView.getCurrentPosition();
		mDuration = mVideoView.getDuration();
		if (mProgress != null) {
			if (mDuration > 0) {
				// Progress bars run 0..1000 in this scaling; e.g. position 30000 ms of duration
				// 120000 ms gives 250. The long multiply keeps 1000*position from overflowing int
				// on long videos.
				long pos = 1000L * position / mDuration;
				mProgress.setProgress((int) pos);
				mProgressforList.setProgress((int) pos);
			}
			int percent = mVideoView.getBufferPercentage();
			// Buffer percentage is 0..100, so it is scaled by 10 to fit the same 0..1000 range as
			// the primary progress.
			mProgress.setSecondaryProgress(percent * 10);
			mProgressforList.setSecondaryProgress(percent *10);

		}

		if (mEndTime != null) {
			if (mbShowRemain) {
				mEndTime.setTextColor(getResources().getColor(R.color.text_lightblue));
				if (mDuration > 0) {
					long remain = mDuration -  position ;
					String remainStr = "-" + Utils.stringForTime(remain);
					mEndTime.setText(remainStr);
				} else {
					mEndTime.setText(Utils.stringForTime(mDuration));
				}
			} else {
				mEndTime.setTextColor(getResources().getColor(R.color.text_whitegray));
				mEndTime.setText(Utils.stringForTime(mDuration));
			}
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(Utils.stringForTime(position));
		}

		return position;
	}

	private void refreshTimeAndDateDisplay() {
		if (mTime != null) {
			final Date now = new Date();
			mTimeFormat = android.text.format.DateFormat
					.getTimeFormat(getBaseContext());
			mTime.setText(mTimeFormat.format(now));
		}
	}

	/**
	 * The long-press check fires after the system long-press timeout plus delayOffset; the flag is
	 * reset so a later up event can tell whether it fired.
	 */
	private void postCheckForLongClick(int delayOffset) {
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}

		mHandler.postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() + delayOffset);
	}

	private boolean mHasPerformedLongPress;
	private CheckForLongPress mPendingCheckForLongPress;

	class CheckForLongPress implements Runnable {

		public void run() {
			  if (performLongClick()) {
					mHasPerformedLongPress = true;
			  }
		}
	}

	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	/**
	 * mLongClickMethod chooses the action: 1 dictionary or control bar, 2 pause/resume, 3 lock.
	 * Any other value reports the long click as not handled.
	 */
	public boolean performLongClick() {
		boolean bRet = true;
		if (mLongClickMethod == 1) {
			if (!onDictionaryByLastCaption()) {
				onoffControlBar();
			}
		} else if (mLongClickMethod == 2) {
			doPauseResume();
		} else if (mLongClickMethod == 3) {
			doLockUnlock(true);
		} else {
			bRet = false;
		}
		return bRet;
	}

	private void dragStart(int dragMode) {
		if (dragMode == 1) {
			mDragStartValue = mVolume;
			showVolumePanel();
		} else if (dragMode == 2) {
			mDragStartValue = mbrightness;
			showBrightnessPanel();
		} else if (dragMode == 5) {
			doSeekStart(false);
		}
	}

	/**
	 * Mode 1 and 2 are vertical drags on the right and left sides, mode 3 horizontal; each maps to
	 * its configured drag action.
	 */
	private void vDragStart(int dragMode) {
		mIsVerticalDrag = dragMode;
		if (mIsVerticalDrag == 1) {
			dragStart(mVDragMethod);
		} else if (mIsVerticalDrag == 2) {
			dragStart(mVLeftDragMethod);
		} else if (mIsVerticalDrag == 3) {
			dragStart(mHDragMethod);
		}
	}

	/**
	 * value is the drag distance in steps and move its direction. Volume moves 1 per step within
	 * 0..mVolumeMax. Brightness moves 5 per step within 0..100.
	 */
	private void dragging(int dragMode, int value, int move) {
		int newprogress;
		long newposition, current;
		if (dragMode == 1) {
			if (move > 0) {
				newprogress = value + mDragStartValue;
			} else {
				newprogress = mDragStartValue - value;
			}
			if (newprogress < 0)
				newprogress = 0;
			if (newprogress > mVolumeMax)
				newprogress = mVolumeMax;
			if (newprogress != mVolume) {
				setVolume(newprogress);
				volumeControl.setProgress(newprogress);
			}
		} else if (dragMode == 2) {
			if (move > 0) {
				newprogress = mDragStartValue + value * 5;
			} else {
				newprogress = mDragStartValue - value * 5;
			}
			if (newprogress < 0)
				newprogress = 0;
			if (newprogress > 100)
				newprogress = 100;
			if (newprogress != mbrightness) {
				setBrightness(newprogress);
				brightnessControl.setProgress(newprogress);
			}
		} else if (dragMode == 5) {
			mDuration = mVideoView.getDuration();

			current = mVideoView.getCurrentPosition();

			if (move > 0) {
				// Seeking moves mSkipTime seconds per step; e.g. 3 steps at 20 s is 60000 ms,
				// clamped to 0..duration.
				newposition = current + mSkipTime * value * 1000;
			} else {
				newposition = current - mSkipTime * value * 1000;
			}
			if (newposition < 0) {
				newposition = 0;
			} else if (newposition > mDuration) {
				newposition = mDuration;
			}
			doSeekChanged(newposition);
		}
	}

	private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening the caption list also starts playback if it was stopped.
			if (!mVideoView.isPlaying()) {
				doPauseResume();
			}
			ShowListPannel(!mbShowList);
		}
	};

	AdapterView.OnItemClickListener mListClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onSeekByCaption(position);
		}
	};

	private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			showQucikActionBar(v, position);
			return false;
		}
	};

	private SeekBar brightnessControl;
	private SeekBar volumeControl;
	private int mbrightness = 100;
	private int mDragStartValue;
	private int mVolume = 10;
	private int mVolumeMax = 10;

	/**
	 * Runs once captions are parsed: applies the saved caption language, then enables the list
	 * buttons and list view only when captions exist.
	 */
	private void captionParseEnd() {
		if (mSmi != null) {
			String captionClass = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("caption_lang", "ALL");
			mSmi.setClass(captionClass);
			int classindex = mSmi.getClassIndex();
			updateCaptionButton(mShowCaptoin, classindex);
		}

		setCaptionButtonHandler();

		mSmiDecodeEnd = true;
		if (mCaptionListButton != null && mSmiExist) {
			// Only one of the two list buttons is shown, chosen by the right-hand layout setting.
			if (!mbForRightHands)
				mCaptionListButton.setVisibility(View.VISIBLE);
			mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
		}

		if (mCaptionListButton2 != null && mSmiExist) {
			if (mbForRightHands)
				mCaptionListButton2.setVisibility(View.VISIBLE);
			mCaptionListButton2.setOnClickListener(mCaptionListBtnListener);
		}

		if(mlv != null) {
			mlv.setEnabled(true);
			mlv.setAdapter(mListAdapter);
			mlv.setOnItemClickListener(mListClicklistener);
			mlv.setOnItemLongClickListener(mListLongClicklistener);
		}
	}

	private void SecondCaptionOnOff( boolean bOn ) {
		if (bOn)
			mCaptionpanelRight.setVisibility(View.VISIBLE);
		else
			mCaptionpanelRight.setVisibility(View.GONE);
	}

	private void updatePausePlay() {
		if (mPauseButton != null) {
			if (mVideoView.isPlaying()) {
				mPauseButton.setImageResource(R.drawable.ic_media_pause);
				mPauseButton2.setImageResource(R.drawable.ic_media_pause);
				mPauseButtonforList.setImageResource(R.drawable.ic_media_pause);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_media_play);
				mPauseButton2.setImageResource(R.drawable.ic_media_play);
				mPauseButtonforList.setImageResource(R.drawable.ic_media_play);
			}
			mPauseButton.invalidate();
			mPauseButton2.invalidate();
			mPauseButtonforList.invalidate();
		}
	}

	private void resumePlay(int bmark) {
		// Before playback has first started, the position is stored and message 5 is sent instead
		// of seeking directly.
		if (mStartPlay) {
			seek(bmark);
			mVideoView.start();
		} else {
			mPositionWhenPaused = bmark;
			mSentPlayMessage = true;
			mWasPlayingWhenPaused = true;
			mHandler.sendEmptyMessage(5);
		}
		// AB Repeat
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int abRepeatMode = prefs.getInt("abrepeatmode", 0);
		if (abRepeatMode == 2) {
			// A saved A-B range is restored only when the same file is played again; for any other
			// file the repeat state is cleared.
			if (mLastPlayFile == null || !mLastPlayFile.equals(DATA)) {
				updateABRepeatByPosition(0, 0);
			} else {
				mABRepeatStart = prefs.getInt("abrepeatmode_a", -1);
				mABRepeatEnd = prefs.getInt("abrepeatmode_b", -1);
				// An unset or zero end point leaves the saved range unapplied and returns early.
				if (mABRepeatStart < 0 || mABRepeatEnd <= 0) {
					return;
				}
				mABRepeatMode = abRepeatMode;
				// Re-applying mode 2 with the saved B restarts the repeat check loop and refreshes
				// the buttons.
				updateABRepeatByPosition(2, mABRepeatEnd);
			}
		}
	}

	private void doPause() {
		// The current position is kept so the dictionary can tag words with it.
		mLastCaptionPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		// Message 3 appears to drive progress updates; it is stopped on pause and sent again in
		// doPlay.
		mHandler.removeMessages(3);
		updatePausePlay();
	}

	private void doPlay() {
		mVideoView.start();
		mStartPlay = true;
		mHandler.sendEmptyMessage(3);
		updatePausePlay();
	}

}
