/*
 * Holds the shared string keys, numeric codes and limits for fetching and showing YouTube video
 * feeds. All members are public static values with no logic, so any class can read them directly.
 */
package com.zaldeno.movielist;

/**
 * Defines various constants used for getting data from YouTube.
 */
public class YouTubeConstants {

    // -------------------- COMMON -----------------
    public static final String clientId = "YOUR_CLIENT_ID"; // YouTube's
    // client setting
    public static final String devKey = "YOUR_DEVELOPER_KEY";

    // --------------- RELATED TO ORIENTATION-----------
    public static final int ORIENTATION_SENSOR_THRESHOLD = 5;

    // -------------------- DATA SOURCES -----------------
    public static final String VIDEO_FEEDS = "videos";
    /**
     * Names the standard feed group whose entries are listed in StandardFeedIdentifier below.
     */
    public static final String STANDARD_FEEDS = "standardfeeds";

    // YouTube format ids for the 3GP and MP4 streams.
    public static final String VIDEO_FORMAT_ID_3GP = "17";
    public static final String VIDEO_FORMAT_ID_MP4 = "18";

    /**
     * A marker value for a video without a thumbnail; it sits alongside the real data fields
     * rather than being one.
     */
    public static final String NO_THUMB = "NO_THUMB";
    
    // -------------------- REQUEST CODES -----------------
    public static final int REQUEST_CODE_RATING = 1;
    /**
     * The request codes are distinct integers from 1 to 5, so the codes can be told apart from one
     * another.
     */
    public static final int REQUEST_CODE_HISTORY = 2;
    public static final int REQUEST_CODE_SUBSCRIPTION = 3;
    public static final int REQUEST_CODE_MY_VIDEOS = 4;
    public static final int REQUEST_CODE_RECORDED_VIDEO = 5;

    /**
     * Set to -1, which lies outside the 1 to 5 range of the request codes above, so it never
     * matches any of them.
     */
    public static final int DEFAULT_REQUEST_CODE = -1;

    // ------------------- STANDARD FEED IDS -----------------
    public static class StandardFeedIdentifier {
        /**
         * Each identifier is a lowercase, underscore-separated feed name. They are grouped in a
         * nested class so callers write StandardFeedIdentifier.MOST_VIEWED and the like.
         */
        public static final String MOST_DISCUSSED = "most_discussed";
        public static final String MOST_RESPONDED = "most_responded";
        public static final String MOST_POPULAR = "most_popular";
        public static final String MOST_RECENT = "most_recent";
        public static final String MOST_VIEWED = "most_viewed";
        public static final String TOP_RATED = "top_rated";
        public static final String TOP_FAVORITES = "top_favorites";
        public static final String RECENTLY_FEATURED = "recently_featured";
    }

    /**
     * These keys name stored account values, including a password field, so they are string keys
     * rather than the values themselves.
     */
    public static final String KEY_GOOGLE_USER_NAME = "google_user_name";
    public static final String KEY_GOOGLE_PASSWORD = "google_password";
    public static final String KEY_YOUTUBE_USER_NAME = "youtube_user_name";
    public static final String KEY_SERVICE_STARTUP_REQUIRED = "service_startup_required";

    // ---------------- USER STATUS ---------------------

    public static final String KEY_USER_STATUS = "user_status";

    /**
     * Flag which is the default value for the above constant.
     */
    public static final int KEY_USER_STATUS_FLAG_EXISTS = -1;

    /**
     * Flag indicating user has entered neither valid nor invalid credentials.
     */
    public static final int USER_NO_CREDENTIALS = 1;

    /**
     * Flag indicating user has entered valid credentials.
     */
    public static final int USER_VALID_CREDENTIALS = 2;

    /**
     * Flag indicating user has not been authenticated.
     */
    public static final int USER_NOT_AUTHENTICATED = 3;

    /**
     * Flag indicating user has entered invalid credentials.
     */
    public static final int USER_INVALID_CREDENTIALS = 4;

    // -----------------------------------------------------

    public static final int MAX_VIDEOS_TO_SHOW = 10;
    /**
     * VIDEO_INDEX and NAVIGATING_FROM are string keys for values passed along with a video, such
     * as its position in the list and where it came from.
     */
    public static final String VIDEO_INDEX = "VIDEO_INDEX";
    public static final String NAVIGATING_FROM = "FROM";

    /**
     * The expected status text marking a successful response.
     */
    public static final String TAG_STATUS_OK = "status=ok";
    public static final String USERS = "users";
    
    public static final String KEY_FEED_ID = "feedid";
    public static final String KEY_FEED_TYPE = "feedtype";
    /**
     * The name of the preference store. KEY_FEED_ID and KEY_FEED_TYPE above are key names, not
     * stores.
     */
    public static final String PREFERENCES_YOUTUBE = "youtubeprefs";
    
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_VALUE = "value";
    
    /**
     * Each request-index key has its own string, so the category, featured and details indexes can
     * be saved side by side without overwriting one another.
     */
    public static final String KEY_CATEGORY_REQUEST_INDEX = "categoryindex";
    public static final String KEY_FEATURED_REQUEST_INDEX = "featuredcatid";
    public static final String KEY_DETAILS_REQUEST_INDEX = "detailsid";
    public static final String KEY_FEED_BOARD_ID = "feed_board_id";
    public static final String KEY_VIDEO_ID = "videoid";
    public static final String KEY_BUTTON_ID = "buttonid";
    public static final String KEY_REQUEST_CODE = "requestcode";
    
    /**
     * Unlike the surrounding keys, this and the next field are not final, so they can be
     * reassigned at run time.
     */
    public static String KEY_SETTINGS_LOGGED_USER_NAME = "settings_logged_user_name";
    public static String KEY_SETTINGS_LOGGED_USER_PASSWORD = "settings_logged_user_password";
    
    public static final String KEY_DIALOG_STATE = "dialogstate";
}
