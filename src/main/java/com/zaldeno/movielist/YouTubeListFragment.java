/*
 * Shows a paged list of YouTube videos and lets the user play, share or branch from any item. The
 * feed is chosen by search text, uploader, related video, standard feed or category, and that
 * choice is kept in shared preferences. Each change of feed aborts the current worker, clears the
 * list and starts a background thread. That thread builds the feed URL, fetches one page of 10 and
 * posts it to the UI thread, where init appends it and starts a second thread that loads
 * thumbnails. Results, thumbnails and progress from both threads reach the UI thread through
 * mHandler. A Wi-Fi-only preference can block loading, and NextPlay with onResume picks what to
 * play on return from the player.
 */
package com.zaldeno.movielist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.tellevel.soulmoviepro.R;
import com.tellevel.youtube.YouTubeUrl;
import com.tellevel.youtube.YouTubeVideo;
import com.tellevel.youtube.YouTubeVideoFeed;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

/**
 * Implements OnScrollListener only so it can ask for the next page when scrolling stops at the end
 * of the list.
 */
public class YouTubeListFragment extends ListFragment implements AbsListView.OnScrollListener {
    private static final String TAG = YouTubeListFragment.class.getSimpleName();
    static int mChoiceButton = 2;
    /**
     * Order values for the context menu items; they set where each item sits in the menu.
     */
    public static final int POSITION_VIEWPLAY = 1;
    public static final int POSITION_SHARE = 2;
    public static final int POSITION_AUTHOR = 3;
    /**
     * Action name passed to Util.notifyChange once a fresh category map has been stored.
     */
    public static final String YOUTUBE_CATEGORIES_COMPLETE = "com.zaldeno.movieview.youtubecomplete";

    static YouTubeListFragment newInstance() {
        return new YouTubeListFragment();
    }
    
    /**
     * Kept across view recreation: onActivityCreated builds it only when it is still null, so
     * loaded items survive a new view.
     */
    private YouTubeVideoAdapter mAdapter;
    private ListView mListView;
    private HttpTransport mTransport;
    /**
     * The current search thread. doSearch compares its own thread with this field before posting a
     * result, so clearing the field drops any late result.
     */
    private Thread mWorkerThread;
    /**
     * Guards startWorker so only one search thread runs at a time; abortWorker and the end of
     * workerRun clear it.
     */
    private boolean mWorkerThreadExist = false;
    private View mLoading;
    /**
     * Failed attempts since the last startWorker(true); workerRun shows the error state once it
     * passes 3.
     */
    private int mRetryCount = 0;
    /**
     * Values for mRetryStatus, applied to the status view by updateProgress.
     */
    private static final int RETRY_STATUS_LOADING = 0;
    private static final int RETRY_STATUS_ERROR = 1;
    private static final int RETRY_STATUS_NONE = 2;
    private int mRetryStatus = RETRY_STATUS_LOADING;
    /**
     * Set to false when a search thread starts and to true by abortWorker.
     */
    volatile boolean mAbort = true;
    private Thread mThumbnailWorkerThread;
    private boolean mThumbnailWorkerThreadExist = false;
    /**
     * Read by the thumbnail thread after each slow fetch; once true, that thread returns without
     * posting.
     */
    volatile boolean mAbortThumbnail = false;
    /**
     * Total result count reported by the last page received, reset to 0 by clearList.
     */
    private int mTotalFeedCount = 0;

