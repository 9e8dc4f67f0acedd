/*
 * Runs a full-screen video player for a local file, a media content URI, an HTTP or RTSP stream,
 * or a YouTube link, and draws parsed captions over the video. onCreate resolves the intent's URI
 * into a file path and title, starts a background caption parse, wires the controls, reads
 * settings and a saved bookmark, then starts playback, asks whether to resume, or first resolves a
 * YouTube page into a stream URL on an AsyncTask. A single Handler carries numbered messages that
 * drive the repeating progress and caption refreshes, the control and panel timeouts, the A-B
 * repeat check, and delayed replay. onPause saves the bookmark through stop() and records the
 * position and play state in mPositionWhenPaused and mWasPlayingWhenPaused; onResume rereads
 * settings and replays from that state through message 5. Touch gestures on the video area, key
 * events, seek bars and popup menus all end in the same helpers for seeking, volume, brightness,
 * caption sync and repeat.
 */
package com.tellevel.soulmoviepro;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.ui.ActionItem;
import com.tellevel.ui.Analytics;
import com.tellevel.ui.QuickAction;
import com.tellevel.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Set to true once playback has been started by any path. stop() saves a bookmark only when it
	 * is true, and onResume and onWindowFocusChanged replay only when it is true, so a session
	 * that never started leaves the saved position alone.
	 */
	private boolean mStartPlay							= false;

	private VideoViewEx mVideoView;
	/**
	 * Four caption text views all receive the same caption text. On the plain path displayCaption
	 * recolors only mCaption and mCaption2, so the views named Out keep the color set in onCreate
	 * and onResume.
	 */
	private TextView    mCaption,
					    mCaption2, 
					    mCaptionOut,
					    mCaption2Out;
    private ListView    mlv;
	/**
	 * mUri starts as the intent's data and, for a file that MediaStore knows, is replaced by that
	 * video's content URI. mYouTubeUrl stays null until playYouTube stores a resolved stream URL;
	 * while it is null startPlayYouTube plays mUri instead.
	 */
	private Uri         mUri, 
					    mYouTubeUrl;
	/**
	 * mFinishOnCompletion comes from the intent extra, default true. The other flags are loaded
	 * from preferences in onCreate and most are reloaded in onResume.
	 */
	private boolean     mFinishOnCompletion,
					    mIsStreaming,
					    mPlayingWhenLocked					= false,
					    mbForRightHands						= false,
					    mbReverseVolume						= false,
	                    mbUseLongClick						= false,
	                    mTouchLockStatus					= false;

	/**
	 * mTouchSlop is the system slop that decides when a touch becomes a drag. The other three
	 * divide drag distance into steps for the right vertical, left vertical and horizontal drags;
	 * a preference of 0 or an unparsable one is replaced by the system slop, so none of them is
	 * zero when vDragging divides by it.
	 */
	private int         mTouchSlop, 
	                    mTouchSlopVDrag, 
	                    mTouchSlopVLDrag, 
	                    mTouchSlopHDrag;
	
	/**
	 * Text size handed to setTextSize. 14 is used only when the caption_size preference cannot be
	 * parsed; a missing preference falls back to "20".
	 */
	private float       mCaptionSize 						= 14;
	/**
	 * ARGB color parsed from an eight-digit hex string as a long and cast to int when applied.
	 * Example: "FFFFFFFF" parses to 4294967295, whose int cast is -1, opaque white.
	 */
	private long        mCaptionColor						= 0xFFFFFFFF;

	/**
	 * mCheckLocale is the encoding choice handed to mSmi.parse. mCaptionPos is the caption panel's
	 * bottom padding. mCaptionAbove is the id of the view the panel sits above, and -1 puts it at
	 * the bottom of its parent.
	 */
	private int         mCheckLocale			 			= 0 ,
	                    mCaptionPos 						= 0 ,
	                    mCaptionAbove 						= -1;
    
	private String 	    mDefaultCaptionColor 				= "FFFFFFFF";
	/**
	 * Path of the file played in the previous session, read before onCreate overwrites the
	 * "lastfile" preference. resumePlay compares it with mFilePath to decide whether the saved A-B
	 * repeat belongs to this movie.
	 */
	private String      mLastPlayFile 						= null;

	/**
	 * Non-null from startWorker until abortWorker joins it, so at most one parse thread is started
	 * at a time.
	 */
	private Thread 		mSmiThread;
    private CaptionListAdapter mListAdapter;

	private boolean     mbAutoPause							= false,
						mbSeekOnDragging					= false;
	
	/**
	 * Aspect mode 0 to 4, cycled by the aspect button, handed to setKeepAspectRatio and saved
	 * under aspect_mode2. Mode 4 also shows the right-hand caption panel and turns off ruby
	 * layout.
	 */
	private int         mAspectMode 						= 0;
	private String  	mFilePath							= null;
	String				mMovieTitle							= null;
	
	/**
	 * Start position in milliseconds, from the "startpos" extra or a chosen YouTube bookmark. It
	 * is reset to 0 once playback has seeked to it, so a later start begins normally.
	 */
	private long        mStartPos							= 0;
	/**
	 * Display size read at the end of onCreate. updateCaption uses the height to place the current
	 * caption in the list when auto-sync scrolling is on.
	 */
	private int         mScreenwidth, 
						mScreenheight 						= 0;

	private   CaptionManager    mSmi;
    private AnimatedImageView mBatteryView;
	private TextView    mBatteryValue;
    
    /**
     * Created in onCreate and released in onDestroy.
     */
    private ILicense	mArm								= null;
    private boolean		mIsYouTube							= false;

	/**
	 * When true and a resolution was saved earlier, onPostExecute picks a stream automatically
	 * instead of showing the resolution dialog.
	 */
	public boolean mUseLastYouTube;

	/**
	 * Parses the caption source off the UI thread and reports back through the handler. mSmiExist
	 * is written here on the worker thread; message 6 brings the final result to captionParseEnd
	 * on the UI thread. Message 3 is sent before parsing starts, so the caption refresh loop can
	 * run while the manager is still being filled.
	 */
	class SmiParseThread implements Runnable {
	    private String mCaptionFile;

	    public SmiParseThread(String caption_filename) {
	        mCaptionFile = caption_filename;
	    }
	    
	    public void run() {
	        // This is a very slow operation that we don't want to block the GUI on...

	        if (mSmi != null) {
	            // A positive result means a caption source was found. If parse then returns 0 or
	            // less, the flag is cleared and captionParseEnd hides the caption controls.
	            mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile) > 0);

	            if (mSmiExist) {
	            	// caption loading
	            	mHandler.sendEmptyMessage(3);
	                // parse smi
	                if (mSmi.parse(mCheckLocale) <= 0)
	                	mSmiExist = false;
	            }
	        }
	        
	        // caption loaded
	        mHandler.sendEmptyMessage(6);
	    }
	}

    /**
     * Updates the battery icon and percentage. The receiver is registered in onResume and
     * unregistered in onPause, so it only runs while the activity is in the foreground.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action) && mBatteryView != null)
            {
                // The raw level is scaled to a percentage. Example: level 45 with scale 50 gives
                // 45 * 100 / 50 = 90. A missing "scale" extra defaults to 100, which leaves the
                // level unchanged.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // convert to percent
                level = level * 100 / scale;
                int status = intent.getIntExtra("status", 1);
                // getIcon picks the drawable from the charge status only; the percentage reaches
                // the drawable through setImageLevel and the text view.
                mBatteryView.setImageResource(getIcon(status, level));
                mBatteryView.setImageLevel(level);
                mBatteryValue.setText(Integer.toString(level));
            }
        }
    };

	/**
	 * Starts the caption parse thread one priority step above the caller's, capped at 10
	 * (Thread.MAX_PRIORITY). Example: priority 5 becomes 6. Nothing happens while an earlier
	 * thread is still held in mSmiThread.
	 */
	private void startWorker(String captionPath) {
        // Don't start it if we already have one running
        if (mSmiThread == null) {
            SmiParseThread st = new SmiParseThread(captionPath);
            mSmiThread = new Thread(st);
            // change relative thread priority
            int priority = mSmiThread.getPriority()+1;
            if (priority > 10)
            	priority = 10;
            mSmiThread.setPriority(priority);
            mSmiThread.start();
        }
    }
	
	/**
	 * join waits for the running parse to finish rather than stopping it, so the caller blocks on
	 * the UI thread for the rest of that parse. Clearing mSmiThread afterwards lets startWorker
	 * begin a new one.
	 */
	private void abortWorker() {
        if (mSmiThread != null) {
            try {
                // Wait for it to finish.
            	mSmiThread.join();
            } catch (InterruptedException e) {
                Log.e("SoulMovieView", "join interrupted");
            }
            
            mSmiThread = null;
        }
    }

    /**
     * Switches to a new caption source. Pending caption refreshes are dropped and the list is
     * detached first, so nothing reads the manager while it is cleared; the old worker is joined
     * before mSmi.clear() so the clear never overlaps a running parse. captionParseEnd reattaches
     * and re-enables the list once the new parse ends. A null path changes nothing.
     */
    private void setCaptionFile(String captionPath)
    {
		if (captionPath != null)
		{	
			// Message 3 would call updateCaption against a manager that is about to be cleared.
			mHandler.removeMessages(3);
			// mlv is still null when onCreate calls this before initControllerView, so the list
			// reset is skipped on that first call.
			if (mlv != null)
			{
				mlv.setEnabled(false);
				mlv.setAdapter(null);
			}
			abortWorker();
			clearCaption();
			if (mSmi != null)
				mSmi.clear();
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
			startWorker(captionPath);
		}
    }

	/**
	 * Resolves a YouTube page URL into stream URLs in the background. The chain continues in
	 * onPostExecute, then playYouTube, then message 12, then startPlayYouTube.
	 */
	private void changeYouTubeUrl(String url)
	{
		if (url != null)
		{
			mHandler.removeMessages(3);
			abortYoutubeWorker();
			startYoutubeWorker(url);
		}
	}

	private void startYoutubeWorker(String url) {	
		// A new task is built on each call, since an AsyncTask instance can only be executed once.
		YouTubeChangeUrlThread st = new YouTubeChangeUrlThread(MovieView.this);
		st.execute(url);
    }
	private void abortYoutubeWorker() {	
    }

	/**
	 * Stores the choice in preferences so onResume reloads it as mUseLastYouTube in later
	 * sessions.
	 */
	protected void setUseLastYouTube(boolean useLastYouTube)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MovieView.this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		mUseLastYouTube = useLastYouTube;
		prefsEditor.putBoolean("key_youtube_use_last", mUseLastYouTube);
		prefsEditor.commit();
	}

	/**
	 * Takes a stream picked in onPostExecute, updates the title, and posts message 12 so
	 * startPlayYouTube runs on the handler. With bSave true the stream's resolution and 3D flag
	 * are stored; onPostExecute later uses them to pick a stream without asking.
	 */
	protected void playYouTube(String title, DownloadUrlParser.YouTubePlayUrl result, boolean bSave)
	{
		if (title != null)
		{
			mMovieTitle = title;
			setMovieTitle(mMovieTitle);
		}
		
		mYouTubeUrl = Uri.parse(result.url);
		// change youtube url
		mHandler.sendEmptyMessage(12);
		if (bSave)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MovieView.this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
    		prefsEditor.putInt("key_youtube_last_resolution", result.widthXheight);
    		prefsEditor.putBoolean("key_youtube_last_3d", result.b3D);
    		prefsEditor.commit();
		}
	}
	
	/**
	 * Starts playback of the resolved YouTube stream, or of mUri when no stream URL was resolved.
	 * The broadcast asks the platform music service to pause before the video starts.
	 */
	private void startPlayYouTube()
	{
	    // Don't play music
	    Intent i = new Intent("com.android.music.musicservicecommand");
	    i.putExtra("command", "pause");
	    sendBroadcast(i);

        if (mYouTubeUrl != null)
        	mVideoView.setVideoURI(mYouTubeUrl);
        else
        	mVideoView.setVideoURI(mUri);

        mVideoView.requestFocus();
        
        // A start position from the intent or a chosen bookmark is applied once and then reset to
        // 0, so a later call starts from the beginning.
        if (mStartPos > 0)
        {
        	seek((int)mStartPos);
	    	mVideoView.start();
	    	mStartPos = 0;
        }
        else
        {
	    	mVideoView.start();
        }
    	// Marks that playback began, which lets stop() save a bookmark from now on.
    	mStartPlay = true;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        // Builds the whole session: resolve the URI into a path and a title, start the caption
        // parse, build the controls, load preferences (writing back defaults for missing ones),
        // look up the bookmark, and start or offer to resume playback. Finishes at once when there
        // is no intent or no data URI.
        super.onCreate(icicle);
        
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        Window w = getWindow();
        // The no-title feature has to be requested before setContentView below, otherwise the
        // window rejects it.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        setFullscreen(true);
        // With the default true, onCompletion finishes the activity when the video ends, unless
        // repeat-one is set.
        mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        mUri = intent.getData();
        if (mUri == null) {
            finish();
            return;
        }
        
        // Start position in milliseconds; a value above 0 takes precedence over any saved
        // bookmark.
        mStartPos = intent.getLongExtra("startpos", 0);

        setContentView(R.layout.movie_view);

        mFilePath = null;
	    // The title extra is used only when neither the MediaStore lookup nor the path below gives
	    // one.
	    mMovieTitle = intent.getStringExtra(Intent.EXTRA_TITLE);

	    String scheme = mUri.getScheme();
	    // For a file URI the path and the last path segment give mFilePath and the title, then
	    // MediaStore is searched for a matching video row.
	    if (scheme != null && scheme.compareToIgnoreCase("file") == 0)
	    {
    		mFilePath = mUri.getPath();
    		mMovieTitle = mUri.getLastPathSegment();
    		
    		// Update mUri in case we have a better path.
    		Uri uri = Uri.parse("content://media/external/video/media");
    		String[] columns = { MediaStore.Video.Media._ID };
    		String where;
    		
    		String[] wherearg;
    		// Without a /mnt prefix, also match the /mnt-prefixed path.
    		if (mFilePath.startsWith("/mnt")) {
    			where = MediaStore.Video.Media.DATA+" = ?";
    			wherearg = new String[]{mFilePath};
    		} else {
    			where = MediaStore.Video.Media.DATA+" = ?"+ "  OR " +
    					MediaStore.Video.Media.DATA+" = ?";
    			wherearg = new String[]{mFilePath, "/mnt"+mFilePath};
    		}

    		Cursor cur = null;
    		try {
    			cur = getContentResolver().query(
    					uri, columns, where, wherearg, null);
    			// Only the first matching row's _ID is used to build the content URI.
    			if (cur!=null && cur.moveToFirst()) {
    				int _id = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
    				mUri = Uri.parse("content://media/external/video/media/"+_id);
    			}
    		} catch (SQLiteException ex) {
    			Log.e("SoulMovieView", "SQLite Exception"+ex.toString());
    		} catch (IllegalStateException ex) {
    			Log.e("SoulMovieView", "IllegalStateException"+ex.toString());    			
    		} catch (IllegalArgumentException ex) {
    			Log.e("SoulMovieView", "IllegalArgumentException"+ex.toString());    			
            } finally {
                if (cur != null)
                    cur.close();
            }
	    }
        else
        {
            // For content and other schemes the provider is asked for the path and the title.
            // Providers that do not support the query can throw, which is why more exception types
            // are caught here than in the file branch.
            String[] column = { MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.TITLE };
            Cursor c = null;
    		try {
                c = getContentResolver().query(mUri, column, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    // Every row overwrites the path and the title, so the last row's values are the ones
                    // kept.
                    do {
                    	mFilePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    	mMovieTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                    } while (c.moveToNext());
                }
    		} catch (SQLiteException ex) {
    			Log.e("SoulMovieView", "SQLite Exception"+ex.toString());
    		} catch (IllegalStateException ex) {
    			Log.e("SoulMovieView", "IllegalStateException"+ex.toString());    			
    		} catch (IllegalArgumentException ex) {
    			Log.e("SoulMovieView", "IllegalArgumentException"+ex.toString());    			
            } catch (UnsupportedOperationException ex) {
    			Log.e("SoulMovieView", "UnsupportedOperationException" + ex.toString());                
            } finally {
                if (c != null)
                    c.close();
            }
        }
	    // HTTP and RTSP URLs are checked by DownloadUrlParser; the vnd.youtube scheme is always
	    // treated as YouTube.
	    if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme))
	    {
	    	mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
	    }
	    else if ("vnd.youtube".equalsIgnoreCase(scheme))
	    {
	    	mIsYouTube = true;
	    }
	    
	    mArm = new LGTArm();
	    if (mArm != null)
	    {
		    // checkLicense runs only when init returns true.
		    if (mArm.init(this))
		    	mArm.checkLicense();
	    }
	    else
	    {
	    	Utils.errorCopyRight(MovieView.this, getString(R.string.error_copyright));
	    }

	    // Defaults for missing preferences are collected in this editor and written with one
	    // commit further down.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor prefsEditor = prefs.edit();

		// A stored value is parsed; with no stored value mCheckLocale becomes 1 for this session
		// while "0" is written as the default.
		if (prefs.contains("caption_encode"))
		{
	        try {
	        	mCheckLocale = Integer.parseInt(prefs.getString("caption_encode", "0"));
	        } catch (NumberFormatException e) {
	                // A missing or unparsable encoding preference gives mCheckLocale 1 in this
	                // session, although "0" is the value written back.
	                mCheckLocale = 1;
	        }
		}
		else
		{
            mCheckLocale = 1;
        	prefsEditor.putString("caption_encode", "0");
		}
        // Streams with no title from the intent or the provider fall back to the last URL segment.
        if (mMovieTitle == null && ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)))
        {
	    	mMovieTitle = mUri.getLastPathSegment();
        }

        mSmi = new CaptionManager();
        if (mSmi != null)
        {
		    // A local path hands the movie's own path to the caption parse; vnd.youtube and HTTP
		    // URLs hand over the full URL. RTSP streams and other schemes start no parse.
		    if (mFilePath != null)
		    	setCaptionFile(mFilePath);
	        else if ("vnd.youtube".equalsIgnoreCase(scheme)
	        		 || "http".equalsIgnoreCase(scheme))
		    {
            	// Get caption from url
	        	setCaptionFile(mUri.toString());
		    }
        }

        // Must run before the calls below that touch views, such as setMovieTitle,
        // updateLockButton, setCaptionPanelPos, swapButton and updateAspect, since it looks those
        // views up.
        initControllerView();
        setMovieTitle(mMovieTitle);

        mIsStreaming = false;

        // mIsStreaming later makes onError show the progressive-playback message for every error.
        if ("vnd.youtube".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme))
        {
    		mIsStreaming = true;
        }
	    
    	// Polls until the video plays and then hides the loading indicator.
    	mHandler.postDelayed(mPlayingChecker, 300);
        
	    // The previous value is read before being overwritten, so mLastPlayFile holds the file
	    // from the previous session. mFilePath may be null for streams.
	    mLastPlayFile = prefs.getString("lastfile", null);
	    prefsEditor.putString("lastfile", mFilePath);

		// 1 shows a resume dialog, 2 resumes without asking, any other value starts from the
		// beginning. A missing or unparsable preference counts as 1.
		int askResume = 1;
		if (prefs.contains("ask_resume"))
		{
	        try {
	        	askResume = Integer.parseInt(prefs.getString("ask_resume", "1"));
	        } catch (NumberFormatException e) {
	                askResume = 1;
	        }
		}
		else
        	prefsEditor.putString("ask_resume", "1");
		
	    if (!prefs.contains("caption_show"))
	    	prefsEditor.putBoolean("caption_show", true);
	    if (!prefs.contains("caption_ruby"))
	    	prefsEditor.putBoolean("caption_ruby", true);

        try {
        	// A bad stored value falls back to aspect mode 0.
        	mAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
        } catch (NumberFormatException e) {
        	mAspectMode = 0;
        }
		
        if (prefs.contains("auto_pause"))
        {
        	mbAutoPause = prefs.getBoolean("auto_pause", false);
        }
        else
        {
        	mbAutoPause = false;
        }
		
        if (prefs.contains("seek_move"))
        {
        	mbSeekOnDragging = prefs.getBoolean("seek_move", false);
        }
        else
        {
        	mbSeekOnDragging = false;
        }

		// Touch lock survives restarts; updateLockButton shows its state on the lock button.
		mTouchLockStatus = prefs.getBoolean("touch_lock", false);
		updateLockButton();

	    if (!prefs.contains("caption_size"))
	    	prefsEditor.putString("caption_size", "20");
		
	    if (!prefs.contains("caption_pos"))
	    {
	    	prefsEditor.putString("caption_pos", "0");
	    	mCaptionPos = 0;
	    }
	    else
	    {
	        try {
	        	mCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
	        } catch (NumberFormatException e) {
	        	mCaptionPos = 0;
	        }
	    }
	    if (!prefs.contains("skip_time"))
	    	prefsEditor.putString("skip_time", "20");
	    if (!prefs.contains("skip_method"))
	    	prefsEditor.putString("skip_method", "0");
	    
	    if (!prefs.contains("show_time"))
	    	prefsEditor.putString("show_time", "3");
	    mDefaultCaptionColor = prefs.getString("captioncolor", "FFFFFFFF");

	    // mCaptionAbove is still -1 here, so the caption panel is pinned to the bottom with the
	    // preferred padding.
	    setCaptionPanelPos(mCaptionAbove, mCaptionPos);
        
	    if (prefs.contains("right_handler"))
	    	mbForRightHands = prefs.getBoolean("right_handler", false);
	    else
	    {
	    	mbForRightHands = false;
	    	prefsEditor.putBoolean("right_handler", mbForRightHands);
	    }

		// Lays the buttons out for right or left hands before they are first shown.
		swapButton(mbForRightHands);

	    if (prefs.contains("reverse_volume"))
	    	mbReverseVolume = prefs.getBoolean("reverse_volume", false);
	    else
	    {
	    	mbReverseVolume = false;
	    	prefsEditor.putBoolean("reverse_volume", mbReverseVolume);
	    }
	    if (prefs.contains("play_on_lock"))
	    	mPlayingWhenLocked = prefs.getBoolean("play_on_lock", false);
	    else
	    {
	    	mPlayingWhenLocked = false;
	    	prefsEditor.putBoolean("play_on_lock", false);
	    }

	    if (prefs.contains("use_long_skip"))
	    	mbUseLongClick = prefs.getBoolean("use_long_skip", false);
	    else
	    {
	    	mbUseLongClick = false;
	    	prefsEditor.putBoolean("use_long_skip", mbUseLongClick);
	    }

		// Applies the loaded aspect mode to the video view and writes it back to preferences.
		updateAspect();

		try {
        	mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));
        } catch (NumberFormatException e) {
        	mTouchSlopVDrag = 0;
        }
		// 0 means no value was set, so the system touch slop is used and saved, which also keeps
		// the divisor in vDragging nonzero.
		if (mTouchSlopVDrag == 0)
    	{
			mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop();
        	prefsEditor.putString("vdrag_sensitivity", Integer.toString(mTouchSlopVDrag));
    	}
		
		try {
        	mTouchSlopVLDrag = Integer.parseInt(prefs.getString("vleftdrag_sensitivity", "0"));
        } catch (NumberFormatException e) {
        	mTouchSlopVLDrag = 0;
        }
		if (mTouchSlopVLDrag == 0)
    	{
			mTouchSlopVLDrag = ViewConfiguration.get(this).getScaledTouchSlop();
        	prefsEditor.putString("vleftdrag_sensitivity", Integer.toString(mTouchSlopVLDrag));
    	}

		try {
        	mTouchSlopHDrag = Integer.parseInt(prefs.getString("hdrag_sensitivity", "0"));
        } catch (NumberFormatException e) {
        	mTouchSlopHDrag = 0;
        }
		if (mTouchSlopHDrag == 0)
    	{
			mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop();
        	prefsEditor.putString("hdrag_sensitivity", Integer.toString(mTouchSlopHDrag));
    	}

		// The fixed system slop decides when a move becomes a drag; the per-direction values above
		// only scale drag steps.
		mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

		// Writes every default collected since the editor was created.
		prefsEditor.commit();
		
		// Caption style is applied only when the layout has the caption views.
		if (mCaption != null)
		{
	        try {
	        	mCaptionSize = Float.parseFloat(prefs.getString("caption_size", "20"));
	        } catch (NumberFormatException e) {
	        	mCaptionSize = 14;
	        }
	        mCaption.setTextSize(mCaptionSize);
	        mCaptionOut.setTextSize(mCaptionSize);
	        mCaption2.setTextSize(mCaptionSize);
	        mCaption2Out.setTextSize(mCaptionSize);
			try {
				mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
			} catch (NumberFormatException e) {
				mCaptionColor = 0xFFFFFFFF;
			}
	        mCaption.setTextColor((int)mCaptionColor);
	        mCaptionOut.setTextColor((int)mCaptionColor);
	        mCaption2.setTextColor((int)mCaptionColor);
	        mCaption2Out.setTextColor((int)mCaptionColor);
		}

        // getBookmark also loads mMovie_ID and mCaptionSync, and creates the movie's record when
        // none exists. It returns null when no usable bookmark exists.
        final Integer bookmark = getBookmark();
	    // Every YouTube path ends in changeYouTubeUrl; only the resume choice sets mStartPos
	    // first, so startPlayYouTube seeks to the bookmark. Cancelling the dialog closes the
	    // player.
	    if (mIsYouTube)
	    {
        	if (bookmark != null)
			{
		if (askResume == 1)
		{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.resume_playing_title);
                builder.setMessage(
                        String.format(getString(R.string.resume_playing_message),
                                Utils.stringForTime(bookmark.intValue())));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                builder.setPositiveButton(
                        R.string.resume_playing_resume,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	mStartPos = bookmark.intValue();
                            	changeYouTubeUrl(mUri.toString());
                            }
                        });
                builder.setNegativeButton(
                        R.string.resume_playing_restart,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	changeYouTubeUrl(mUri.toString());
                            }
                        });
                builder.show();
		}
		else if (askResume == 2)
		{
        	mStartPos = bookmark.intValue();
        	changeYouTubeUrl(mUri.toString());
		}
		else
		{
        	changeYouTubeUrl(mUri.toString());
		}
			}
        	else
        	{
	        	changeYouTubeUrl(mUri.toString());
        	}
	    }
	    else
	    {
		    // Don't play music
		    Intent i = new Intent("com.android.music.musicservicecommand");
		    i.putExtra("command", "pause");
		    sendBroadcast(i);

	        mVideoView.setVideoURI(mUri);
	        mVideoView.requestFocus();

	        // A start position from the intent skips the bookmark entirely.
	        if (mStartPos > 0)
	        {
	        	seek((int)mStartPos);
		    	mVideoView.start();
		    	mStartPos = 0;
		    	mStartPlay = true;
	        }
			else if (bookmark != null) {
            if (askResume == 1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.resume_playing_title);
                builder.setMessage(
                        String.format(getString(R.string.resume_playing_message),
                                Utils.stringForTime(bookmark.intValue())));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                builder.setPositiveButton(
                        R.string.resume_playing_resume,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// Resumes two seconds before the saved point. Example: a bookmark
                            	// of 65000 ms resumes at 63000 ms.
                            	int bmark = bookmark;
                                if (bmark > 2000)
                                	bmark = bmark-2000;
                            	resumePlay(bmark);
                            }
                        });
                builder.setNegativeButton(
                        R.string.resume_playing_restart,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
	        		            // Restart plays from the position the URI was set up with, without
	        		            // seeking.
	        		            mVideoView.start();
						       	mStartPlay = true;
                            }
                        });
                builder.show();
            }
            else if (askResume == 2)
            {
            	int bmark = bookmark;
                if (bmark > 2000)
                	bmark = bmark-2000;
            	resumePlay(bmark);
            }
            else
            {
	            mVideoView.start();
            	mStartPlay = true;
            }
        } else {
            mVideoView.start();
        	mStartPlay = true;
	       }
	    }

        // Stored for updateCaption's list scroll offset.
        Display display = getWindowManager().getDefaultDisplay();
        mScreenwidth = display.getWidth();
        mScreenheight = display.getHeight();
    }

	/**
	 * Views looked up in initControllerView. Several controls exist in three copies, for the
	 * left-hand layout, the right-hand layout and the caption list panel, and the copies share one
	 * listener.
	 */
	private RelativeLayout mCaptionPanel;
	private View mInnerCaptionPanel;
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
	private View mControlPanel;
	private View mControlPanelforlist;
	private ImageButton mNextCaptionButton;
	private ImageButton mPrevCaptionButton;
	private View mBatteryPanel;
	private ImageButton mLockButton;
	private TextView mTime;
	private TextView mEndTime;
	private ImageButton mMenuButton;
	private SeekBar mProgress;
	private SeekBar mProgressforList;
	private TextView mCurrentTime;
	private ImageButton mCaptionListButton;
	private ImageButton mCaptionListButton2;
	private View mListPanel;
	private CheckBox mAutoListSync;
	private View mSeekBarInfoPanel;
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
	private View volumePanel;
	private SeekBar volumeControl;
	private View mVideoArea;
	private View mProgressView;
	private View mCaptionpanelRight;
	private TextView mInfo;
	private TextView mTitle;
	/**
	 * Last system UI flags, kept so the visibility listener can tell which bits changed.
	 */
	private int mLastSystemUiVis = 0;
	/**
	 * True while the caption list panel is shown. Several show and hide paths test it to keep the
	 * list's own controls and system bars in place.
	 */
	private boolean mbShowList = false;
	/**
	 * With rotation on, the screen follows the sensor, landscape only unless mbUsePortrait also
	 * allows portrait.
	 */
	private boolean mbUseRotate = false;
	private boolean mbUsePortrait = false;

	private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changeDurationDisplay();
		}
	};
	/**
	 * Play and pause restart the control timeout, except when the list panel is open, since that
	 * panel keeps its own controls on screen.
	 */
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doPauseResume();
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
	/**
	 * Each press advances the mode: 0 to 1 sets point A, 1 to 2 sets point B, and 2 to 3 falls
	 * into the clearing branch of updateABRepeatByPosition.
	 */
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
			// false means the controls are hidden after locking, where a long-press lock shows
			// them instead.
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
	/**
	 * The sensor orientations need API 9. With rotation on, portrait permission chooses full
	 * sensor over sensor landscape; otherwise the screen is fixed to landscape.
	 */
	private void setScreenOrientation(){
		if (mbUseRotate&&android.os.Build.VERSION.SDK_INT>=9){
			if (mbUsePortrait){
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
		if(mArm!=null)
			mArm.release();
		super.onDestroy();
	}
	/**
	 * Looks up every control view, attaches listeners, and loads the last brightness and volume.
	 * The video surface and an invisible dummy button share mViewTouchListener, so gestures work
	 * on either.
	 */
	private void initControllerView() {
		mVideoArea = findViewById(R.id.videoviewarea);

		mVideoView = (VideoViewEx) findViewById(R.id.surface_view);
		mVideoView.setOnTouchListener(mViewTouchListener);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		// The visibility listener needs API 14. When the navigation bar comes back while the list
		// is closed, the controls are shown along with it. Example: the previous flags had
		// HIDE_NAVIGATION and the new ones do not, so the bit appears in the XOR diff and is
		// absent from visibility.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			mVideoView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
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
		// Besides taking touches, this view carries the system UI flags set in setShowSystemBar.
		mDummyButton = (ImageButton) findViewById(R.id.dummybtn);
		mDummyButton.setOnTouchListener(mViewTouchListener);

		mProgressView = findViewById(R.id.progress_indicator);

		mControlPanel = findViewById(R.id.controlpanel);
		mControlPanelforlist = findViewById(R.id.controlpanelforlist);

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
			// The lock button starts hidden; show() makes it visible.
			mLockButton.setVisibility(View.INVISIBLE);
		}

		mCaptionPanel = (RelativeLayout) findViewById(R.id.captionpanel);
		mInnerCaptionPanel = findViewById(R.id.innercaptionpanel);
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
			// Both seek bars run 0 to 1000, per mille of the duration; setProgress and
			// mSeekListener convert in each direction.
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
		// Runs again from captionParseEnd once the parse has set mSmiExist.
		setCaptionButtonHandler();

		mListPanel = findViewById(R.id.listpanel);
		// The adapter is attached to the list only in captionParseEnd, after parsing.
		mListAdapter = new CaptionListAdapter(this);
		mlv = (ListView) findViewById(R.id.grid);
		mAutoListSync = (CheckBox) findViewById(R.id.autolistsync);
		mAutoListSync.setOnCheckedChangeListener(mAutoSyncListener);

		mSeekBarInfoPanel = findViewById(R.id.seekbar_panel);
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

		// The auto-brightness listener is attached first, so setBrightnessMode can check the box.
		// Because setBrightnessMode stores the new mode before checking the box, the listener's
		// call back into it finds no change and returns.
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
		// Pushes the top-row controls below the status bar on API 11 and later.
		updateButtonsAtTop();
		setShowSystemBar(false);
	}

	/**
	 * Shows or hides the caption on/off, sync plus and minus, and caption list buttons by whether
	 * captions were found. Click listeners are attached only when captions exist, and only the
	 * list button matching the hand setting is made visible.
	 */
	private void setCaptionButtonHandler() {
		if (mCaptionOnOff != null) {
			if (mSmiExist) {
				mCaptionOnOff.setOnClickListener(mCaptionOnOffListener);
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
	 * Finds this movie's record in the movie provider, keyed by path (or by the URI text for
	 * streams) with the same /mnt rule as the MediaStore lookup. Loads mMovie_ID and mCaptionSync
	 * and returns the saved position, or null when none is usable. With no record found, it
	 * creates one through setBookmark(0, 0) and reads back its id so bookmarks and wordbook
	 * entries have a movie to link to.
	 */
	private Integer getBookmark() {
		// Passed to the bookmark screen and to BookMark.addBookmark with the movie id.
		mInternalDB = 1;
		String[] projection = new String[] {"_id", "duration", "bookmark", "sync"};
		String where;
		String[] wherearg;
		if (mFilePath != null) {
			if (mFilePath.startsWith("/mnt")) {
				where = "fullpath = ?";
				wherearg = new String[] {mFilePath};
			} else {
				where = "fullpath = ?  OR fullpath = ?";
				wherearg = new String[] {mFilePath, "/mnt" + mFilePath};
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
								// Examples: duration 0 and bookmark 9000 gives null, 15000
								// resumes. Duration 600000 with bookmark 595000 exceeds 590000 and
								// gives null. A duration of 15000 is under 20000 and never
								// resumes.
								return null;
							}
							// The finally block still closes the cursor before this value is
							// returned.
							return bookmark;
						}
					} finally {
						cursor.close();
					}
				}
				// Reached only when no row was returned, since a found row returns above.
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
	 * Returns 0 when the column cannot be read as an integer, so bad rows give 0 instead of an
	 * exception.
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
	 * Updates the movie's record with position, duration, play time, title and caption sync, and
	 * inserts a new record when the update matches no row. Numbers are stored as strings and
	 * playdate as milliseconds since the epoch. Provider errors are dropped so saving never breaks
	 * pausing.
	 */
	private void setBookmark(int bookmark, int duration) {
		String where;
		String[] wherearg;
		if (mFilePath != null) {
			if (mFilePath.startsWith("/mnt")) {
				where = "fullpath = ?";
				wherearg = new String[] {mFilePath};
			} else {
				where = "fullpath = ?  OR fullpath = ?";
				wherearg = new String[] {mFilePath, "/mnt" + mFilePath};
			}
		} else {
			where = "fullpath = ?";
			wherearg = new String[] {mUri.toString()};
		}
		Date now = new Date();
		ContentValues values = new ContentValues();
		if (mFilePath != null)
			values.put("fullpath", mFilePath);
		else
			values.put("fullpath", mUri.toString());
		values.put("bookmark", Integer.toString(bookmark));
		values.put("duration", Integer.toString(duration));
		values.put("playdate", now.getTime());
		values.put("title", mMovieTitle);
		values.put("sync", Integer.toString(mCaptionSync));
		try {
			int count = getContentResolver().update(MovieProvider.CONTENT_URI, values, where, wherearg);
			if (count == 0)
				getContentResolver().insert(MovieProvider.CONTENT_URI, values);
		} catch (SecurityException | SQLiteException | UnsupportedOperationException | IllegalArgumentException e) {
		}
	}

	/**
	 * Request 4 is the bookmark screen, whose "playtime" result becomes the position
	 * playLastByMessage seeks to on return. Request 5 is the caption file picker, whose path
	 * restarts the caption parse.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				int playtime = data.getIntExtra("playtime", -1);
				if (playtime > 0)
					mPositionWhenPaused = playtime;
			}
			break;
		case 5:
			if (data != null) {
				String captionPath = data.getExtras().getString(FileList.CAPTION_FILE);
				setCaptionFile(captionPath);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Works out the position to save and saves it as a bookmark. After an error the last position
	 * seen by the caption code is used instead of the player's. A reported 0 with a later caption
	 * position uses the caption position, and a negative one becomes the full duration. bStop
	 * false keeps the player running, as used when play on lock is set.
	 */
	private void stop(boolean bStop) {
		if (!mWasError && mDuration == 0)
			mDuration = mVideoView.getDuration();
		if (mDuration > 0) {
			if (mWasError && mLastCaptionPosition > 0) {
				mPositionWhenPaused = mLastCaptionPosition;
			} else {
				mPositionWhenPaused = mVideoView.getCurrentPosition();
				if (mPositionWhenPaused == 0 && mLastCaptionPosition > 0)
					mPositionWhenPaused = mLastCaptionPosition;
			}
			if (!mWasError && mPositionWhenPaused < 0)
				mPositionWhenPaused = (int) mDuration;
			// The play state is captured once per pause cycle; playLastByMessage sets the latch
			// again. When a dialog paused playback first, the state from before that pause is
			// kept, otherwise the dialog's own pause would make the movie stay paused on return.
			if (mWasPlayingUsed) {
				if (mdoPrePaused)
					mWasPlayingWhenPaused = mWasPlayingWhenPrePaused;
				else
					mWasPlayingWhenPaused = mVideoView.isPlaying();
				mWasPlayingUsed = false;
			}
			mdoPrePaused = false;
			if (mStartPlay)
				setBookmark(mPositionWhenPaused, (int) mDuration);
		} else if (mWasPlayingUsed) {
			mWasPlayingWhenPaused = true;
			mWasPlayingUsed = false;
		}
		// Progress, caption and replay messages stop in both modes, since the screen is going
		// away.
		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		if (bStop) {
			mHandler.removeMessages(7);
			// Also cancels posted runnables such as mPlayingChecker, which onResume posts again
			// while the loading indicator shows.
			mHandler.removeCallbacksAndMessages(null);
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// When the window regains focus after a dialog or the lock screen, replay is scheduled
		// through message 5. mSentPlayMessage keeps onResume and this method from both posting it,
		// and a position of -1 means nothing was saved.
		if (hasFocus && mStartPlay && !mActivityPausing && !mSentPlayMessage && mPositionWhenPaused >= 0
				&& (mPlayingWhenLocked || !mVideoView.isPlaying())) {
			mHandler.sendEmptyMessageDelayed(5, 100);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Re-runs the list panel layout, since ShowListPanel chooses the panel's size and side by
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ShowListPanel(mbShowList);
	}

	/**
	 * Duration in milliseconds; 0 until the player reports one.
	 */
	private long mDuration;

	private boolean mShowing;
	private boolean mUseRuby;
	public int mLastYouTubeResolution;
	public boolean mUseLastYouTube3D;

	/**
	 * Position to replay from in milliseconds; -1 until stop() or a result sets one.
	 */
	private int mPositionWhenPaused = -1;
	private boolean mWasPlayingWhenPaused = false;
	/**
	 * True when the next stop() should record whether the video was playing.
	 */
	private boolean mWasPlayingUsed = true;
	private boolean mWasError = false;

	private boolean mbShowRemain = false;
	private boolean mShowCaption = true;
	private int mCaptionSync = 0;
	private int mLastCaptionIndex = -1;
	private boolean mbAutoSync = false;
	private boolean mbHideNavigation = false;
	private int mRepeatMode = 0;
	private int mABRepeatMode = 0;

	/**
	 * True until onResume ends; canHandleEvent uses it to ignore touches while paused.
	 */
	private boolean mActivityPausing = true;

	/**
	 * Seconds moved by each skip, and by each drag step in seek drags.
	 */
	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	/**
	 * Also the delay before popup menus close; 0 keeps the controls up until hidden by hand.
	 */
	private int mShowTime = 3; // controller display time, in seconds
	/**
	 * Gesture actions chosen in settings, compared with the EditPreferences constants.
	 */
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	
	private BroadcastReceiver mReceiver = null;

	/**
	 * Clock ticks and time or zone changes post message 8, which redraws the clock on the handler.
	 */
	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(8);
		}
	};

	private BroadcastReceiver mHeadsetPlugReceiver = null;

	/**
	 * Message 5 handler. With focus, it reloads the video, seeks to the saved position, restarts
	 * playback if it was playing, and restarts the A-B check and caption loop. Without focus it
	 * retries every 500 ms, keeping mSentPlayMessage true so onWindowFocusChanged does not post a
	 * second message.
	 */
	private void playLastByMessage() {
		mSentPlayMessage = false;
		if (hasWindowFocus()) {
			if (mPositionWhenPaused >= 0 && !mVideoView.isPlaying()) {
				// Reapplies the aspect mode, which onResume may have changed.
				updateAspect();

				// The URI is set again because stop(true) ended playback through stopPlayback.
				if (mIsYouTube) {
					mVideoView.setVideoURI(mYouTubeUrl);
				} else {
					mVideoView.setVideoURI(mUri);
				}

				seek(mPositionWhenPaused);

				if (mWasPlayingWhenPaused) {
					mVideoView.start();
					mStartPlay = true;
					mWasPlayingWhenPaused = false;
				}
				mWasPlayingUsed = true;
				// Forces the next caption refresh to redraw even when the index did not change.
				mLastCaptionIndex = -1;
			}

			if (mABRepeatMode == 2) {
				mHandler.sendEmptyMessage(7);
			}
			if (mSmiExist && mShowCaption) {
				mHandler.sendEmptyMessage(3);
			}
		} else {
			// retry once the window has focus
			mSentPlayMessage = true;
			Message msg = mHandler.obtainMessage(5);
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Seeks while paused and resumes if the video was playing. The displayed caption is cleared
	 * because it belonged to the old time; the next refresh draws the caption for the new
	 * position.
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

	/**
	 * Releases the receivers and panels and saves the position through stop(). With play on lock
	 * the player is not stopped, so playback continues while the activity is paused.
	 */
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

		unregisterTimeReceiver();
		// Matches the registration in onResume.
		unregisterReceiver(mBatteryInfoReceiver);

		// Hiding the brightness panel also saves the slider value to preferences.
		hideBrightnessPanel();
		hideVolumePanel();
		hide();

		bStop = mPlayingWhenLocked ? false : true;

		stop(bStop);

		super.onPause();
	}

	/**
	 * Rereads every setting that the settings screen can change, registers the receivers again,
	 * and replays through message 5 when playback had started and the window has focus or play on
	 * lock is set. Enables touch handling and clears the error flag at the end.
	 */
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
				mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
			} catch (NumberFormatException ex) {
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
		// The caption panel is moved only when the preferred padding changed.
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
		mShowCaption = prefs.getBoolean("caption_show", true);
		if (mSmi != null) {
			// The saved caption language is handed to the manager; its index drives the caption
			// button's label.
			String captionClass = prefs.getString("caption_lang", "ALL");
			mSmi.setClass(captionClass);
			classindex = mSmi.getClassIndex();
		}
		updateCaptionButton(mShowCaption, classindex);

		// Hides the sync offset text.
		updateInfo(0);

		mLongClickMethod = Integer.parseInt(prefs.getString("longclick_key", "0"));
		mVDragMethod = Integer.parseInt(prefs.getString("vdrag_method", "0"));
		mVLeftDragMethod = Integer.parseInt(prefs.getString("vleftdrag_method", "0"));
		mHDragMethod = Integer.parseInt(prefs.getString("hdrag_method", "0"));

		try {
			mAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
		} catch (NumberFormatException ex) {
			mAspectMode = 0;
		}

		mbSeekOnDragging = prefs.getBoolean("seek_move", false);

		mbAutoPause = prefs.getBoolean("auto_pause", false);
		mbAutoSync = prefs.getBoolean("auto_sync", false);
		mAutoListSync.setChecked(mbAutoSync);
		mbShowRemain = prefs.getBoolean("show_remain", false);
		mbUseRotate = prefs.getBoolean("rotate_on", false);
		mbUsePortrait = prefs.getBoolean("use_portrait", false);
		mbHideNavigation = prefs.getBoolean("hide_navi", true);

		try {
			mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));
		} catch (NumberFormatException ex) {
			mTouchSlopVDrag = 0;
		}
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
		// Ejecting storage saves the position, stops playback and closes the player, since a file
		// on that storage can no longer be read.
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
		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The sticky plug state replayed on registration is no change, so it is passed over.
					if (intent != null && !isInitialStickyBroadcast()) {
						final int state = intent.getIntExtra("state", 1);
						// State 0 means the headset was unplugged; playback pauses so sound does
						// not switch to the speaker.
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
		registerTimeReceiver();
		if (mStartPlay && (mPlayingWhenLocked || hasWindowFocus())) {
			if (mPositionWhenPaused >= 0 && !mVideoView.isPlaying()) {
				mSentPlayMessage = true;
				this.mHandler.sendEmptyMessage(5);
			}
		}
		// stop() may have removed the pending check, so it is posted again while the loading
		// indicator is shown.
		if (mProgressView.isShown()) {
			mHandler.postDelayed(mPlayingChecker, 300);
		}

		// 0 turns the hardware key backlight off during playback.
		setButtonBacklight(false);
		mActivityPausing = false;
		mWasError = false;

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen to the analytics tracker on each start.
		Analytics.getInstance(this).sendScreenView(Analytics.TrackerName.APP_TRACKER, "SoulMovieView");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * ACTION_TIME_TICK fires every minute; time and zone changes also post message 8 so the clock
	 * is redrawn at once.
	 */
	private void registerTimeReceiver() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, intentFilter);
	}

	/**
	 * Pending clock redraws are dropped first so none run after pausing. An unregistered receiver
	 * throws IllegalArgumentException, which is logged.
	 */
	private void unregisterTimeReceiver() {
		mHandler.removeMessages(8);
		try {
			unregisterReceiver(mTimeReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("SoulMovieView", "IllegalArgumentException" + e.toString());
		}
	}

	/**
	 * Shows the controls for the configured number of seconds.
	 */
	public void show() {
		show(mShowTime * 1000);
	}

	// This method is use to display the controls
	public void show(int timeout) {

		// Does nothing while the loading indicator is on screen. Under touch lock only the clock,
		// battery, lock and volume buttons appear; otherwise the title, menu and control panel
		// show too, the caption panel moves above the control panel, and the progress loop starts.
		// Example: mShowTime 3 schedules message 1 after 3000 ms; a timeout of 0 keeps the
		// controls until hidden by hand.
		if (!mProgressView.isShown()) {

			mLockButton.setVisibility(View.VISIBLE);
			mVolumeButton.setVisibility(View.VISIBLE);
			mTime.setVisibility(View.VISIBLE);
			refreshTimeAndDateDisplay();
			mBatteryPanel.setVisibility(View.VISIBLE);

			if (!mTouchLockStatus) {
				setProgress();

				if (mTitle != null) {
					mTitle.setVisibility(View.VISIBLE);
				}
				mMenuButton.setVisibility(View.VISIBLE);
				mControlPanel.setVisibility(View.VISIBLE);
				setCaptionPanelPos(R.id.controlpanel, mCaptionPos);
				updatePausePlay();
				// The sync offset appears for the same time as the controls and is cleared by
				// message 4.
				updateInfo(timeout);
				mHandler.sendEmptyMessage(2);
			}

			mShowing = true;

			// schedule hiding the controls after the timeout
			mHandler.removeMessages(1);
			Message msg = mHandler.obtainMessage(1);
			if (timeout != 0) {
				mHandler.sendMessageDelayed(msg, timeout);
			}

			setShowSystemBar(mShowing);

		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * The top row is always hidden; the rest is hidden only when showing, which returns the
	 * caption panel to the bottom and stops the progress loop. System bars stay visible while the
	 * list panel is open, and any open popup closes.
	 */
	public void hide() {
		mLockButton.setVisibility(View.INVISIBLE);// INVISIBLE
		mVolumeButton.setVisibility(View.INVISIBLE);// INVISIBLE
		mBatteryPanel.setVisibility(View.GONE);
		mTime.setVisibility(View.INVISIBLE);// INVISIBLE
		if (mShowing) {
			try {
				mHandler.removeMessages(2);

				if (mTitle != null) {
					mTitle.setVisibility(View.INVISIBLE);
				}
				mMenuButton.setVisibility(View.INVISIBLE);

				mControlPanel.setVisibility(View.INVISIBLE);
				setCaptionPanelPos(-1, mCaptionPos);

				updateInfo(0);
			} catch (IllegalArgumentException ex) {
				Log.w("SoulMovieView", "already removed");
			}
			mShowing = false;
		}
		if (!mbShowList) {
			setShowSystemBar(mShowing);
		}
		closeQuickActionBar();
	}

	/**
	 * Adds a top margin equal to the status bar height so the top controls are not covered by it.
	 * 40 pixels are used when the height cannot be read.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateButtonsAtTop() {
		if (Build.VERSION.SDK_INT >= 11) {
			int statusBarHeight = Utils.getStatusBarHeight(this.getWindow());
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

	/**
	 * Chooses system UI flags by API level: status bar flags on 11 to 13, navigation and low
	 * profile flags on 14 and 15, and stable layout flags from 16. When hide_navi is off, only the
	 * stable layout flag is set on 16 and later, and 0 before that.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setShowSystemBar(boolean bShow) {
		int flag = 0;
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
				if (Build.VERSION.SDK_INT > 15) {
					flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				} else {
					flag = 0;
				}
			}
			mDummyButton.setSystemUiVisibility(flag);
		}
	}

	/**
	 * Sets or clears FLAG_FULLSCREEN on the window.
	 */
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

	/**
	 * Caches the duration the first time the player is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mVideoView != null) {
			if (mDuration == 0) {
				mDuration = mVideoView.getDuration();
			}
		}
	}

	/**
	 * Logs the error, shows a dialog, and stops every pending message and runnable, including the
	 * loading check, whose indicator is hidden. Streams always get the progressive-playback text.
	 * The dialog's button calls onCompletion(null); since mWasError is set, repeat-one closes the
	 * player there instead of looping. Returning true marks the error as handled.
	 */
	@Override
	public boolean onError(MediaPlayer player, int framework_err, int impl_err) {
		Log.i("SoulMovieView", "onError(" + framework_err + ", " + impl_err + ")");
		mWasError = true;
		int messageId;

		if (mIsStreaming || framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			messageId = R.string.VideoView_error_text_invalid_progressive_playback;
		} else {
			messageId = R.string.VideoView_error_text_unknown;
		}

		new AlertDialog.Builder(this).setTitle(R.string.VideoView_error_title).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onCompletion(null);
					}
				}).setCancelable(false).show();

		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		return true;
	}

	/**
	 * Repeat-one reloads the video and plays it from 0. Otherwise, when the intent asked to finish
	 * on completion, repeat modes above 1 first broadcast a play-next command and then the
	 * activity closes. In any other case the player stays on the end of the video.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mDuration == 0 && mVideoView != null) {
			mDuration = mVideoView.getDuration();
		}

		if (mRepeatMode == EditPreferences.REPEAT_ONE) { // repeat single
			if (mWasError) {
				finish();
			} else {
				if (mIsYouTube) {
					mVideoView.setVideoURI(mYouTubeUrl);
				} else {
					mVideoView.setVideoURI(mUri);
				}
				seek(0);
				mVideoView.start();
				mStartPlay = true;
			}

		} else if (mFinishOnCompletion) {
			if (mRepeatMode > 1) {
				notifyChange("com.zaldeno.movieview.playnext", mRepeatMode, false);
			}
			finish();
		}
	}

	/**
	 * Transport keys are only consumed on key down and act on key up in onKeyUp. Volume keys act
	 * on key down, so holding one keeps stepping. Under touch lock other keys show the controls
	 * and are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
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
				if (mTouchLockStatus) {
					show(mShowTime * 1000);
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
				break;
		}
		return handled;
	}

	/**
	 * Play, pause and hook keys toggle playback. Stop saves the position and closes the player.
	 * Next and right skip forward, previous and left skip back.
	 */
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

	/**
	 * A positive timeout shows the caption sync offset and posts message 4 to clear it; 0 clears
	 * it now. Example: mCaptionSync -500 shows "-500 ms".
	 */
	private void updateInfo(int timeout) {
		if (mInfo != null) {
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

	/*
	 * Caption and caption-list display logic of the player: showing and clearing
	 * captions, ruby text layout, the caption on/off and language selection,
	 * and the list panel.
	 */
	private int mLastCaptionPosition = -1;


	private boolean mIsCaptionRuby = false;
	/**
	 * Set by the parse thread and read on the UI thread; true once a caption source was found and
	 * parsed.
	 */
	private boolean mSmiExist;// check if captoin file exist

	/**
	 * One-shot flag set after a seek while the list is open. It asks updateCaption to use a short
	 * scroll offset once, when the screen height is unknown.
	 */
	private boolean mbSyncCapList = false;
	/**
	 * Mirrors the top row and switches the transport buttons between two copies. Right-hand mode
	 * puts volume on the left with the clock to its right, and the lock on the right with the info
	 * text to its left, then shows the copies ending in 2. The caption list button of the active
	 * copy appears only when captions exist.
	 */
	private void swapButton(boolean bRight){
		mbForRightHands = bRight;
		if (bRight){
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
			
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			mVolumeButton.setLayoutParams(param);
			
			RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
			timeParams.addRule(RelativeLayout.RIGHT_OF, mVolumeButton.getId());
			timeParams.addRule(RelativeLayout.LEFT_OF, -1);
			mTime.setLayoutParams(timeParams);
			
			RelativeLayout.LayoutParams lockParams = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
			lockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			lockParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			mLockButton.setLayoutParams(lockParams);
			
			RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
			infoParams.addRule(RelativeLayout.LEFT_OF, mLockButton.getId());
			infoParams.addRule(RelativeLayout.RIGHT_OF, -1);
			mInfo.setLayoutParams(infoParams);
			
			mPauseButton.setVisibility(View.GONE);
			mFfwdButton.setVisibility(View.GONE);
			mRewButton.setVisibility(View.GONE);
			mBrightButton.setVisibility(View.GONE);
			mCaptionListButton.setVisibility(View.GONE);
			mPauseButton2.setVisibility(View.VISIBLE);
			mFfwdButton2.setVisibility(View.VISIBLE);
			mRewButton2.setVisibility(View.VISIBLE);
			mBrightButton2.setVisibility(View.VISIBLE);
			if (mSmiExist)
				mCaptionListButton2.setVisibility(View.VISIBLE);
			
		}else{
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
			
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			mVolumeButton.setLayoutParams(param);
			
			RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
			timeParams.addRule(RelativeLayout.RIGHT_OF, -1);
			timeParams.addRule(RelativeLayout.LEFT_OF, mVolumeButton.getId());
			mTime.setLayoutParams(timeParams);
			
			RelativeLayout.LayoutParams lockParams = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
			lockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lockParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			mLockButton.setLayoutParams(lockParams);
			
			RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
			infoParams.addRule(RelativeLayout.LEFT_OF, -1);
			infoParams.addRule(RelativeLayout.RIGHT_OF, mLockButton.getId());
			mInfo.setLayoutParams(infoParams);
			
			mPauseButton.setVisibility(View.VISIBLE);
			mFfwdButton.setVisibility(View.VISIBLE);
			mRewButton.setVisibility(View.VISIBLE);
			mBrightButton.setVisibility(View.VISIBLE);
			if (mSmiExist)
				mCaptionListButton.setVisibility(View.VISIBLE);
			mPauseButton2.setVisibility(View.GONE);
			mFfwdButton2.setVisibility(View.GONE);
			mRewButton2.setVisibility(View.GONE);
			mBrightButton2.setVisibility(View.GONE);
			mCaptionListButton2.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Opens or closes the caption list panel. In portrait the panel spans the bottom at 290 dp
	 * high and the video sits above it; in landscape it sits on the right at 290 dp wide and the
	 * video sits to its left. Opening also hides other panels, scrolls to the current caption and
	 * starts the progress and caption loops. Closing restores the full-screen layout and stops the
	 * caption loop when captions are off.
	 */
	private void ShowListPanel(boolean bShow) {
		final int orientation = getResources().getConfiguration().orientation;
		if (mListPanel != null) {
			mbShowList = bShow;
			if (bShow) {
				hideBrightnessPanel();
				hideVolumePanel();
				hide();
				if (mTitle != null)
					mTitle.setVisibility(View.INVISIBLE);
				mControlPanel.setVisibility(View.INVISIBLE);
				mControlPanelforlist.setVisibility(View.VISIBLE);
				// the change size and position of list panel by orientation change
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mListPanel
				                                                                .getLayoutParams();
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					param.width = LayoutParams.MATCH_PARENT;
					param.height = (int) Utils.convertDipToPixel(this, 290.f);
				} else {
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					param.width = (int) Utils.convertDipToPixel(this, 290.f);
					param.height = LayoutParams.MATCH_PARENT;
				}					
				mListPanel.setLayoutParams(param);
				mListPanel.setVisibility(View.VISIBLE);
				// to change video area positoin by portrate and landscape aspect
				param = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					param.addRule(RelativeLayout.LEFT_OF, -1);
					param.addRule(RelativeLayout.ABOVE, mListPanel.getId());
				} else {
					param.addRule(RelativeLayout.ABOVE, -1);
					param.addRule(RelativeLayout.LEFT_OF, mListPanel.getId());
				}
				mVideoArea.setLayoutParams(param);
				// to change caption positoin when  portrate and landscape aspect
				RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) mCaptionPanel
				                                                                                             .getLayoutParams();
				captionParams.addRule(RelativeLayout.ABOVE, mControlPanelforlist.getId());
				captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				mCaptionPanel.setLayoutParams(captionParams);

				// With no caption drawn yet, the index is computed from the playing position plus
				// the sync offset.
				if (mLastCaptionIndex < 0 && mSmi != null) {
					int position = mVideoView.getCurrentPosition() + mCaptionSync;
					mLastCaptionIndex = mSmi.getCaptionIndex( position );
					
				}
				// The current caption is placed 20 pixels below the top of the list.
				if (mLastCaptionIndex >= 0)
					mlv.setSelectionFromTop(mLastCaptionIndex, 20);

				mHandler.sendEmptyMessage(2);
				mHandler.sendEmptyMessage(3);
				setShowSystemBar(true);
			} else {
				mHandler.removeMessages(2);
				RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) mVideoArea
																								.getLayoutParams();
				videoParams.addRule(RelativeLayout.LEFT_OF, -1);
				videoParams.addRule(RelativeLayout.ABOVE, -1);
				mVideoArea.setLayoutParams(videoParams);

				RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) mCaptionPanel
				                .getLayoutParams();
				captionParams.addRule(RelativeLayout.LEFT_OF, -1);
				captionParams.addRule(RelativeLayout.ABOVE, -1);
				captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				mCaptionPanel.setLayoutParams(captionParams);

				mControlPanelforlist.setVisibility(View.GONE);
				mListPanel.setVisibility(View.GONE);
				// bShow is false here, so the system bars are hidden again.
				setShowSystemBar(bShow);
				if (!mShowCaption) {
					mHandler.removeMessages(3);
				}
			}
		}
	}
	/**
	 * Sets the caption panel's bottom padding to pos and anchors it above view id, or to the
	 * parent's bottom when id is negative. show() passes the control panel's id and hide() passes
	 * -1.
	 */
	private void setCaptionPanelPos(int id, int pos) {
		if (mCaptionPanel != null) {
			mCaptionPanel.setPadding(mCaptionPanel.getPaddingLeft(), mCaptionPanel
				                .getPaddingTop(), mCaptionPanel.getPaddingRight(), pos);
			mCaptionAbove = id;
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mCaptionPanel
				                .getLayoutParams();
			param.addRule(RelativeLayout.ABOVE, mCaptionAbove);
			if (mCaptionAbove >= 0)
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			else
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			mCaptionPanel.setLayoutParams(param);
		}
	}	
	/**
	 * Refreshes the caption at the current playing position.
	 */
	private void updateCaption(boolean bForce){
		updateCaption(bForce, mVideoView.getCurrentPosition());
	}
	/**
	 * Runs only when captions were parsed, the call is forced or the video is playing, and
	 * captions or the list are on screen. The sync offset is added before the lookup; example:
	 * position 10000 with sync -500 looks up 9500. Redraws only when the caption index changed
	 * unless forced.
	 */
	private void updateCaption(boolean bForce, int pos) {
		if (mSmi != null && mSmiExist && (bForce || mVideoView.isPlaying()) 
				&& (mShowCaption || mbShowList) ) {
			// A backward move resets the manager before the lookup at the earlier time.
			if (pos < mLastCaptionPosition)
				mSmi.resetCaption();
			mLastCaptionPosition = pos;
			pos = mLastCaptionPosition + mCaptionSync;
			int captionindex = mSmi.getCaptionIndex(pos);
			if (captionindex >= 0 && (captionindex != mLastCaptionIndex || bForce)) {
				mLastCaptionIndex = captionindex;
				if (mShowCaption) {	
					String caption = mSmi.getCaption();
					if (caption != null)
						displayCaption(caption);
					else
						clearCaption();
				}
				if (mbShowList) {					
					if (mbAutoSync) {
						
						int toppos;
						// With auto-sync, the current row is placed 40% down the screen. Example:
						// height 720 puts it 288 pixels from the top. Without auto-sync the list
						// is only redrawn to move the highlight.
						if (mScreenheight > 0) 
							toppos = (int)(mScreenheight * 0.4);
						else if (mbSyncCapList) {
							mbSyncCapList = false;
							toppos = (int)Utils.convertDipToPixel(this, 20);
						}
						else
							toppos = (int)Utils.convertDipToPixel(this, 100);
						
						mlv.setSelectionFromTop(mLastCaptionIndex, toppos);
						mListAdapter.notifyDataSetInvalidated();
					} else {
						mListAdapter.notifyDataSetChanged();
					}	
				}
			}
		}
	}
	

	/**
	 * Builds one vertical column for a ruby word: a half-size subscript on top, shown only when
	 * subscript is non-empty, and the base text below. With mCaptionSize 14, the subscript is drawn
	 * at 7. bSecond flips the shadow direction for the outline copy.
	 */
	private View makePartialCaptionView(String eachruby, String subscript, boolean bSecond) {
		LinearLayout wordInner = new LinearLayout(this);
		LinearLayout.LayoutParams paramsWord = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsWord.gravity = Gravity.BOTTOM;
		wordInner.setLayoutParams(paramsWord);
		wordInner.setOrientation(LinearLayout.VERTICAL);
		
		// The subscript row is added only for a non-empty subscript, so plain words have only the
		// base text row.
		if (subscript != null && subscript.length()> 0) {
			Spanned htmlCaption;
			TextView tv;
			htmlCaption = Html.fromHtml(subscript);
			tv = new TextView(this);						
			tv.setText(htmlCaption);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
			tvParams.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(tvParams);
			tv.setTextSize(mCaptionSize / 2);
			tv.setTextColor((int)mCaptionColor);
			if (bSecond)
				tv.setShadowLayer(0.6f, -1.5f, -1.3f, 0xff000000);
			else
				tv.setShadowLayer(0.6f, 1.5f, 1.3f, 0xff000000);					
			wordInner.addView(tv);
		}
		
		TextView tv;
		tv = new TextView(this);
		// Text with a "<" is parsed as HTML so tags from getFrontTag take effect; other text is
		// shown as it is.
		if (eachruby.contains("<")) {
			Spanned htmlCaption;
			htmlCaption = Html.fromHtml(eachruby);
			tv.setText(htmlCaption);
		} else {
			tv.setText(eachruby);
		}
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
		tvParams.gravity = Gravity.CENTER_HORIZONTAL;
		tv.setLayoutParams(tvParams);

		tv.setTextSize(mCaptionSize);
		tv.setTextColor((int)mCaptionColor);
		if (bSecond)
			tv.setShadowLayer(0.6f, -1.5f, -1.3f, 0xff000000);
		else
			tv.setShadowLayer(0.6f, 1.5f, 1.3f, 0xff000000);					
		wordInner.addView(tv);
		return wordInner;
	}
	/**
	 * Draws one caption, replacing the last one. Plain captions go into the four fixed views as
	 * HTML. Ruby captions, those with an "<RT>" tag, get a built layout instead, unless ruby is
	 * off or aspect mode 4 is set. In that layout each "<BR>" line is a row, and each ruby word is
	 * a column with its reading above it. Tag matching is case-sensitive, so only upper-case RT,
	 * RUBY and BR are recognized.
	 */
	private void displayCaption(String caption) {
	
		if (mIsCaptionRuby) {
			// to remove only the views which is constructed previously by this function 
			int count = mCaptionPanel.getChildCount();
			int delcount = count - 1;
			if (delcount > 0) {
				mCaptionPanel.removeViews(1, delcount );
			}
			mInnerCaptionPanel.setVisibility(View.VISIBLE);
			mCaption.setVisibility(View.VISIBLE);
			mCaptionOut.setVisibility(View.VISIBLE);
			mCaption2.setVisibility(View.VISIBLE);
			mCaption2Out.setVisibility(View.VISIBLE);
		}
		
		// Example: the line "<RUBY>A<RT>a</RT></RUBY> b" splits on "<RUBY>" into an empty piece,
		// which is skipped, and "A<RT>a</RT></RUBY> b". That piece splits on "</RUBY>" into
		// "A<RT>a</RT>" and " b"; the first becomes base "A" with reading "a", and " b" becomes a
		// separate column with no reading.
		if (mUseRuby && mAspectMode != 4 && caption.contains("<RT>") ) { 
				mInnerCaptionPanel.setVisibility(View.GONE);
				mCaption.setVisibility(View.GONE);
				mCaptionOut.setVisibility(View.GONE);
				mCaption2.setVisibility(View.GONE);
				mCaption2Out.setVisibility(View.GONE);

				String[] lines;
				lines = caption.split("<BR>");
				if (lines.length > 0) {					
					
					// Two parallel layouts are built from the same content: outlayout with a
					// shadow offset toward the lower right, and outlineLayout with the mirrored
					// offset toward the upper left. Stacked together, they give the text an
					// outline, so every view added to one needs its twin in the other.
					LinearLayout outlayout = new LinearLayout(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					outlayout.setLayoutParams(params);
					outlayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout outlineLayout = new LinearLayout(this);
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					outlineLayout.setLayoutParams(params1);
					outlineLayout.setOrientation(LinearLayout.VERTICAL);
					
					// One TagProcess is shared across all lines and segments so that formatting
					// opened earlier in the caption is prefixed to later pieces through
					// getFrontTag(). Each piece is recorded with addCaption after its prefix is
					// taken, so the order of these calls matters.
					TagProcess tagProcess = new TagProcess();
					for ( int i = 0; i < lines.length; i++) {
						
						String eachLine = lines[i];
						if (eachLine.contains("<RT>")) {
							
							RelativeLayout ruby_out = new RelativeLayout(this);
							RelativeLayout.LayoutParams paramsR = 
									new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							ruby_out.setLayoutParams(paramsR);

							RelativeLayout ruby_out_outline = new RelativeLayout(this);
							RelativeLayout.LayoutParams paramsR1 = 
									new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							ruby_out_outline.setLayoutParams(paramsR1);
							
							//Outter Ruby
							LinearLayout ruby_inner = new LinearLayout(this);
							RelativeLayout.LayoutParams paramsR2 = 
									new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							paramsR2.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
							ruby_inner.setLayoutParams(paramsR2);
							ruby_inner.setOrientation(LinearLayout.HORIZONTAL);
							
							LinearLayout ruby_inner_outline = new LinearLayout(this);
							RelativeLayout.LayoutParams paramsR3 = 
									new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							paramsR3.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
							ruby_inner_outline.setLayoutParams(paramsR3);
							ruby_inner_outline.setOrientation(LinearLayout.HORIZONTAL);
							
							String[] rubys = eachLine.split("<RUBY>");
							View wordInner;
							View wordInnerOutline;
							// Every column is built twice, once for each stacked layout, so that
							// the two shadows form an outline.
							for (int j = 0; j<rubys.length; j++) {
								
								String eachruby = rubys[j];
								if (eachruby.length() < 1) continue;
								if (eachruby.contains("<RT>")) {
									
									StringBuffer rtCaption = new StringBuffer(); 
									StringBuffer rtSubscript = new StringBuffer(); 
									String[] rubyInners = eachruby.split("</RUBY>");
									if (rubyInners.length > 0) {
										
										String[] rts = rubyInners[0].split("<RT>");
										if (rts.length > 0) {
											rtCaption.append(rts[0]);
										}
										// Only odd entries of the "<RT>" split are read here; each
										// is divided at "</RT>" into the reading and any base text
										// that follows it.
										for (int k = 1; k<rts.length; k = k + 2) {
											
											String[] rtend = rts[k].split("</RT>");

											if (rtend.length > 0) {
												rtSubscript.append(rtend[0]);
											}
											if (rtend.length > 1 ) {
												rtCaption.append(rtend[1]);
											}
										}										
										// Open tags from earlier pieces are prefixed to both the
										// base text and the reading, so formatting such as color
										// carries into each column.
										String completeCaption = tagProcess.getFrontTag() + rtCaption.toString();
										String completeSub = tagProcess.getFrontTag() + rtSubscript.toString();
										wordInner = makePartialCaptionView( completeCaption,
												completeSub, false);												
										ruby_inner.addView(wordInner);

										// Outline captoin
										wordInnerOutline = makePartialCaptionView( completeCaption,
												completeSub, true);												
										ruby_inner_outline.addView(wordInnerOutline);
										tagProcess.addCaption(rtCaption.toString());															
									}
									
									if (rubyInners.length > 1 ) {
										// no ruby
										String after = rubyInners[1];										
										after = after.replace("\r\n", "");
										String completeCaption = tagProcess.getFrontTag() + after;
										wordInner = makePartialCaptionView(completeCaption, null, false);
										ruby_inner.addView(wordInner);
										wordInnerOutline = makePartialCaptionView(completeCaption, null, true);
										ruby_inner_outline.addView(wordInnerOutline);
										tagProcess.addCaption(after);										
									}
								} else { // no ruby
									String completeCaption = tagProcess.getFrontTag() + eachruby;
									tagProcess.addCaption(eachruby);
									
									wordInner = makePartialCaptionView(completeCaption, null, false);
									ruby_inner.addView(wordInner);
									wordInnerOutline = makePartialCaptionView(completeCaption, null, true);
									ruby_inner_outline.addView(wordInnerOutline);
								}
							}													
							ruby_out.addView(ruby_inner);
							outlayout.addView(ruby_out);
							ruby_out_outline.addView(ruby_inner_outline);
							outlineLayout.addView(ruby_out_outline);
						} else {							
							// A line without ruby in a ruby caption becomes one full-width
							// centered text view, and its outline twin shares the same layout
							// params.
							String completeCaption = tagProcess.getFrontTag() + eachLine;
							tagProcess.addCaption(eachLine);							
							Spanned htmlCaption;
							htmlCaption = Html.fromHtml(completeCaption);
							//raw caption							
							TextView tv = new TextView(this);
							tv.setText(htmlCaption);
							LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							tv.setLayoutParams(tvParams);
							
							tv.setTextSize(mCaptionSize);
							tv.setTextColor((int)mCaptionColor);
							tv.setGravity(Gravity.CENTER_HORIZONTAL);
							tv.setShadowLayer(0.6f, 1.5f, 1.3f, 0xff000000);
							
							outlayout.addView(tv);

							TextView tvOutline = new TextView(this);
							tvOutline.setText(htmlCaption);
							tvOutline.setLayoutParams(tvParams);
								
							tvOutline.setTextSize(mCaptionSize);
							tvOutline.setTextColor((int)mCaptionColor);
							tvOutline.setGravity(Gravity.CENTER_HORIZONTAL);
							tvOutline.setShadowLayer(0.6f, -1.5f, -1.3f, 0xff000000);
							
							outlineLayout.addView(tvOutline);
						}
					}			
					// Added after the panel's first child; clearCaption and the next
					// displayCaption remove them starting at index 1.
					mCaptionPanel.addView(outlayout);
					mCaptionPanel.addView(outlineLayout);
				}
				mIsCaptionRuby = true;
			} else {
				Spanned htmlCaption;
				htmlCaption = Html.fromHtml(caption);
				mCaption.setTextColor((int)mCaptionColor);
				mCaption.setText(htmlCaption);
				mCaptionOut.setText(htmlCaption);
				mCaption2.setTextColor((int)mCaptionColor);
				mCaption2.setText(htmlCaption);
				mCaption2Out.setText(htmlCaption);
				mIsCaptionRuby = false;
				
			}
	}
	/**
	 * Steps the caption language on each press and saves the choice. Example with 3 classes,
	 * starting from ALL (index -1, shown): -1 becomes 1, then 2, then 3, which is not below the
	 * count, so captions turn off. The next press reads the manager's unchanged index 2, makes it
	 * 3, then turns captions back on at ALL.
	 */
	private void changeCaptionButton(boolean bNext) {
		if (mCaptionOnOff != null) {

			int classcount = mSmi.getClassCount();
			int classindex = mSmi.getClassIndex();
			if (bNext) {
				if (classindex < 0) classindex = 1;
				else classindex ++;
				if (mShowCaption == false) {
					mShowCaption = true;
					classindex = -1;
				}
			}
			
			if (classindex >= classcount) {
				classindex = -1;
				mShowCaption = false;
			}
			if (mShowCaption) {
				String className;
				if (classindex >= 0) {
					// A class index selects a name from the manager's class list, and that name is
					// both applied and saved.
					String[] langClass = mSmi.getClasses();				
					className = langClass[classindex];
					mSmi.setClass(className);
				} else {
					className = "ALL";
					mSmi.setClass("ALL");
				}
				
				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefsEditor.putString("caption_lang", className);
				prefsEditor.putBoolean("caption_show", mShowCaption);
				prefsEditor.commit();				
			} else {
				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefsEditor.putBoolean("caption_show", mShowCaption);
				prefsEditor.commit();
			}
			updateCaptionButton(mShowCaption, classindex);
		}
	}
	/**
	 * Labels the caption button with the class index, or ALL for -1, and starts the caption loop.
	 * When off it clears the drawn caption and stops the loop.
	 */
	private void updateCaptionButton(boolean bShow, int classindex) {
		if (bShow) {
			if (classindex >= 0)
				mCaptionOnOffTitle.setText(Integer.toString(classindex));
			else
				mCaptionOnOffTitle.setText("ALL");
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_on);
			mCaptionOnOffTitle.setTextColor(0xFFFFF20A);
			mHandler.sendEmptyMessage(3);
		} else {
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_off);
			mCaptionOnOffTitle.setText(null);
			clearCaption();
			mHandler.removeMessages(3);
		}
		mCaptionOnOff.invalidate();
	}		
	private void clearCaption() {
		if ( mCaption != null) {
			mCaption.setText("");
			mCaption.invalidate();
			mCaption2.setText("");
			mCaption2.invalidate();
		}
		if ( mCaptionOut != null) {
			mCaptionOut.setText("");
			mCaptionOut.invalidate();
			mCaption2Out.setText("");
			mCaption2Out.invalidate();
		}
		// Only the previous ruby layout is removed here. As in displayCaption it starts at index 1,
		// after the one fixed child of the caption panel.
		if (mIsCaptionRuby) {
			if ( mCaptionPanel != null ) {
				int count = mCaptionPanel.getChildCount();
				int delcount = count - 1;
				if (delcount > 0) {
					mCaptionPanel.removeViews(1, delcount);
				}
			}
			if ( mInnerCaptionPanel != null)
				mInnerCaptionPanel.setVisibility(View.VISIBLE);
			if ( mCaption != null)
				mCaption.setVisibility(View.VISIBLE);
			if ( mCaptionOut != null)
				mCaptionOut.setVisibility(View.VISIBLE);
			if ( mCaption2 != null)
				mCaption2.setVisibility(View.VISIBLE);
			if ( mCaption2Out != null)
				mCaption2Out.setVisibility(View.VISIBLE);
			mIsCaptionRuby = false;
		}
	}

	/**
	 * Separators for splitting a caption into words in showWordDialog: whitespace, common
	 * punctuation, brackets and double quotes.
	 */
	private static String TOKENSTRING = " \r\n\t.,-()[]:;?!\"";

	// pause status

	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;

	// CC
	private boolean mSmiDecodeEnd = false;

	private DateFormat mTimeFormat;









	/**
	 * A-B repeat bounds in milliseconds, -1 when unset.
	 */
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;



	private int mInternalDB;
	/**
	 * Id of this movie's record in the movie provider, -1 until getBookmark finds or creates it.
	 */
	private int mMovie_ID = -1;


	/**
	 * True during a seek drag; setProgress leaves the bars alone so the thumb is not pulled back.
	 */
	private boolean mDragging;
	/**
	 * 0 no drag, 1 vertical drag on the right half, 2 vertical drag on the left half, 3 horizontal
	 * drag.
	 */
	private int mIsVerticalDrag;

	private void doPauseResume() {
		if (mVideoView.isPlaying()) {
			doPause();
		} else {
			doPlay();
		}
	}

	/**
	 * Applies, saves and shows the aspect mode. Mode 1 is full screen, 2 is 4:3, 3 is 16:9, 4 is
	 * 32:9, and any other value is the original size. Mode 4 also turns on the second caption
	 * panel.
	 */
	private void updateAspect() {
		mVideoView.setKeepAspectRatio(mAspectMode);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("aspect_mode2", String.valueOf(mAspectMode)).commit();

		if (mAspectButton != null) {
			if (mAspectMode == 1) {
				mAspectButton.setImageResource(R.drawable.screen_full);
			} else if (mAspectMode == 4) {
				mAspectButton.setImageResource(R.drawable.screen_329);
			} else if (mAspectMode == 3) {
				mAspectButton.setImageResource(R.drawable.screen_169);
			} else if (mAspectMode == 2) {
				mAspectButton.setImageResource(R.drawable.screen_43);
			} else {
				mAspectButton.setImageResource(R.drawable.screen_org);
			}
			mAspectButton.invalidate();

			if (mAspectMode == 4)
				SecondCaptionOnOff(true);
			else
				SecondCaptionOnOff(false);
		}
	}

	/**
	 * Shows the lock or unlock image by the touch lock state.
	 */
	private void updateLockButton() {
		if (mLockButton != null) {
			if (mTouchLockStatus)
				mLockButton.setImageResource(R.drawable.lock);
			else
				mLockButton.setImageResource(R.drawable.unlock);
			mLockButton.invalidate();
		}
	}

	/**
	 * Sets the next A-B point from a caption in the list. In mode 0 point A becomes the caption's
	 * start. In mode 1 point B becomes the start of the next caption with a different time.
	 * Example: captions at 5000, 5000 and 8000 give B at 8000 for index 0. When no later caption
	 * exists, B is 10 seconds after the start, capped at the duration. In mode 2 the call clears
	 * the repeat.
	 */
	protected void onABRepeatByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			int pos = (int) caption.mSync;
			if (mABRepeatMode == 1) {
				int posnext = -1;
				do {
					position++;
					caption = mSmi.getCaptionByIndex(position);
					if (caption == null)
						break;
					posnext = (int) caption.mSync;
				} while(pos == posnext);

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
			updateABRepeatByPosition(mABRepeatMode + 1, pos);
		}
	}

	/**
	 * Repeats a single caption: A is its start, and B is the next different caption time, or 10
	 * seconds later capped at the duration. It seeks to A, then sets A and B in that order so the
	 * B call starts the repeat loop.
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
				seek(posA);
				updateABRepeatByPosition(1, posA);
				updateABRepeatByPosition(2, posB);
			}
		}
	}

	/**
	 * Pauses playback and opens the bookmark screen with the movie id, the current time and the
	 * shown caption. The screen's "playtime" result comes back through onActivityResult request 4.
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

		// The shown caption, if any, is attached as the bookmark description.
		if (mSmi != null && mLastCaptionIndex >= 0) {
			String caption = mSmi.getCaption(mLastCaptionIndex);
			if (caption != null) {
				intent.putExtra("desc", caption);
			}
		}
		startActivityForResult(intent, 4);

	}

	/**
	 * Stores the caption's start time and text as a bookmark for this movie.
	 */
	protected void onBookmarkByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if (caption != null) {
				BookMark.addBookmark(getContentResolver(), mInternalDB, mMovie_ID, (int) caption.mSync, caption.mCaption);
			}
		}
	}

	/**
	 * Opens the word dialog for the shown caption, pausing playback first. Returns false when no
	 * caption is shown, so callers can show or hide the controls instead.
	 */
	private boolean onDictionaryByLastCaption() {
		boolean bRet = false;
		if (mSmi != null && mLastCaptionIndex >= 0) {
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

	/**
	 * Uses the list caption's own start time as the wordbook position.
	 */
	protected void onDictionaryByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if (caption != null && caption.mCaption != null) {
				showWordDialog(caption.mCaption, caption.mSync);
			}
		}
	}

	/**
	 * Html.fromHtml(...).toString() drops the markup, so plain caption text is shared.
	 */
	protected void onShareByCaption(int position) {
		if (mSmi != null) {
			CaptionItem caption = mSmi.getCaptionByIndex(position);
			if (caption != null && caption.mCaption != null) {
				Utils.launchSendFile(MovieView.this, this.getString(R.string.caption_share),
						this.mMovieTitle, Html.fromHtml(caption.mCaption).toString(), null);
			}
		}
	}

	/**
	 * Lists the caption's distinct words. Choosing one opens the dictionary and adds it to the
	 * wordbook with the caption and time. Tags are replaced by spaces before splitting. Example:
	 * "<font color=red>Hello</font>, world" becomes " Hello , world" and gives the words "Hello"
	 * and "world". Every way out of the dialog resumes playback when this session paused it.
	 */
	private void showWordDialog(final String orgStr, final long pos) {

		if (orgStr != null) {
			final ArrayList<CharSequence> arrayString = new ArrayList<CharSequence>();
			String caption = orgStr.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", " ");

			StringTokenizer st = new StringTokenizer(caption, TOKENSTRING);

			while (st.hasMoreTokens()) {
				String word = st.nextToken();
				// Repeated words are kept once, in first-seen order.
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
								if (word != null && word.length() > 0) {
									if (Utils.showDictionary(MovieView.this, word.toString())) {
										// Ensures the movie has a provider id before the word is
										// linked to it.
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
	 * True when every character can be part of a Java identifier. Examples: "abc_1" gives true, "a
	 * b" gives false, and the empty string gives true.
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

	/**
	 * Uses the current playing position as the new A-B point.
	 */
	private void updateABRepeat(int abRepeatMode) {
		int position = mVideoView.getCurrentPosition();
		updateABRepeatByPosition(abRepeatMode, position);
	}

	/**
	 * Mode 1 records A. Mode 2 records B, swaps the two when B is earlier, and starts the check
	 * loop; example: A 30000 and B 10000 become 10000 to 30000. Any other value clears the repeat.
	 * The requested mode is saved as given, so a press that asks for 3 saves 3, and resumePlay
	 * restores only a saved 2.
	 */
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

			if (mABRepeatEnd < mABRepeatStart) {
				int temp = mABRepeatEnd;
				mABRepeatEnd = mABRepeatStart;
				mABRepeatStart = temp;
			}
			// start the A-B repeat check loop
			mHandler.sendEmptyMessage(7);

			// Redraws the list so rows inside the range show their marker.
			mListAdapter.notifyDataSetInvalidated();

		} else {
			mHandler.removeMessages(7);
			mListAdapter.notifyDataSetInvalidated();

			mABRepeatMode = 0;
			mABRepeatStart = -1;
			mABRepeatEnd = -1;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_none);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_none);
		}

		prefsEditor.putInt("abrepeatmode_a",mABRepeatStart);
		prefsEditor.putInt("abrepeatmode_b",mABRepeatEnd);
		prefsEditor.putBoolean("caption_show", mShowCaption);
		prefsEditor.commit();
	}

	/**
	 * Seeks back to A once playback reaches B. It checks every 500 ms while playing and every 2000
	 * ms while paused, and it is stopped only by removing message 7.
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

	/**
	 * Toggles between total and remaining time and saves the choice.
	 */
	protected void changeDurationDisplay() {
		mbShowRemain = !mbShowRemain;
		setProgress();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("show_remain", mbShowRemain).commit();
	}

	/**
	 * Updates the seek bars and time labels and returns the position so message 2 can time its
	 * next run. Example: position 30000 of 120000 sets the bars to 250. The buffer percentage is
	 * multiplied by 10 to fit the 0 to 1000 scale. Nothing is updated during a drag.
	 */
	private int setProgress() {
		int position = 0;
		if (mVideoView == null || mDragging) {
			return position;
		}

		position = mVideoView.getCurrentPosition();
		mDuration = mVideoView.getDuration();
		if (mProgress != null) {
			if (mDuration > 0) {
				long pos = 1000L * position / mDuration;
				mProgress.setProgress((int) pos);
				mProgressforList.setProgress((int) pos);
			}
			int percent = mVideoView.getBufferPercentage();
			mProgress.setSecondaryProgress(percent * 10);
			mProgressforList.setSecondaryProgress(percent *10);

		}

		if (mEndTime != null) {
			if (mbShowRemain) {
				mEndTime.setTextColor(getResources().getColor(R.color.text_lightblue));
				// Remaining time is shown with a leading minus; with no duration yet the duration
				// itself is shown.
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

	/**
	 * Formats the clock with the system's 12 or 24 hour setting.
	 */
	private void refreshTimeAndDateDisplay() {
		if (mTime != null) {
			final Date now = new Date();
			mTimeFormat = android.text.format.DateFormat
					.getTimeFormat(getBaseContext());
			mTime.setText(mTimeFormat.format(now));
		}
	}

	/**
	 * Schedules the long-press check after the system long-press timeout plus delayOffset,
	 * clearing the flag from the last gesture first.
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

	/**
	 * Runs when a touch is held long enough; the flag it sets stops the later move and up events
	 * from acting.
	 */
	class CheckForLongPress implements Runnable {

		public void run() {
			  if (performLongClick()) {
					mHasPerformedLongPress = true;
			  }
		}
	}

	/**
	 * Cancels a pending long press, as when the touch turns into a drag or lifts early.
	 */
	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	/**
	 * Runs the long-press action chosen in settings: the dictionary for the shown caption (or the
	 * controls when none), play and pause, or touch lock. Returns false for any other setting,
	 * which lets the release toggle the controls.
	 */
	public boolean performLongClick() {
		boolean bRet = true;
		if (mLongClickMethod == EditPreferences.LONGCLICK_METHOD_DIC) {
			if (!onDictionaryByLastCaption()) {
				onoffControlBar();
			}
		} else if (mLongClickMethod == EditPreferences.LONGCLICK_METHOD_PLAY) {
			doPauseResume();
		} else if (mLongClickMethod == EditPreferences.LONGCLICK_METHOD_LOCK) {
			doLockUnlock(true);
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Records the starting volume or brightness that drag steps are added to, and shows its panel.
	 * Seek drags start like seek bar drags, without showing the controls.
	 */
	private void dragStart(int dragMode) {
		if (dragMode == EditPreferences.VDRAG_METHOD_VOLUME) {
			mDragStartValue = mVolume;
			showVolumePanel();
		} else if (dragMode == EditPreferences.VDRAG_METHOD_BRIGHT) {
			mDragStartValue = mbrightness;
			showBrightnessPanel();
		} else if (dragMode == EditPreferences.VDRAG_METHOD_SEEK) {
			doSeekStart(false);
		}
	}

	/**
	 * Stores the drag kind and starts the method configured for it.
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
	 * Applies one drag update. value is the step count and move's sign gives the direction. Volume
	 * changes one step per value; brightness changes 5 percent per value from the starting value,
	 * clamped to 0..100 (setBrightness then raises anything below 10 to 10); seeking moves
	 * mSkipTime seconds per value from the current position. Examples: brightness 50 with 3 steps
	 * up gives 65; a 20 second skip with 2 steps forward gives current + 40000 ms.
	 */
	private void dragging(int dragMode, int value, int move) {
		int newprogress;
		long newposition, current;
		if (dragMode == EditPreferences.VDRAG_METHOD_VOLUME) {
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
		} else if (dragMode == EditPreferences.VDRAG_METHOD_BRIGHT) {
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
		} else if (dragMode == EditPreferences.VDRAG_METHOD_SEEK) {
			mDuration = mVideoView.getDuration();

			current = mVideoView.getCurrentPosition();

			if (move > 0) {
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

	/**
	 * Starts playback when paused and then opens or closes the caption list.
	 */
	private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mVideoView.isPlaying()) {
				doPauseResume();
			}
			ShowListPanel(!mbShowList);
		}
	};

	AdapterView.OnItemClickListener mListClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onSeekByCaption(position);
		}
	};

	/**
	 * Returning true keeps the long press from also counting as a click.
	 */
	private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			showQuickActionBar(v, position);
			return true;
		}
	};

	/**
	 * Brightness as a percentage and volume in music stream steps; mDragStartValue holds the one a
	 * drag started from.
	 */
	private int mbrightness = 100;
	private int mDragStartValue;
	private int mVolume = 10;
	private int mVolumeMax = 10;

	/**
	 * Message 6 handler, run on the UI thread after each parse attempt. Applies the saved caption
	 * language, updates the caption buttons, and marks decoding done. Only then is the adapter
	 * attached with its click listeners, so the list never reads a half-parsed manager.
	 */
	private void captionParseEnd() {
		if (mSmi != null) {
			String captionClass = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("caption_lang", "ALL");
			mSmi.setClass(captionClass);
			int classindex = mSmi.getClassIndex();
			updateCaptionButton(mShowCaption, classindex);
		}

		setCaptionButtonHandler();

		mSmiDecodeEnd = true;
		if (mCaptionListButton != null && mSmiExist) {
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

	/**
	 * Shows the right-hand caption panel only for aspect mode 4.
	 */
	private void SecondCaptionOnOff( boolean bOn ) {
		if (bOn)
			mCaptionpanelRight.setVisibility(View.VISIBLE);
		else
			mCaptionpanelRight.setVisibility(View.GONE);
	}

	/**
	 * Keeps all three play and pause buttons in step with the player state.
	 */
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

	/**
	 * Resumes at bmark. When playback already started it seeks and plays; otherwise it stores the
	 * position and lets message 5 seek and start once the window has focus. A saved A-B repeat is
	 * restored only for the same file as last session and only when its bounds are valid; for any
	 * other file it is cleared.
	 */
	private void resumePlay(int bmark) {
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
			if (mLastPlayFile == null || !mLastPlayFile.equals(mFilePath)) {
				updateABRepeatByPosition(0, 0);
			} else {
				mABRepeatStart = prefs.getInt("abrepeatmode_a", -1);
				mABRepeatEnd = prefs.getInt("abrepeatmode_b", -1);
				if (mABRepeatStart < 0 || mABRepeatEnd <= 0) {
					return;
				}
				mABRepeatMode = abRepeatMode;
				// Setting B again also starts the repeat check loop.
				updateABRepeatByPosition(2, mABRepeatEnd);
			}
		}
	}

	/**
	 * The paused position is kept so stop() has a position after an error, and the caption loop
	 * stops while paused.
	 */
	private void doPause() {
		mLastCaptionPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mHandler.removeMessages(3);
		updatePausePlay();
	}

	/**
	 * Restarts the caption loop stopped by doPause.
	 */
	private void doPlay() {
		mVideoView.start();
		mStartPlay = true;
		mHandler.sendEmptyMessage(3);
		updatePausePlay();
	}

    private QuickAction mQuickAction;
    private boolean mWasPlayDragging;
    private boolean mShowingBright;


    /**
     * Cleared by the dictionary and share actions so that closing the caption popup does not
     * resume playback over their screens.
     */
    private boolean mbRestartPlay = true;

    



    /**
     * Position when a seek drag started and the last target, -1 when no target was chosen.
     */
    private long mSeekStartPos = -1;
    private long mSeekPos = -1;
    private float mLastMotionX = 0;
    private float mLastMotionY = 0;

    private QuickActionVertical mQuickActionMenu;
 
    /**
     * Ends a drag whose action needs no direction. Returns false for the previous/next and caption
     * sync methods, which vDragEnd handles from the total distance.
     */
    private boolean dragEnd(int dragMethod) {
        boolean bEventHandled = true;

        if (dragMethod == EditPreferences.VDRAG_METHOD_VOLUME) {
            hideVolumePanel();
        } else if (dragMethod == EditPreferences.VDRAG_METHOD_BRIGHT) {
            hideBrightnessPanel();
        } else if (dragMethod == EditPreferences.VDRAG_METHOD_PAUSE) {
            doPauseResume();
        } else if (dragMethod == EditPreferences.VDRAG_METHOD_SEEK) {
            doSeekEnd(false);
        } else if (dragMethod == EditPreferences.VDRAG_METHOD_DIC) {
            if (!onDictionaryByLastCaption()) {
                onoffControlBar();
            }
        } else {
            bEventHandled = false;
        }
        return bEventHandled;
    }

    /**
     * x and y carry the signed offsets from the touch down point, positive when the finger moved
     * left or up, and dx and dy their sizes. Example: a 40 pixel upward move with a slop of 8
     * gives 5 steps up. Horizontal drags pass -x so a move to the right counts as forward.
     */
    private void vDragging(int x, int y, int dx, int dy) {
        int value;
        if (mIsVerticalDrag == 1) {
            value = dy / mTouchSlopVDrag;//sensitivity control
            dragging(mVDragMethod, value, y);
        } else if (mIsVerticalDrag == 2) {
            value = dy / mTouchSlopVLDrag;
            dragging(mVLeftDragMethod, value, y);
        } else if (mIsVerticalDrag == 3) { 
            value = dx / mTouchSlopHDrag;//sensitivity control
            dragging(mHDragMethod, value, -x);
        }
    }

    /**
     * Finishes the drag and runs previous/next or caption sync from the total distance. These need
     * a completed gesture (bStatus false on cancel), a distance of at least the slop, and a main
     * axis. Moving up, or right for horizontal drags, skips forward or adds 500 ms of sync. The
     * drag kind is reset to 0 on every call.
     */
    private boolean vDragEnd(boolean bStatus, int x, int y) {
        int dx, dy;
        boolean bEventHandled = false;

        if (mIsVerticalDrag == 1) { 
            bEventHandled = dragEnd(mVDragMethod);
            if (bEventHandled == false) {
                if (mVDragMethod == EditPreferences.VDRAG_METHOD_PREVNEXT) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchYSlop >= mTouchSlopVDrag) && (touchYSlop > touchXSlop)) {
                            if (dy > 0)
                                doFwd();
                            else
                                doRew();
                            bEventHandled = true;
                        }
                    }
                } else if (mVDragMethod == EditPreferences.VDRAG_METHOD_SYNC) {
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
                if (mVLeftDragMethod == EditPreferences.VDRAG_METHOD_PREVNEXT) {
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
                } else if (mVLeftDragMethod == EditPreferences.VDRAG_METHOD_SYNC) {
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
                if (mHDragMethod == EditPreferences.VDRAG_METHOD_PREVNEXT) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchXSlop >= mTouchSlopHDrag) && (touchXSlop > touchYSlop)) {
                            if (dx > 0)
                                doRew();
                            else
                                doFwd();
                            bEventHandled = true;
                        }
                    }
                } else if (mHDragMethod == EditPreferences.VDRAG_METHOD_SYNC) {
                    if (bStatus) {
                        dx = (int) (mLastMotionX - x);
                        dy = (int) (mLastMotionY - y);
                        int touchXSlop = Math.abs(dx);
                        int touchYSlop = Math.abs(dy);
                        
                        if ((touchXSlop >= mTouchSlopHDrag) && (touchXSlop > touchYSlop)) {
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
        mIsVerticalDrag = 0;
        return bEventHandled;
    }

    /**
     * A tap closes the list panel when it is open, otherwise shows or hides the controls. Showing
     * also pauses playback when auto-pause is on and touch is not locked.
     */
    private void onoffControlBar() {
        if (mbShowList) {
            ShowListPanel(false);
        } else {
            if (mShowing) {
                hide();
            } else { 
                // auto pause video
                if (mbAutoPause && !mTouchLockStatus && mVideoView.isPlaying())
                    mVideoView.pause();
                show(mShowTime * 1000);
            }
         }
    }

    /**
     * Skips back by caption when captions exist and the skip method is by caption, otherwise by
     * mSkipTime seconds. Example: 60000 with a 20 second skip goes to 40000. The caption is then
     * redrawn for the new position.
     */
    private void doRew() {
        if (mSmiExist && mSkipMethod == EditPreferences.SKIP_METHOD_CAPTION) {
            movePositionByCaption(false);
        } else {
            int pos = mVideoView.getCurrentPosition(); 
            pos -= mSkipTime * 1000;
            seek(pos);
            setProgress();
        }
        updateCaption(true);
    }

    /**
     * Forward counterpart of doRew; example: 60000 with a 20 second skip goes to 80000.
     */
    private void doFwd() {
        if (mSmiExist && mSkipMethod == EditPreferences.SKIP_METHOD_CAPTION) {
            movePositionByCaption(true);
        } else {
            int pos = mVideoView.getCurrentPosition(); 
            pos += mSkipTime * 1000;
            seek(pos);
            setProgress();
        }
        updateCaption(true);
    }

    /**
     * Changes the caption offset by 500 ms. The offset is added to the position before the lookup,
     * so +500 at 10000 shows the caption for 10500. A decrease resets the manager, since the
     * lookup then moves backward.
     */
    private void doUpdateCaptionSync(boolean flag) { 
        if (flag) { // true increase, false decrease
            mCaptionSync += 500;
        } else {
            if (mSmi != null)
                mSmi.resetCaption();
            mCaptionSync -= 500; 
        }
        updateCaption(true);
        show(mShowTime * 1000);
    }

    /**
     * Sends the command through the movie list's notifier with the repeat mode.
     */
    protected void notifyChange(String command, int repeat_mode,
            boolean bPlayStatus) {
        Util.notifyChange(this, command, repeat_mode, bPlayStatus); 
    }

    /**
     * Toggles touch lock and saves it. Locking starts playback when paused. From a long press
     * (bBtnCall true) the locked controls are shown, and from the lock button they are hidden.
     * Unlocking shows the full controls.
     */
    private void doLockUnlock(boolean bBtnCall) {
        mTouchLockStatus = !mTouchLockStatus;
        updateLockButton();
        if (mTouchLockStatus) {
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
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("touch_lock", mTouchLockStatus)
            .commit();
    }

    /**
     * Begins a seek drag. Controls can be kept for an hour while a seek bar is held, and the
     * progress and caption loops stop. Playback pauses unless seek-on-drag is set, in which case
     * the video seeks live.
     */
    private void doSeekStart(boolean bShowControl) {
        if (!mbShowList) {
            if (bShowControl)
                show(60 * 60 * 1000);

            mSeekBarInfoPanel.setVisibility(View.VISIBLE);
        }
         
        mDragging = true;
 
        // By removing these pending progress messages we make sure
        // that a) we won't update the progress while the user adjusts
        // the seekbar and b) once the user is done dragging the thumb
        // we will post one of these messages to the queue again and
        // this ensures that there will be exactly one message queued up.
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);

        if (!mbSeekOnDragging) {
            // Remember whether we were playing, pause it
            mWasPlayDragging = mVideoView.isPlaying();
            if (mWasPlayDragging)
                mVideoView.pause();
        }
        mSeekStartPos = mVideoView.getCurrentPosition();
        mSeekPos = -1;
    }
    
    protected void popupMenu() {
        popupMenu(mMenuButton);
    }
    
    /**
     * Shows the player menu unless touch is locked. Message 1 closes it after the control timeout
     * through hide(), which dismisses open popups.
     */
    protected void popupMenu(View source) {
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
        if (mShowTime != 0)
            mHandler.sendMessageDelayed(msg, mShowTime * 1000); 
    }

    protected void onLaunchWordbook() {
        Intent intent = new Intent(MovieView.this, WordBook.class);
        startActivity(intent);
    }

    /**
     * On API 11 and later the popup closes now; on older versions message 11 closes it 50 ms
     * later.
     */
    private void closeRequestQuickActionBar() {
        if (Build.VERSION.SDK_INT >= 11) {
            closeQuickActionBar();
        } else {
            // close it later through the handler
            mHandler.sendEmptyMessageDelayed(11, 50);
        }
    }

    /**
     * Records the drag target. With seek-on-drag the video moves at once, and the list gets the
     * short scroll offset after a seek. Outside the list the labels show the target and its offset
     * from the drag start. The caption is drawn at the target even when the video has not moved.
     */
    private void doSeekChanged(long newposition) {
        mSeekPos = newposition;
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

    /**
     * Performs the final seek, resumes playback if the drag paused it, and restarts the progress
     * and caption loops.
     */
    private void doSeekEnd(boolean bShowControl) {
        if (mSeekPos >= 0) {
            seek((int) mSeekPos);
            if (mbShowList)
                mbSyncCapList = true;
        }
        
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
            mSeekBarInfoPanel.setVisibility(View.GONE);
            if (bShowControl)
                show(mShowTime * 1000); 
        }

        mHandler.sendEmptyMessage(2);

        // Update caption
        if (mSmiExist && (mShowCaption || mbShowList))
            mHandler.sendEmptyMessage(3);
    }

    /**
     * mLastCaptionIndex is the caption drawn last. Next goes to index + 1, previous to index - 2,
     * and at index 1 or below previous goes to the start of that same caption. Example: at index 5
     * previous seeks to caption 3 and next to caption 6. updateCaption then reloads the index from
     * the new position.
     */
    protected void movePositionByCaption(boolean flag) { 
        if (flag)
            mLastCaptionIndex += 1;
        else if (mLastCaptionIndex > 1)
            mLastCaptionIndex -= 2;

        onSeekByCaption(mLastCaptionIndex);
        updateCaption(true);

        if (mbAutoSync && mLastCaptionIndex >= 0)
            mlv.setSelectionFromTop(mLastCaptionIndex, 20);
    }

    /**
     * Seeks to a caption's start and clears A-B repeat when that start lies outside the range.
     */
    protected void onSeekByCaption(int position) {  
        if (mSmi != null) {
            CaptionItem caption = mSmi.getCaptionByIndex(position);
            if (caption != null) {
                seek((int) caption.mSync);
                setProgress();
                if (mABRepeatMode == 2 && 
                    ((int) caption.mSync < mABRepeatStart || (int) caption.mSync > mABRepeatEnd)) {
                    // outside the A-B range, reset A-B repeat
                    updateABRepeat(0);
                }
            }
        }
    }
 
    /**
     * Touches are ignored while the activity is pausing or not yet resumed.
     */
    boolean canHandleEvent() {  
        if (mActivityPausing) { 
            return false;
        }
        return true;
    }
 
    /**
     * Pauses playback, saves the bookmark, and shows the actions for one list caption. Each action
     * closes the popup 100 ms later through message 11. The share action is added only when
     * captions exist. Dismissing the popup resumes playback unless dictionary or share turned that
     * off.
     */
    protected void showQuickActionBar(View v, final int position) {
        mbRestartPlay = true;
        mdoPrePaused = true;
        mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if (mWasPlayingWhenPrePaused)
            doPauseResume();
        
        // record bookmark
        mPositionWhenPaused = mVideoView.getCurrentPosition();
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
        if (mSmiExist)
            mQuickAction.addActionItem(shareCaptionAction);
        mQuickAction.addActionItem(bookmarkAction);
        mQuickAction.addActionItem(dictionaryAction); 
        mQuickAction.setAnimStyle(4);

        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mbRestartPlay && mWasPlayingWhenPrePaused) {                	
                    doPlay();
                    mWasPlayingWhenPrePaused = false;
                    mdoPrePaused = false;
                }
            } 
        });
        mQuickAction.show();
    }

    /**
     * Dismissing a popup whose window is already gone throws IllegalArgumentException, which is
     * ignored.
     */
    private void closeQuickActionBar() {
        try {
            if (mQuickAction != null)
                mQuickAction.dismiss();
            if (mQuickActionMenu != null)
                mQuickActionMenu.dismiss();
        } catch (IllegalArgumentException ex) {
        }
    }
 
    /**
     * Loads the saved brightness before the mode, so setBrightnessMode can apply it.
     */
    private void readLastBrightness() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean auto_brightness = sp.getBoolean("auto_brightness", false);
        mbrightness = sp.getInt("brightness", 100); 
        setBrightnessMode(auto_brightness);
    }

    /**
     * Slides the brightness panel in, closing the volume panel first. Message 9 hides it after 4
     * seconds.
     */
    private void showBrightnessPanel() {
        hideVolumePanel();
        if (!mShowingBright) { 
            Animation anim;
            mShowingBright = true;
            anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left); 
            brightnessControl.setProgress(mbrightness);
            brightnessPanel.setVisibility(View.VISIBLE);
            brightnessPanel.startAnimation(anim); 
          
            // reset timeout message
            Message msg = mHandler.obtainMessage(9);
            mHandler.removeMessages(9);
            mHandler.sendMessageDelayed(msg, 4000L); 
        }
    }

    private boolean mbAutoBrightness = false;

    
    
    private boolean mShowingVolume = false;
    
    private AudioManager mAudioManager = null;
    
    /**
     * Sets the window brightness from a percentage clamped to 10..100, so the screen is never
     * fully dark. Example: 5 becomes 10, applied as 0.1. Keeps the screen on and turns the key
     * backlight off, through reflection below API 8. Every change restarts the 4 second hide
     * timer.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void setBrightness(int value) {
    	if( value < 10 )
    		value = 10;
    	else if( value > 100 )
    		value = 100;
    	
    	mbrightness = value;
    	
    	WindowManager.LayoutParams winParams = getWindow().getAttributes();
    	winParams.screenBrightness = value / 100.0f;
		winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if( Build.VERSION.SDK_INT < 8) {
			try {
				Field buttonBrightness = winParams.getClass().getField("buttonBrightness");
				buttonBrightness.set(winParams, 0.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			winParams.buttonBrightness = 0.0f;
		}
		getWindow().setAttributes(winParams);
		
		// hide after sec
		Message msg = mHandler.obtainMessage(9); 
        mHandler.removeMessages(9);
        mHandler.sendMessageDelayed(msg, 4000L);
    }
    /**
     * Saves the slider value as the brightness and slides the panel out.
     */
    private void hideBrightnessPanel() {
    	if( mShowingBright ) {
    		mShowingBright = false;
    		mbrightness = brightnessControl.getProgress();
    		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("brightness", mbrightness).commit();
	        final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	        brightnessPanel.startAnimation(animation);
	        brightnessPanel.setVisibility(View.GONE);
			mHandler.removeMessages(9);
    	}
    }
    /**
     * true applies mbrightness to the window; false sets screenBrightness to -1, which gives
     * brightness back to the system setting. Only a change of mode does anything, and it is saved
     * to preferences.
     */
    private void setBrightnessMode(boolean bOn) {
    	if( mbAutoBrightness != bOn ) {
	    	mbAutoBrightness = bOn;
	    	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_brightness", mbAutoBrightness).commit();
	    	brightnessAuto.setChecked(bOn);
	    	if( bOn ) {
	    		setBrightness(mbrightness);
	    	}
	    	else {
	    		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		        lp.screenBrightness = -1f;
	            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	            getWindow().setAttributes(lp);
	    		// hide after sec
	    		Message msg = mHandler.obtainMessage(9); 
	            mHandler.removeMessages(9);
	            mHandler.sendMessageDelayed(msg, 4000L);
	    	}
    	}
    }
    
    /**
     * Reads the music stream volume and its maximum, which becomes the slider's range.
     */
    private void readLastVolume() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		if( volumeControl != null && mAudioManager!= null ) {
			mVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeControl.setMax(mVolumeMax);
		}
		if( mVolumeTitle != null ) {
			final String formatter = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(formatter, mVolume));
		}
    }
    
    /**
     * Lists one row per parsed caption, with position as both item and id. Rows whose start falls
     * in the A-B range (A included, B excluded) show the marker, and the row of the caption drawn
     * last is yellow.
     */
    private class CaptionListAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	private Context mContext;
    	
    	public CaptionListAdapter(Context context) {
    		mContext = context;
    		mInflater = LayoutInflater.from(context);
    	}
    	
		public int getCount() {
			return (mSmi!=null)?mSmi.getCount():0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if( convertView == null ) {
			    convertView = mInflater.inflate(R.layout.list_captionitem, null);
			    holder = new ViewHolder();
			    holder.text = (TextView)convertView.findViewById(R.id.text);
			    holder.indicator = (ImageView)convertView.findViewById(R.id.image_indicator);
			    convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			if( mSmi != null ) {
				CaptionItem caption = mSmi.getCaptionByIndex(position);
				if( caption != null ) {
					holder.text.setText(Html.fromHtml(caption.mCaption));
					
					if( mABRepeatMode == 2 ){
						if( caption.mSync >= mABRepeatStart && caption.mSync < mABRepeatEnd ) {
							holder.indicator.setVisibility(View.VISIBLE);
						}
						else {
							holder.indicator.setVisibility(View.INVISIBLE);
						}
					}
					else {
						holder.indicator.setVisibility(View.INVISIBLE);
					}
					
					holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
					
					if( mLastCaptionIndex == position ) {
						holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
					}
				}
			}
			
			return convertView;
		}
    }
    
    /**
     * Holds a row's views so a reused row skips the lookups.
     */
    private class ViewHolder {
		TextView text;
		ImageView indicator;
	}
    
    /**
     * Steps the volume by one for a volume key, swapping the keys when reverse volume is on,
     * clamped to 0..max. Example: with a maximum of 15, up at 15 stays at 15.
     */
    private void controlVolume(boolean bUp) {
    	if( mbReverseVolume ) {
    		bUp = !(bUp);
    	}
    	if( bUp ) {
    		mVolume++;
    	}
    	else {
    		mVolume--;
    	}
    	
    	if( mVolume < 0 )
    		mVolume = 0;
    	else if( mVolume > mVolumeMax )
    		mVolume = mVolumeMax;
    	
    	showVolumePanel();
    	setVolume(mVolume);
    	volumeControl.setProgress(mVolume);
    }
    
    /**
     * Sets the music stream volume with no system UI (flags 0) and restarts the 3 second hide
     * timer.
     */
    private void setVolume(int value) {
    	mVolume = value;
		if( mVolumeTitle != null ) {
			final String formatter = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(formatter, mVolume));
		}
		if( mAudioManager!= null ) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
		}
		
		// hide after sec
		Message msg = mHandler.obtainMessage(10); 
        mHandler.removeMessages(10);
        mHandler.sendMessageDelayed(msg, 3000L);
    }
    
    /**
     * Slides the volume panel in, closing the brightness panel first. Message 10 hides it after 3
     * seconds.
     */
    private void showVolumePanel() {
		hideBrightnessPanel();
		if( mShowingVolume == false ) {
			mShowingVolume = true;
	        final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
	        volumeControl.setProgress(mVolume);
	        volumePanel.setVisibility(View.VISIBLE);
	        volumePanel.startAnimation(animation);
	        
			// hide after sec
			Message msg = mHandler.obtainMessage(10); 
	        mHandler.removeMessages(10);
	        mHandler.sendMessageDelayed(msg, 3000);
		}
	}
    
    private void hideVolumePanel() {
		if(mShowingVolume) {
			mShowingVolume = false;
	        final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	        volumePanel.startAnimation(animation);
	        volumePanel.setVisibility(View.GONE);
	        mHandler.removeMessages(10);
		}
	}
    
    /**
     * Saves the list auto-scroll setting when it changes.
     */
    protected void setAutoSync(boolean isChecked) {
    	if( mbAutoSync != isChecked ) {
	    	mbAutoSync = isChecked;
	    	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_sync", mbAutoSync).commit();
    	}
	}
    
    /**
     * Charging gets the charge icon, discharging, not charging and full get the normal icon, and
     * any other status gets the unknown icon.
     */
    private final int getIcon(int status, int level) {
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            return R.drawable.stat_sys_battery_charge;
        } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
                   || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                   || status == BatteryManager.BATTERY_STATUS_FULL) {
        	return R.drawable.stat_sys_battery;
        } else {
            return R.drawable.stat_sys_battery_unknown;
        }
    }
 
    
    /**
     * Tracks the formatting tags still open across caption pieces, so each piece drawn separately
     * can be prefixed with them.
     */
    private class TagProcess {
    	ArrayList<String> mTagList = new ArrayList<String>();
    	public void init() {
    		mTagList.clear();
    	}
    	/**
    	 * Scans the text for tags. A "/" inside a tag, before an earlier "/" in it, marks the tag
    	 * as closing, and the "/" itself is not kept. Opening tags are stored with their
    	 * attributes and ">". A closing tag removes the newest stored tag that starts with its
    	 * name. Example: "<b>Hi" stores "<b>"; then "there</b>" builds "<b", matches "<B>"
    	 * case-insensitively and removes it. "<br/>" is also read as a closing tag.
    	 */
    	public void addCaption(String cap) {
    		if( cap == null || cap.length() < 1 )
    			return;
    		
    		boolean		isTag = false;
    		StringBuilder tag = new StringBuilder();
    		
    		boolean isEndStart = false;
    		boolean isEnd = false;
    		
    		int count = cap.length();
    		for( int i=0; i<count;i++ ) {
    			char c = cap.charAt(i);
    			if( c == '<' ) {
    				tag.setLength(0);
    				tag.append(c);
    				isTag = true;
    				isEndStart = true;
    				isEnd = false;
    			}
    			else if( c == '>' ) {
    				isTag = false;
    				isEndStart = false;
    				
    				if( isEnd ) {
    					// remove a last tag
    					String thisTag = tag.toString();
    					thisTag = thisTag.toUpperCase();
    					for( int j=mTagList.size()-1; j>=0; j-- ) {
    						String lastTag = mTagList.get(j);
    						lastTag = lastTag.toUpperCase();
    						if( lastTag.startsWith(thisTag) ) {
    							mTagList.remove(j);
    							break;
    						}
    					}
    				}
    				else {
    					// Opening tag: the stored text keeps '<' and '>' and its attributes but
    					// never a '/', which is dropped below. "<br/>" is therefore stored as
    					// "<br>" and stays open until a "</br>" closes it.
    					tag.append(c);
    					mTagList.add(tag.toString());
    				}
    			}
    			else if( c == '/' ) {
    				if( isTag )
    					if( isEndStart )    {
    						isEndStart = false;
    						isEnd = true;
    					}
    			}
    			else {
    				if( isTag == true )
    					tag.append(c);
    			}
    		}
    	}
    	/**
    	 * Joins the open tags in the order they were opened. Example: after "<b>" and "<font
    	 * color=red>" it returns "<b><font color=red>".
    	 */
    	public String getFrontTag() {
    		StringBuilder ret = new StringBuilder();
    		int size = mTagList.size();
    		for( int j=0; j<size; j++ ) {
    			ret.append(mTagList.get(j));
    		}
    		return ret.toString();
    	}
    	public String toString() {
    		return getFrontTag();
    	}
    }
    
    /**
     * Pauses playback and opens the caption file picker; its result comes back as request 5.
     */
    private void showCaptionFileDialog() {
    	mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if( mWasPlayingWhenPrePaused ) {
			doPauseResume();
		}
		
		Intent i = new Intent(this, FileList.class);
		startActivityForResult(i, 5);
    }
    
    /**
     * Passes the caption class names to the settings screen, or null when there is no caption
     * manager.
     */
    private void launchSettings() {
    	Bundle bundle = new Bundle();
    	
    	String[] classes = null;
    		
    	Intent intent = new Intent(this, EditPreferences.class);
    	
		if( mSmi != null ) {
			classes = mSmi.getClasses();
		}
		bundle.putStringArray("caption_lang", classes);
		
		intent.putExtras(bundle);
		startActivity(intent);
    }
    
    /**
     * With captions, a dialog offers to share the movie, the caption file or the caption text, by
     * item index 0, 1 and others. Without captions the movie is shared at once.
     */
    private void share() {
    	if( mSmiExist ) {
    		new AlertDialog.Builder(MovieView.this)
    		.setIcon(R.drawable.ic_dialog_menu_generic)
    		.setTitle(R.string.share)
    		.setItems(R.array.share_items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				if (whichButton == 0) {
    					shareMovie();
	            	}
    				else if( whichButton == 1 ) {
    					shareCaptionFile();
    				}
                    else {
                    	shareCaption();
                    }
             		dialog.dismiss();
               } }).show();
    	}
    	else {
	       	// share a movie.
    		shareMovie();
    	}
    }
    /**
     * Shares the text of the current caption class once parsing is done, otherwise shows a toast.
     */
    private void shareCaption() {
    	
    	if( mSmiDecodeEnd == false ) {
    		Toast.makeText(this, R.string.caption_decoding, Toast.LENGTH_LONG).show();
    	}
    	else {
	    	// share.
	    	Utils.launchSendFile(this, getString(R.string.caption_share), mMovieTitle, mSmi.getCaptionList(mSmi.getClassIndex()), null);
    	}
    }
    
    private void shareCaptionFile() {
    	if( mSmi != null  ) {
    		String captionfile = mSmi.getCaptionFile();
    		if( captionfile != null ) {
    			if( captionfile.toLowerCase().startsWith("vnd.youtube") || captionfile.toLowerCase().startsWith("http://") ) {
    				Toast.makeText(this, R.string.msg_error_cannotshare, Toast.LENGTH_LONG).show();
    			}
    			else {
					final File	fileIn = new File(captionfile);
					final Uri	u = Uri.fromFile(fileIn);
					Utils.launchSendFile(this, getString(R.string.caption_share), mMovieTitle, null, u);
    			}
    		}
    	}
    }

    /**
     * A local file is shared as a file URI, a YouTube video as a watch URL built from its id, and
     * any other stream as its URI text.
     */
    private void shareMovie() {
    	if( mFilePath != null ) {
	    	// share a movie.
	    	final File		fileIn = new File(mFilePath);
	    	final Uri u    = Uri.fromFile(fileIn);
	    	Utils.launchSendFile(this, getString(R.string.share_video), mMovieTitle, null, u);
    	}
    	else if( mIsYouTube == true ) {
    		String videoID = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
    		if( videoID != null ) {
    			String youtubeURL = "http://www.youtube.com/watch?v=" + videoID.trim();
    			Utils.launchSendFile(this, getString(R.string.share_video), mMovieTitle, youtubeURL, null);
    		}
    	}
    	else {
    		Utils.launchSendFile(this, getString(R.string.share_video), mMovieTitle, mUri.toString(), null);
    	}
    }
    
    /**
     * Sets the hardware key backlight to -1, the default, when on, or to 0 when off. Below API 8
     * the field is set through reflection and errors are printed and ignored.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void setButtonBacklight(boolean onOff) {
    	Window win = getWindow();
    	WindowManager.LayoutParams winParams = win.getAttributes();
		float value = (onOff)?-1:0;
		if( Build.VERSION.SDK_INT < 8 ) {
			try {
				Field buttonBrightness = winParams.getClass().getField("buttonBrightness");
				if ( buttonBrightness != null ) {
					buttonBrightness.set(winParams, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			winParams.buttonBrightness = value;
		}
		win.setAttributes(winParams);
    }
    
	/**
	 * Resolves a YouTube URL into playable streams on a background thread, and chooses or offers a
	 * stream on the UI thread.
	 */
	public class YouTubeChangeUrlThread extends AsyncTask<String, Void, DownloadUrlParser.YouTubePlayInfo> {
		
		private DecodeSignature mDs;
		
		private Activity mContext;
		
		public YouTubeChangeUrlThread(Activity context) {
			mContext = context;
			
			mDs = new DecodeSignature(mContext);
		}
	    /**
	     * One stream plays at once and is saved as the last choice. With several streams and a
	     * saved resolution, the first stream at or below it in list order is chosen, 3D or not as
	     * last time. Example: resolutions 300, 200, 100 with 200 saved choose index 1. When none
	     * is chosen, a dialog lists them, and cancelling closes the player. A null result tries
	     * the YouTube app and otherwise shows an error that closes the player.
	     */
	    protected void onPostExecute(DownloadUrlParser.YouTubePlayInfo result) {

	    	if( result != null ) {
	    		
	    		int count = result.urlList.size();
	    		if( count == 1 ) {
	    			playYouTube(result.title, result.urlList.get(0), true);
	    		}
	    		else if( count > 1 ) {
	    			DownloadUrlParser.YouTubePlayUrl urlInfo;
	    			int selectedIndex = -1;
	    			int selected3DIndex = -1;
	    			String[] items = new String[count];
					for( int i=0; i<count; i++ ) {
						urlInfo = result.urlList.get(i);
						items[i] = urlInfo.resolution;
						
						if( mUseLastYouTube == true && mLastYouTubeResolution > 0 ) {
		    				if( selectedIndex == -1 && urlInfo.widthXheight <= mLastYouTubeResolution && urlInfo.b3D == false )
		    					selectedIndex = i;
		    				if( selected3DIndex == -1 && urlInfo.widthXheight <= mLastYouTubeResolution && urlInfo.b3D == true )
		    					selected3DIndex = i;
		    			}
					}
					
		    		// An automatic choice is not saved again, since playYouTube gets false.
		    		if( mUseLastYouTube == true && mLastYouTubeResolution > 0 ) {
		    			if( mUseLastYouTube3D == true && selected3DIndex != -1 )
		    				selectedIndex = selected3DIndex;
		    			
		    			if( selectedIndex != -1 ) {
		    				playYouTube(result.title, result.urlList.get(selectedIndex), false);
		    			}
		    		}
		    		
		    		if( mUseLastYouTube == false || mLastYouTubeResolution == 0 || selectedIndex == -1 ) {
			    		// Dialogs are shown only while the activity is not finishing.
			    		if( isFinishing() == false ) {
				    		LayoutInflater inflater = LayoutInflater.from(MovieView.this);
				    		View notShowAgainLayout = inflater.inflate(R.layout.notshowagain, null);
				    		final CheckBox dontShowAgain = (CheckBox)notShowAgainLayout.findViewById(R.id.skip);
							new AlertDialog.Builder(MovieView.this)
								.setTitle(result.title)
								.setView(notShowAgainLayout)
					    		.setItems(items, new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int which) {
					    				// Checking the box turns on automatic choice for later
					    				// sessions, and the chosen stream is saved as the last
					    				// one.
					    				if( dontShowAgain.isChecked() )
		    								setUseLastYouTube(true);
					    				
					    				playYouTube(result.title, result.urlList.get(which), true);
					    			}
					    		})
					    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								})
					    		.show();
			    		}
		    		}
	    		}
	    	}
	    	else {
	    		boolean bLaunch = false;
	    		
	    		String videoID = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
	    		if( videoID != null ) {
		    		// not found a url, try to launch youtube app.
	    			try {
		    			Uri uri = Uri.parse(new StringBuilder("vnd.youtube:").append(videoID).toString());
		    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                intent.setPackage("com.google.android.youtube");
		    			startActivity(intent);
		    			// After the YouTube app takes over the video, this player closes.
		    			bLaunch = true;
		    			finish();
	    			}
	    			catch( ActivityNotFoundException e) {
	    				Log.d("SoulMovieView", e.getMessage());
					}
	    		}
	    		
	    		if( bLaunch == false ) {
	    			if( isFinishing() == false ) {
						new AlertDialog.Builder(MovieView.this)
	    				.setTitle(R.string.VideoView_error_title)
	    				.setMessage(R.string.VideoView_error_text_invalid_progressive_playback)
	    				.setPositiveButton(android.R.string.ok,
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    								finish();
	    							}
	    						})
	    						.setCancelable(false)
	    						.show();
	    			}
	    		}
	    	}
	    }
		@Override
		protected DownloadUrlParser.YouTubePlayInfo doInBackground(String... urls) {
			DownloadUrlParser.YouTubePlayInfo result = null;
			try {
				// Only urls[0] is used. Any listed exception yields null, and onPostExecute
				// handles null through the fallback path.
				result = DownloadUrlParser.ParseDownloadURL(urls[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Serves every message code the player sends: 1 hide the controls, 2 progress, 3 caption,
	 * 4 hide the sync info, 5 play from the saved position, 6 captions parsed, 7 A-B repeat check,
	 * 8 clock, 9 and 10 hide the brightness and volume panels, 11 close the popups, 12 play the
	 * YouTube stream. Progress and caption updates repeat while they are needed; removing the
	 * pending one first keeps a single chain of each.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handled on the UI thread; each code calls the matching helper.
			switch (msg.what) {
			case 1:
				hide();
				break;
			case 2:
				int pos = setProgress();
				if (!mDragging && (mShowing || mbShowList)) {
					removeMessages(2);
					// Aligns the next refresh to the next whole second of playback. Example: at
					// 12345 ms the delay is 1000 - 345 = 655 ms. The loop ends when the controls
					// and list are both hidden, or while dragging.
					sendEmptyMessageDelayed(2, 1000 - (pos % 1000));
				}
				break;
			case 3:
				updateCaption(false);
				if (mSmiExist && (mShowCaption || mbShowList)) {
					removeMessages(3);
					// Captions are checked every 150 ms while captions or the list are on screen.
					sendEmptyMessageDelayed(3, 150);
				}
				break;
			case 4:
				updateInfo(0);
				break;
			case 5:
				playLastByMessage();
				break;
			case 6:
				captionParseEnd();
				break;
			case 7:
				checkABRepeat();
				break;
			case 8:
				refreshTimeAndDateDisplay();
				break;
			case 9:
				hideBrightnessPanel();
				break;
			case 10:
				hideVolumePanel();
				break;
			case 11:
				closeQuickActionBar();
				break;
			case 12:
				startPlayYouTube();
				break;
			}
		}
	};

	/** Hides the loading indicator once the video plays, checking again until then. */
	private Runnable mPlayingChecker = new Runnable() {
		@Override
		public void run() {
			// Checks again every 250 ms until playing. stop(true) and onError remove this runnable
			// with all other callbacks, which is why onResume posts it again.
			if (mVideoView.isPlaying()) {
				mProgressView.setVisibility(View.GONE);
			} else {
				mHandler.postDelayed(mPlayingChecker, 250);
			}
		}
	};

	/**
	 * The video area: a tap shows or hides the controls, a long press does the long-click action,
	 * and a move past the touch slop starts a drag (1 vertical on the right half, 2 vertical on the
	 * left half, 3 horizontal). While touch is locked only taps and long presses count.
	 */
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While pausing, the event is passed on unconsumed.
			if (!canHandleEvent())
				return false;
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			switch (event.getAction()) {
			// Records the down point that every later offset is measured from, and starts the
			// long-press timer.
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				mIsVerticalDrag = 0;
				postCheckForLongClick(0);
				break;
			case MotionEvent.ACTION_MOVE:
				// Under touch lock or after a long press, moves are ignored.
				if (mTouchLockStatus || mHasPerformedLongPress)
					break;
				int dx = (int) (mLastMotionX - x);
				int dy = (int) (mLastMotionY - y);
				// The drag kind is fixed once, on the first move past the system slop, and that
				// move also cancels the long press. A mostly vertical move starting right of the
				// middle is drag 1, left of it drag 2, and a mostly horizontal move is drag 3.
				if (mIsVerticalDrag == 0) {
					if (Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop)
						break;
					removeLongPressCallback();
					if (Math.abs(dy) > Math.abs(dx))
						vDragStart(mLastMotionX > v.getWidth() / 2 ? 1 : 2);
					else
						vDragStart(3);
				}
				// The arguments are the signed offsets, positive toward the left and up, followed
				// by their sizes, matching vDragging's parameters.
				vDragging(dx, dy, Math.abs(dx), Math.abs(dy));
				break;
			case MotionEvent.ACTION_UP:
				removeLongPressCallback();
				// A release with no drag and no long press counts as a tap.
				if (mIsVerticalDrag != 0)
					vDragEnd(true, x, y);
				else if (!mHasPerformedLongPress)
					onoffControlBar();
				break;
			case MotionEvent.ACTION_CANCEL:
				removeLongPressCallback();
				// A cancelled gesture ends the drag without a previous/next or sync action.
				vDragEnd(false, x, y);
				break;
			}
			// Every event is consumed, so the view gets the whole gesture.
			return true;
		}
	};

	/** A long press on fast-forward or rewind skips three skip steps when use_long_skip is on. */
	private void doLongSkip(boolean bForward) {
		// Moves three skips at once. Example: a 20 second skip moves 60000 ms.
		int pos = mVideoView.getCurrentPosition();
		if (bForward)
			pos += 3 * mSkipTime * 1000;
		else
			pos -= 3 * mSkipTime * 1000;
		seek(pos);
		setProgress();
		updateCaption(true);
		show(mShowTime * 1000);
	}

	private View.OnLongClickListener mFfwdLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Returning false when long skip is off lets the press act as a normal click.
			if (!mbUseLongClick)
				return false;
			doLongSkip(true);
			return true;
		}
	};
	private View.OnLongClickListener mRewLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (!mbUseLongClick)
				return false;
			doLongSkip(false);
			return true;
		}
	};
	private View.OnClickListener mAspectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// original, full screen, 4:3, 16:9, 32:9 side by side, then round again
			mAspectMode = (mAspectMode + 1) % 5;
			updateAspect();
			show(mShowTime * 1000);
		}
	};
	private View.OnClickListener mCaptionOnOffListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changeCaptionButton(true);
			show(mShowTime * 1000);
		}
	};
	private View.OnClickListener mPlusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doUpdateCaptionSync(true);
		}
	};
	private View.OnClickListener mMinusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doUpdateCaptionSync(false);
		}
	};
	/** The seek bars run 0..1000 over the duration. */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			doSeekStart(true);
		}
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Converts per mille to milliseconds. Example: progress 250 of a 120000 ms video gives
			// 30000. Only user moves seek, so setProgress's updates do not loop back.
			if (fromuser)
				doSeekChanged(mDuration * progress / 1000L);
		}
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			doSeekEnd(true);
		}
	};
	private SeekBar.OnSeekBarChangeListener mSeekbarBrightListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Only user moves change brightness; setProgress calls from drags and panels report
			// fromuser false.
			if (fromuser)
				setBrightness(progress);
		}
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	};
	private SeekBar.OnSeekBarChangeListener mSeekbarVolumeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Only user moves change volume; setProgress calls from drags and keys report fromuser
			// false.
			if (fromuser)
				setVolume(progress);
		}
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	};
	private CompoundButton.OnCheckedChangeListener mAutoSyncListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saves the list auto-scroll choice; onResume sets the box from the saved value.
			setAutoSync(isChecked);
		}
	};
	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switches between the player's brightness and the system brightness.
			setBrightnessMode(isChecked);
		}
	};
}
