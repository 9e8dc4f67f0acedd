package com.tellevel.soulmoviepro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellevel.ui.ActionItem;
import com.tellevel.ui.QuickAction;
import com.tellevel.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;

public class MovieView extends Activity implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    private long mDuration;
    private boolean mShowing;
    private boolean mDragging;
    private SeekBar brightnessControl;

    private View mSeekBarInfoPannel;
    private TextView mCurrentTime;
    private TextView mSeekBarText;
    private TextView mSeekBarTextSmall;
    private QuickAction mQuickAction;
    private boolean mWasPlayDragging;
    private boolean mShowingBright;
    private View brightnessPanel;

    private ListView mlv;
    private CaptionManager mSmi;
    private boolean mSmiExist;
    private int mPositionWhenPaused = -1;
    private boolean mStartPlay = false;

    private boolean mWasPlayingWhenPrePaused = false;
    private boolean mdoPrePaused = false;
    private boolean mbRestartPlay = true;
    private VideoViewEx mVideoView;
    private boolean mTouchLockStatus = false;
    private boolean mShowCaptoin = true;
    private int mCaptionSync = 0;
    private int mLastCaptionIndex = -1;
    private boolean mbSyncCapList = false;
    private boolean mbShowList = false;
    private boolean mbAutoSync = false;

    private int mABRepeatMode = 0;
    private int mABRepeatStart = -1;
    private int mABRepeatEnd = -1;
    
    private boolean mbAutoPause = false;
    private boolean mbSeekOnDragging = false;

    private boolean mActivityPausing = true;

    private int mSkipTime = 20;
    private int mSkipMethod;
    private int mShowTime = 3;
    private int mVDragMethod;
    private int mVLeftDragMethod;
    private int mHDragMethod;

    private int mIsVerticalDrag;
    private ImageButton mMenuButton;
    private int mTouchSlopVDrag;
    private int mTouchSlopVLDrag;
    private int mTouchSlopHDrag;
    private long mSeekStartPos = -1;
    private long mSeekPos = -1;
    private float mLastMotionX = 0;
    private float mLastMotionY = 0;

    private int mbrightness = 100;
    private QuickActionVertical mQuickActionMenu;
 
    /**
     * Returns false only for codes it does not handle, so vDragEnd can still treat codes 3 and 4
     * as flicks.
     */
    private boolean dragEnd(int DragMethod) {
        boolean bEventHandled = true;

        if (DragMethod == 1) {
            hideVolumePanel();
        } else if (DragMethod == 2) {
            hideBrightnessPanel();
        } else if (DragMethod == 6) {
            doPauseResume();
        } else if (DragMethod == 5) {
            doSeekEnd(false);
        } else if (DragMethod == 7) {
            // Falls back to toggling the control bar when the dictionary lookup reports that
            // nothing was handled.
            if (!onDictionaryByLastCaption()) {
                onoffControlBar();
            }
        } else {
            bEventHandled = false;
        }
        return bEventHandled;
    }

    private void vDragging(int x, int y, int dx, int dy) {
        int value;
        if (mIsVerticalDrag == 1) {
            // Integer division counts whole slop steps and truncates toward zero, so dy 95 with a
            // slop of 30 gives 3, and -29 gives 0. A slop of zero throws ArithmeticException, so
            // the slop fields must be set above zero before any drag.
            value = dy / mTouchSlopVDrag;//sensitivity control
            dragging(mVDragMethod, value, y);
        } else if (mIsVerticalDrag == 2) {
            value = dy / mTouchSlopVLDrag;
            dragging(mVLeftDragMethod, value, y);
        } else if (mIsVerticalDrag == 3) { 
            value = dx / mTouchSlopHDrag;//sensitivity control
            // The horizontal branch passes -x where the vertical ones pass y, so dragging()
            // receives a coordinate that grows in the opposite direction to x.
            dragging(mHDragMethod, value, -x);
        }
    }

    private boolean vDragEnd(boolean bStatus, int x, int y) {
        int dx, dy;
        boolean bEventHandled = false;

        if (mIsVerticalDrag == 1) { 
            bEventHandled = dragEnd(mVDragMethod);
            if (bEventHandled == false) {
                if (mVDragMethod == 3) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        // A flick counts only when the finger travels at least one slop and moves
                        // more vertically than horizontally. dy is the last position minus the
                        // current one, so a positive dy means an upward move, which goes forward.
                        if ((touchYSlop >= mTouchSlopVDrag) && (touchYSlop > touchXSlop)) {
                            if (dy > 0)
                                doFwd();
                            else
                                doRew();
                            bEventHandled = true;
                        }
                    }
                } else if (mVDragMethod == 4) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchYSlop >= mTouchSlopVDrag) && (touchYSlop > touchXSlop)) {
                            if (dy > 0)
                                doUpdateCaptionSync(true);
                            else
                                doUpdateCaptionSync(false);
                            bEventHandled = true;
                        }
                    }
                }
            }
        } else if (mIsVerticalDrag == 2) {
            bEventHandled = dragEnd(mVLeftDragMethod);
            if (bEventHandled == false) {
                if (mVLeftDragMethod == 3) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchYSlop >= mTouchSlopVLDrag) && (touchYSlop > touchXSlop)) {
                            if (dy > 0)
                                doFwd();
                            else
                                doRew();
                            bEventHandled = true;
                        }
                    }
                } else if (mVLeftDragMethod == 4) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchYSlop >= mTouchSlopVLDrag) && (touchYSlop > touchXSlop)) {
                            if (dy > 0)
                                doUpdateCaptionSync(true);
                            else
                                doUpdateCaptionSync(false);
                            bEventHandled = true;
                        }
                    }
                }
            }
        } else if (mIsVerticalDrag == 3) { 
            bEventHandled = dragEnd(mHDragMethod);
            if (bEventHandled == false) {
                if (mHDragMethod == 3) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        // Here dx is the last x minus the current x, so a positive dx is a
                        // leftward flick and rewinds. This is the opposite sense to the vertical
                        // branches.
                        if ((touchXSlop >= mTouchSlopHDrag) && (touchXSlop > touchYSlop)) {
                            if (dx > 0)
                                doRew();
                            else
                                doFwd();
                            bEventHandled = true;
                        }
                    }
                } else if (mHDragMethod == 4) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchXSlop >= mTouchSlopHDrag) && (touchXSlop > touchYSlop)) {
                            // A leftward flick lowers the caption sync and a rightward flick
                            // raises it.
                            if (dx > 0)
                                doUpdateCaptionSync(false);
                            else
                                doUpdateCaptionSync(true);
                            bEventHandled = true;
                        }
                    }
                }
            }
        }
        // The drag kind is cleared on every exit path, so the next gesture has to be classified
        // again.
        mIsVerticalDrag = 0;
        return bEventHandled;
    }

    private void onoffControlBar() {
        if (mbShowList) {
            ShowListPannel(false);
        } else {
            if (mShowing) {
                hide();
            } else { 
                // auto pause video
                if (mbAutoPause && !mTouchLockStatus && mVideoView.isPlaying())
                    mVideoView.pause();
                // mShowTime is in seconds: 3 gives 3000 ms.
                show(mShowTime * 1000);
            }
         }
    }

    private void doRew() {
        if (mSmiExist && mSkipMethod == 1) {
            movePositionByCaption(false);
        } else {
            int pos = mVideoView.getCurrentPosition(); 
            // The result can be negative near the start and is passed to seek() unchanged.
            pos -= mSkipTime * 1000;
            seek(pos);
            setProgress();
        }
        updateCaption(true);
    }

    private void doFwd() {
        if (mSmiExist && mSkipMethod == 1) {
            movePositionByCaption(true);
        } else {
            int pos = mVideoView.getCurrentPosition(); 
            // The result can run past the duration near the end and is passed to seek() unchanged.
            pos += mSkipTime * 1000;
            seek(pos);
            setProgress();
        }
        updateCaption(true);
    }

    private void doUpdateCaptionSync(boolean flag) { 
        if (flag) { // true increase, false decrease
            // Each step shifts captions by 500 ms. Two decreases from 0 give -1000.
            mCaptionSync += 500;
        } else {
            // The caption state is reset only when the offset decreases.
            if (mSmi != null)
                mSmi.resetCaption();
            mCaptionSync -= 500; 
        }
        updateCaption(true);
        show(mShowTime * 1000);
    }

    protected void notifyChange(String command, int repeat_mode,
            boolean bPlayStatus) {
        Util.notifyChange(this, command, repeat_mode, bPlayStatus); 
    }

    private void doLockUnlock(boolean bBtnCall) {
        mTouchLockStatus = !mTouchLockStatus;
        updateLockButton();
        if (mTouchLockStatus) {
            // Locking while playback is stopped calls doPauseResume, so the lock never leaves the
            // view stopped by this path.
            if (!mVideoView.isPlaying()) {
                doPauseResume();
            }
            if (bBtnCall)
                show(mShowTime * 1000);
            else
                hide();
        } else { 
            show(mShowTime * 1000); 
        }
        // commit() writes synchronously, so the lock state is stored before this method returns.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("touch_lock", mTouchLockStatus)
            .commit();
    }

    private void doSeekStart(boolean bShowControl) {
        if (!mbShowList) {
            if (bShowControl)
                show(60 * 60 * 1000);

            mSeekBarInfoPannel.setVisibility(View.VISIBLE);
        }
         
        mDragging = true;
 
        // By removing these pending progress messages we make sure
        // that a) we won't update the progress while the user adjusts
        // the seekbar and b) once the user is done dragging the thumb
        // we will post one of these messages to the queue again and
        // this ensures that there will be exactly one message queued up.
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);

        // With live seeking, playback keeps running during the drag. Otherwise it pauses, and
        // doSeekEnd resumes it only if it was playing here.
        if (!mbSeekOnDragging) {
            // Remember whether we were playing, pause it
            mWasPlayDragging = mVideoView.isPlaying();
            if (mWasPlayDragging)
                mVideoView.pause();
        }
        mSeekStartPos = mVideoView.getCurrentPosition();
        // -1 marks that no position has been chosen yet, so doSeekEnd skips the seek when the
        // thumb never moved.
        mSeekPos = -1;
    }
    
    protected void popupMenu() {
        popupMenu(mMenuButton);
    }
    
    protected void popupMenu(View source) {
        // The menu is not offered while touch is locked.
        if (mTouchLockStatus)
            return;

        Resources res = getResources();

        ActionItem wordbookAction = new ActionItem();
        wordbookAction.setTitle(res.getString(R.string.wordbook_title));
        wordbookAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_agenda));
        wordbookAction.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                 closeRequestQuickActionBar();
                 onLaunchWordbook();
             }
        }); 

        ActionItem bookmarkAction = new ActionItem();
        bookmarkAction.setTitle(res.getString(R.string.bookmark_title));
        bookmarkAction.setIcon(res.getDrawable(R.drawable.bookmark));
        bookmarkAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRequestQuickActionBar();
                onLaunchBookmark();
            }
        }); 
        
        ActionItem captionFileAction = new ActionItem();
        captionFileAction.setTitle(res.getString(R.string.caption_file));
        captionFileAction.setIcon(res.getDrawable(R.drawable.ic_settings_speech));
        captionFileAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRequestQuickActionBar();
                showCaptionFileDialog(); 
            }
        });

        ActionItem settingAction = new ActionItem();
        settingAction.setTitle(res.getString(R.string.setting));
        settingAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_preferences));
        settingAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRequestQuickActionBar();
                launchSettings();
             }
        });
         
        ActionItem sendMovie = new ActionItem();
        sendMovie.setTitle(res.getString(R.string.share));
        sendMovie.setIcon(res.getDrawable(android.R.drawable.ic_menu_share));
        sendMovie.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                 closeRequestQuickActionBar();
                 share();
             }
        }); 

        mQuickActionMenu = new QuickActionVertical(source);
        mQuickActionMenu.addActionItem(wordbookAction);
        mQuickActionMenu.addActionItem(bookmarkAction);
        mQuickActionMenu.addActionItem(captionFileAction);
        mQuickActionMenu.addActionItem(sendMovie);
        mQuickActionMenu.addActionItem(settingAction); 
        mQuickActionMenu.show();
        
        // reset menu dismissal message
        mHandler.removeMessages(1);
        Message msg = mHandler.obtainMessage(1);
        // A show time of 0 leaves the menu open until it is closed in some other way.
        if (mShowTime != 0)
            mHandler.sendMessageDelayed(msg, mShowTime * 1000); 
    }

    protected void onLaunchWordbook() {
        Intent intent = new Intent(MovieView.this, WordBook.class);
        startActivity(intent);
    }

    private void closeRequestQuickActionBar() {
        // From API 11 the bar closes at once. Earlier versions defer the close by 50 ms through
        // the handler.
        if (Build.VERSION.SDK_INT >= 11) {
            closeQuickActionBar();
        } else {
            // close it later through the handler
            mHandler.sendEmptyMessageDelayed(11, 50);
        }
    }

    private void doSeekChanged(long newposition) {
        mSeekPos = newposition;
        // Live seeking jumps on every change. Otherwise the position is only stored and applied in
        // doSeekEnd.
        if (mbSeekOnDragging) {
            seek((int) newposition);
            if (mbShowList)
                mbSyncCapList = true;
        }

        if (!mbShowList) {
            // Update time
            if (mCurrentTime != null)
                mCurrentTime.setText(Utils.stringForTime((int) newposition));
            if (mSeekBarText != null)
                mSeekBarText.setText(Utils.stringForTime((int) newposition));
            if (mSeekBarTextSmall != null)
                mSeekBarTextSmall.setText("(" + Utils.stringForTime((int) newposition - mSeekStartPos) + ")");
        }
        updateCaption(true, (int) newposition);
    }

    private void doSeekEnd(boolean bShowControl) {
        if (mSeekPos >= 0) {
            seek((int) mSeekPos);
            if (mbShowList)
                mbSyncCapList = true;
        }
        
        // Restarts only what doSeekStart paused. With live seeking, mWasPlayDragging was never
        // set.
        if (!mbSeekOnDragging && mWasPlayDragging) {
            mVideoView.start();
            mStartPlay = true; 
        }
        
        mWasPlayDragging = false;
        mDragging = false;

        setProgress();
        updatePausePlay();
        updateCaption(true);

        if (!mbShowList) {
            mSeekBarInfoPannel.setVisibility(View.GONE);
            if (bShowControl)
                show(mShowTime * 1000); 
        }

        // Posts one progress message again to match the removal in doSeekStart, so exactly one
        // stays queued.
        mHandler.sendEmptyMessage(2);

        // Update caption
        if (mSmiExist && (mShowCaptoin || mbShowList))
            mHandler.sendEmptyMessage(3);
    }

    protected void movePositionByCaption(boolean flag) { 
        // Forward moves the index up by one. Backward moves it down by two, and only when it is
        // above 1: 5 becomes 3, while 0 and 1 stay as they are. So a forward step from -1 seeks to
        // caption 0.
        if (flag)
            mLastCaptionIndex += 1;
        else if (mLastCaptionIndex > 1)
            mLastCaptionIndex -= 2;

        onSeekByCaption(mLastCaptionIndex);

        // The list is scrolled only for a non-negative index, placing that row 20 pixels below the
        // top.
        if (mbAutoSync && mLastCaptionIndex >= 0)
            mlv.setSelectionFromTop(mLastCaptionIndex, 20);
    }

    protected void onSeekByCaption(int position) {  
        if (mSmi != null) {
            CaptionItem caption = mSmi.getCaptionByIndex(position);
            if (caption != null) {
                seek((int) caption.mSync);
                setProgress();
                // A full A-B range is cleared when the caption start lies outside [mABRepeatStart,
                // mABRepeatEnd]. A range with only A set is left alone.
                if (mABRepeatMode == 2 && 
                    ((int) caption.mSync < mABRepeatStart || (int) caption.mSync > mABRepeatEnd)) {
                    // outside the A-B range, reset A-B repeat
                    updateABRepeat(0);
                }
            }
        }
    }
 
    boolean canHandleEvent() {  
        // Events are ignored while the activity is pausing. The field starts true, so nothing is
        // handled until it is cleared.
        if (mActivityPausing) { 
            return false;
        }
        return true;
    }
 
    protected void showQucikActionBar(View v, final int position) {
        mbRestartPlay = true;
        mdoPrePaused = true;
        // The playing state is saved before pausing, so the dismiss listener resumes only what
        // this menu paused.
        mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if (mWasPlayingWhenPrePaused)
            doPauseResume();
        
        // record bookmark
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        // A duration of 0 is read as not yet known and fetched once from the view.
        if (mDuration == 0)
            mDuration = mVideoView.getDuration();
        setBookmark(mPositionWhenPaused, (int) mDuration);        

        // show QuickAction bar
        Resources res = getResources();
        mQuickAction = new QuickAction(v);
         
        ActionItem gotoAction = new ActionItem();
        gotoAction.setTitle(res.getString(R.string.caption_context_menu_goto));
        gotoAction.setIcon(res.getDrawable(R.drawable.play));
        gotoAction.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                onSeekByCaption(position);
                mHandler.sendEmptyMessageDelayed(11, 100);
             }
        });
        
        ActionItem repeatAction = new ActionItem();
        repeatAction.setTitle(res.getString(R.string.caption_context_menu_repeat));
        repeatAction.setIcon(res.getDrawable(R.drawable.refresh));
        repeatAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRepeatByCaption(position);
                mHandler.sendEmptyMessageDelayed(11, 100);
            }
       });

        ActionItem abAction = new ActionItem();
        // A-B repeat mode: 0 none, 1 A set, 2 A-B set
        if (mABRepeatMode == 1) {
            abAction.setTitle(res.getString(R.string.caption_context_menu_abrepeat_a));
            abAction.setIcon(res.getDrawable(R.drawable.ic_media_repeat_a));
        } else if (mABRepeatMode == 2) {
            abAction.setTitle(res.getString(R.string.caption_context_menu_abrepeat_ab));
            abAction.setIcon(res.getDrawable(R.drawable.ic_media_repeat_ab));
        } else {
            abAction.setTitle(res.getString(R.string.caption_context_menu_abrepeat_none));
            abAction.setIcon(res.getDrawable(R.drawable.ic_media_repeat_none));
        }
        abAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onABRepeatByCaption(position);
                mHandler.sendEmptyMessageDelayed(11, 100);
            }
        });
       
        ActionItem bookmarkAction = new ActionItem();
        bookmarkAction.setTitle(res.getString(R.string.caption_context_menu_bookmark));
        bookmarkAction.setIcon(res.getDrawable(R.drawable.green_flag));
        bookmarkAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookmarkByCaption(position);
                mHandler.sendEmptyMessageDelayed(11, 100);
            }
        });

        ActionItem dictionaryAction = new ActionItem();
        dictionaryAction.setTitle(res.getString(R.string.caption_context_menu_dictionary));
        dictionaryAction.setIcon(res.getDrawable(R.drawable.dic));
        dictionaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // don't restart
                mbRestartPlay = false;
                onDictionaryByCaption(position); 
                mHandler.sendEmptyMessageDelayed(11, 100);
            }
        }); 

        ActionItem shareCaptionAction = new ActionItem();
        shareCaptionAction.setTitle(res.getString(R.string.share));
        shareCaptionAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_share));
        shareCaptionAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // don't restart
                mbRestartPlay = false;
                onShareByCaption(position); 
                mHandler.sendEmptyMessageDelayed(11, 100);
            }
        }); 
        
        mQuickAction.addActionItem(gotoAction);
        mQuickAction.addActionItem(repeatAction);
        mQuickAction.addActionItem(abAction);
        // Sharing is offered only when captions are loaded, so the item order depends on
        // mSmiExist.
        if (mSmiExist)
            mQuickAction.addActionItem(shareCaptionAction);
        mQuickAction.addActionItem(bookmarkAction);
        mQuickAction.addActionItem(dictionaryAction); 
        mQuickAction.setAnimStyle(4);

        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resumes only when the menu paused playback and no chosen action asked it to stay
                // paused.
                if (mbRestartPlay && mWasPlayingWhenPrePaused) {                	
                    doPlay();
                    mWasPlayingWhenPrePaused = false;
                    mdoPrePaused = false;
                }
            } 
        });
        mQuickAction.show();
    }

    private void closeQuickActionBar() {
        try {
            if (mQuickAction != null)
                mQuickAction.dismiss();
            if (mQuickActionMenu != null)
                mQuickActionMenu.dismiss();
        } catch (IllegalArgumentException ex) {
        }
    }
 
    private void readLastBrightness() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean auto_brightness = sp.getBoolean("auto_brightness", false);
        // Without a stored value, brightness starts at 100.
        mbrightness = sp.getInt("brightness", 100); 
        setBrightnessMode(auto_brightness);
    }

    private void showBrightnessPanel() {
        hideVolumePanel();
        // Repeated calls while the panel is visible do nothing, so neither the animation nor the 4
        // s timeout restarts.
        if (!mShowingBright) { 
            Animation anim;
            mShowingBright = true;
            anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left); 
            brightnessControl.setProgress(mbrightness);
            brightnessPanel.setVisibility(View.VISIBLE);
            brightnessPanel.startAnimation(anim); 
          
            // reset timeout message
            Message msg = mHandler.obtainMessage(9);
            // The pending timeout is removed before sending a new one, so only one 4000 ms hide
            // stays queued.
            mHandler.removeMessages(9);
            mHandler.sendMessageDelayed(msg, 4000L); 
        }
    }

}