    /**
     * 1-based index of the next result to request; init advances it by each page's itemsPerPage.
     */
    private int mStartIndex = 1;
    /**
     * Only one of mQuery, mAuthor and mVideoID is meant to be set at a time; doSearch checks them
     * in that order before falling back to mStandardFeeds.
     */
    private String mQuery = null;
    private String mAuthor = null;
    private String mStandardFeeds = "most_viewed";
    /**
     * True selects a standard feed named by mStandardFeeds; false treats mStandardFeeds as a
     * category.
     */
    private boolean mIsStandard = true;
    private String mVideoID = null;
    private View mWiFiWarning;
    private Locale mLocale;
    /**
     * Mirrors the "key_youtube_use_country" preference; onResume rescans when it changes, as it
     * changes the URL doSearch builds.
     */
    private boolean mUseCountry = true;
    private boolean mUseWiFi = false;
    /**
     * List position of the video last started by playVideo, or -1 if none.
     */
    private int mPlayIndex = -1;
    /**
     * Position to play on the next onResume: -1 means none, -2 means pick at random; NextPlay sets
     * it and playVideo resets it.
     */
    private int mNextPlayIndex = -1;
    private String mLastPlayFileFullPath = null;
    /**
     * Positions already played, in order; getNextRandomPlayIndex avoids them until every position
     * has been played.
     */
    private ArrayList<Integer> mPlayedIndexArray = new ArrayList<Integer>();
    /**
     * When set, onResume wraps mNextPlayIndex into the list range before playing (repeat-all
     * mode).
     */
    private boolean mbNeedRepeatAllCheck = false;
    // ListView 재생 action
    private int mListClickMethod;
    
    private static final int MSG_RETRY_CONNECT = 1;
    private static final int MSG_RECEIVE_YOUTUBE_CATEGORIES = 2;
    YouTubeCategoryAsyncTask mYouTubeCategories = null;
    
    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment; worker
     * threads use it to get back to the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RETRY_CONNECT:
                    // Aborts first so a request still in flight cannot block the new one;
                    // startWorker refuses to start while mWorkerThreadExist is set.
                    abortWorker();
                    // Every sender in this class passes arg1 0, so repeated retries keep adding to
                    // mRetryCount instead of resetting it.
                    startWorker(msg.arg1 == 1);
                    break;
                case MSG_RECEIVE_YOUTUBE_CATEGORIES:
                    updateYoutubeCategories();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    

