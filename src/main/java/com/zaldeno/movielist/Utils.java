/*
 * Gathers static helpers shared by the app's screens: duration and relative-age text, default
 * SharedPreferences access, a YouTube ClientLogin dialog, category persistence, a list footer
 * status view, a reflective stereo-video switch and network checks. Login starts in
 * makeLoginDialog, which calls doLoginCheck on a background thread. That builds a transport with
 * setUpTransport and authenticates with authenticateWithClientLogin, whose token lands in
 * preferences, where checkLoginStatus later reads it into the shared bLogin flag. Category maps
 * are written by saveYouTubeCategories and then read back or cleared by loadYouTubeCategories and
 * removeYouTubeCategories, all using the same key-list format. The time formatter and its argument
 * array are static and reused by every makeTimeString call.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SearchRecentSuggestionsProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellevel.soulmoviepro.MovieView;
import com.tellevel.soulmoviepro.R;
import com.google.api.client.apache.ApacheHttpTransport;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.googleapis.json.JsonCParser;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members, so its state (login flag, cached reflective method, formatter,
 * callback) lives as long as the process.
 */
public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

    public final static int MAX_RETRY_COUNT = 3;

    /* 
     * Menu id
     */
    public final static int MENU_HOME = Menu.FIRST;
    /**
     * Ids go up by one from Menu.FIRST, so each item stays distinct; a new item needs the next
     * unused offset after MENU_UPLOAD's Menu.FIRST + 7.
     */
    public final static int MENU_BROWSE = Menu.FIRST + 1;
    public final static int MENU_SEARCH = Menu.FIRST + 2;
    public final static int MENU_MYCHANNEL = Menu.FIRST + 3;
    public final static int MENU_POLICYSETTING = Menu.FIRST + 4;
    public final static int MENU_SETTING = Menu.FIRST + 5;
    public final static int MENU_SERVER_LIST = Menu.FIRST + 6;
    public final static int MENU_UPLOAD = Menu.FIRST + 7;

    /*
     * Data Key Value
     */
    public final static String KEY_EDIT_CATEGORY = "category";

    /*
     * max priority
     */
    public static final int MAX_PRIORITY = 5;
 
    /*
     * for Format time
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    /**
     * Writes into sFormatBuilder, so makeTimeString must clear the builder before each format or
     * the text would pile up; the default locale is read once, when the class loads.
     */
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * The five slots match the five values makeTimeString fills; the format strings choose which
     * ones to use by position.
     */
    private static final Object[] sTimeArgs = new Object[5];


    /*
     * Active Tab Index
     */
    static int sActiveTabIndex = -1;

    /*
     * Google Authentication
     */
    static boolean bLogin = false;


    /*
     * 3D device check
     */
    private static Method mSetStereoView = null;

    /*
     * Callback function
     */
    private static OnUpdateStatusCb mStatusCb = null;

    /**
     * Implementers are registered through setOnUpdateStatusCb, which keeps one at a time in
     * mStatusCb.
     */
    interface OnUpdateStatusCb {
        public void onUpdateStatus();
    }

    /**
     * Uses the short resource format below one hour and the long one otherwise, then fills all
     * five values. For secs = 3725 the args are 1 hour, 62 total minutes, 2 minutes within the
     * hour, 3725 total seconds and 5 seconds within the minute. The returned String is new each
     * time, but the builder and array behind it are shared by every call.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
    
        /*
         * Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = secs / 60 % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;
    
        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Every preference helper here uses the default SharedPreferences; def is returned when name
     * is absent.
     */
    static int getIntPref(Context context, String name, int def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(name, def);
    }

    /**
     * commit writes synchronously and blocks the caller until the file is saved; its success
     * result is ignored.
     */
    static void setIntPref(Context context, String name, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        ed.commit();
    }

    static String getStringPref(Context context, String name, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(name, def);
    }

    static void setStringPref(Context context, String name, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name, value);
        ed.commit();
    }

    /**
     * Removing a name that is absent changes nothing.
     */
    static void removePref(Context context, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(name);
        ed.commit();
    }

    /**
     * Acts on the title-bar indeterminate progress, which the activity must have requested with
     * requestWindowFeature before setting its content; turning it off only hides it.
     */
    public static void setSpinnerState(Activity activity, boolean bOn) {
    	if(bOn) {
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    	}
    	else {
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
    	}
    }

    /**
     * Treats the youtube_user_name preference as the login marker; authenticateWithClientLogin
     * writes the auth token there, and a failed dialog login removes it.
     */
    public static void checkLoginStatus(Context context) {
        if(getStringPref(context, "youtube_user_name", null) == null)
        	bLogin = false;
        else
        	bLogin = true;
    }

    /**
     * The dialog is only built, not shown; the caller shows it. The inflated view is final so the
     * button handler can read the two fields when tapped.
     */
    public static Dialog makeLoginDialog( final Context context ) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.login_dialog, null);
        return new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.login_dialog_title)
            .setView(textEntryView)
            .setPositiveButton(R.string.login_dialog_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   EditText valueUser = (EditText)textEntryView.findViewById(R.id.username_edit);
                   EditText valuePass = (EditText)textEntryView.findViewById(R.id.password_edit);
                   // Both values are trimmed, so leading or trailing spaces in a password are
                   // dropped before login.
                   final String username = valueUser.getText().toString().trim();
                   final String password = valuePass.getText().toString().trim();
                   // The login goes over the network, so it runs off the UI thread
                   new AsyncTask<Void, Void, Boolean>() {
                       @Override
                       protected Boolean doInBackground(Void... params) {
                           return doLoginCheck( context, username, password );
                       }

                       @Override
                       protected void onPostExecute(Boolean result) {
                           // onPostExecute runs on the UI thread, which is why the error dialog
                           // can be shown from here.
                           bLogin = result;
                           // Set Username; the password is not kept (a copy kept earlier goes)
                           if ( bLogin ) {
                               Utils.setStringPref(context, "google_user_name", username);
                               Utils.removePref(context, "google_password");
                           }
                           else {
                               Utils.removePref(context, "google_user_name");
                               Utils.removePref(context, "google_password");
                               Utils.removePref(context, "youtube_user_name");
                               showErrorDialog( context );
                           }
                       }
                   }.execute();
                }
            })
            .create();
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, whose handler does nothing beyond
     * letting the dialog close.
     */
    public static void showErrorDialog(Context context ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.error_title)
            .setMessage(R.string.msg_error_authentication)
            .setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          });
        builder.show();
    }

    /**
     * Returns true only if authentication finishes without an IOException; an IOException gives
     * false after its trace is printed. As a side effect the token is stored through
     * authenticateWithClientLogin. It makes network calls, so it must run off the UI thread, as
     * makeLoginDialog does.
     */
    public static boolean doLoginCheck(Context context, String username, String password) {
        boolean bRet = false;
        try {
            com.google.api.client.http.HttpTransport transport = setUpTransport();
	        authenticateWithClientLogin(context,
	                                    transport, username, password);
            bRet = true;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Reads to the end of the stream in 1024-byte chunks into a buffer that starts at 2048 bytes
     * and grows as needed. The stream is left open for the caller to close. A null stream gives
     * null, and an empty one gives a zero-length array.
     */
    public static byte[] readFromStream(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        } else {
            final int lBufferSize = 1024;
            final byte[] lByteBuffer = new byte[lBufferSize];
            int lTotbytesRead = 0;
            int lCount = 0;
            final ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream(
                    2 * lBufferSize);
            try {
                while (true) {
                    // read may return fewer bytes than the buffer holds, so only lBytesRead bytes
                    // are copied on each pass.
                    final int lBytesRead = inputStream.read(lByteBuffer);
                    if (lBytesRead == -1) {
                        break;
                    } else {
                        lTotbytesRead += lBytesRead;
                        lCount++;
                        lByteArrayOutputStream.write(lByteBuffer, 0, lBytesRead);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace(System.out);
                // a stream that fails mid-read gives no data rather than a part of it
                return null;
            }
            return lByteArrayOutputStream.toByteArray();
        }
    }

    /**
     * With bSoul the intent targets MovieView directly. Otherwise ACTION_VIEW on the vnd.youtube
     * URI lets the system pick a handler, and startActivity throws ActivityNotFoundException if
     * none exists. Both intents also carry the id as the VIDEO_ID extra.
     */
    public static void launchPlayYouTubeActivity(Context context, String videoId, boolean bSoul) {
        Uri uri = Uri.parse("vnd.youtube:" + videoId);
        final Intent intent;
        if(bSoul) {
            intent = new Intent(context, MovieView.class);
            intent.setData(uri);
        }
        else
            intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("VIDEO_ID", videoId);
        context.startActivity(intent);
    }

    /**
     * Picks the first unit whose threshold the age is under and divides with integer truncation.
     * For example, 5400 s is under a day, so it shows 1 hour; 20 days is 1728000 s, under 30 days,
     * so 1728000 / 604800 gives 2 weeks. Months count as 30 days and years as 365. A null time
     * gives an empty string, and a future time gives a negative age that falls into the seconds
     * case.
     */
    public static String getBeforeTimeString(final Context context, final DateTime dt) {
        String s;
        if(dt == null) {
            s = "";
        }
        else {
            Date now = new Date();
            // DateTime.value is milliseconds since the epoch, like Date.getTime, so the difference
            // divided by 1000 is in whole seconds.
            long difftime = (now.getTime() - dt.value) / 1000;

            if(difftime < 60) {
                String format = context.getString(R.string.secondago);
                s = String.format(format, difftime);
            }
            else if(difftime < 3600) {
                difftime = difftime / 60;
                String format = context.getString(R.string.minuteago);
                s = String.format(format, difftime);
            }
            else if(difftime < 24 * 3600 ) {
                difftime = difftime / 3600;
                String format = context.getString(R.string.hourago);
                s = String.format(format, difftime);
            }
            else if(difftime < 7 * 24 * 3600 ) {
                difftime = difftime / (24 * 3600);
                String format = context.getString(R.string.dayago);
                s = String.format(format, difftime);
            }
            else if(difftime < 30 * 24 * 3600 ) {
                difftime = difftime / (7 * 24 * 3600);
                String format = context.getString(R.string.weekago);
                s = String.format(format, difftime);
            }
            else if(difftime < 365 * 24 * 3600 ) {
                difftime = difftime / (30 * 24 * 3600);
                String format = context.getString(R.string.monthago);
                s = String.format(format, difftime);
            }
            else {
                difftime = difftime / (365 * 24 * 3600);
                String format = context.getString(R.string.yearago);
                s = String.format(format, difftime);
            }  
        }
        return s;
    }

    /**
     * True when the time is less than seven days old, which includes any future time; null is
     * never new.
     */
    public static boolean isNew(final DateTime dt) {
        if(dt == null) return false;

        boolean bNew = false;
        Date now = new Date();
        long difftime = (now.getTime() - dt.value) / 1000;

        if(difftime < 7 * 24 * 3600)
            bNew = true;

        return bNew;
    }

    /**
     * Scales by the display density: on a screen with density 2.0, 10 dip gives 20.0 px. The
     * result is not rounded.
     */
    public static float convertDipToPixel(Context context, float dip) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dip,
                    r.getDisplayMetrics()
                            );
    }

    /**
     * Holds a single callback; a new call replaces the old one, and null clears it.
     */
    public static void setOnUpdateStatusCb(OnUpdateStatusCb cb) {
        mStatusCb = cb;
    }
    
    /**
     * Sets the process-wide low-level transport to Apache HTTP before creating the Google
     * transport, so every later transport uses it too. The default headers request GData protocol
     * version 2, and the added JSON-C parser handles the responses.
     */
    public static HttpTransport setUpTransport() throws IOException {
      HttpTransport.setLowLevelHttpTransport(ApacheHttpTransport.INSTANCE);
      HttpTransport transport = GoogleTransport.create();
      GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
      headers.setApplicationName("CachePlayer");
      headers.gdataVersion = "2";
      headers.setDeveloperId("YOUR_DEVELOPER_KEY");
    
      transport.addParser(new JsonCParser());
    
      return transport;
    }
  
    /**
     * authenticate throws on failure, so preferences and the transport change only after a
     * successful login. The token from the response is stored under youtube_user_name and then set
     * as the Authorization header on the given transport for later requests.
     */
    public static void authenticateWithClientLogin(final Context context, HttpTransport transport,
                                                   String username, String password) throws IOException {
      ClientLogin authenticator = new ClientLogin();
      authenticator.authTokenType = "youtube";
      authenticator.username = username;
      authenticator.password = password;
      authenticator.applicationName = "youtube";
      ClientLogin.Response response = authenticator.authenticate();
      setStringPref(context, "youtube_user_name", response.auth);
      response.setAuthorizationHeader(transport);
    }

    /**
     * Returns null when Categories.executeGet fails with an I/O or XML parse error, so callers
     * must check for null; otherwise its map is returned as is.
     */
    public static HashMap<String, String> getCategories(String locale) {
        HashMap<String, String> categories = null;
        try {
            categories = Categories.executeGet(locale);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Rebuilds the map written by saveYouTubeCategories: the comma list under
     * key_youtube_categories gives the keys, and each value comes from Youtube_ plus that key.
     * Returns null when no list was saved, and a key with no stored value maps to null.
     */
    public static HashMap<String,String> loadYouTubeCategories(Context context) {
        HashMap<String, String> categories = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null) {
            String keys = prefs.getString("key_youtube_categories",null);
            if(keys != null) {
                categories = new HashMap<String, String>();
                Pattern patternComma = Pattern.compile(",");
                // Keys containing a comma would be cut into pieces here, so saved keys must be
                // comma-free. A saved empty list splits into one empty string, so loading it gives
                // a single entry with an empty key.
                String[] keyarray = patternComma.split(keys);
                for(int i=0;i<keyarray.length;i++) {
                    if(keyarray[i] != null) {
                        String value = prefs.getString("Youtube_"+keyarray[i], null);
                        categories.put(keyarray[i],value);
                    }
                }
            }
        }
        return categories;
    }

    /**
     * Deletes each Youtube_ value named in the saved list and then the list itself, in one commit;
     * when no list was saved, nothing is touched.
     */
    public static void removeYouTubeCategories(Context context) {
        if(context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs != null) {
                String keys = prefs.getString("key_youtube_categories",null);
                if(keys != null) {
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    Pattern patternComma = Pattern.compile(",");
                    String[] keyarray = patternComma.split(keys);
                    if(keyarray != null) {
			            for(int i=0;i<keyarray.length;i++) {
                            if(keyarray[i] != null) {
                                // Remove YOUTUBE Category
                                prefEditor.remove("Youtube_"+keyarray[i]);
                            }
                        }
                    }
                    prefEditor.remove("key_youtube_categories");
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Writes each value under Youtube_ plus its key, and the keys joined by commas under
     * key_youtube_categories, all in one commit. Older Youtube_ entries whose keys are not in the
     * new map stay in storage but drop out of the list, so loading no longer finds them.
     */
    public static void saveYouTubeCategories(Context context, HashMap<String,String> categories) {
        if(context != null && categories != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = prefs.edit();
            Set<String> savedCategories = categories.keySet();
            if(savedCategories != null) {
                String keys = "";
                Iterator<String> keyiterator = savedCategories.iterator();
                while(keyiterator.hasNext()) {
                    String key = keyiterator.next();
                    String value = categories.get(key);
                    prefEditor.putString("Youtube_" + key, value);
                    keys += key+",";
                }
                // Drops the trailing comma: keys a and b build "a,b," and store "a,b". An empty
                // map stores an empty string.
                if(keys.length() > 0)
                    keys = keys.substring(0, keys.length() - 1);
                prefEditor.putString("key_youtube_categories", keys);
                prefEditor.commit();
            }
        }
    }

    /**
     * Inflates the status layout, starts it in loading mode and appends it as a list footer; later
     * setStatusViewMode calls switch the returned view.
     */
    public static View addStatusView(final Context context, final ListView lv) {
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.status, null);
        setStatusViewMode(view, 0);
        lv.addFooterView(view);
        return view;
    }

    /**
     * Mode 0 shows the loading text with the progress bar; any other value shows the network error
     * text, the error icon and the retry button. The view must contain all four ids, or a lookup
     * returns null and the call throws.
     */
    public static void setStatusViewMode(View convertView, int mode) {
        if(mode == 0) {
            TextView txt = (TextView)convertView.findViewById(R.id.msg_text);
            txt.setText(R.string.loading);
            ImageView icon = (ImageView)convertView.findViewById(R.id.error_icon);
            icon.setVisibility(View.GONE);
            ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progressbar);
            progress.setVisibility(View.VISIBLE);
            Button btn = (Button)convertView.findViewById(R.id.btn_retry);
            btn.setVisibility(View.GONE);
        }
        else {
            TextView txt = (TextView)convertView.findViewById(R.id.msg_text);
            txt.setText(R.string.msg_error_network);
            ImageView icon = (ImageView)convertView.findViewById(R.id.error_icon);
            icon.setVisibility(View.VISIBLE);
            ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progressbar);
            progress.setVisibility(View.GONE);
            Button btn = (Button)convertView.findViewById(R.id.btn_retry);
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up VideoView.setStereoView(boolean) by reflection and caches it on success, so later
     * calls skip the lookup. On failure the field stays null, so each call repeats the lookup and
     * returns false.
     */
    public static boolean is3DDevice() {
        if(mSetStereoView == null) {
            try {
                mSetStereoView = VideoView.class.getMethod("setStereoView", new Class[]{boolean.class});
            }
            catch(Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing where the method is absent. Exceptions from the invoked method are swallowed,
     * so callers cannot tell whether the switch took effect.
     */
    public static void setStereoView(VideoView instance, boolean setval) {
        if(is3DDevice()) {
            try {
                mSetStereoView.invoke(instance, new Boolean(setval));
            }
            catch(Exception e) {
            }
	    }
    }

    /**
     * The authority string and query mode must match those of the suggestions provider for
     * clearHistory to reach the saved queries.
     */
    public static void removeSearchHistory(final Context context) {
        final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                "com.tellevel.soulmoviepro.MySuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.clearHistory();
    }

    /**
     * A Wi-Fi link that is still connecting counts as connected; a null context, a missing
     * connectivity service or no Wi-Fi network info all give false.
     */
    public static boolean isWIFIConnected(final Context context) {
        boolean result = false;
        if(context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null) {
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(networkInfo != null) {
                    result = networkInfo.isConnectedOrConnecting();
                }
            }
        }
        return result;
    }

}
