package com.tellevel.soulmoviepro;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	private boolean mStartPlay							= false;

	private VideoViewEx mVideoView;
	private TextView    mCaption,
					    mCaption2, 
					    mCaptionOut,
					    mCaption2Out;
    private ListView    mlv;
	private Uri         mUri, 
					    mYouTobeUrl;
	private boolean     mFinishOnCompletion,
					    mIsStreaming,
					    mPlayingWhenLocked					= false,
					    mbForRightHands						= false,
					    mbReverseVolume						= false,
	                    mbUseLongClick						= false,
	                    mTouchLockStatus					= false;

	private int         mTouchSlop, 
	                    mTouchSlopVDrag, 
	                    mTouchSlopVLDrag, 
	                    mTouchSlopHDrag;
	
	private float       mCaptionSize 						= 14;
	private long        mCaptionColor						= 0xFFFFFFFF;

	private int         mCheckLoacal			 			= 0 ,
	                    mCaptionPos 						= 0 ,
	                    mCaptionAbove 						= -1;
    
	private String 	    mDefaultCaptionColor 				= "FFFFFFFF";
	private String      mLastPlayFile 						= null;

	private Thread 		mSmiThread;
    private CaptionListAdapter mListAdapter;

	private boolean     mbAutoPause							= false,
						mbSeekOnDragging					= false;
	
	private int         mbAspectMode 						= 0;
	private String  	DATA								= null;
	String				TITLE								= null;
	
	private long        mStartPos							= 0;
	private int         mScreenwidth, 
						mScreenheight 						= 0;

	private   CaptionManager    mSmi;
    private AnimatedImageView mBatteryView;
	private TextView    mBatteryValue;
    
    private ILicense	mArm								= null;
    private boolean		mIsYouTube							= false;

	public boolean mUseLastYouTube;

	class SmiParseThread implements Runnable {
	    private String mCaptionFile;

	    public SmiParseThread(String caption_filename) {
	        mCaptionFile = caption_filename;
	    }
	    
	    public void run() {
	        // This is a very slow operation that we don't want to block the GUI on...

	        if (mSmi != null) {
	            // Runs on the worker thread, so mSmiExist is written off the UI thread; the
	            // handler messages below carry the result back to the UI.
	            mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile) > 0);

	            if (mSmiExist) {
	            	// caption loading
	            	mHandler.sendEmptyMessage(3);
	                // parse smi
	                if (mSmi.parse(mCheckLoacal) <= 0)
	                	mSmiExist = false;
	            }
	        }
	        
	        // caption loaded
	        mHandler.sendEmptyMessage(6);
	    }
	}

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action) && mBatteryView != null)
            {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // convert to percent
                level = level * 100 / scale;
                int status = intent.getIntExtra("status", 1);
                mBatteryView.setImageResource(getIcon(status, level));
                mBatteryView.setImageLevel(level);
                mBatteryValue.setText(Integer.toString(level));
            }
        }
    };

	private void startWorker(String dirPath) {
        // Don't start it if we already have one running
        if (mSmiThread == null) {
            SmiParseThread st = new SmiParseThread(dirPath);
            mSmiThread = new Thread(st);
            // change relative thread priority
            int crrrentPriority = mSmiThread.getPriority()+1;
            if (crrrentPriority > 10)
            	crrrentPriority = 10;
            mSmiThread.setPriority(crrrentPriority);
            mSmiThread.start();
        }
    }
	
	private void abortWorker() {
        if (mSmiThread != null) {
            try {
                // Wait for it to finish.
            	mSmiThread.join();
            } catch (InterruptedException e) {
                Log.e("SoulMovieView", "join interrupted");
            }
            
            // Cleared even when join was interrupted, so the next startWorker can start a new
            // thread while the old one may still be running.
            mSmiThread = null;
        }
    }

    private void setCaptionFile(String dirPath)
    {
		if (dirPath != null)
		{	
			// Drops a pending "caption loading" message from the previous worker before the
			// caption state is reset.
			mHandler.removeMessages(3);
			if (mlv != null)
			{
				mlv.setEnabled(false);
				mlv.setAdapter(null);
			}
			// The old worker must finish before mSmi is cleared, because the worker reads and
			// parses into the same mSmi.
			abortWorker();
			clearCaption();
			if (mSmi != null)
				mSmi.clear();
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
			startWorker(dirPath);
		}
    }

	private void changeYouTubeUrl(String url)
	{
		if (url != null)
		{
			// A pending "caption loading" message is dropped before the new URL lookup starts.
			mHandler.removeMessages(3);
			abortYoutubeWorker();
			startYoutubeWorker(url);
		}
	}

	private void startYoutubeWorker(String url) {	
		YouTubeChangeUrlThread st = new YouTubeChangeUrlThread(MovieView.this);
		st.execute(url);
    }
	private void abortYoutubeWorker() {	
    }

	protected void setUseLastYouTube(boolean useLastYouTube)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MovieView.this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		mUseLastYouTube = useLastYouTube;
		prefsEditor.putBoolean("key_youtube_use_last", mUseLastYouTube);
		prefsEditor.commit();
	}

	protected void playYouTube(String title, DownloadUrlParser.YouTubePlayUrl result, boolean bSave)
	{
		if (title != null)
		{
			TITLE = title;
			setMovieTitle(TITLE);
		}
		
		// The resolved stream URL takes priority over mUri when playback starts in
		// startPlayYouTube.
		mYouTobeUrl = Uri.parse(result.url);
		// change youtube url
		mHandler.sendEmptyMessage(12);
		// When bSave is true, the chosen resolution and 3D flag are stored for later sessions.
		if (bSave)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MovieView.this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
    		prefsEditor.putInt("key_youtube_last_resolution", result.widthXheight);
    		prefsEditor.putBoolean("key_youtube_last_3d", result.b3D);
    		prefsEditor.commit();
		}
	}
	
	private void startPlayYouTube()
	{
	    // Don't play music
	    Intent i = new Intent("com.android.music.musicservicecommand");
	    i.putExtra("command", "pause");
	    sendBroadcast(i);

        if (mYouTobeUrl != null)
        	mVideoView.setVideoURI(mYouTobeUrl);
        else
        	mVideoView.setVideoURI(mUri);

        mVideoView.requestFocus();
        
        // The seek happens before start so playback begins at the saved position; mStartPos is
        // then reset so later starts begin from zero.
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
    	mStartPlay = true;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        Window w = getWindow();
        // requestFeature must be called before setContentView, which comes later in this method.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        setFullscreen(true);
        // Defaults to true, so the activity finishes when playback completes unless the caller
        // passes false.
        mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        mUri = intent.getData();
        if (mUri == null) {
            finish();
            return;
        }
        
        mStartPos = intent.getLongExtra("startpos", 0);

        setContentView(R.layout.movie_view);

        DATA = null;
	    TITLE = intent.getStringExtra(Intent.EXTRA_TITLE);

	    String scheme = mUri.getScheme();
	    if (scheme != null && scheme.compareToIgnoreCase("file") == 0)
	    {
    		// For file URIs the path and title come straight from the URI; the media-store lookup
    		// below only replaces mUri.
    		DATA = mUri.getPath();
    		TITLE = mUri.getLastPathSegment();
    		
    		// Update mUri in case we have a better path.
    		Uri uri = Uri.parse("content://media/external/video/media");
    		String[] colums = { MediaStore.Video.Media._ID };
    		String where;
    		
    		String[] wherearg;
    		// Without a /mnt prefix, also match the /mnt-prefixed path.
    		if (DATA.startsWith("/mnt")) {
    			where = MediaStore.Video.Media.DATA+" = ?";
    			wherearg = new String[]{DATA};
    		} else {
    			where = MediaStore.Video.Media.DATA+" = ?"+ "  OR " +
    					MediaStore.Video.Media.DATA+" = ?";
    			wherearg = new String[]{DATA, "/mnt"+DATA};
    		}

    		Cursor cur = null;
    		try {
    			cur = getContentResolver().query(
    					uri, colums, where, wherearg, null);
    			// Only the first matching row is used. When nothing matches, mUri stays the
    			// original file URI.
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
            String[] column = { MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.TITLE };
            Cursor c = null;
    		try {
                c = getContentResolver().query(mUri, column, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    // Every row overwrites DATA and TITLE, so the last row's values are the ones
                    // kept.
                    do {
                    	DATA = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    	TITLE = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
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
	    // Only http and rtsp URIs are inspected as possible YouTube links; vnd.youtube is always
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
	    // mArm was just assigned with new, so this check never fails and the else branch does not
	    // run.
	    if (mArm != null)
	    {
		    if (mArm.init(this))
		    	mArm.checkLicense();
	    }
	    else
	    {
	    	Utils.errorCopyRight(MovieView.this, getString(R.string.error_copyright));
	    }

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor prefsEditor = prefs.edit();

		if (prefs.contains("caption_encode"))
		{
	        try {
	        	mCheckLoacal = Integer.parseInt(prefs.getString("caption_encode", "0"));
	        } catch (NumberFormatException e) {
	                // A missing or unparsable encoding preference gives mCheckLoacal 1 in this
	                // session, although "0" is the value written back.
	                mCheckLoacal = 1;
	        }
		}
		else
		{
            mCheckLoacal = 1;
        	prefsEditor.putString("caption_encode", "0");
		}
        if (TITLE == null && ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)))
        {
	    	TITLE = mUri.getLastPathSegment();
        }

        mSmi = new CaptionManager();
        if (mSmi != null)
        {
		    // A local path takes precedence. Without one, http and vnd.youtube URIs are passed
		    // whole as the caption source; rtsp URIs get no captions.
		    if (DATA != null)
		    	setCaptionFile(DATA);
	        else if ("vnd.youtube".equalsIgnoreCase(scheme)
	        		 || "http".equalsIgnoreCase(scheme))
		    {
            	// Get caption from url
	        	setCaptionFile(mUri.toString());
		    }
        }

        initControllerView();
        setMovieTitle(TITLE);

        mIsStreaming = false;

        if ("vnd.youtube".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme))
        {
    		mIsStreaming = true;
        }
	    
    	// mPlayingChecker first runs 300 ms after creation.
    	mHandler.postDelayed(mPlayingChecker, 300);
        
	    // The previous value is read before being overwritten, so mLastPlayFile holds the file
	    // from the previous session. DATA may be null for streams.
	    mLastPlayFile = prefs.getString("lastfile", null);
	    prefsEditor.putString("lastfile", DATA);

		int bAsk = 1;
		if (prefs.contains("ask_resume"))
		{
	        try {
	        	// ask_resume: 1 shows the resume dialog, 2 resumes silently, and any other value
	        	// starts from the beginning.
	        	bAsk = Integer.parseInt(prefs.getString("ask_resume", "1"));
	        } catch (NumberFormatException e) {
	                bAsk = 1;
	        }
		}
		else
        	prefsEditor.putString("ask_resume", "1");
		
	    if (!prefs.contains("caption_show"))
	    	prefsEditor.putBoolean("caption_show", true);
	    if (!prefs.contains("caption_ruby"))
	    	prefsEditor.putBoolean("caption_ruby", true);

        try {
        	mbAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
        } catch (NumberFormatException e) {
        	mbAspectMode = 0;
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

	    setCaptionPanelPos(mCaptionAbove, mCaptionPos);
        
	    if (prefs.contains("right_handler"))
	    	mbForRightHands = prefs.getBoolean("right_handler", false);
	    else
	    {
	    	mbForRightHands = false;
	    	prefsEditor.putBoolean("right_handler", mbForRightHands);
	    }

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

		updateAspect();

		try {
        	mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));
        } catch (NumberFormatException e) {
        	mTouchSlopVDrag = 0;
        }
		if (mTouchSlopVDrag == 0)
    	{
			mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop();
        	// A sensitivity of 0 or an unparsable value falls back to the system touch slop, and
        	// the fallback is saved to preferences. The same rule applies to the two drag settings
        	// below.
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

		mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

		// All default values written above are saved in this single commit; nothing was saved
		// before this point.
		prefsEditor.commit();
		
		// Caption styling runs only when the caption views exist, which is expected after
		// initControllerView.
		if (mCaption != null)
		{
	        try {
	        	mCaptionSize = Float.parseFloat(prefs.getString("caption_size", "20"));
	        } catch (NumberFormatException e) {
	        	// 14 is used when parsing fails; a missing preference gives 20, because that
	        	// default was written above.
	        	mCaptionSize = 14;
	        }
	        mCaption.setTextSize(mCaptionSize);
	        mCaptionOut.setTextSize(mCaptionSize);
	        mCaption2.setTextSize(mCaptionSize);
	        mCaption2Out.setTextSize(mCaptionSize);
			try {
				// Parsed as an unsigned hex ARGB value into a long, then cast to int, so
				// "FFFFFFFF" becomes -1, opaque white.
				mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
			} catch (NumberFormatException e) {
				mCaptionColor = 0xFFFFFFFF;
			}
	        mCaption.setTextColor((int)mCaptionColor);
	        mCaptionOut.setTextColor((int)mCaptionColor);
	        mCaption2.setTextColor((int)mCaptionColor);
	        mCaption2Out.setTextColor((int)mCaptionColor);
		}

        final Integer bookmark = getBookmark();
	    // For YouTube, playback waits for changeYouTubeUrl to resolve a stream; the bookmark only
	    // sets mStartPos.
	    if (mIsYouTube)
	    {
        	if (bookmark != null)
			{
		if (bAsk == 1)
		{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.resume_playing_title);
                builder.setMessage(
                        String.format(getString(R.string.resume_playing_message),
                                Utils.stringForTime(bookmark.intValue())));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the resume dialog closes the player instead of choosing
                        // either option.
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
		else if (bAsk == 2)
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

	        // An explicit startpos extra takes precedence over any saved bookmark and skips the
	        // resume prompt.
	        if (mStartPos > 0)
	        {
	        	seek((int)mStartPos);
		    	mVideoView.start();
		    	mStartPos = 0;
		    	mStartPlay = true;
	        }
			else if (bookmark != null) {
            if (bAsk == 1)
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
                            	int bmark = bookmark;
                                // Resuming backs up 2000 ms so a little already-seen content is
                                // replayed; bookmarks of 2000 ms or less are used unchanged.
                                if (bmark > 2000)
                                	bmark = bmark-2000;
                            	resumePlay(bmark);
                            }
                        });
                builder.setNegativeButton(
                        R.string.resume_playing_restart,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
	        		            mVideoView.start();
						       	mStartPlay = true;
                            }
                        });
                builder.show();
            }
            else if (bAsk == 2)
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

        Display display = getWindowManager().getDefaultDisplay();
        // The screen size is read last. getWidth and getHeight report the current orientation.
        mScreenwidth = display.getWidth();
        mScreenheight = display.getHeight();
    }
}