    private View.OnClickListener mRetryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Manual retry uses the same path as automatic retries, so the attempt counter is not
            // reset.
            Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, 0, 0);
            mHandler.sendMessage(msg);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.results_activity, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here so that checkWifiConnection, called below, already applies the Wi-Fi-only rule
        // before onResume runs.
        mUseWiFi = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("key_youtube_wifi", false);

        View view = getView();
        mListView = getListView();
        mWiFiWarning = view.findViewById(R.id.wifi_only);
        // The status view (loading or error with a retry button) is attached to the list by
        // Utils.addStatusView.
        mLoading = Utils.addStatusView(getActivity(), mListView);

        Button btn = (Button) mLoading.findViewById(R.id.btn_retry);
        btn.setOnClickListener(mRetryClickListener);

        mListView.setOnScrollListener(this);
        mListView.setDivider(null);
        mListView.setOnCreateContextMenuListener(new CreateContextMenuListener());

        if (mAdapter == null) {
            mAdapter = new YouTubeVideoAdapter(getActivity());
        }
        setListAdapter(mAdapter);

        // Locale of the current configuration, used by doSearch for the country segment and
        // language parameter.
        mLocale = getResources().getConfiguration().locale;

        loadFeedInfo();

        // Language and country joined with a hyphen, e.g. language "en" and country "US" give
        // "en-US".
        String curLanguage = new StringBuilder(mLocale.getLanguage()).append("-")
                .append(mLocale.getCountry()).toString();
        mYouTubeCategories = new YouTubeCategoryAsyncTask(curLanguage);
        
        // Categories are fetched only when the Wi-Fi rule does not block network use; otherwise
        // the task is created but not run.
        if (!checkWifiConnection()) {
            mYouTubeCategories.execute();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in each onResume, so it must be unregistered here to keep the
        // pair balanced.
        getActivity().unregisterReceiver(mWiFiChangeReceiver);
        // Drops pending retries and category messages so nothing restarts a worker while paused.
        mHandler.removeCallbacksAndMessages(null);
        abortWorker();
    }
    
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Defaults to "1"; a stored value that is not a number makes parseInt throw.
        mListClickMethod = Integer.parseInt(prefs.getString("click_list", "1"));
        mUseWiFi = prefs.getBoolean("key_youtube_wifi", false);
        
        boolean checkNotWifi = checkWifiConnection();
        // If Wi-Fi only is now on and Wi-Fi is down, the loaded list is dropped;
        // checkWifiConnection has already shown the warning.
        if (mUseWiFi && checkNotWifi) {
            abortWorker();
            clearList();
        }
        
        boolean bRescan = false;
        boolean useCountry = prefs.getBoolean("key_youtube_use_country", true);
        // A change in the country setting changes the feed URL, so the list is reloaded from the
        // first page.
        if (mUseCountry != useCountry) {
            mUseCountry = useCountry;
            bRescan = true;
            abortWorker();
            clearList();
        }

        // Loads when a rescan is needed or the list is empty; startWorker itself still refuses to
        // start while Wi-Fi rules block it.
        if (mAdapter != null && (bRescan || mAdapter.getCount() < 1)) {
            startWorker(true);
        }

        // NextPlay runs before the fragment resumes; here the chosen index is resolved and played.
        // E.g. repeat-all forward from the last of 10 items gives 10, which getRepeatAllPlayIndex
        // turns into 0.
        if (mNextPlayIndex == -2) {
            mNextPlayIndex = getNextRandomPlayIndex();
        } else {
            if (mbNeedRepeatAllCheck) {
                mbNeedRepeatAllCheck = false;
                mNextPlayIndex = getRepeatAllPlayIndex(mNextPlayIndex);
            }
        }
        if (mNextPlayIndex >= 0) {
            playVideo(mNextPlayIndex);
        } else if (mPlayIndex >= 0) {
            // Nothing new to play, so the list is only redrawn.
            mAdapter.notifyDataSetInvalidated();
        }

        IntentFilter filters = new IntentFilter();
        // Both actions feed mWiFiChangeReceiver, which reacts only to Wi-Fi network info.
        filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filters.addAction("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(mWiFiChangeReceiver, filters);
    }
    
    private class CreateContextMenuListener implements View.OnCreateContextMenuListener {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo menuinfo;
            menuinfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // Menu info is null when the menu is not opened on a list item; no menu is built then.
            if (menuinfo != null) {
                menu.setHeaderTitle(R.string.video_context_menu_header);
                int resPlayID = R.string.video_play;
                menu.add(0, 0, POSITION_VIEWPLAY, resPlayID).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                return onViewPlayClicked(item);
                            }
                        }).setIcon(R.drawable.ic_media_play);
                menu.add(0, 0, POSITION_SHARE, R.string.share).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                return onShareClicked(item);
                            }
                        }).setAlphabeticShortcut('s');
                // Uses order 2, the same value as POSITION_SHARE.
                menu.add(0, 0, 2, R.string.related_videos).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                return onRelatedVideosClicked(item);
                            }
                        }).setAlphabeticShortcut('r');
                menu.add(0, 0, POSITION_AUTHOR, R.string.author_videos).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                return onAuthorVideosClicked(item);
                            }
                        }).setAlphabeticShortcut('a');
            }
        }

        /**
         * Each handler reads the long-pressed row's position from the item's menu info and hands
         * it to the matching fragment method.
         */
        protected boolean onViewPlayClicked(MenuItem item) {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            playVideo(menuinfo.position);
            return true;
        }

        protected boolean onShareClicked(MenuItem item) {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            shareFile(menuinfo.position);
            return true;
        }

        protected boolean onRelatedVideosClicked(MenuItem item) {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            relatedVideos(menuinfo.position);
            return true;
        }

        protected boolean onAuthorVideosClicked(MenuItem item) {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            authorVideos(menuinfo.position);
            return true;
        }
    }

    /**
     * An out-of-range position leaves video null and nothing is shared; the shared link is the
     * watch URL built from the video id.
     */
    public void shareFile(int position) {
        YouTubeVideo video = null;
        try {
            video = (YouTubeVideo) getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException e) {
        }
        if (video != null) {
            String url = "http://www.youtube.com/watch?v=" + video.id;
            com.tellevel.soulmoviepro.Utils.launchSendFile(getActivity(), getString(R.string.share_video), video.title, url,
                    null);
        }
    }
    
    /**
     * Switches the list to videos related to the chosen item. Clearing the other fields makes
     * doSearch take the related-videos branch, and saving first keeps that choice across restarts.
     */
    public void relatedVideos(int position) {
        YouTubeVideo video = null;
        try {
            video = (YouTubeVideo) getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException e) {
        }
        if (video != null) {
            abortWorker();
            mVideoID = video.id;
            mQuery = null;
            mAuthor = null;
            mStandardFeeds = null;
            saveFeedInfo();
            clearList();
            startWorker(true);
        }
    }
    
    /**
     * Switches the list to uploads by the chosen item's uploader, with the same abort, save, clear
     * and start order as the other feed setters.
     */
    public void authorVideos(int position) {
        YouTubeVideo video = null;
        try {
            video = (YouTubeVideo) getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException e) {
        }
        if (video != null) {
            abortWorker();
            mVideoID = null;
            mQuery = null;
            mAuthor = video.uploader;
            mStandardFeeds = null;
            saveFeedInfo();
            clearList();
            startWorker(true);
        }
    }

    /**
     * Clearing mNextPlayIndex first keeps onResume from replaying a pending choice. Only a
     * position that resolved to a video is recorded in mPlayIndex and in the history used for
     * random play.
     */
    public void playVideo(int position) {
        YouTubeVideo video = null;
        int playedIndex = -1;
        mNextPlayIndex = -1;
        try {
            video = (YouTubeVideo) getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException e) {
        }
        if (video != null) {
            // Keeps the video id (not a file path) so playLastFile can start it again.
            mLastPlayFileFullPath = video.id;
            Utils.launchPlayYouTubeActivity(getActivity(), video.id, mListClickMethod == 0);
            playedIndex = position;
        }
        if (playedIndex >= 0) {
            mPlayIndex = playedIndex;
            mPlayedIndexArray.add(mPlayIndex);
        }
    }

    public void onListItemClick(ListView listView, View v, int position, long id) {
        playVideo(position);
    }
    
    /**
     * Keeps mIsStandard and mStandardFeeds, so the standard feed is used again once the author is
     * cleared.
     */
    public void setAuthor(String author) {
        abortWorker();
        mQuery = null;
        mAuthor = author;
        mVideoID = null;
        saveFeedInfo();
        clearList();
        startWorker(true);
    }

    /**
     * Unlike the other setters, an empty keyword is stored but skipped by doSearch, which falls
     * through to the next non-empty choice.
     */
    public void setSearchKeyword(String keyword) {
        abortWorker();
        mQuery = keyword;
        mAuthor = null;
        mVideoID = null;
        saveFeedInfo();
        clearList();
        startWorker(true);
    }
    
    /**
     * Order matters: the old worker is aborted before the fields change, so it cannot post a page
     * of the old feed into the new list.
     */
    public void setStandardFeeds(boolean isStandard, String feeds) {
        abortWorker();
        mQuery = null;
        mAuthor = null;
        mVideoID = null;
        mIsStandard = isStandard;
        mStandardFeeds = feeds;
        saveFeedInfo();
        clearList();
        startWorker(true);
    }
    
    /**
     * Stores the full feed choice, nulls included, with a blocking commit, so loadFeedInfo
     * restores the same feed on the next start.
     */
    private void saveFeedInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEdit = prefs.edit();

        prefsEdit.putBoolean("key_youtube_isstandard", mIsStandard);
        prefsEdit.putString("key_youtube_feed", mStandardFeeds);
        prefsEdit.putString("key_youtube_query", mQuery);
        prefsEdit.putString("key_youtube_author", mAuthor);
        prefsEdit.putString("key_youtube_videoid", mVideoID);
        prefsEdit.commit();
    }

    /**
     * Defaults match the field initializers: standard feed "most_viewed" with no query, author or
     * video id.
     */
    private void loadFeedInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mIsStandard = prefs.getBoolean("key_youtube_isstandard", true);
        mStandardFeeds = prefs.getString("key_youtube_feed", "most_viewed");
        mQuery = prefs.getString("key_youtube_query", null);
        mAuthor = prefs.getString("key_youtube_author", null);
        mVideoID = prefs.getString("key_youtube_videoid", null);
    }

    /**
     * Runs on the search thread. Branch order gives priority query > author > related video >
     * standard feed > category. E.g. standard "most_viewed" with country "US" gives the path
     * standardfeeds/US/most_viewed, limited to this week.
     */
    private void doSearch() throws IOException {
        YouTubeUrl url;

        try {
            mTransport = Utils.setUpTransport();

            if (mQuery != null && mQuery.length() > 0) {
                url = YouTubeUrl.relativeToRoot("videos");
                url.q = mQuery;
                url.set("orderby", "relevance");
            } else if (mAuthor != null && mAuthor.length() > 0) {
                url = YouTubeUrl.relativeToRoot("videos");
                url.author = mAuthor;
                url.set("orderby", "relevance");
            } else if (mVideoID != null && mVideoID.length() > 0) {
                url = YouTubeUrl.relativeToRoot("videos/" + mVideoID + "/related");
                url.set("orderby", "relevance");
            } else if (mIsStandard) {
                if (mUseCountry) {
                    url = YouTubeUrl.relativeToRoot("standardfeeds/" + mLocale.getCountry() + "/"
                            + mStandardFeeds);
                } else {
                    url = YouTubeUrl.relativeToRoot("standardfeeds/" + mStandardFeeds);
                }
                url.set("time", "this_week");
            } else {
                if (mUseCountry) {
                    url = YouTubeUrl.relativeToRoot("videos?category=" + mStandardFeeds
                            + "&lr=" + mLocale.getLanguage());
                } else {
                    url = YouTubeUrl.relativeToRoot("videos?category=" + mStandardFeeds);
                }
                url.set("time", "this_week");
            }
            // Pages are 10 results long, starting at mStartIndex; init moves mStartIndex to the
            // following page.
            url.maxResults = 10;
            url.startIndex = mStartIndex;

            // Blocks this thread until the HTTP request completes or throws.
            YouTubeVideoFeed feeds = YouTubeVideoFeed.executeGet(mTransport, url);
            if (feeds != null) {
                final Thread worker = Thread.currentThread();
                // The feed is handed to the UI thread. The adapter is only touched there, and only
                // by a worker that has not been aborted since.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (worker == mWorkerThread)
                            init(feeds);
                    }
                });
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            e.response.ignore();
            throw e;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IOException();
        }
    }
    
    /**
     * Runs on the UI thread for the current worker only. E.g. with mStartIndex 1 and 10 items per
     * page, the next request starts at 11. Each page starts a thumbnail pass, and
     * startThumbnailWorker skips it if one is already running.
     */
    public void init(YouTubeVideoFeed feed) {
        YouTubeVideoAdapter adapter = mAdapter;
        
        if (adapter == null) return;

        if (feed != null) {
            mTotalFeedCount = feed.totalItems;
            mStartIndex += feed.itemsPerPage;
            adapter.addFeeds(feed);
            startThumbnailWorker();
        }
    }

    /**
     * Resets paging so the next request starts at result 1, and redraws the emptied adapter.
     */
    public void clearList() {
        abortWorker();
        mTotalFeedCount = 0;
        mStartIndex = 1;
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.updateDisplay();
        }
    }

    /**
     * Returns true when loading must be blocked (Wi-Fi only is set and Wi-Fi is not connected) and
     * swaps the list for the Wi-Fi warning in that case.
     */
    private boolean checkWifiConnection() {
        boolean notWifi = false;
        if (mUseWiFi && !Utils.isWIFIConnected(getActivity())) {
            if (mListView != null)
                mListView.setVisibility(View.GONE);
            if (mWiFiWarning != null)
                mWiFiWarning.setVisibility(View.VISIBLE);
            notWifi = true;
        } else {
            if (mListView != null)
                mListView.setVisibility(View.VISIBLE);
            if (mWiFiWarning != null)
                mWiFiWarning.setVisibility(View.GONE);
        }
        return notWifi;
    }

    /**
     * Does nothing while blocked by Wi-Fi or while a worker exists. bStart true begins a fresh
     * attempt count; false, from the retry message, keeps the count.
     */
    private void startWorker(boolean bStart) {
        if (!checkWifiConnection() && !mWorkerThreadExist) {
            if (bStart) {
                mRetryCount = 0;
            }
            mAbort = false;
            mWorkerThread = new Thread("SearchActivity Worker") {
                @Override
                public void run() {
                    workerRun();
                }
            };
            // Shows the loading state on the UI thread before the thread starts, so a fast result
            // cannot be overwritten by it.
            updateProgress(RETRY_STATUS_LOADING);
            mWorkerThreadExist = true;
            mWorkerThread.start();
        }
    }

    /**
     * Does not stop the thread. It sets mAbort and drops the reference, so a request already
     * running still finishes but its result is dropped, and the next worker may start at once.
     */
    private void abortWorker() {
        abortThumbnailWorker();
        if (mWorkerThread != null) {
            mAbort = true;
            mWorkerThread = null;
            mWorkerThreadExist = false;
            mHandler.removeMessages(MSG_RETRY_CONNECT);
        }
    }

    /**
     * After a failure it retries up to 3 times, 1.5 s apart, through MSG_RETRY_CONNECT. E.g.
     * failures 1 to 3 schedule retries and failure 4 shows the error view.
     */
    private void workerRun() {
        try {
            doSearch();
        } catch (IOException e) {
            e.printStackTrace();
            mRetryCount++;
            if (mRetryCount <= 3) {
                Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, 0, 0);
                mHandler.sendMessageDelayed(msg, 1500);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(RETRY_STATUS_ERROR);
                    }
                });
            }
        } finally {
            // Posted on success and failure alike; it keeps the error view when set, else hides
            // the status view, and redraws the list.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRetryStatus != RETRY_STATUS_ERROR) {
                        updateProgress(RETRY_STATUS_NONE);
                    }
                    mAdapter.updateDisplay();
                }
            });
        }
        // Written from the search thread once it ends, so a later startWorker is no longer
        // refused.
        mWorkerThreadExist = false;
    }

    /**
     * Starts only one thumbnail thread at a time, and only when the Wi-Fi rule allows it; an
     * aborted thread no longer counts. Decoding is enabled for that thread before it starts.
     */
    private void startThumbnailWorker() {
        if (!checkWifiConnection() && !mThumbnailWorkerThreadExist) {
            mAbortThumbnail = false;
            mThumbnailWorkerThread = new Thread("startThumbnailWorker") {
                @Override
                public void run() {
                    checkThumbBitmap();
                }
            };
            BitmapManager.instance().allowThreadDecoding(mThumbnailWorkerThread);
            mThumbnailWorkerThreadExist = true;
            mThumbnailWorkerThread.start();
        }
    }

    /**
     * Marks the thumbnail thread to stop and cancels its bitmap decoding, so a new thread may
     * start at once. The thread itself ends at its next abort check.
     */
    private void abortThumbnailWorker() {
        if (mThumbnailWorkerThread != null) {
            mAbortThumbnail = true;
            BitmapManager.instance().cancelThreadDecoding(mThumbnailWorkerThread);
            mThumbnailWorkerThread = null;
            mThumbnailWorkerThreadExist = false;
        }
    }

    /**
     * Runs on the thumbnail thread; it walks the adapter's list and posts each fetched drawable to
     * the UI thread for items with no bitmap yet.
     */
    private void checkThumbBitmap() {
        YouTubeVideoAdapter adapter = mAdapter;
        if (adapter != null) {
            LinkedList<YouTubeVideo> feeds = adapter.getFeed();
            if (feeds != null) {
                // The size is read again on every pass because the list can be cleared from the UI
                // thread while this loop runs. The IndexOutOfBoundsException handler ends the loop
                // in that case; the lock keeps each read whole against the adapter's changes.
                for (int i=0; i<feeds.size(); i++) {
                    try {
                        final YouTubeVideo item;
                        synchronized (feeds) {
                            item = feeds.get(i);
                        }
                        // Items without thumbnail data are skipped; items that already have a
                        // bitmap are not fetched again.
                        if (item != null && item.thumbnail != null) {
                            if (item.mThumbBitmap == null) {
                                Drawable drawable = Thumbnail.getCachedArtwork(item.thumbnail.get("sqDefault"));
                                // The abort is checked after the slow fetch, for this thread: a
                                // newer thread clears the flag but not this thread's cancelled
                                // decoding. This way a drawable for a list that has since been
                                // cleared is never posted.
                                if (mAbortThumbnail || !BitmapManager.instance().canThreadDecode(Thread.currentThread())) {
                                    return;
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateThumbBitmap(item, drawable);
                                    }
                                });
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                        break;
                    }
                }
            }
            // Cleared when the pass ends so the next page can start a new thumbnail thread.
            mThumbnailWorkerThreadExist = false;
        }
    }

    /**
     * Runs on the UI thread, so the item is changed on the thread that draws the list.
     */
    private void updateThumbBitmap(YouTubeVideo item, Drawable drawable) {
        item.mThumbBitmap = drawable;
        if (mAdapter != null)
            mAdapter.updateDisplay();
    }
    
    /**
     * Status view mode 0 is loading and 1 is error with retry; RETRY_STATUS_NONE hides it. Before
     * onActivityCreated there is no view, and only the status is stored.
     */
    private void updateProgress(int status) {
        mRetryStatus = status;
        if (mLoading != null) {
            if ( mRetryStatus== RETRY_STATUS_LOADING) {
                Utils.setStatusViewMode(mLoading, 0);
                mLoading.setVisibility(View.VISIBLE);
            } else if ( mRetryStatus== RETRY_STATUS_ERROR) {
                Utils.setStatusViewMode(mLoading, 1);
                mLoading.setVisibility(View.VISIBLE);
            } else {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * When scrolling stops with the last row visible, the next page is requested. E.g. 10 rows
     * with last visible position 9 triggers a load. Pending retries are removed first so only one
     * request is queued, and the handler aborts any running worker before starting again.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == SCROLL_STATE_IDLE) {
            int lastVisiblePos = view.getLastVisiblePosition();
            int nCount = view.getCount();
            if (lastVisiblePos >= nCount - 1) {
                mHandler.removeMessages(MSG_RETRY_CONNECT);
                Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, 0, 0);
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Fetches the category map off the UI thread. Its mLocale field is the language-country string
     * and hides the fragment's Locale field.
     */
    public class YouTubeCategoryAsyncTask extends AsyncTask<Void, Void, Integer> {
        HashMap<String, String> mCategories = null;
        String mLocale = null;

        public YouTubeCategoryAsyncTask(String locale) {
            mLocale = locale;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            mCategories = Utils.getCategories(mLocale);
            // The count is returned only for onPostExecute; the map itself is read later through
            // getCategories.
            return mCategories != null ? mCategories.size() : 0;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            // onPostExecute runs on the UI thread; the message defers storing the categories to
            // updateYoutubeCategories.
            mHandler.sendEmptyMessage(MSG_RECEIVE_YOUTUBE_CATEGORIES);
        }
        
        public HashMap<String, String> getCategories() {
            return mCategories;
        }
    }

    /**
     * Replaces the stored categories only when a non-empty map arrived and the fragment is still
     * attached, then announces the change.
     */
    protected void updateYoutubeCategories() {
        if (mYouTubeCategories != null) {
            HashMap<String, String> categories = mYouTubeCategories.getCategories();
            if (categories != null && categories.size() > 0) {
                FragmentActivity context = getActivity();
                if (context != null) {
                    Utils.removeYouTubeCategories(context);
                    Utils.saveYouTubeCategories(context, categories);
                    
                    Util.notifyChange(context, YOUTUBE_CATEGORIES_COMPLETE, 0, false);
                }
            }
        }
    }

    public String getCurrentStandardFeed() {
        return mStandardFeeds;
    }

    public boolean isStandard() {
        return mIsStandard;
    }

    /**
     * Modes other than 3 step one position back or forward from mPlayIndex, e.g. 4 backward gives
     * 3; only mode 4 wraps, in onResume. The play history is cleared on every call except random
     * mode.
     */
    public void NextPlay(int mode, boolean backword) {
        // mode 3: random, mode 4: repeat all
        if (mode == 3) {
            mNextPlayIndex = -2;
        } else {
            int playIndex = mPlayIndex;
            if (backword) {
                mNextPlayIndex = playIndex - 1;
            } else {
                mNextPlayIndex = playIndex + 1;
            }
            if (mode == 4) {
                mbNeedRepeatAllCheck = true;
            }
            mPlayedIndexArray.clear();
        }
    }
    
    /**
     * With 0 or 1 items it returns mPlayIndex unchanged. E.g. 3 items with history [0, 2] loops
     * until it draws 1. The loop ends because the history is cleared once it is at least as long
     * as the list, so some index below nCount is missing from it.
     */
    private int getNextRandomPlayIndex() {
        int nCount = 0;
        int nIndex = mPlayIndex;
        
        if (mAdapter != null) {
            nCount = mAdapter.getCount();
        }
        if (nCount > 1) {
            if (mPlayedIndexArray.size() >= nCount) {
                mPlayedIndexArray.clear();
            }
            Random random = new Random();
            do {
                nIndex = random.nextInt(nCount);
            } while (mPlayedIndexArray.contains(nIndex));
        }
        return nIndex;
    }

    /**
     * Wraps an index that ran past either end of the list. E.g. with 10 items, 10 becomes 0 and -1
     * becomes 9; an index in range is returned as is.
     */
    private int getRepeatAllPlayIndex(int nextIndex) {
        int nCount = 0;
        int nIndex = nextIndex;
        if (mAdapter != null) {
            nCount = mAdapter.getCount();
        }
        if (nIndex >= nCount) {
            nIndex = 0;
        } else if (nIndex < 0) {
            nIndex = nCount - 1;
        }
        return nIndex;
    }
    
    
    /**
     * Reacts only to Wi-Fi network info. Another connection type leaves the list alone.
     */
    private BroadcastReceiver mWiFiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Wi-Fi came up: retry after 1 s, which reloads if the list had been blocked
                    // or failed.
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        mHandler.removeMessages(MSG_RETRY_CONNECT);
                        Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, 0, 0);
                        mHandler.sendMessageDelayed(msg, 1000);
                    } else {
                        // Wi-Fi went down while Wi-Fi only is set: the retry aborts the worker,
                        // and startWorker then shows the warning and does not start.
                        if (mUseWiFi) {
                            mHandler.removeMessages(MSG_RETRY_CONNECT);
                            Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, 0, 0);
                            mHandler.sendMessageDelayed(msg, 1000);
                        }
                    }
                }
            }
        }
    };

    public String getQuery() {
        return mQuery;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getVideoID() {
        return mVideoID;
    }
    
    /**
     * Returns the video id stored by playVideo, or null if nothing has been played.
     */
    public String getLastPlayFileFullPath() {
        return mLastPlayFileFullPath;
    }

    /**
     * Starts the last played video again with the current click setting; does nothing before the
     * first play.
     */
    public void playLastFile() {
        if (mLastPlayFileFullPath != null) {
            Utils.launchPlayYouTubeActivity(getActivity(), mLastPlayFileFullPath, mListClickMethod == 0);
        }
    }

}
