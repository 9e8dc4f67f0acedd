package com.tellevel.soulmoviepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class MovieView extends Activity implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private VideoViewEx mVideoView;
    private TextView mCaption;
    
    private boolean mWasPlayingWhenPrePaused = false;
    private boolean mdoPrePaused = false;
    private View volumePanel;
    private TextView mVolumeTitle;
    private SeekBar volumeControl;
    private View brightnessPanel;
    private SeekBar brightnessControl;
    private CheckBox brightnessAuto;
    private boolean mbReverseVolume = false;
    private boolean mbAutoBrightness = false;
    private int mCheckLoacal = 0;
    private int mLastCaptionIndex = -1;
    private boolean mbAutoSync = false;
    private int mABRepeatMode = 0;
    private int mABRepeatStart = -1;
    private int mABRepeatEnd = -1;

    public int mLastYouTubeResolution;
    public boolean mUseLastYouTube;
    public boolean mUseLastYouTube3D;
    private boolean mHasPerformedLongPress;
    
    private String DATA = null;
    String TITLE = null;
    private boolean mIsYouTube = false;
    
    private int mbrightness = 100;
    private int mVolume = 10;
    private int mVolumeMax = 10;
    private boolean mShowingBright;
    private boolean mShowingVolume = false;
    
    private CaptionManager mSmi;
    private Uri mUri;
    private boolean mSmiDecodeEnd;
    private boolean mSmiExist;
    private AudioManager mAudioManager = null;
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void setBrightness(int value) {
    	// The value is clamped to 10..100 so the screen is never set fully dark, e.g. 5 becomes 10
    	// and then 0.10f.
    	if( value < 10 )
    		value = 10;
    	else if( value > 100 )
    		value = 100;
    	
    	mbrightness = value;
    	
    	WindowManager.LayoutParams winParams = getWindow().getAttributes();
    	winParams.screenBrightness = value / 100.0f;
		winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// On SDK levels below 8 the buttonBrightness field is reached by reflection. Any failure
		// is only printed, and the screen brightness is still applied.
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
    private void hideBrightnessPanel() {
    	if( mShowingBright ) {
    		mShowingBright = false;
    		// The slider position is the value that gets saved, so it takes precedence over
    		// mbrightness.
    		mbrightness = brightnessControl.getProgress();
    		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("brightness", mbrightness).commit();
	        final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	        brightnessPanel.startAnimation(animation);
	        brightnessPanel.setVisibility(View.GONE);
			mHandler.removeMessages(9);
    	}
    }
    private void setBrightnessMode(boolean bOn) {
    	// Nothing happens when the mode is unchanged, which avoids a redundant preference write.
    	if( mbAutoBrightness != bOn ) {
	    	mbAutoBrightness = bOn;
	    	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_brightness", mbAutoBrightness).commit();
	    	brightnessAuto.setChecked(bOn);
	    	if( bOn ) {
	    		setBrightness(mbrightness);
	    	}
	    	else {
	    		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		        // A value of -1 returns control to the system brightness while the screen is kept
		        // on.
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
    
    private void readLastVolume() {
		// The manager is fetched here, and setVolume skips the system call while it is still null.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// The slider range follows the stream maximum only once the slider exists. Otherwise
		// mVolumeMax keeps its default of 10.
		if( volumeControl != null && mAudioManager!= null ) {
			mVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeControl.setMax(mVolumeMax);
		}
		if( mVolumeTitle != null ) {
			final String formater = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(formater, mVolume));
		}
    }
    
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
					
					// Mode 2 marks captions whose sync falls in the half-open span [start, end) of
					// the A-B repeat.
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
					
					// The color is reset every time because recycled rows may carry the highlight
					// from another position.
					holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
					
					if( mLastCaptionIndex == position ) {
						holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
					}
				}
			}
			
			return convertView;
		}
    }
    
    private class ViewHolder {
		TextView text;
		ImageView indicator;
	}
    
    private void controlVolume(boolean bUp) {
    	if( mbReverseVolume ) {
    		// With reversed volume keys, up lowers the volume and down raises it.
    		bUp = !(bUp);
    	}
    	if( bUp ) {
    		mVolume++;
    	}
    	else {
    		mVolume--;
    	}
    	
    	// The value is clamped to 0..mVolumeMax before being applied.
    	if( mVolume < 0 )
    		mVolume = 0;
    	else if( mVolume > mVolumeMax )
    		mVolume = mVolumeMax;
    	
    	// The panel is shown before the volume is set, so the 3-second hide timer starts or
    	// restarts with the change.
    	showVolumePanel();
    	setVolume(mVolume);
    	volumeControl.setProgress(mVolume);
    }
    
    private void setVolume(int value) {
    	mVolume = value;
		if( mVolumeTitle != null ) {
			final String formater = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(formater, mVolume));
		}
		if( mAudioManager!= null ) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
		}
		
		// hide after sec
		Message msg = mHandler.obtainMessage(10); 
        mHandler.removeMessages(10);
        mHandler.sendMessageDelayed(msg, 3000L);
    }
    
    private void showVolumePanel() {
		// The two panels are never shown together, so opening the volume panel hides the
		// brightness panel first.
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
    
    protected void setAutoSync(boolean isChecked) {
    	if( mbAutoSync != isChecked ) {
	    	mbAutoSync = isChecked;
	    	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_sync", mbAutoSync).commit();
    	}
	}
    
    private final int getIcon(int status, int level) {
        // Unknown and any unlisted status fall back to the unknown icon.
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
 
    class SmiParseThread implements Runnable {
    	private String mCaptionFile;
    	
    	public SmiParseThread(String arg) {
    		mCaptionFile = arg;
    	}
		public void run() {
			// With no caption manager, the parse steps are skipped but message 6 is still sent, so
			// the waiting side always gets a completion signal.
			if( mSmi != null ) {
				mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile)>0)?true:false;
		    	if( mSmiExist == true ) {
		    		// Message 3 is sent only when a caption file exists, before the parse runs.
		    		mHandler.sendEmptyMessage(3);
		    		// A parse yielding zero or fewer items counts as having no captions.
		    		if( mSmi.parse(mCheckLoacal) <= 0 ) {
		    			mSmiExist = false;
		    		}
		    	}
			}
			
    		mHandler.sendEmptyMessage(6);
		}
    	
    }
    
    private class TagProcess {
    	ArrayList<String> mTagList = new ArrayList<String>();
    	public void init() {
    		mTagList.clear();
    	}
    	/**
    	 * Tracks which tags are still open after this caption text, so that later text can be
    	 * prefixed with them. Null or empty input leaves the list untouched.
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
    					// Closing tag: drop the newest open tag whose upper-cased text starts with
    					// this tag's text, e.g. "<FONT" matches an open "<font color=red>". Only
    					// that newest match is removed, and a closer with no match leaves the list
    					// unchanged.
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
    					// never a '/', which is dropped at 385. "<br/>" is therefore stored as
    					// "<br>" and stays open until a "</br>" closes it.
    					tag.append(c);
    					mTagList.add(tag.toString());
    				}
    			}
    			else if( c == '/' ) {
    				// A '/' makes the tag a closer only when it comes straight after '<'. Later
    				// slashes inside a tag are dropped and never reach the stored tag text.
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
    	 * Concatenates the still-open tags in the order they were opened. Returns "" when nothing
    	 * is open.
    	 */
    	public String gerFrontTag() {
    		StringBuilder ret = new StringBuilder();
    		int size = mTagList.size();
    		for( int j=0; j<size; j++ ) {
    			ret.append(mTagList.get(j));
    		}
    		return ret.toString();
    	}
    	public String toString() {
    		return gerFrontTag();
    	}
    }
    
    private void showCaptionFileDialog() {
    	// mdoPrePaused and mWasPlayingWhenPrePaused record that playback was paused for the picker
    	// and whether it was playing before.
    	mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if( mWasPlayingWhenPrePaused ) {
			doPauseResume();
		}
		
		Intent i = new Intent(this, FileList.class);
		// Request code 5 identifies the caption file picker result.
		startActivityForResult(i, 5);
    }
    
    private void launchSettings() {
    	Bundle bundle = new Bundle();
    	
    	String[] classes = null;
    		
    	Intent intent = new Intent(this, EditPreferences.class);
    	
		if( mSmi != null ) {
			classes = mSmi.getClasses();
		}
		// When mSmi is null, a null array is passed as the caption language list.
		bundle.putStringArray("caption_lang", classes);
		
		intent.putExtras(bundle);
		startActivity(intent);
    }
    
    private void share() {
    	// With no caption file, only the movie can be shared, so the menu is skipped.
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
    private void shareCaption() {
    	
    	// Caption text is shared only once decoding has finished, because the list may be
    	// incomplete before then.
    	if( mSmiDecodeEnd == false ) {
    		Toast.makeText(this, R.string.caption_decoding, Toast.LENGTH_LONG).show();
    	}
    	else {
	    	// share.
	    	Utils.launchSendFile(this, getString(R.string.caption_share), TITLE, mSmi.getCaptionList(mSmi.getClassIndex()), null);
    	}
    }
    
    private void shareCaptionFile() {
    	if( mSmi != null  ) {
    		String captionfile = mSmi.getCaptionFile();
    		if( captionfile != null ) {
    			// Captions from YouTube or http sources have no local file to attach.
    			if( captionfile.toLowerCase().startsWith("vnd.youtube") || captionfile.toLowerCase().startsWith("http://") ) {
    				Toast.makeText(this, R.string.msg_error_cannotshare, Toast.LENGTH_LONG).show();
    			}
    			else {
					final File	fileIn = new File(captionfile);
					final Uri	u = Uri.fromFile(fileIn);
					Utils.launchSendFile(this, getString(R.string.caption_share), TITLE, null, u);
    			}
    		}
    	}
    }

    private void shareMovie() {
    	// A local path takes precedence, then a YouTube id rebuilt into a watch link, then the raw
    	// URI as text.
    	if( DATA != null ) {
	    	// share a movie.
	    	final File		fileIn = new File(DATA);
	    	final Uri u    = Uri.fromFile(fileIn);
	    	Utils.launchSendFile(this, getString(R.string.share_video), TITLE, null, u);
    	}
    	else if( mIsYouTube == true ) {
    		String videoID = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
    		if( videoID != null ) {
    			String youtubeURL = "http://www.youtube.com/watch?v=" + videoID.trim();
    			Utils.launchSendFile(this, getString(R.string.share_video), TITLE, youtubeURL, null);
    		}
    	}
    	else {
    		Utils.launchSendFile(this, getString(R.string.share_video), TITLE, mUri.toString(), null);
    	}
    }
    class CheckForLongPress implements Runnable {
        public void run() {
            if (performLongClick()) {
                mHasPerformedLongPress = true;
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void setButtonBacklight(boolean onOff) {
    	Window win = getWindow();
    	WindowManager.LayoutParams winParams = win.getAttributes();
		// A value of -1 gives control back to the system default, while 0 turns the button
		// backlight off.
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
    
	public class YouTubeChangeUrlThread extends AsyncTask<String, Void, DownloadUrlParser.YouTubePlayInfo> {
		
		private DecodeSignature mDs;
		
		private Activity mContext;
		
		public YouTubeChangeUrlThread(Activity context) {
			mContext = context;
			
			mDs = new DecodeSignature(mContext);
		}
	    protected void onPostExecute(DownloadUrlParser.YouTubePlayInfo info) {

	    	if( info != null ) {
	    		DownloadUrlParser.YouTubePlayInfo result = (DownloadUrlParser.YouTubePlayInfo)info;
	    		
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
						
						// Remembered-choice pick: the first non-3D entry and the first 3D entry
						// whose widthXheight does not exceed mLastYouTubeResolution. "First"
						// depends on the order of urlList.
						if( mUseLastYouTube == true && mLastYouTubeResolution > 0 ) {
		    				if( selectedIndex == -1 && urlInfo.widthXheight <= mLastYouTubeResolution && urlInfo.b3D == false )
		    					selectedIndex = i;
		    				if( selected3DIndex == -1 && urlInfo.widthXheight <= mLastYouTubeResolution && urlInfo.b3D == true )
		    					selected3DIndex = i;
		    			}
					}
					
		    		if( mUseLastYouTube == true && mLastYouTubeResolution > 0 ) {
		    			// A 3D match is used only when 3D is preferred. Otherwise a non-3D match
		    			// is played, and with no non-3D match the dialog is shown instead.
		    			if( mUseLastYouTube3D == true && selected3DIndex != -1 )
		    				selectedIndex = selected3DIndex;
		    			
		    			if( selectedIndex != -1 ) {
		    				playYouTube(result.title, result.urlList.get(selectedIndex), false);
		    			}
		    		}
		    		
		    		// The dialog appears when no remembered choice applies or no entry fits. When
		    		// a match was found, playYouTube has already been called and the dialog is
		    		// skipped.
		    		if( mUseLastYouTube == false || mLastYouTubeResolution == 0 || selectedIndex == -1 ) {
			    		// The task can finish after the activity has begun closing, and showing a
			    		// dialog then would fail.
			    		if( isFinishing() == false ) {
				    		LayoutInflater adbInflater = LayoutInflater.from(MovieView.this);
				    		View eulaLayout = adbInflater.inflate(R.layout.notshowagain, null);
				    		final CheckBox dontShowAgain = (CheckBox)eulaLayout.findViewById(R.id.skip);
							new AlertDialog.Builder(MovieView.this)
								.setTitle(result.title)
								.setView(eulaLayout)
					    		.setItems(items, new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int which) {
					    				if( dontShowAgain.isChecked() )
		    								setUseLastYouTube(true);
					    				
					    				playYouTube(result.title, result.urlList.get(which), true);
					    			}
					    		})
					    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
									// Backing out of the quality choice closes the player, because
									// nothing would be playing.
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
	    		// A null result means parsing failed or threw. As a fallback, the video is handed
	    		// to the YouTube app by its id.
	    		boolean bLaunch = false;
	    		
	    		String videoID = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
	    		if( videoID != null ) {
		    		// not found a url, try to launch youtube app.
	    			try {
		    			Uri uri = Uri.parse(new StringBuilder("vnd.youtube:").append(videoID).toString());
		    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                intent.setPackage("com.google.android.youtube");
		    			startActivity(intent);
		    			bLaunch = true;
		    			// The player is closed only when the YouTube app started. If no activity
		    			// was found, control falls through to the error dialog.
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
		protected DownloadUrlParser.YouTubePlayInfo doInBackground(String... arg0) {
			DownloadUrlParser.YouTubePlayInfo result = null;
			try {
				// Only arg0[0] is used. Any listed exception yields null, and onPostExecute
				// handles null through the fallback path.
				result = DownloadUrlParser.ParseDownloadURL(arg0[0]);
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
}
