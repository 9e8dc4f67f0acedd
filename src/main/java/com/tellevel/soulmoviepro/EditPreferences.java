/*
 * Runs the app's settings screen and holds the preference keys, defaults and mode constants that
 * other classes use to read the same stored settings. onCreate inflates the preference XML, looks
 * up the preferences this screen manages and enables or disables some of them based on the
 * launching Intent. onResume loads each stored value into its preference's value and summary, then
 * starts listening for changes, and onSharedPreferenceChanged sends each changed key to the
 * matching update helper so the summary keeps up with the user's choice. onPause stops the
 * listening. Static helpers show the update notice and the history-clearing confirmations, and
 * they work with any Context, not only this screen.
 */
package com.tellevel.soulmoviepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.tellevel.ui.Analytics;
import com.tellevel.ui.CaptionPosPreference;
import com.tellevel.ui.SeekBarPreference;
import com.tellevel.ui.SensitivityPreference;
import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movielist.UpdateNotify;
import com.zaldeno.movielist.Util;

/**
 * Acts as its own listener twice over: for stored-value changes, so summaries follow edits, and
 * for clicks on the version and history entries, which open dialogs or screens instead of storing
 * a value.
 */
public class EditPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static final String TAG = "EditPreferences";
	/**
	 * Three independent sensitivity settings, one per drag gesture; each one is enabled only while
	 * its matching drag method is set to something other than the first entry of the method list.
	 */
	public static final String KEY_DRAG_SENSITIVITY = "vdrag_sensitivity";
	public static final String KEY_VLDRAG_SENSITIVITY = "vleftdrag_sensitivity";
	public static final String KEY_HDRAG_SENSITIVITY = "hdrag_sensitivity";
	public static final String KEY_AUTO_BRIGHTNESS = "auto_brightness";
	public static final String KEY_AUTO_SYNC = "auto_sync";
	public static final String KEY_BRIGHTNESS = "brightness";
	public static final String KEY_CAPTION_RUBY = "caption_ruby";
	public static final String KEY_CAPTION_SHOW = "caption_show";
	public static final String KEY_CAPTION_ENCODE = "caption_encode";
	public static final String KEY_CAPTION_LANG = "caption_lang";
	public static final String KEY_CAPTION_POS = "caption_pos";
	public static final String KEY_CAPTION_SIZE = "caption_size";
	public static final String KEY_CAPTION_COLOR = "captioncolor";
	public static final String KEY_CLICK_LIST = "click_list";
	public static final String KEY_CLICK_WORDLIST = "click_wordlist";
	public static final String KEY_LIST_SORT = "list_sort";
	public static final String KEY_SHOW_HIDDEN = "show_hidden";
	public static final String KEY_VIEW_MODE = "list_view_mode";
	
	public static final String KEY_TOUCH_LOCK = "touch_lock";
	public static final String KEY_SHOW_REMAIN = "show_remain";
	/**
	 * The stored key string differs from the constant's name, so other code must use this constant
	 * rather than a literal "aspect_mode".
	 */
	public static final String KEY_ASPECT_MODE = "aspect_mode2";
	public static final String KEY_LAST_PLAY_FILE = "lastfile";
	public static final String KEY_LAST_PATH = "lastpath";
	public static final String KEY_LASTCAPTION_PATH = "lastcaptionpath";
	public static final String KEY_PLAY_ON_LOCK = "play_on_lock";
	public static final String KEY_BURKET_ID = "burketid";
	public static final String KEY_REMOVE_SEARCH_HISTORY = "key_youtube_clear_history";
	public static final String KEY_REMOVE_HISTORY = "delete_history";
	public static final String KEY_HIDE_NAVIBAR = "hide_navi";
	public static final String KEY_REMOVE_CAPTION = "delete_caption";
	public static final String KEY_RIGHT_HANDLER = "right_handler";
	public static final String KEY_REVERSE_VOLUME = "reverse_volume";
	public static final String KEY_AUTO_PAUSE = "auto_pause";
	public static final String KEY_SEEKONDRAGGING = "seek_move";
	public static final String KEY_SK_ARM = "sk_arm";
	public static final String KEY_SHOW_TIME = "show_time";
	public static final String KEY_WORDSORT = "wordsort";
	
	public static final String KEY_REPEAT_MODE = "repeatmode";
	public static final String KEY_SKIP_TIME = "skip_time";
	public static final String KEY_SKIP_METHOD = "skip_method";
	public static final String KEY_FROM = "call_from";
	/**
	 * Default for the caption language setting when nothing is stored; it is shown as-is in the
	 * language summary.
	 */
	public static final String CAPTION_ALL = "ALL";
	public static final String KEY_DICTIONARY_MODE = "dictionarymode";
	public static final String KEY_ASK_RESUME = "ask_resume";
	public static final String KEY_LONGCLICK_METHOD = "longclick_key";
	public static final String KEY_VDRAG_METHOD = "vdrag_method";
	public static final String KEY_VLEFTDRAG_METHOD = "vleftdrag_method";
	public static final String KEY_HDRAG_METHOD = "hdrag_method";
	public static final String KEY_ABREPEAT_MODE = "abrepeatmode";
	public static final String KEY_ABREPEAT_A = "abrepeatmode_a";
	public static final String KEY_ABREPEAT_B = "abrepeatmode_b";
	public static final String KEY_APP_VERSION = "package_version";
	public static final String KEY_USE_PORTRAIT = "use_portrait";
	public static final String KEY_USELONG_SKIP = "use_long_skip";
	public static final String KEY_USE_ROTATE = "rotate_on";
	public static final String KEY_YOUTUBE_VIDEOID = "key_youtube_videoid";
	public static final String KEY_YOUTUBE_AUTHOR = "key_youtube_author";
	public static final String KEY_YOUTUBE_LAST_RESOLUTION = "key_youtube_last_resolution";
	public static final String KEY_YOUTUBE_LAST_3D = "key_youtube_last_3d";
	public static final String KEY_YOUTUBE_USE_LAST = "key_youtube_use_last";
	public static final String KEY_YOUTUBE_CATEGORIES = "key_youtube_categories";
	public static final String KEY_YOUTUBE_FEED = "key_youtube_feed";
	public static final String KEY_YOUTUBE_QUERY = "key_youtube_query";
	public static final String KEY_YOUTUBE_USE_COUNTRY = "key_youtube_use_country";
	/**
	 * Kept as a String because the skip time is stored through a ListPreference, which persists
	 * strings, and this is used as the getString default.
	 */
	public static final String KEY_SKIP_TIME_DEFAULT = "20";
	public static final String KEY_YOUTUBE_ISSTANDARD = "key_youtube_isstandard";
	public static final String KEY_YOUTUBE_USE_WIFI = "key_youtube_wifi";
	
	public static final String YOUTUBE_CATEGORY_HEADER = "Youtube_";
	
	/**
	 * Values run from REPEAT_NONE to REPEAT_ALL with no gaps; updateRepeatMode depends on that
	 * range to index the repeat title array.
	 */
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_ONE = 1;
	public static final int REPEAT_NEXT = 2;
	public static final int REPEAT_RANDOM = 3;
	public static final int REPEAT_ALL = 4;
	
	public static final int SKIP_METHOD_TIME = 0;
	public static final int SKIP_METHOD_CAPTION = 1;
	
	/**
	 * Only LIST_MODE_FOLDER enables the show-hidden checkbox on this screen; the other modes
	 * disable it.
	 */
	public static final int LIST_MODE_DB = 0;
	public static final int LIST_MODE_FLAT_FOLDER = 1; // folder structure is flat
	public static final int LIST_MODE_FOLDER = 2;
	
	public static final int LONGCLICK_METHOD_NONE = 0;
	public static final int LONGCLICK_METHOD_DIC = 1;
	public static final int LONGCLICK_METHOD_PLAY = 2;
	public static final int LONGCLICK_METHOD_LOCK = 3;
		
	/**
	 * Drag method codes for the gesture settings; the update helpers look stored values up by
	 * matching strings in the method value array, not by these numbers.
	 */
	public static final int VDRAG_METHOD_NONE = 0;
	public static final int VDRAG_METHOD_VOLUME = 1;
	public static final int VDRAG_METHOD_BRIGHT = 2;
	public static final int VDRAG_METHOD_PREVNEXT = 3;
	public static final int VDRAG_METHOD_SYNC = 4;
	public static final int VDRAG_METHOD_SEEK = 5;
	public static final int VDRAG_METHOD_PAUSE = 6;
	public static final int VDRAG_METHOD_DIC = 7;
	
	public static final String DEFAULT_DICTIONARY_URL = "http://m.endic.naver.com/search.nhn?query=";
	
	/**
	 * Allowed caption size range; DEFAULT_CAPTION_SIZE lies inside it and is the fallback when no
	 * size is stored.
	 */
	public static final int CAPTION_SIZE_MIN = 14;
	public static final int CAPTION_SIZE_MAX = 60;
	public static final String DEFAULT_CAPTION_SIZE = "20";
	/**
	 * Default caption color string; colorChanged looks it up in the caption color values and, if
	 * no entry matches, shows it with a "#" prefix.
	 */
	public static final String DEFAULT_CAPTION_COLOR = "FFFFFFFF";
	public static final int CAPTION_POS_MAX = 100;
	
	/**
	 * Preference widgets found in onCreate; each may be null when the XML lacks its key, which is
	 * why most helpers check for null before using them.
	 */
	private ListPreference mCaptionLang ;
	private ListPreference mCaptionEncode;
	private CaptionPosPreference mCaptionPos ;
	private CheckBoxPreference mCaptionRuby;
	private SeekBarPreference mCaptionSize ;
	private ListPreference mCaptionColor ;
	private ListPreference mRepeatMode;
	private ListPreference mContinueMode;
	private ListPreference mSkipTime;
	private ListPreference mSkipMethod;
	private ListPreference mDicMode;
	private ListPreference mAskResumeMode;
	private ListPreference mListClickMethod;
	private ListPreference mWordListClickMethod;
	private ListPreference mLongClickMethod;
	private ListPreference mVerticalDragMethod;
	private ListPreference mVerticalLeftDragMethod;
	private ListPreference mHorizontalDragMethod;
	private ListPreference mListViewMode;
	private ListPreference mShowTime;
	private ListPreference mAspectMode;
	private Preference mAppVersion;
	private Preference mRemoveHistory;
	private Preference mRemoveSearchHistory;
	private CheckBoxPreference mHideNavi;
	private CheckBoxPreference mShowHidden;
	private CheckBoxPreference mDeleteSubtitle;
	private CheckBoxPreference mShowCaption;
	
	/**
	 * Enabled or disabled by the matching drag-method helper and given a value and summary by
	 * updateSensitivityTitle.
	 */
	private SensitivityPreference mSensitivityVdrag;
	private SensitivityPreference mSensitivityVLdrag;
	private SensitivityPreference mSensitivityHdrag;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Fetches the screen size so the caption position preference can scale its range to the
        // display width.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mCaptionSize = (SeekBarPreference) getPreferenceScreen().findPreference(KEY_CAPTION_SIZE);
        mCaptionPos = (CaptionPosPreference) getPreferenceScreen().findPreference(KEY_CAPTION_POS);
        if( mCaptionPos !=  null)
        	mCaptionPos.setScreenHeight(displaymetrics.widthPixels-20);
        mCaptionLang = (ListPreference) getPreferenceScreen().findPreference(KEY_CAPTION_LANG);
        mCaptionEncode = (ListPreference) getPreferenceScreen().findPreference(KEY_CAPTION_ENCODE);
        
        mCaptionColor = (ListPreference) getPreferenceScreen().findPreference(KEY_CAPTION_COLOR);
        mRepeatMode = (ListPreference) getPreferenceScreen().findPreference(KEY_REPEAT_MODE);
        mSkipTime = (ListPreference) getPreferenceScreen().findPreference(KEY_SKIP_TIME);
        mSkipMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_SKIP_METHOD);
        mShowTime= (ListPreference) getPreferenceScreen().findPreference(KEY_SHOW_TIME);
        
        mDicMode = (ListPreference) getPreferenceScreen().findPreference(KEY_DICTIONARY_MODE);
        mAskResumeMode = (ListPreference) getPreferenceScreen().findPreference(KEY_ASK_RESUME);
        mListClickMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_CLICK_LIST);
        mWordListClickMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_CLICK_WORDLIST);
        mLongClickMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_LONGCLICK_METHOD);
        mVerticalDragMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_VDRAG_METHOD);
        mVerticalLeftDragMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_VLEFTDRAG_METHOD);
        mHorizontalDragMethod = (ListPreference) getPreferenceScreen().findPreference(KEY_HDRAG_METHOD);
        mListViewMode = (ListPreference) getPreferenceScreen().findPreference(KEY_VIEW_MODE);
        mAspectMode = (ListPreference) getPreferenceScreen().findPreference(KEY_ASPECT_MODE);
        mAppVersion = getPreferenceScreen().findPreference(KEY_APP_VERSION);
        // The version and both history entries are used without a null check, so preferences.xml
        // must define these three keys or onCreate throws.
        mAppVersion.setOnPreferenceClickListener(this);
        
        mRemoveHistory = getPreferenceScreen().findPreference(KEY_REMOVE_HISTORY);
        mRemoveHistory.setOnPreferenceClickListener(this);
        
        mRemoveSearchHistory = getPreferenceScreen().findPreference(KEY_REMOVE_SEARCH_HISTORY);
        mRemoveSearchHistory.setOnPreferenceClickListener(this);
        
        // The check states use stored values, with true as the default, so on a fresh install
        // these checkboxes start out checked.
        SharedPreferences prefs = getPreferenceManager()
	            .getSharedPreferences();
		mHideNavi = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_HIDE_NAVIBAR);
		if(mHideNavi!= null) {
			if( prefs != null) {
		        boolean bHide = prefs.getBoolean(KEY_HIDE_NAVIBAR, true);
		        mHideNavi.setChecked(bHide);
		    }
	        // Below API level 14 the checkbox stays visible but cannot be changed.
	        if (Build.VERSION.SDK_INT < 14 )
	        {
	        	mHideNavi.setEnabled(false);
	        }
		}
        mShowHidden = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_SHOW_HIDDEN);
        
        mDeleteSubtitle = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_REMOVE_CAPTION);
        if(mDeleteSubtitle!= null && prefs != null) 
		        mDeleteSubtitle.setChecked(prefs.getBoolean(KEY_REMOVE_CAPTION, true));
        
        mShowCaption = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_CAPTION_SHOW);
        if(mShowCaption!= null && prefs != null) 
		        mShowCaption.setChecked(prefs.getBoolean(KEY_CAPTION_SHOW, true));
        mCaptionRuby = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_CAPTION_RUBY);
        if(mCaptionRuby!= null && prefs != null) 
		        mCaptionRuby.setChecked(prefs.getBoolean(KEY_CAPTION_RUBY, true));
        
        // Caption encoding can be changed only when the screen is launched with KEY_FROM equal to
        // MainActivity.TAG, compared case-insensitively; any other caller, or no extra at all,
        // disables it.
        Intent intent = getIntent();
        String fromActivity = intent.getStringExtra(KEY_FROM);
        if( fromActivity != null && 
        		fromActivity.compareToIgnoreCase(MainActivity.TAG) == 0) {
        	mCaptionEncode.setEnabled(true);
        } else {
        	mCaptionEncode.setEnabled(false);
        }
        Bundle bundle = intent.getExtras();
        // The caller passes the available caption languages as a string array under
        // KEY_CAPTION_LANG. Each string becomes both the displayed entry and the stored value; if
        // the array is absent or null, the language preference is disabled.
        if( bundle != null && bundle.containsKey(KEY_CAPTION_LANG)) {
        	String[] languages = bundle.getStringArray(KEY_CAPTION_LANG);
        	if( languages != null) {
        		mCaptionLang.setEnabled(true);
        		mCaptionLang.setEntries(languages);
        		mCaptionLang.setEntryValues(languages);
        	} else {
            	mCaptionLang.setEnabled(false);
            }
        } else {
        	mCaptionLang.setEnabled(false);
        }
        
        mSensitivityVdrag = (SensitivityPreference)getPreferenceScreen().findPreference(KEY_DRAG_SENSITIVITY);
        mSensitivityVLdrag = (SensitivityPreference)getPreferenceScreen().findPreference(KEY_VLDRAG_SENSITIVITY);
        mSensitivityHdrag = (SensitivityPreference)getPreferenceScreen().findPreference(KEY_HDRAG_SENSITIVITY);
			        
        // Shows the installed package's version name as the summary of the version entry.
        getVersion();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// Reports a screen view with this class's TAG each time the screen becomes visible.
		Analytics.getInstance(this).sendScreenView(Analytics.TrackerName.APP_TRACKER, TAG);
	}
    
    @Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Rebuilds every summary from the stored values on each resume, so changes made elsewhere
     * while the screen was hidden are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getPreferenceManager()
            .getSharedPreferences();
        if( prefs != null) {
	        // Each default here must match the one used for the same key in
	        // onSharedPreferenceChanged, or the summary could differ depending on which path built
	        // it.
	        updateCaptionSizeTitle(prefs.getString(KEY_CAPTION_SIZE,
	        		DEFAULT_CAPTION_SIZE));
	        updateCaptionPos(prefs.getString(KEY_CAPTION_POS,
	        		"0"));
	        
	        if( mCaptionLang!= null) {
	        	// The value is applied straight to the preference without checking it against the
	        	// language entries set in onCreate.
	        	String desc = prefs.getString(KEY_CAPTION_LANG, CAPTION_ALL);
	        	mCaptionLang.setValue(desc);
	        	mCaptionLang.setSummary(desc);
	        }
	        updateCaptionEncode(prefs.getString(KEY_CAPTION_ENCODE, 
	        		"0"));
	        updateRepeatMode(prefs.getString(KEY_REPEAT_MODE, 
	        		Integer.toString(REPEAT_NONE)));
	        updateSkipTime(prefs.getString(KEY_SKIP_TIME,
	        		KEY_SKIP_TIME_DEFAULT));
	        
	        updateSkipMethod(prefs.getString(KEY_SKIP_METHOD, 
	        		Integer.toString(SKIP_METHOD_TIME)));
	        updateShowTime(prefs.getString(KEY_SHOW_TIME,
	        		"3"));
	        updateDictionary(prefs.getString(KEY_DICTIONARY_MODE, 
	        		DEFAULT_DICTIONARY_URL));
	        updateAskResumeMode(prefs.getString(KEY_ASK_RESUME, 
	        		"1"));
	        updateAspectMode(prefs.getString(KEY_ASPECT_MODE, 
	        		"0"));
	        updateListClickMethod(prefs.getString(KEY_CLICK_LIST,
	        		"1"));
	        updateWordListClickMethod(prefs.getString(KEY_CLICK_WORDLIST,
	        		"1"));
	        updateLongClickMethod(prefs.getString(KEY_LONGCLICK_METHOD, 
	        		"0"));
	        updateVerticalDragMethod(prefs.getString(KEY_VDRAG_METHOD, 
	        		"0"));
	        updateVerticalLeftDragMethod(prefs.getString(KEY_VLEFTDRAG_METHOD, 
	        		"0"));
	        updateHorizontalDragMethod(prefs.getString(KEY_HDRAG_METHOD, 
	        		"0"));
	        updateListViewMode(prefs.getString(KEY_VIEW_MODE, 
	        		"0"));
	        updateSensitivityTitle(mSensitivityVdrag, prefs.getString(KEY_DRAG_SENSITIVITY, 
	        		"20"));
	        updateSensitivityTitle(mSensitivityVLdrag, prefs.getString(KEY_VLDRAG_SENSITIVITY, 
	        		"20"));
	        updateSensitivityTitle(mSensitivityHdrag, prefs.getString(KEY_HDRAG_SENSITIVITY, 
	        		"20"));
	        colorChanged(prefs.getString(KEY_CAPTION_COLOR, 
	        		DEFAULT_CAPTION_COLOR));
	    }
        // Registered only after the refresh above, so values written by the setValue calls during
        // the refresh do not reach the change listener while it is running.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so change callbacks arrive only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keys are matched exactly. Checkbox keys and any key not listed here are ignored, because a
     * checkbox shows its own state and needs no summary.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals(KEY_CAPTION_SIZE)) {
        	updateCaptionSizeTitle(sharedPreferences.getString(KEY_CAPTION_SIZE,
	        		DEFAULT_CAPTION_SIZE));
        } else if (key.equals(KEY_CAPTION_POS)) {
        	if (mCaptionPos != null) {
        		updateCaptionPos(sharedPreferences.getString(KEY_CAPTION_POS,
		        		"0"));
	        }
    	} else if (key.equals(KEY_CAPTION_LANG)) {
        	// Only the summary is updated here, because the ListPreference already holds the value
        	// the user just picked.
        	if (mCaptionLang != null) {
	        	mCaptionLang.setSummary(sharedPreferences.getString(KEY_CAPTION_LANG, CAPTION_ALL));
	        }
        } else if (key.equals(KEY_CAPTION_ENCODE)) {
        	updateCaptionEncode(sharedPreferences.getString(KEY_CAPTION_ENCODE,
	        		"0"));
        } else if (key.equals(KEY_CAPTION_COLOR)) {
        	colorChanged(sharedPreferences.getString(KEY_CAPTION_COLOR,
	        		DEFAULT_CAPTION_COLOR));
        }
    	 else if (key.equals(KEY_SKIP_TIME)) {
        	updateSkipTime(sharedPreferences.getString(KEY_SKIP_TIME,
	        		KEY_SKIP_TIME_DEFAULT));
        }
    	 else if (key.equals(KEY_SKIP_METHOD)) {
        	updateSkipMethod(sharedPreferences.getString(KEY_SKIP_METHOD,
        			Integer.toString(SKIP_METHOD_TIME)));
        }
    	 else if (key.equals(KEY_SHOW_TIME)) {
        	updateShowTime(sharedPreferences.getString(KEY_SHOW_TIME,
	        		"3"));
        } 
    	else if (key.equals(KEY_ASPECT_MODE)) {
    		updateAspectMode(sharedPreferences.getString(KEY_ASPECT_MODE,
    				"0"));
        }
    	else if (key.equals(KEY_REPEAT_MODE)) {
    		if (mRepeatMode != null) {
	    		updateRepeatMode(sharedPreferences.getString(KEY_REPEAT_MODE,
	    				Integer.toString(REPEAT_NONE)));
    		}
        }
    	else if (key.equals(KEY_DICTIONARY_MODE)) {
    		updateDictionary(sharedPreferences.getString(KEY_DICTIONARY_MODE,
    				DEFAULT_DICTIONARY_URL));
        } 
    	else if (key.equals(KEY_ASK_RESUME)) {
    		updateAskResumeMode(sharedPreferences.getString(KEY_ASK_RESUME,
    				"1"));
        }
    	else if (key.equals(KEY_LONGCLICK_METHOD)) {
    		updateLongClickMethod(sharedPreferences.getString(KEY_LONGCLICK_METHOD,
					"0"));
    	}
    	else if (key.equals(KEY_VDRAG_METHOD)) {
    		updateVerticalDragMethod(sharedPreferences.getString(KEY_VDRAG_METHOD,
					"0"));
    	}
    	else if (key.equals(KEY_VLEFTDRAG_METHOD)) {
    		updateVerticalLeftDragMethod(sharedPreferences.getString(KEY_VLEFTDRAG_METHOD,
					"0"));
    	}
    	else if (key.equals(KEY_HDRAG_METHOD)) {
    		updateHorizontalDragMethod(sharedPreferences.getString(KEY_HDRAG_METHOD,
					"0"));
    	}
    	else if (key.equals(KEY_CLICK_LIST)) {
    		updateListClickMethod(sharedPreferences.getString(KEY_CLICK_LIST,
    				"1"));
        }
    	else if (key.equals(KEY_CLICK_WORDLIST)) {
    		updateWordListClickMethod(sharedPreferences.getString(KEY_CLICK_WORDLIST,
    				"1"));
        }
    	else if (key.equals(KEY_VIEW_MODE)) {
    		updateListViewMode(sharedPreferences.getString(KEY_VIEW_MODE,
    				"0"));
        }
    	else if (key.equals(KEY_DRAG_SENSITIVITY)) {
    		updateSensitivityTitle(mSensitivityVdrag, 
    				sharedPreferences.getString(KEY_DRAG_SENSITIVITY, 
	        		"20"));
        }
    	else if (key.equals(KEY_VLDRAG_SENSITIVITY)) {
    		updateSensitivityTitle(mSensitivityVLdrag, 
    				sharedPreferences.getString(KEY_VLDRAG_SENSITIVITY, 
	        		"20"));
        }
    	else if (key.equals(KEY_HDRAG_SENSITIVITY)) {
    		updateSensitivityTitle(mSensitivityHdrag, 
    				sharedPreferences.getString(KEY_HDRAG_SENSITIVITY, 
	        		"20"));
        }
    }
    
    /**
     * Puts the size into the setting_caption_size_desc format string; for example, the default
     * "20" gives that text with 20 in place of its placeholder.
     */
    private void updateCaptionSizeTitle(String value) {
    	if (mCaptionSize!= null) {
	        String formatString = getResources().getString(R.string.setting_caption_size_desc);
	        String msg = String.format(formatString, value);
	        mCaptionSize.setSummary(msg);
    	}
    }
    
    /**
     * Shows the stored position through a format string in the same way as the caption size
     * summary.
     */
    private void updateCaptionPos(String value) {
    	if (mCaptionPos!= null) {
	        String formatString = getResources().getString(R.string.setting_caption_pos_desc);
	        String msg = String.format(formatString, value);
	        mCaptionPos.setSummary(msg);
    	}
    }
    
    /**
     * The parsed mode picks the title. An out-of-range number shows the REPEAT_NONE title, but the
     * original string is still written as the value; for example, "7" shows the title at index 0
     * and stores "7". A string that is not a number makes parseInt throw NumberFormatException.
     */
    private void updateRepeatMode(String modeStr) {
    	if (mRepeatMode != null) {
    		String[] titles = getResources().getStringArray(R.array.repeat_titles);
    		int repeatMode = Integer.parseInt(modeStr);
    		if( repeatMode < REPEAT_NONE || repeatMode > REPEAT_ALL) 
    			repeatMode = REPEAT_NONE;
    		mRepeatMode.setValue(modeStr);
    		mRepeatMode.setSummary(titles[repeatMode]);
    	}
    }
    
    /**
     * The mode number is used directly as an index into view_mode_titles, so stored values must be
     * valid positions in that array. Choosing LIST_MODE_FOLDER ("2") enables the show-hidden
     * checkbox, and "0" or "1" disables it.
     */
    private void updateListViewMode(String modeStr) {
    	if (mListViewMode != null) {
    		String[] titles = getResources().getStringArray(R.array.view_mode_titles);
    		int viewMode = Integer.parseInt(modeStr);
    		mListViewMode.setValue(modeStr);
    		mListViewMode.setSummary(titles[viewMode]);
    		if( mShowHidden != null) {
	    		if( viewMode == LIST_MODE_FOLDER)
	    			mShowHidden.setEnabled(true);
	    		else
	    			mShowHidden.setEnabled(false);
    		}
    	}
    }
    
    /**
     * Matches the color case-insensitively against caption_color_values and shows the title at the
     * same index. A color with no entry shows its raw string after "#"; for example, "ABCDEF12"
     * shows "#ABCDEF12". mCaptionColor has no null check, so the color preference must exist.
     */
    private void colorChanged(String color) {
    	int colorindex = -1;
    	Resources res = getResources();
    	String values[] = res.getStringArray(R.array.caption_color_values);
    	String titles[]= res.getStringArray(R.array.caption_color_titles);
    	for( int index = 0; index < values.length; index++) {
    		if( values[index].compareToIgnoreCase(color) == 0) {
    			colorindex = index;
    			break;
    		}
    	}
    	mCaptionColor.setValue(color);
    	String desc;
    	if( colorindex >= 0)
    		desc = String.format(getString(R.string.caption_color_message), titles[colorindex]);
    	else
    		desc = String.format(getString(R.string.caption_color_message), "#"+color);
    	mCaptionColor.setSummary(desc);
    }
    
    public void continueChanged(String method) {
    	int index = Integer.parseInt(method);
    	String[] titles= getResources().getStringArray(R.array.continue_key_titles);
    	mContinueMode.setValue(method);
    	mContinueMode.setSummary(titles[index]);
    }
    
    /**
     * Shared lookup pattern: find the stored string in a values array, ignoring case, and format
     * the title at the same position into the summary. If nothing matches, the raw string is
     * formatted instead, so a custom value such as "45" still shows in the summary and stays
     * stored.
     */
    private void updateSkipTime(String strTime) {
    	int titleIndex = -1;
    	if (mSkipTime != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.skiptime_key_values);
	    	String titles[]= res.getStringArray(R.array.skiptime_key_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strTime) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	mSkipTime.setValue(strTime);
	    	String desc;
	    	if( titleIndex >= 0)
	    		desc = String.format(getString(R.string.skiptime_key_desc), titles[titleIndex]);
	    	else
	    		desc = String.format(getString(R.string.skiptime_key_desc), strTime);
	    	mSkipTime.setSummary(desc);
    	}
    }
    
    /**
     * Uses the same lookup as updateSkipTime, with the skip method arrays and format string.
     */
    private void updateSkipMethod(String strTime) {
    	int titleIndex = -1;
    	if (mSkipMethod != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.skipmethod_key_values);
	    	String titles[]= res.getStringArray(R.array.skipmethod_key_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strTime) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	mSkipMethod.setValue(strTime);
	    	String desc;
	    	if( titleIndex >= 0)
	    		desc = String.format(getString(R.string.skipmethod_key_desc), titles[titleIndex]);
	    	else
	    		desc = String.format(getString(R.string.skipmethod_key_desc), strTime);
	    	mSkipMethod.setSummary(desc);
    	}
    }
    
    
    /**
     * Uses the same lookup, with the show-time arrays; "3" is the default passed by both callers.
     */
    private void updateShowTime(String strTime) {
    	int titleIndex = -1;
    	if (mShowTime != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.showtime_key_values);
	    	String titles[]= res.getStringArray(R.array.showtime_key_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strTime) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	mShowTime.setValue(strTime);
	    	String desc;
	    	if( titleIndex >= 0)
	    		desc = String.format(getString(R.string.showtime_key_desc), titles[titleIndex]);
	    	else
	    		desc = String.format(getString(R.string.showtime_key_desc), strTime);
	    	mShowTime.setSummary(desc);
    	}
    }
    
    /**
     * The stored value can be a full URL, such as DEFAULT_DICTIONARY_URL. An address that is not
     * one of the listed values is shown in the summary as the raw URL rather than a title.
     */
    private void updateDictionary(String strDic) {
    	int dicindex = -1;
    	if (mDicMode != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.dictionary_values);
	    	String titles[]= res.getStringArray(R.array.dictionary_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strDic) == 0) {
	    			dicindex = index;
	    			break;
	    		}
	    	}
	    	mDicMode.setValue(strDic);
	    	String desc;
	    	if( dicindex >= 0)
	    		desc = String.format(getString(R.string.dictionary_desc), titles[dicindex]);
	    	else
	    		desc = String.format(getString(R.string.dictionary_desc), strDic);
	    	mDicMode.setSummary(desc);
    	}
    }
    
    /**
     * Unlike the formatted helpers above, an unknown value is replaced. Both the title and the
     * stored value switch to index 1, so "9" with no match writes values[1] back. This requires
     * the value array to have at least two entries.
     */
    private void updateAskResumeMode(String strValue) {
    	int titleIndex = -1;
    	if (mAskResumeMode != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.ask_resume_values);
	    	String titles[]= res.getStringArray(R.array.ask_resume_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	// setValue persists the value, so this fallback also replaces the unknown stored value
	    	// with values[1].
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mAskResumeMode.setValue(strValue);
	    	mAskResumeMode.setSummary(titles[titleIndex]);
    	}
    }
    
    /**
     * Uses the same lookup and index-1 fallback as updateAskResumeMode, with the aspect mode
     * arrays.
     */
    private void updateAspectMode(String strValue) {
    	int titleIndex = -1;
    	if (mAspectMode != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.aspect_mode_values);
	    	String titles[]= res.getStringArray(R.array.aspect_mode_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mAspectMode.setValue(strValue);
	    	mAspectMode.setSummary(titles[titleIndex]);
    	}
    }
    
    /**
     * Uses the same lookup and index-1 fallback, with the caption encoding arrays; it still runs
     * when the preference is disabled, so the summary stays current.
     */
    private void updateCaptionEncode(String strValue) {
    	int titleIndex = -1;
    	if (mCaptionEncode != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.caption_encode_values);
	    	String titles[]= res.getStringArray(R.array.caption_encode_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mCaptionEncode.setValue(strValue);
	    	mCaptionEncode.setSummary(titles[titleIndex]);
    	}
    }
    
    /**
     * Uses the same lookup and index-1 fallback, with the list-click arrays; the default "1" is
     * passed by both callers.
     */
    private void updateListClickMethod(String strValue) {
    	int titleIndex = -1;
    	if (mListClickMethod != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.listclick_key_values);
	    	String titles[]= res.getStringArray(R.array.listclick_key_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mListClickMethod.setValue(strValue);
	    	mListClickMethod.setSummary(titles[titleIndex]);
    	}
    }
    
    /**
     * Uses the same lookup and index-1 fallback, with the word-list-click arrays.
     */
    private void updateWordListClickMethod(String strValue) {
    	int titleIndex = -1;
    	if (mWordListClickMethod != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.wordlistclick_key_values);
	    	String titles[]= res.getStringArray(R.array.wordlistclick_key_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mWordListClickMethod.setValue(strValue);
	    	mWordListClickMethod.setSummary(titles[titleIndex]);
    	}
    }
    
    /**
     * Uses the same lookup and index-1 fallback, with the long-click arrays.
     */
    private void updateLongClickMethod(String strValue) {
    	int titleIndex = -1;
    	if (mLongClickMethod != null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.longclick_key_values);
	    	String titles[]= res.getStringArray(R.array.longclick_key_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mLongClickMethod.setValue(strValue);
	    	mLongClickMethod.setSummary(titles[titleIndex]);
    	}
    }
    
    /**
     * After the usual lookup and index-1 fallback, the array position decides whether the vertical
     * drag sensitivity can be edited. Position 0 disables it and any other position enables it, so
     * an unknown value, which falls back to index 1, leaves it enabled.
     */
    private void updateVerticalDragMethod(String strValue) {
    	int titleIndex = -1;
    	if (mVerticalDragMethod!= null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.vdrag_method_values);
	    	String titles[]= res.getStringArray(R.array.vdrag_method_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mVerticalDragMethod.setValue(strValue);
	    	mVerticalDragMethod.setSummary(titles[titleIndex]);
	    	if(titleIndex == 0) {
	    		if (mSensitivityVdrag != null)
	    			mSensitivityVdrag.setEnabled(false);
	    	} else {
	    		if (mSensitivityVdrag!= null)
	    			mSensitivityVdrag.setEnabled(true);
	    	}
    	}
    }
    
    /**
     * Reads the same vdrag_method arrays as the right-side vertical drag, so both vertical
     * gestures offer the same choices; this one controls the left-drag sensitivity.
     */
    private void updateVerticalLeftDragMethod(String strValue) {
    	int titleIndex = -1;
    	if (mVerticalLeftDragMethod!= null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.vdrag_method_values);
	    	String titles[]= res.getStringArray(R.array.vdrag_method_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mVerticalLeftDragMethod.setValue(strValue);
	    	mVerticalLeftDragMethod.setSummary(titles[titleIndex]);
	    	if(titleIndex == 0) {
	    		if (mSensitivityVLdrag != null)
	    			mSensitivityVLdrag.setEnabled(false);
	    	} else {
	    		if (mSensitivityVLdrag != null)
	    			mSensitivityVLdrag.setEnabled(true);
	    	}
    	}
    }
    
    /**
     * Horizontal drag also uses the vdrag_method arrays, and position 0 disables the horizontal
     * sensitivity.
     */
    private void updateHorizontalDragMethod(String strValue) {
    	int titleIndex = -1;
    	if (mHorizontalDragMethod!= null) {
	    	Resources res = getResources();
	    	String values[] = res.getStringArray(R.array.vdrag_method_values);
	    	String titles[]= res.getStringArray(R.array.vdrag_method_titles);
	    	for( int index = 0; index < values.length; index++) {
	    		if( values[index].compareToIgnoreCase(strValue) == 0) {
	    			titleIndex = index;
	    			break;
	    		}
	    	}
	    	if(titleIndex < 0) {
	    		titleIndex = 1;
	    		strValue = values[1];
	    	}
	    	mHorizontalDragMethod.setValue(strValue);
	    	mHorizontalDragMethod.setSummary(titles[titleIndex]);
	    	if(titleIndex == 0) {
	    		if (mSensitivityHdrag != null)
	    			mSensitivityHdrag.setEnabled(false);
	    	} else {
	    		if (mSensitivityHdrag != null)
	    			mSensitivityHdrag.setEnabled(true);
	    	}
    	}
    }
    
    /**
     * Applies both the value and a formatted summary. A null value is replaced with the system's
     * scaled touch slop for this context, so the preference still gets a number.
     */
    private void updateSensitivityTitle(SensitivityPreference pref, String value) {
    	if (pref!= null) {
    		if( value == null)
    			value =  Integer.toString(ViewConfiguration.get(this).getScaledTouchSlop()); 
	        String formatString = getResources().getString(R.string.sensitivity_value);
	        String msg = String.format(formatString, value);
	        pref.setValue(value);
	        pref.setSummary(msg);
    	}
    }
    
    /**
     * Reads versionName for this package; if the package lookup fails, the stack trace is printed
     * and the summary is left as it was.
     */
    private void getVersion() {
    	PackageManager pm = getBaseContext().getPackageManager();
    	try {
			PackageInfo info = pm.getPackageInfo(getBaseContext().getPackageName(), 0);
			setStringSummary(KEY_APP_VERSION, info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Any RuntimeException from setting the summary is handled by showing the device_info_default
     * string instead.
     */
    private void setStringSummary(String preference, String value) {
        try {
            findPreference(preference).setSummary(value);
        } catch (RuntimeException e) {
            findPreference(preference).setSummary(
                getResources().getString(R.string.device_info_default));
        }
    }
        
    /**
     * Keeps the last seen versionCode under "version" in the private "VER" preferences file. In a
     * normal call, it reads the current code and the stored one (0 if none), saves the current
     * code, calls Util.resetSettings with the old code, and opens UpdateNotify only if the code
     * went up. For example, stored 5 and current 7 stores 7, resets from 5 and opens the notice;
     * the next call sees 7 and 7 and opens nothing.
     */
    public static void ShowUpdate(final Context context, boolean bForce) {
    	int version=0, oldVersion=0;
    	
    	SharedPreferences pref = context.getSharedPreferences("VER", MODE_PRIVATE);
    	
    	try {
	    	// A forced call skips all version bookkeeping, so both numbers stay 0 and only bForce
	    	// opens the notice.
	    	if(!bForce) {
		    	PackageManager pm = context.getPackageManager();
		        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		        
		        version = packageInfo.versionCode;
		    	oldVersion = pref.getInt("version", 0);
				
				// The new version is committed before resetSettings runs, so if the reset throws,
				// the stored version has already moved and the next call will not see an upgrade.
				SharedPreferences.Editor edit =pref.edit();
				edit.putInt("version", version);
				edit.commit();
				Util.resetSettings(context, oldVersion);
	    	}
			
			// The context is cast to Activity to start the notice for a result with request code
			// 0. Any exception, including a failed cast, is caught and ignored, so the notice
			// simply does not appear.
			if ((oldVersion < version) || bForce) {
				Intent i = new Intent(context, UpdateNotify.class);
				((Activity)context).startActivityForResult(i, 0);
			}
    	} catch (Exception ex)
		{
		}
		
    }
    
    /**
     * Clears the play history only after the user confirms; Cancel closes the dialog without doing
     * anything.
     */
    public static void AskRemoveHistory(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder  .setTitle(R.string.delete_history)
			   .setMessage(R.string.delete_history_msg)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utils.removeHistory( context, null);
	        }
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();		
	}
    
    /**
     * Confirms before clearing the search history through com.zaldeno.movielist.Utils; Cancel does
     * nothing.
     */
    public static void AskRemoveSearchHistory(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder  .setTitle(R.string.youtube_clear_history)
			   .setMessage(R.string.youtube_clear_history_msg)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				com.zaldeno.movielist.Utils.removeSearchHistory( context);
	        }
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();		
	}

	/**
	 * Keys are matched case-insensitively. The version entry forces the update notice whatever the
	 * stored version, and true tells the framework the click was handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if( preference.getKey().equalsIgnoreCase(KEY_APP_VERSION)) {
			ShowUpdate(this, true);
		}
		else if (preference.getKey().equalsIgnoreCase(KEY_REMOVE_HISTORY)) {
			AskRemoveHistory(this);
		} 
		else if (preference.getKey().equalsIgnoreCase(KEY_REMOVE_SEARCH_HISTORY)) {
			AskRemoveSearchHistory(this);
		} 
		return true;
	}
}
