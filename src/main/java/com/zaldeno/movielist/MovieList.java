/*
 * Shows the device's videos in a ListFragment in one of three layouts, chosen by the
 * "list_view_mode" preference. Mode 2 browses the file system through a FolderBrowser. Mode 1
 * lists media buckets and then the videos of one bucket, with a ".." row at position 0. Any other
 * mode shows one flat IImageList. The adapter, context menu, click handler and the play, delete,
 * share and history helpers all switch on mViewMode and turn a list position into a folder or
 * image index, shifted by one in bucket view. Lists are rebuilt by rebake, setFolder and media
 * broadcasts, and a play index queued by NextPlay is started in onResume.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.soulmoviepro.EditPreferences;
import com.tellevel.soulmoviepro.MovieView;
import com.tellevel.soulmoviepro.R;
import com.tellevel.soulmoviepro.Utils;
import com.zaldeno.htmlparser.CaptionManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class MovieList extends ListFragment {
    /**
     * Takes no arguments; all state is loaded from preferences and the host activity once
     * onActivityCreated runs.
     */
    static MovieList newInstance() {
        return new MovieList();
    }

    /**
     * Reloads whatever the list is showing. Folder mode re-reads the browser's current path
     * through setFolder, which also stores it again as "lastpath". Other modes rebuild the image
     * list with neither the unmount nor the scanning flag. Runs when mReScanHandler gets a
     * message, which setSortOrder sends, so the new sort order is applied.
     */
    protected void rescanList() {
        if (this.mViewMode == 2) {
            if (this.mFolders != null) {
                setFolder(this.mFolders.getLastPath());
            }
        } else {
            rebake(false, false);
        }
    }

    public static final String EMPTY_STRING = "";
    public static final String PATH_PARAM = "fullpath";
    /**
     * The POSITION_* values are passed as the order argument of ContextMenu.add, so they fix the
     * order in which the menu items appear.
     */
    public static final int POSITION_DELETE = 2;
    public static final int POSITION_DETAILS = 5;
    public static final int POSITION_REMOVEHISTORY = 3;
    public static final int POSITION_SHARE = 4;
    public static final int POSITION_VIEWPLAY = 1;
    /**
     * Sentinel that NextPlay stores in mNextPlayIndex to ask for a random pick. It differs from
     * -1, which means no pending play, and onResume replaces it with getNextRandomPlayIndex before
     * anything is played.
     */
    public static final int RANDOMPLAY_INDEX = -2;
    public static final String TAG = MovieList.class.getSimpleName();
    /**
     * Static so the scroll position outlives this fragment instance. onDestroy stores the first
     * visible row and its top pixel offset. initListActivity restores them with
     * setSelectionFromTop and resets the row to -1, so a saved position is applied only once.
     */
    private static int mLastListPosCourse = -1;
    private static int mLastListPosFine = -1;
    /**
     * Video list for modes 0 and 1. It is null until the first rebake, and rebake deactivates and
     * replaces it. In mode 1 a non-null bucket id on this list means one bucket's videos are
     * shown; a null id means the bucket list is shown.
     */
    private IImageList mAllImages;
    /**
     * Selected bucket for mode 1; null means the top-level bucket list. Its value comes from the
     * launching intent, the retained map or the "burketid" preference. rebake writes it back under
     * that key, and reloadFlatFolder clears it when the bucket no longer exists.
     */
    private String mBucketId;
    /**
     * Bucket entries shown as rows at the top level of mode 1. A row position is used directly as
     * an index into this list, with no ".." offset.
     */
    private ArrayList<FolderItem> mFlatFolder;
    /**
     * File-system browser for mode 2. It is retained across configuration changes through the map
     * from onRetainNonConfigurationInstance.
     */
    private FolderBrowser mFolders;
    /**
     * Set to 4 just before each query in allImages and passed to ImageManager.allImages unchanged.
     */
    private int mInclusion;
    private MovieListAdapter mListAdapter;
    /**
     * Read from the "click_list" preference, which defaults to "1". A value of 0 makes a tap open
     * the MovieView activity; any other value sends a generic VIEW intent.
     */
    private int mListClickMethod;
    private Locale mLocale;
    private View mNoImages;
    private View mNoImagesView;
    private TextView mNoImagesViewTitle;
    private ProgressBar mScanProgress;
    private int mSortOrder;
    /**
     * While true, the empty view shows the scanning title and progress bar instead of the "no
     * videos" message (see updateNoImages).
     */
    private boolean mbScanning;
    private ListView mlv;
    /**
     * Active layout: 2 for folders, 1 for buckets, any other value for the flat list. onResume
     * compares it with the preference, and when it changes it clears the played history and
     * re-attaches the adapter.
     */
    private int mViewMode = 0;
    private boolean mShowHidden = false;
    private BroadcastReceiver mReceiver = null;
    /**
     * True outside the onResume/onPause window and true at creation. canHandleEvent returns its
     * negation, so context menus are not built while paused.
     */
    private boolean mPausing = true;
    /**
     * Read from the "delete_caption" preference. When true, deleting a video also passes the
     * caption file that CaptionManager finds for it to DeleteDialog.
     */
    private boolean mbDeleteSubtitle = true;
    /**
     * rebake posts the list refresh here, so the list is re-enabled and redrawn after the current
     * message finishes.
     */
    private final Handler mHandler = new Handler();
    /**
     * Any message triggers rescanList. setSortOrder sends one with zero delay, so the rescan runs
     * after that call has returned rather than inside it.
     */
    private Handler mReScanHandler = new Handler() {
        public void handleMessage(Message msg) {
            MovieList.this.rescanList();
        }
    };
    /**
     * Last played path from the "lastfile" preference, with a leading "/mnt" removed. getView
     * compares each row's path with it, in both raw and stripped form, to colour that row yellow.
     */
    private String mLastPlayFile = null;
    /**
     * Unstripped "lastfile" path, set to null by setLastFileForMenu when the file no longer
     * exists. playLastFile and getLastPlayFileFullPath use it.
     */
    private String mLastPlayFileFullPath = null;
    /**
     * Index of the last item playVideo started. In mode 2 it is a folder index, and in modes 0 and
     * 1 it is an image index, so mode 1 needs +1 to turn it back into a list position. NextPlay
     * does that.
     */
    private int mPlayIndex = -1;
    /**
     * List position that onResume should play. -1 means none, RANDOMPLAY_INDEX means pick at
     * random, and playVideo resets it to -1 at its start.
     */
    private int mNextPlayIndex = -1;
    /**
     * Indices started since the last reset; random selection avoids them. It is cleared when it
     * holds as many entries as there are candidates, on every non-random NextPlay, and when the
     * view mode changes.
     */
    private ArrayList<Integer> mPlayedIndexArray = new ArrayList<>();
    /**
     * Set by NextPlay for mode 4 and consumed once in onResume, where the pending index is wrapped
     * around the list ends by getRepeatAllPlayIndex.
     */
    private boolean mbNeedRepeatAllCheck = false;
    /**
     * Index of the item handed to DeleteDialog, read by afterDelete when the result arrives and
     * then reset to -1. It is a folder index in mode 2, an image index in bucket view and the flat
     * list, and a bucket index at the top level of mode 1.
     */
    private int mDeleteIndex = -1;
    /**
     * Set through setPickIntent. While true, choosing a video returns its path to the calling
     * activity instead of playing it.
     */
    private boolean mIsPickIntent = false;
    /**
     * Passes the tapped list position to onItemClicked. Tapping does not check canHandleEvent;
     * only the context menu does.
     */
    AdapterView.OnItemClickListener mItemClicklistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            MovieList.this.onItemClicked(index);
        }
    };

    /**
     * Builds the long-press menu for a row and holds its handlers. Each handler reads the row
     * position from the item's AdapterContextMenuInfo and resolves it against the current view
     * mode.
     */
    private class CreateContextMenuListener implements View.OnCreateContextMenuListener {
        private CreateContextMenuListener() {
        }

        /**
         * Works out two flags for the row before adding items. bCreate decides whether a menu
         * appears at all, and bIsDirectory swaps Play for Open and drops the file-only items. Mode
         * 2 allows any entry except "..", the mode 1 bucket list treats every row as a directory,
         * bucket view skips position 0, and the flat list allows every row.
         */
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo menuinfo;
            int index;
            if (MovieList.this.canHandleEvent()) {
                boolean bCreate = false;
                boolean bIsDirectory = false;
                if (menuInfo != null) {
                    menuinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    if (menuinfo != null) {
                        index = menuinfo.position;
                        if (MovieList.this.mViewMode == 2) {
                            if (MovieList.this.mFolders != null && index >= 0 && index < MovieList.this.mFolders.getCount()) {
                                File file = MovieList.this.mFolders.getFile(index);
                                if (file != null && file.getName().compareTo("..") != 0) {
                                    bCreate = true;
                                    bIsDirectory = file.isDirectory();
                                }
                            }
                        } else if (MovieList.this.mViewMode == 1) {
                            if (MovieList.this.mAllImages != null) {
                                // At the top level of mode 1 the rows are buckets, so they are
                                // handled as directories: they get Open and Delete only.
                                if (MovieList.this.mAllImages.getBucketId() == null) {
                                    bIsDirectory = true;
                                    bCreate = true;
                                } else if (index != 0) {
                                    bCreate = true;
                                }
                            }
                        } else {
                            bCreate = true;
                        }
                        // Reached for the ".." row, for out-of-range positions and for a mode 2
                        // entry that could not be resolved; no menu is shown for them.
                        if (!bCreate) {
                            return;
                        }
                        menu.setHeaderTitle(R.string.video_context_menu_header);
                        int resPlayID = R.string.video_play;
                        if (bIsDirectory) {
                            resPlayID = R.string.open;
                        }
                        // Every item uses id 0, so the items cannot be told apart by id; each gets
                        // its own click listener instead of going through onContextItemSelected.
                        // The order argument comes from the POSITION_* constants.
                        menu.add(0, 0, POSITION_VIEWPLAY, resPlayID).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                return CreateContextMenuListener.this.onViewPlayClicked(item);
                            }
                        }).setIcon(R.drawable.ic_media_play);
                        menu.add(0, 0, POSITION_DELETE, R.string.menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                return CreateContextMenuListener.this.onDeleteClicked(item);
                            }
                        }).setAlphabeticShortcut('d').setIcon(R.drawable.ic_menu_delete);
                        if (!bIsDirectory) {
                            menu.add(0, 0, POSITION_REMOVEHISTORY, R.string.menu_remove_history).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    return CreateContextMenuListener.this.onRemoveHistoryClicked(item);
                                }
                            }).setAlphabeticShortcut('h');
                            menu.add(0, 0, POSITION_SHARE, R.string.share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    return CreateContextMenuListener.this.onShareClicked(item);
                                }
                            }).setAlphabeticShortcut('s');
                        }
                        // Details is only offered for image-list entries, since onDetailsClicked
                        // does nothing in folder mode.
                        if (!(MovieList.this.mViewMode == 2 || bIsDirectory)) {
                            menu.add(0, 0, POSITION_DETAILS, R.string.details).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    return CreateContextMenuListener.this.onDetailsClicked(item);
                                }
                            }).setIcon(R.drawable.ic_menu_view_details);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }

        /**
         * Calls playVideo with bSoul false, so a file started from the menu opens through a
         * generic VIEW intent whatever the click preference says. Folder rows are still entered,
         * because doProcessFolder is true.
         */
        protected boolean onViewPlayClicked(MenuItem item) {
            int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            MovieList.this.playVideo(index, true, false);
            return true;
        }

        /**
         * Ignores null and swallows anything close throws, so cleanup inside finally cannot
         * replace the original result.
         */
        public void closeSilently(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable th) {
                }
            }
        }

        /**
         * Opens the full-size data stream and takes available() as the byte count. It returns -1
         * when there is no stream or reading fails, and onDetailsClicked then shows an empty size.
         * The stream is closed in every case.
         */
        public long getImageFileSize(IImage image) {
            long result = -1;
            InputStream data = image.fullSizeImageData();
            if (data != null) {
                try {
                    result = data.available();
                } catch (IOException e) {
                } finally {
                    closeSilently(data);
                }
            }
            return result;
        }

        /**
         * A null text leaves the layout's preset value in place; the row stays visible.
         */
        private void setDetailsValue(View d, String text, int valueId) {
            if (text != null) {
                ((TextView) d.findViewById(valueId)).setText(text);
            }
        }

        private void hideDetailsRow(View d, int rowId) {
            d.findViewById(rowId).setVisibility(View.GONE);
        }

        /**
         * Turns the position into an image index, one less in mode 1 to skip "..". For a valid
         * index it shows a dialog built from the detailsview layout with thumbnail, display name,
         * size and date. It returns false only when the image lookup gives null; folder mode and
         * out-of-range indices return true without a dialog. Example: mode 1, position 3 shows
         * image 2.
         */
        protected boolean onDetailsClicked(MenuItem item) {
            int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            if (MovieList.this.mViewMode != 2) {
                if (MovieList.this.mViewMode == 1) {
                    index--;
                }
                Activity activity = MovieList.this.getActivity();
                if (index >= 0) {
                    if (index < MovieList.this.mAllImages.getCount()) {
                        IImage image = MovieList.this.mAllImages.getImageAt(index);
                        if (image == null) {
                            return false;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        View d = View.inflate(activity, R.layout.detailsview, null);
                        ((ImageView) d.findViewById(R.id.details_thumbnail_image)).setImageBitmap(image.miniThumbBitmap());
                        ((TextView) d.findViewById(R.id.details_image_title)).setText(image.getDisplayName());
                        long length = getImageFileSize(image);
                        String lengthString = "";
                        if (length < 0) {
                            lengthString = "";
                        } else {
                            lengthString = Formatter.formatFileSize(activity, length);
                        }
                        ((TextView) d.findViewById(R.id.details_file_size_value)).setText(lengthString);
                        int dimensionWidth = 0;
                        int dimensionHeight = 0;
                        // The duration, frame rate, bit rate, format and codec rows are hidden in
                        // every dialog built here.
                        hideDetailsRow(d, R.id.details_duration_row);
                        hideDetailsRow(d, R.id.details_frame_rate_row);
                        hideDetailsRow(d, R.id.details_bit_rate_row);
                        hideDetailsRow(d, R.id.details_format_row);
                        hideDetailsRow(d, R.id.details_codec_row);
                        String value = null;
                        if (dimensionWidth > 0 && dimensionHeight > 0) {
                            value = String.format(activity.getString(R.string.details_dimension_x), new Object[]{Integer.valueOf(dimensionWidth), Integer.valueOf(dimensionHeight)});
                        }
                        if (value != null) {
                            setDetailsValue(d, value, R.id.details_resolution_value);
                        } else {
                            hideDetailsRow(d, R.id.details_resolution_row);
                        }
                        String dateValue = "";
                        // A date of 0 counts as unknown and hides the row. Other values use
                        // SimpleDateFormat's default pattern for the default locale.
                        if (image.getDateTaken() != 0) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat();
                            dateValue = dateFormat.format(new Date(image.getDateTaken()));
                        }
                        if (dateValue != "") {
                            setDetailsValue(d, dateValue, R.id.details_date_taken_value);
                        } else {
                            hideDetailsRow(d, R.id.details_date_taken_row);
                        }
                        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.details_panel_title).setView(d).show();
                        return true;
                    }
                }
                return true;
            }
            return true;
        }

        /**
         * Collects the paths to delete and starts DeleteDialog for a result with request code 2,
         * passing them as "extra_path". onActivityResult then calls afterDelete. Directories and
         * buckets send only the folder path. Files also send their caption file when
         * mbDeleteSubtitle is set and CaptionManager finds one. The index is saved first so the
         * row can be removed without a requery.
         */
        protected boolean onDeleteClicked(MenuItem item) {
            int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            if (MovieList.this.mViewMode == 2) {
                if (!(MovieList.this.mFolders == null || index < 0 || index >= MovieList.this.mFolders.getCount())) {
                    File file = MovieList.this.mFolders.getFile(index);
                    if (file != null) {
                        MovieList.this.mDeleteIndex = index;
                        if (file.isDirectory()) {
                            String[] deleteTargetPaths = new String[]{file.getAbsolutePath()};
                            Intent intent = new Intent();
                            intent.setClass(MovieList.this.getActivity(), DeleteDialog.class).putExtra("extra_path", deleteTargetPaths);
                            MovieList.this.startActivityForResult(intent, 2);
                        } else {
                            String[] deleteTargetPaths;
                            if (MovieList.this.mbDeleteSubtitle) {
                                String capFile = CaptionManager.getCaptionFile(file.getAbsolutePath());
                                if (capFile != null) {
                                    deleteTargetPaths = new String[]{file.getAbsolutePath(), capFile};
                                } else {
                                    deleteTargetPaths = new String[]{file.getAbsolutePath()};
                                }
                            } else {
                                deleteTargetPaths = new String[]{file.getAbsolutePath()};
                            }
                            Intent intent = new Intent();
                            intent.setClass(MovieList.this.getActivity(), DeleteDialog.class).putExtra("extra_path", deleteTargetPaths);
                            MovieList.this.startActivityForResult(intent, 2);
                        }
                    }
                }
            } else if (MovieList.this.mViewMode == 1) {
                // A non-null bucket id means one bucket's videos are listed, with ".." at position
                // 0.
                if (MovieList.this.mAllImages.getBucketId() != null) {
                    // position 0 is the ".." entry
                    index--;
                    if (index >= 0 && index < MovieList.this.mAllImages.getCount()) {
                        IImage currentImage = MovieList.this.mAllImages.getImageAt(index);
                        if (currentImage != null) {
                            MovieList.this.mDeleteIndex = index;
                            String[] deleteTargetPaths;
                            String fullpath = currentImage.getDataPath();
                            if (MovieList.this.mbDeleteSubtitle) {
                                String capFile = CaptionManager.getCaptionFile(fullpath);
                                if (capFile != null) {
                                    deleteTargetPaths = new String[]{fullpath, capFile};
                                } else {
                                    deleteTargetPaths = new String[]{fullpath};
                                }
                            } else {
                                deleteTargetPaths = new String[]{fullpath};
                            }
                            Intent intent = new Intent();
                            intent.setClass(MovieList.this.getActivity(), DeleteDialog.class).putExtra("extra_path", deleteTargetPaths);
                            MovieList.this.startActivityForResult(intent, 2);
                        }
                    }
                } else if (!(MovieList.this.mFlatFolder == null || index >= MovieList.this.mFlatFolder.size())) {
                    FolderItem folderItem = MovieList.this.mFlatFolder.get(index);
                    if (folderItem != null) {
                        MovieList.this.mDeleteIndex = index;
                        String bucketId = folderItem.getKey();
                        String folder = Util.getFolderFromBucketId(MovieList.this.getActivity(), bucketId);
                        String[] deleteTargetPaths = new String[]{folder};
                        Intent intent = new Intent();
                        intent.setClass(MovieList.this.getActivity(), DeleteDialog.class).putExtra("extra_path", deleteTargetPaths);
                        MovieList.this.startActivityForResult(intent, 2);
                    }
                }
            } else if (index >= 0 && index < MovieList.this.mAllImages.getCount()) {
                IImage currentImage = MovieList.this.mAllImages.getImageAt(index);
                if (currentImage != null) {
                    MovieList.this.mDeleteIndex = index;
                    String[] deleteTargetPaths;
                    String fullpath = currentImage.getDataPath();
                    if (MovieList.this.mbDeleteSubtitle) {
                        String capFile = CaptionManager.getCaptionFile(fullpath);
                        if (capFile != null) {
                            deleteTargetPaths = new String[]{fullpath, capFile};
                        } else {
                            deleteTargetPaths = new String[]{fullpath};
                        }
                    } else {
                        deleteTargetPaths = new String[]{fullpath};
                    }
                    Intent intent = new Intent();
                    intent.setClass(MovieList.this.getActivity(), DeleteDialog.class).putExtra("extra_path", deleteTargetPaths);
                    MovieList.this.startActivityForResult(intent, 2);
                }
            }
            return true;
        }

        /**
         * Forwards to removeHistory, which resolves the position per mode and refreshes the list.
         */
        protected boolean onRemoveHistoryClicked(MenuItem item) {
            MovieList.this.removeHistory(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            return true;
        }

        /**
         * Forwards to shareFile, which may ask whether to share the video or its caption.
         */
        protected boolean onShareClicked(MenuItem item) {
            MovieList.this.shareFile(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            return true;
        }
    }

    /**
     * Holds no row data of its own. getCount and getView read the fragment's mFolders, mAllImages
     * and mFlatFolder each time, so any change to them shows only after notifyDataSetChanged.
     */
    private class MovieListAdapter extends BaseAdapter {
        /**
         * Fills the thumbnail ImageView for a video path when the row has no stored mini
         * thumbnail.
         */
        private final ImageDownloader imageDownloader = new ImageDownloader();
        private Context mContext;
        private LayoutInflater mInflater;

        public MovieListAdapter(Context ctx) {
            this.mContext = ctx;
            this.mInflater = LayoutInflater.from(ctx);
        }

        /**
         * Row count per mode. Folder mode uses the browser count. Mode 1 gives 0 for a null or
         * empty-type list, the image count plus one for the ".." row in bucket view, or the bucket
         * count at the top level. Other modes use the image count. Example: a bucket with 5 videos
         * has 6 rows. Because rebake installs an empty list while scanning, mode 1 shows no rows
         * then.
         */
        public int getCount() {
            if (MovieList.this.mViewMode == 2) {
                if (MovieList.this.mFolders != null) {
                    return MovieList.this.mFolders.getCount();
                }
                return 0;
            } else if (MovieList.this.mViewMode == 1) {
                if (MovieList.this.mAllImages == null || (MovieList.this.mAllImages instanceof ImageManager.EmptyImageList)) {
                    return 0;
                }
                if (MovieList.this.mAllImages.getBucketId() != null) {
                    return MovieList.this.mAllImages.getCount() + 1;
                }
                if (MovieList.this.mFlatFolder != null) {
                    return MovieList.this.mFlatFolder.size();
                }
                return 0;
            } else if (MovieList.this.mAllImages != null) {
                return MovieList.this.mAllImages.getCount();
            } else {
                return 0;
            }
        }

        /**
         * Returns the position itself; callers resolve positions against the fragment state
         * instead of using adapter items.
         */
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored as the view tag. Each branch sets the
         * visibility of the widgets it uses, so a recycled row does not keep a thumbnail, bookmark
         * or date from the entry it showed before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.iconfolder = (ImageView) convertView.findViewById(R.id.iconfolder);
                holder.icon_frame = convertView.findViewById(R.id.frame_videothumb);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.bookmark = (TextView) convertView.findViewById(R.id.bookmark);
                holder.startPosition = (TextView) convertView.findViewById(R.id.desc_position);
                holder.duration = (TextView) convertView.findViewById(R.id.desc_duration);
                holder.date = (TextView) convertView.findViewById(R.id.desc_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (MovieList.this.mViewMode == 2) {
                if (MovieList.this.mFolders != null) {
                    File file = MovieList.this.mFolders.getFile(position);
                    if (file != null) {
                        // The parent-folder entry shows its name and the up icon with no
                        // description, thumbnail or timing.
                        if (file.getName().compareTo("..") == 0) {
                            holder.text.setText(file.getName());
                            holder.text.setTextColor(this.mContext.getResources().getColor(R.color.title_white));
                            holder.text.setMaxLines(2);
                            holder.desc.setText("");
                            holder.desc.setVisibility(View.GONE);
                            holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(MovieList.this.getResources(), R.drawable.ic_folder_up));
                            holder.iconfolder.setVisibility(View.VISIBLE);
                            holder.icon_frame.setVisibility(View.GONE);
                            holder.bookmark.setVisibility(View.GONE);
                            holder.startPosition.setVisibility(View.GONE);
                            holder.duration.setVisibility(View.GONE);
                            holder.date.setVisibility(View.GONE);
                        } else {
                            String fullpath = file.getAbsolutePath();
                            String fullpathOther = null;
                            holder.text.setText(file.getName());
                            holder.text.setMaxLines(1);
                            holder.text.setTextColor(this.mContext.getResources().getColor(R.color.title_white));
                            holder.desc.setText(fullpath);
                            holder.desc.setVisibility(View.VISIBLE);
                            // Compares the row path raw and with "/mnt" removed, because
                            // mLastPlayFile was stored stripped. Example: "/mnt/sdcard/a.mp4" also
                            // matches a stored "/sdcard/a.mp4".
                            if (MovieList.this.mLastPlayFile != null) {
                                // the last played path is stored without the "/mnt" prefix
                                if (fullpath.startsWith("/mnt")) {
                                    fullpathOther = fullpath.substring(4);
                                }
                                if (fullpath.equals(MovieList.this.mLastPlayFile)
                                        || fullpathOther != null && fullpathOther.equals(MovieList.this.mLastPlayFile)) {
                                    holder.text.setTextColor(this.mContext.getResources().getColor(R.color.text_yellow));
                                }
                            }
                            if (file.isDirectory()) {
                                holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(MovieList.this.getResources(), R.drawable.ic_folder));
                                holder.iconfolder.setVisibility(View.VISIBLE);
                                holder.icon_frame.setVisibility(View.GONE);
                                holder.bookmark.setVisibility(View.GONE);
                                holder.date.setVisibility(View.GONE);
                                holder.startPosition.setVisibility(View.GONE);
                                holder.duration.setVisibility(View.GONE);
                            } else {
                                long msDate = file.lastModified();
                                // The date line is the file's modification time, formatted by
                                // DateUtils with these fixed flags.
                                int flags = 131217;
                                String datetime = DateUtils.formatDateTime(this.mContext, msDate, flags);
                                holder.date.setText(datetime);
                                holder.date.setVisibility(View.VISIBLE);
                                this.imageDownloader.download(this.mContext, fullpath, holder.icon);
                                holder.icon_frame.setVisibility(View.VISIBLE);
                                holder.iconfolder.setVisibility(View.GONE);
                                Util.VideoInfo vi = new Util.VideoInfo();
                                // Util.getVideoInfo fills duration and bookmark for the path;
                                // false means nothing is known, and all timing widgets are hidden.
                                if (Util.getVideoInfo(this.mContext, fullpath, vi)) {
                                    int duration = vi.duration;
                                    int bookmark = vi.bookmark;
                                    // The marker is chosen from the integer percentage watched.
                                    // Example: bookmark 30000 of 120000 gives 25, neither below 25
                                    // nor above 90, so mark_bookmark2. 10000 gives 8 and
                                    // mark_bookmark1, and 114000 gives 95 and mark_bookmark3.
                                    if (bookmark > 0 && duration > 0) {
                                        int percent = bookmark * 100 / duration;
                                        if (percent < 25) {
                                            holder.bookmark.setText(R.string.mark_bookmark1);
                                        } else if (percent > 90) {
                                            holder.bookmark.setText(R.string.mark_bookmark3);
                                        } else {
                                            holder.bookmark.setText(R.string.mark_bookmark2);
                                        }
                                        holder.bookmark.setVisibility(View.VISIBLE);
                                        holder.startPosition.setText(Utils.stringForTime(file.lastModified()));
                                    } else {
                                        holder.bookmark.setVisibility(View.GONE);
                                    }
                                    // Position and duration text are shown only when a duration is
                                    // known; the bookmark marker also needs a positive bookmark.
                                    if (duration > 0) {
                                        holder.startPosition.setVisibility(View.VISIBLE);
                                        holder.duration.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.startPosition.setVisibility(View.GONE);
                                        holder.duration.setVisibility(View.GONE);
                                    }
                                    holder.startPosition.setText(Utils.stringForTime(bookmark));
                                    holder.duration.setText(" / " + Utils.stringForTime(duration));
                                } else {
                                    holder.bookmark.setVisibility(View.GONE);
                                    holder.startPosition.setVisibility(View.GONE);
                                    holder.duration.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            } else if (MovieList.this.mViewMode == 1) {
                // Top-level bucket rows show the bucket name from the FolderItem value with a
                // folder icon.
                if (MovieList.this.mAllImages != null) {
                    if (MovieList.this.mAllImages.getBucketId() == null) {
                        if (MovieList.this.mFlatFolder != null) {
                            FolderItem item = MovieList.this.mFlatFolder.get(position);
                            if (item != null) {
                                holder.text.setText(String.valueOf(item.getValue()));
                                holder.text.setMaxLines(2);
                                holder.text.setTextColor(this.mContext.getResources().getColor(R.color.title_white));
                                holder.desc.setText(null);
                                holder.desc.setVisibility(View.GONE);
                                holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(MovieList.this.getResources(), R.drawable.ic_folder));
                                holder.iconfolder.setVisibility(View.VISIBLE);
                                holder.icon_frame.setVisibility(View.GONE);
                                holder.bookmark.setVisibility(View.GONE);
                                holder.date.setVisibility(View.GONE);
                                holder.startPosition.setVisibility(View.GONE);
                                holder.duration.setVisibility(View.GONE);
                            }
                        }
                    } else if (position == 0) {
                        holder.text.setText("..");
                        holder.text.setTextColor(this.mContext.getResources().getColor(R.color.title_white));
                        holder.desc.setText("");
                        holder.desc.setVisibility(View.GONE);
                        holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(MovieList.this.getResources(), R.drawable.ic_folder_up));
                        holder.iconfolder.setVisibility(View.VISIBLE);
                        holder.icon_frame.setVisibility(View.GONE);
                        holder.bookmark.setVisibility(View.GONE);
                        holder.startPosition.setVisibility(View.GONE);
                        holder.duration.setVisibility(View.GONE);
                        holder.date.setVisibility(View.GONE);
                    } else {
                        // Image index is position - 1 because of the ".." row.
                        IImage image = MovieList.this.mAllImages.getImageAt(position - 1);
                        if (image != null) {
                            String fullpath = image.getDataPath();
                            String fullpathOther = null;
                            holder.text.setText(image.getTitle());
                            holder.text.setMaxLines(1);
                            holder.text.setTextColor(this.mContext.getResources().getColor(R.color.title_white));
                            holder.desc.setText(fullpath);
                            holder.desc.setVisibility(View.VISIBLE);
                            if (MovieList.this.mLastPlayFile != null) {
                                if (fullpath.startsWith("/mnt")) {
                                    fullpathOther = fullpath.substring(4);
                                }
                                if (fullpath.equals(MovieList.this.mLastPlayFile)
                                        || fullpathOther != null && fullpathOther.equals(MovieList.this.mLastPlayFile)) {
                                    holder.text.setTextColor(this.mContext.getResources().getColor(R.color.text_yellow));
                                }
                            }
                            // In image-list modes the date is the image's date taken, and the
                            // duration text comes from the image record. The start position comes
                            // from stored video info, or 0 when none exists.
                            long msDate = image.getDateTaken();
                            int flags = 131217;
                            String datetime = DateUtils.formatDateTime(this.mContext, msDate, flags);
                            holder.date.setText(datetime);
                            holder.duration.setText(" / " + Utils.stringForTime(image.getDuration()));
                            holder.startPosition.setVisibility(View.VISIBLE);
                            holder.duration.setVisibility(View.VISIBLE);
                            holder.date.setVisibility(View.VISIBLE);
                            Util.VideoInfo vi = new Util.VideoInfo();
                            if (Util.getVideoInfo(this.mContext, fullpath, vi)) {
                                int duration = vi.duration;
                                int bookmark = vi.bookmark;
                                if (bookmark > 0 && duration > 0) {
                                    int percent = bookmark * 100 / duration;
                                    if (percent < 25) {
                                        holder.bookmark.setText(R.string.mark_bookmark1);
                                    } else if (percent > 90) {
                                        holder.bookmark.setText(R.string.mark_bookmark3);
                                    } else {
                                        holder.bookmark.setText(R.string.mark_bookmark2);
                                    }
                                    holder.bookmark.setVisibility(View.VISIBLE);
                                } else {
                                    holder.bookmark.setVisibility(View.GONE);
                                }
                                holder.startPosition.setText(Utils.stringForTime(bookmark));
                            } else {
                                holder.bookmark.setVisibility(View.GONE);
                                holder.startPosition.setText(Utils.stringForTime(0L));
                            }
                            this.imageDownloader.download(this.mContext, fullpath, holder.icon);
                            holder.icon_frame.setVisibility(View.VISIBLE);
                            holder.iconfolder.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (MovieList.this.mAllImages != null) {
                IImage image = MovieList.this.mAllImages.getImageAt(position);
                if (image != null) {
                    String fullpath = image.getDataPath();
                    String fullpathOther = null;
                    holder.text.setText(image.getTitle());
                    holder.text.setMaxLines(1);
                    holder.text.setTextColor(this.mContext.getResources().getColor(R.color.title_white));
                    holder.desc.setText(fullpath);
                    holder.desc.setVisibility(View.VISIBLE);
                    if (MovieList.this.mLastPlayFile != null && fullpath != null) {
                        if (fullpath.startsWith("/mnt")) {
                            fullpathOther = fullpath.substring(4);
                        }
                        if (fullpath.equals(MovieList.this.mLastPlayFile)
                                || fullpathOther != null && fullpathOther.equals(MovieList.this.mLastPlayFile)) {
                            holder.text.setTextColor(this.mContext.getResources().getColor(R.color.text_yellow));
                        }
                    }
                    long msDate = image.getDateTaken();
                    int flags = 131217;
                    String datetime = DateUtils.formatDateTime(this.mContext, msDate, flags);
                    holder.date.setText(datetime);
                    holder.duration.setText(" / " + Utils.stringForTime(image.getDuration()));
                    holder.startPosition.setVisibility(View.VISIBLE);
                    holder.duration.setVisibility(View.VISIBLE);
                    holder.date.setVisibility(View.VISIBLE);
                    Util.VideoInfo vi = new Util.VideoInfo();
                    if (Util.getVideoInfo(this.mContext, fullpath, vi)) {
                        int duration = vi.duration;
                        int bookmark = vi.bookmark;
                        if (bookmark > 0 && duration > 0) {
                            int percent = bookmark * 100 / duration;
                            if (percent < 25) {
                                holder.bookmark.setText(R.string.mark_bookmark1);
                            } else if (percent > 90) {
                                holder.bookmark.setText(R.string.mark_bookmark3);
                            } else {
                                holder.bookmark.setText(R.string.mark_bookmark2);
                            }
                            holder.bookmark.setVisibility(View.VISIBLE);
                        } else {
                            holder.bookmark.setVisibility(View.GONE);
                        }
                        holder.startPosition.setText(Utils.stringForTime(bookmark));
                    } else {
                        holder.bookmark.setVisibility(View.GONE);
                        holder.startPosition.setText(Utils.stringForTime(0L));
                    }
                    // A stored mini thumbnail is used directly and the ImageView tag is set to
                    // null; otherwise the downloader fills the icon from the path.
                    Bitmap bm = image.miniThumbBitmap();
                    if (bm != null) {
                        holder.icon.setImageBitmap(bm);
                        holder.icon.setTag(null);
                    } else {
                        this.imageDownloader.download(this.mContext, fullpath, holder.icon);
                    }
                    holder.icon_frame.setVisibility(View.VISIBLE);
                    holder.iconfolder.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView does not repeat findViewById on recycled rows.
     */
    private class ViewHolder {
        TextView bookmark;
        TextView date;
        TextView desc;
        TextView duration;
        ImageView icon;
        View icon_frame;
        ImageView iconfolder;
        TextView startPosition;
        TextView text;

        private ViewHolder() {
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching; the ListFragment attaches the view to the container itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movie_list, container, false);
    }

    /**
     * Setup needs both the host activity and this fragment's view, and both exist only from this
     * callback on.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListActivity(getActivity());
    }

    /**
     * Order matters here. The bucket id comes from the launching URI's "bucketId" query, then the
     * retained map overrides it, then the "burketid" preference fills it only if it is still null.
     * The retained folder browser and adapter are reused, else created. The saved folder, view
     * mode, sort order and hidden-file flag come from preferences before the list is wired.
     */
    private void initListActivity(FragmentActivity activity) {
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            this.mBucketId = uri.getQueryParameter("bucketId");
        }
        // The map keys must match those written in onRetainNonConfigurationInstance.
        Object o = activity.getLastNonConfigurationInstance();
        if (o != null) {
            HashMap<String, Object> map = (HashMap) o;
            this.mFolders = (FolderBrowser) map.get("mFolders");
            this.mListAdapter = (MovieListAdapter) map.get("mListAdapter");
            this.mBucketId = (String) map.get("mBucketId");
        }
        this.mLocale = getResources().getConfiguration().locale;
        if (this.mFolders == null) {
            this.mFolders = new FolderBrowser(this.mLocale);
        }
        if (this.mListAdapter == null) {
            this.mListAdapter = new MovieListAdapter(activity);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.mLastPlayFile = prefs.getString("lastfile", null);
        setLastFileForMenu(this.mLastPlayFile);
        // The "/mnt" prefix is removed so getView can match rows stored in either form. Example:
        // "/mnt/sdcard/v.mp4" becomes "/sdcard/v.mp4".
        if (this.mLastPlayFile != null && this.mLastPlayFile.startsWith("/mnt")) {
            this.mLastPlayFile = this.mLastPlayFile.substring(4);
        }
        // The preference holds the mode as a string. Integer.parseInt throws NumberFormatException
        // on a non-numeric value.
        this.mViewMode = Integer.parseInt(prefs.getString("list_view_mode", "0"));
        this.mShowHidden = prefs.getBoolean("show_hidden", false);
        // The key is spelled "burketid"; rebake and onResume use the same spelling, so all three
        // must change together.
        String lastBucketId = prefs.getString("burketid", null);
        if (this.mBucketId == null) {
            this.mBucketId = lastBucketId;
        }
        this.mSortOrder = prefs.getInt("list_sort", 0);
        String lastPath = prefs.getString("lastpath", null);
        if (lastPath != null) {
            this.mFolders.setFolder(lastPath, this.mSortOrder, this.mShowHidden);
        }
        View v = getView();
        this.mlv = getListView();
        this.mlv.setAdapter(this.mListAdapter);
        this.mlv.setDivider(null);
        this.mlv.setOnItemClickListener(this.mItemClicklistener);
        this.mlv.setOnCreateContextMenuListener(new CreateContextMenuListener());
        this.mNoImagesView = v.findViewById(R.id.no_images);
        this.mNoImages = v.findViewById(R.id.no_pictures_image);
        this.mScanProgress = (ProgressBar) v.findViewById(R.id.scan_progress);
        this.mNoImagesViewTitle = (TextView) v.findViewById(R.id.no_image_title);
        // Restores the scroll position saved by onDestroy once; the -1 reset keeps later instances
        // from reusing it.
        if (mLastListPosCourse >= 0) {
            this.mlv.setSelectionFromTop(mLastListPosCourse, mLastListPosFine);
            mLastListPosCourse = -1;
        }
        EditPreferences.ShowUpdate(activity, false);
    }

    /**
     * Packs the folder browser, adapter and bucket id into the map that initListActivity reads
     * back through getLastNonConfigurationInstance.
     */
    public Object onRetainNonConfigurationInstance() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mFolders", this.mFolders);
        map.put("mListAdapter", this.mListAdapter);
        map.put("mBucketId", this.mBucketId);
        return map;
    }

    /**
     * Saves the first visible row and its top offset into the static fields before the view is
     * torn down. The offset is kept only if a child view exists.
     */
    public void onDestroy() {
        ListView lv = this.mlv;
        if (lv != null) {
            mLastListPosCourse = lv.getFirstVisiblePosition();
            View cv = lv.getChildAt(0);
            if (cv != null) {
                mLastListPosFine = cv.getTop();
            }
        }
        super.onDestroy();
    }

    /**
     * Plain error dialog with no buttons; it is dismissed by back or by tapping outside.
     */
    private void showWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.error_getinfo);
        builder.show();
    }

    /**
     * commit writes synchronously, so the new order is stored before setSortOrder posts its
     * rescan.
     */
    private void saveSortOrder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("list_sort", this.mSortOrder);
        prefsEditor.commit();
    }

    /**
     * Stores the path as "lastpath" first, so the next launch reopens it. The list is disabled
     * while the browser reloads with the current sort order and hidden-file flag, then notified.
     */
    private void setFolder(String path) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("lastpath", path);
        prefsEditor.commit();
        this.mlv.setEnabled(false);
        this.mFolders.setFolder(path, this.mSortOrder, this.mShowHidden);
        this.mlv.setEnabled(true);
        this.mListAdapter.notifyDataSetChanged();
    }

    /**
     * A click method of 0 routes files to the MovieView activity; other values use a generic VIEW
     * intent.
     */
    public void onItemClicked(int index) {
        playVideo(index, true, this.mListClickMethod == 0);
    }

    /**
     * Resolves a list position per mode and either navigates, returns a pick result or starts
     * playback. doProcessFolder false is used by onResume's queued play, so a queued index landing
     * on a folder entry does nothing. Only a started video updates mPlayIndex and the played
     * history. mNextPlayIndex is reset first, so a later onResume does not replay it.
     */
    private void playVideo(int index, boolean doProcessFolder, boolean bSoul) {
        File file;
        int playedIndex = -1;
        this.mNextPlayIndex = -1;
        if (this.mViewMode == 2) {
            if (!(this.mFolders == null || index < 0 || index >= this.mFolders.getCount())) {
                file = this.mFolders.getFile(index);
                if (file != null) {
                    // ".." goes to the parent folder and a directory is entered; neither counts as
                    // a played item.
                    if (file.getName().compareTo("..") == 0) {
                        if (doProcessFolder) {
                            setFolder(file.getParent());
                        }
                    } else if (file.isDirectory()) {
                        if (doProcessFolder) {
                            setFolder(file.getAbsolutePath());
                        }
                    } else if (isPickIntent()) {
                        sendPickAndFinish(file.getAbsolutePath());
                    } else {
                        // In folder mode the recorded index is the browser index, which the random
                        // and repeat helpers expect.
                        playVideoFile(bSoul, file.getAbsolutePath());
                        playedIndex = index;
                    }
                }
            }
        } else if (this.mViewMode == 1) {
            if (this.mAllImages != null) {
                // Tapping a bucket stores its key and rebuilds the list to show its videos.
                // Position 0 in bucket view clears the key to return to the bucket list.
                if (this.mAllImages.getBucketId() == null) {
                    if (this.mFlatFolder != null && index < this.mFlatFolder.size()) {
                        FolderItem item = this.mFlatFolder.get(index);
                        if (item != null) {
                            this.mBucketId = item.getKey();
                            rebake(false, false);
                        }
                    }
                } else if (index == 0) {
                    this.mBucketId = null;
                    rebake(false, false);
                } else {
                    // Converts the position to an image index, and the recorded playedIndex is
                    // that image index. NextPlay adds the one back to get a list position.
                    int i = index - 1;
                    if (i >= 0 && i < this.mAllImages.getCount()) {
                        IImage img = this.mAllImages.getImageAt(i);
                        if (img == null) {
                            return;
                        }
                        if (isPickIntent()) {
                            sendPickAndFinish(img.getDataPath());
                        } else {
                            Intent intent;
                            // A "bucketId" query on the launching intent is copied onto the video
                            // URI, so the player receives the same bucket filter.
                            Uri targetUri = img.fullSizeImageUri();
                            Uri thisUri = getActivity().getIntent().getData();
                            if (thisUri != null) {
                                String bucket = thisUri.getQueryParameter("bucketId");
                                if (bucket != null) {
                                    targetUri = targetUri.buildUpon().appendQueryParameter("bucketId", bucket).build();
                                }
                            }
                            if (bSoul) {
                                intent = new Intent(getActivity(), MovieView.class);
                                intent.setData(targetUri);
                            } else {
                                intent = new Intent("android.intent.action.VIEW", targetUri);
                            }
                            // Video items carry the screen-orientation extra with value 0.
                            if (img instanceof VideoObject) {
                                intent.putExtra("android.intent.extra.screenOrientation", 0);
                            }
                            // A failed launch is swallowed and nothing is recorded as played.
                            try {
                                startActivity(intent);
                                playedIndex = i;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } else if (index >= 0 && index < this.mAllImages.getCount()) {
            IImage img = this.mAllImages.getImageAt(index);
            if (img == null) {
                return;
            }
            if (isPickIntent()) {
                sendPickAndFinish(img.getDataPath());
            } else {
                Intent intent;
                Uri targetUri = img.fullSizeImageUri();
                Uri thisUri = getActivity().getIntent().getData();
                if (thisUri != null) {
                    String bucket = thisUri.getQueryParameter("bucketId");
                    if (bucket != null) {
                        targetUri = targetUri.buildUpon().appendQueryParameter("bucketId", bucket).build();
                    }
                }
                if (bSoul) {
                    intent = new Intent(getActivity(), MovieView.class);
                    intent.setData(targetUri);
                } else {
                    intent = new Intent("android.intent.action.VIEW", targetUri);
                }
                if (img instanceof VideoObject) {
                    intent.putExtra("android.intent.extra.screenOrientation", 0);
                }
                try {
                    startActivity(intent);
                    playedIndex = index;
                } catch (Exception e) {
                }
            }
        }
        // Recording the index lets random selection skip it and gives NextPlay a base for the
        // previous or next item.
        if (playedIndex >= 0) {
            this.mPlayIndex = playedIndex;
            this.mPlayedIndexArray.add(Integer.valueOf(this.mPlayIndex));
        }
    }

    /**
     * Looks up the MediaStore external video table for the row whose _data equals the path and
     * builds a content URI from its _id. It returns null when the file is not indexed or the query
     * throws IllegalStateException. Other throwables are rethrown after the cursor is closed.
     */
    private Uri getUriFromFile(String absolutePath) {
        Uri uriResult = null;
        Uri uri = Uri.parse("content://media/external/video/media");
        String[] columns = new String[]{"_id"};
        String where = "_data = ?";
        String[] wherearg = new String[]{absolutePath};
        Cursor cur = null;
        try {
            cur = getActivity().getContentResolver().query(uri, columns, where, wherearg, null);
            if (cur != null && cur.moveToFirst()) {
                uriResult = Uri.parse("content://media/external/video/media/" + cur.getInt(cur.getColumnIndex("_id")));
            }
            if (cur != null) {
                cur.close();
            }
        } catch (IllegalStateException ex) {
            Log.d(TAG, "getUriFromFile : " + ex.getMessage());
            if (cur != null) {
                cur.close();
            }
        } catch (Throwable th) {
            if (cur != null) {
                cur.close();
            }
            throw th;
        }
        return uriResult;
    }

    private void playVideoFile(boolean bSoul, String filePath) {
        Uri uri = getUriFromFile(filePath);
        if (uri != null) {
            Intent intent;
            if (bSoul) {
                intent = new Intent(getActivity(), MovieView.class);
                intent.setData(uri);
            } else {
                intent = new Intent("android.intent.action.VIEW", uri);
            }
            try {
                startActivity(intent);
                return;
            } catch (Exception e) {
                return;
            }
        }
        Intent intent;
        if (bSoul) {
            intent = new Intent(getActivity(), MovieView.class);
        } else {
            intent = new Intent("android.intent.action.VIEW");
        }
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/*");
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.VideoView_error_text_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works only when the last played file existed when preferences were read, and it always opens
     * the MovieView activity.
     */
    public void playLastFile() {
        if (this.mLastPlayFileFullPath != null) {
            playVideoFile(true, this.mLastPlayFileFullPath);
        }
    }

    /**
     * Unregisters the media receiver, deactivates the video list and clears the folder browser.
     * onResume registers a new receiver and reloads both, so the two callbacks must stay paired.
     */
    public void onPause() {
        super.onPause();
        this.mPausing = true;
        if (this.mReceiver != null) {
            getActivity().unregisterReceiver(this.mReceiver);
            this.mReceiver = null;
        }
        if (this.mAllImages != null) {
            this.mAllImages.deactivate();
        }
        if (this.mFolders != null) {
            this.mFolders.clear();
        }
    }

    /**
     * Re-reads every list preference on each resume so changes made in settings apply. It
     * registers media broadcasts and reloads the folder or the video list. It then adopts the
     * preferred view mode, and finally starts any play queued by NextPlay.
     */
    public void onResume() {
        super.onResume();
        this.mPausing = false;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        // A filter that names a data scheme matches only intents carrying that scheme, and these
        // storage broadcasts carry file: URIs.
        intentFilter.addDataScheme("file");
        this.mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Mount and scanner-finished rebuild the list normally. An unmount rebuilds it
                // empty unless external storage still reports mounted or read-only.
                // Scanner-started shows the scanning view over an empty list.
                if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                    MovieList.this.rebake(false, false);
                } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                    boolean bUnmount = true;
                    String state = Environment.getExternalStorageState();
                    if ("mounted".equals(state) || "mounted_ro".equals(state)) {
                        bUnmount = false;
                    }
                    if (bUnmount) {
                        Toast.makeText(MovieList.this.getActivity(), MovieList.this.getResources().getString(R.string.wait), Toast.LENGTH_LONG).show();
                    }
                    MovieList.this.rebake(bUnmount, false);
                } else if (action.equals("android.intent.action.MEDIA_SCANNER_STARTED")) {
                    Toast.makeText(MovieList.this.getActivity(), MovieList.this.getResources().getString(R.string.wait), Toast.LENGTH_LONG).show();
                    MovieList.this.rebake(false, true);
                } else if (action.equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
                    MovieList.this.rebake(false, false);
                }
            }
        };
        getActivity().registerReceiver(this.mReceiver, intentFilter);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.mLastPlayFile = prefs.getString("lastfile", null);
        setLastFileForMenu(this.mLastPlayFile);
        if (this.mLastPlayFile != null && this.mLastPlayFile.startsWith("/mnt")) {
            this.mLastPlayFile = this.mLastPlayFile.substring(4);
        }
        this.mSortOrder = prefs.getInt("list_sort", 0);
        this.mListClickMethod = Integer.parseInt(prefs.getString("click_list", "1"));
        this.mbDeleteSubtitle = prefs.getBoolean("delete_caption", true);
        this.mShowHidden = prefs.getBoolean("show_hidden", false);
        int viewMode = Integer.parseInt(prefs.getString("list_view_mode", "0"));
        // Folder mode hides the scanning view, then reloads the browser at its last path with the
        // current settings.
        if (viewMode == 2) {
            showScanningDialog(false);
            this.mFolders.setFolder(this.mFolders.getLastPath(), this.mSortOrder, this.mShowHidden);
        } else {
            String lastBucketId = prefs.getString("burketid", null);
            if (this.mBucketId == null) {
                this.mBucketId = lastBucketId;
            }
            // The flat list always queries the whole library, so any bucket filter is dropped;
            // mode 1 keeps the stored bucket.
            if (viewMode == 0) {
                this.mBucketId = null;
            }
            // rebake's posted refresh runs after this method returns, so its updateNoImages sees
            // mViewMode already updated below.
            rebake(false, ImageManager.isMediaScannerScanning(getActivity().getContentResolver()));
        }
        // Played indices mean different things in each mode, so they are discarded. Setting the
        // adapter again resets the ListView for the new row layout.
        if (this.mViewMode != viewMode) {
            this.mPlayedIndexArray.clear();
            this.mViewMode = viewMode;
            this.mlv.setAdapter(this.mListAdapter);
        }
        this.mListAdapter.notifyDataSetChanged();
        // Example: NextPlay forward in mode 0 with mPlayIndex 4 queues 5. With 5 videos and
        // repeat-all set, getRepeatAllPlayIndex wraps it to 0, and 0 is played.
        if (mNextPlayIndex == RANDOMPLAY_INDEX) {
            this.mNextPlayIndex = getNextRandomPlayIndex();
        } else if (this.mbNeedRepeatAllCheck) {
            this.mbNeedRepeatAllCheck = false;
            this.mNextPlayIndex = getRepeatAllPlayIndex(this.mNextPlayIndex);
        }
        if (this.mNextPlayIndex >= 0) {
            playVideo(this.mNextPlayIndex, false, this.mListClickMethod == 0);
        }
    }

    /**
     * Replaces the video list and schedules the UI refresh. The old list is deactivated and set to
     * null, because allImages only queries when the field is null. A scan installs an empty list;
     * otherwise the list is queried, or left empty if unmounted, and the bucket id, possibly
     * cleared by reloadFlatFolder, is saved.
     */
    private void rebake(boolean unmounted, boolean scanning) {
        this.mlv.setEnabled(false);
        if (this.mAllImages != null) {
            this.mAllImages.deactivate();
            this.mAllImages = null;
        }
        showScanningDialog(scanning);
        if (scanning) {
            this.mAllImages = ImageManager.emptyImageList();
        } else {
            this.mAllImages = allImages(unmounted ? false : true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("burketid", this.mBucketId);
            prefsEditor.commit();
        }
        // Deferred to the handler, so the list is re-enabled and the empty view updated after the
        // current callback finishes.
        this.mHandler.post(new Runnable() {
            public void run() {
                MovieList.this.mlv.setEnabled(true);
                MovieList.this.mListAdapter.notifyDataSetChanged();
                MovieList.this.updateNoImages();
            }
        });
    }

    /**
     * Three states: scanning shows the scanning title and progress bar, bShow shows the no-videos
     * image and text, and otherwise the empty view is hidden. getString throws
     * IllegalStateException when the fragment is not attached, and that exception is only logged.
     */
    private void updateNoImages(boolean bShow) {
        if (this.mNoImagesView != null) {
            try {
                if (bShow || this.mbScanning) {
                    if (this.mbScanning) {
                        this.mNoImagesViewTitle.setText(getString(R.string.scanning_title));
                        this.mNoImages.setVisibility(View.GONE);
                        this.mScanProgress.setVisibility(View.VISIBLE);
                    } else {
                        this.mNoImagesViewTitle.setText(getString(R.string.image_gallery_NoImageView_text));
                        this.mNoImages.setVisibility(View.VISIBLE);
                        this.mScanProgress.setVisibility(View.GONE);
                    }
                    this.mNoImagesView.setVisibility(View.VISIBLE);
                    return;
                }
                this.mNoImagesView.setVisibility(View.GONE);
            } catch (IllegalStateException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Folder mode is empty when the browser has no entries; other modes test the video list,
     * including at the mode 1 top level.
     */
    private void updateNoImages() {
        if (this.mViewMode == 2) {
            updateNoImages(this.mFolders.getCount() <= 0);
            return;
        }
        updateNoImages(this.mAllImages.isEmpty());
    }

    /**
     * Re-queries the bucket list in the current sort order and keeps mBucketId only if a bucket
     * with that key still exists. Example: after a bucket's folder is deleted, the key is not
     * found, mBucketId becomes null and the next query shows the bucket list.
     */
    private void reloadFlatFolder() {
        boolean bFound = false;
        this.mFlatFolder = ImageManager.getBucketIds(getActivity().getContentResolver(), this.mLocale, this.mSortOrder);
        if (this.mFlatFolder != null && this.mBucketId != null) {
            for (int i = 0; i < this.mFlatFolder.size(); i++) {
                FolderItem item = this.mFlatFolder.get(i);
                if (item != null) {
                    String key = item.getKey();
                    if (key != null && key.equals(this.mBucketId)) {
                        bFound = true;
                        break;
                    }
                }
            }
        }
        if (!bFound) {
            this.mBucketId = null;
        }
    }

    /**
     * Queries only when no list is cached. The bucket list is reloaded first, so a stale bucket id
     * is cleared before it is used as the filter. With assumeMounted false an empty list is
     * installed.
     */
    private synchronized IImageList allImages(boolean assumeMounted) {
        if (this.mAllImages == null) {
            reloadFlatFolder();
            this.mInclusion = 4;
            if (!assumeMounted) {
                this.mAllImages = ImageManager.emptyImageList();
            } else {
                this.mAllImages = ImageManager.allImages(getActivity().getContentResolver(), ImageManager.DataLocation.NONE, this.mInclusion, this.mSortOrder, this.mBucketId);
            }
        }
        return this.mAllImages;
    }

    /**
     * Stores the scanning flag and updates the empty view at once. Passing false hides the view
     * until rebake's posted refresh decides whether the list is empty.
     */
    private void showScanningDialog(boolean bShow) {
        this.mbScanning = bShow;
        updateNoImages(this.mbScanning);
    }

    /**
     * Item 0 scans the whole storage; any other item scans only the current folder.
     */
    private void dialogScan() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.scanning_title).setItems(R.array.select_scanning_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    MovieList.this.mediaScan(true);
                } else {
                    MovieList.this.mediaScan(false);
                }
            }
        }).show();
    }

    /**
     * In folder mode a folder scan broadcasts MEDIA_SCANNER_SCAN_FILE for the current path.
     * Otherwise a whole scan is requested by broadcasting MEDIA_MOUNTED for the external storage
     * root, after switching to the scanning view. On KitKat and later only a message is shown
     * instead. The folder toast passes 3000 as its duration.
     */
    private void mediaScan(boolean bWhole) {
        boolean bSendMsg = false;
        if (this.mViewMode == 2 && !bWhole && this.mFolders != null) {
            String currentPath = this.mFolders.getLastPath();
            if (currentPath != null) {
                getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(currentPath))));
                Toast.makeText(getActivity(), getResources().getString(R.string.scanning_folder), 3000).show();
                bSendMsg = true;
            }
        }
        if (!bSendMsg) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getActivity(), getResources().getString(R.string.msg_not_support_folder_scan), Toast.LENGTH_SHORT).show();
                return;
            }
            showScanningDialog(true);
            getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * False while paused; gates context-menu creation.
     */
    boolean canHandleEvent() {
        return !this.mPausing;
    }

    /**
     * Resolves the position to a file: the browser entry in mode 2, the image at position - 1 in
     * mode 1, or the image at the position otherwise. When a caption exists, a dialog asks whether
     * to share the video or the caption; otherwise the video is shared directly.
     */
    private void shareFile(int index) {
        IImage currentImage;
        String fullpath;
        File file = null;
        if (this.mViewMode == 2) {
            if (!(this.mFolders == null || index < 0 || index >= this.mFolders.getCount())) {
                file = this.mFolders.getFile(index);
            }
        } else if (this.mViewMode == 1) {
            int i = index - 1;
            if (i >= 0 && i < this.mAllImages.getCount()) {
                currentImage = this.mAllImages.getImageAt(i);
                if (currentImage != null) {
                    fullpath = currentImage.getDataPath();
                    file = new File(fullpath);
                }
            }
        } else if (index >= 0 && index < this.mAllImages.getCount()) {
            currentImage = this.mAllImages.getImageAt(index);
            if (currentImage != null) {
                fullpath = currentImage.getDataPath();
                file = new File(fullpath);
            }
        }
        if (file != null) {
            CaptionManager captionManager = new CaptionManager();
            // getCaptionFile() with no argument reads the result of this instance's
            // isCaptionFileExist call, so it must come after that call on the same object.
            if (captionManager.isCaptionFileExist(file.getAbsolutePath()) > 0) {
                final String filePath = file.getAbsolutePath();
                final String captionFilePath = captionManager.getCaptionFile();
                new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_dialog_menu_generic).setTitle(R.string.share).setItems(R.array.share_items_list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == 0) {
                            MovieList.this.shareCaptionFile(MovieList.this.getString(R.string.share_video), filePath);
                        } else {
                            MovieList.this.shareCaptionFile(MovieList.this.getString(R.string.caption_share), captionFilePath);
                        }
                        dialog.dismiss();
                    }
                }).show();
                return;
            }
            shareCaptionFile(getString(R.string.share_video), file.getAbsolutePath());
        }
    }

    /**
     * Shares through Utils.launchSendFile with a file URI and the file's name. A null path, such
     * as a missing caption, is ignored.
     */
    private void shareCaptionFile(String title, String filePath) {
        if (filePath != null) {
            File fileIn = new File(filePath);
            Uri u = Uri.fromFile(fileIn);
            Utils.launchSendFile(getActivity(), title, fileIn.getName(), null, u);
        }
    }

    /**
     * Clears the stored playback history for the resolved file; directories are skipped. The list
     * is then refreshed so the bookmark markers and positions drawn from that history update.
     */
    private void removeHistory(int index) {
        if (this.mViewMode == 2) {
            if (this.mFolders != null && index >= 0 && index < this.mFolders.getCount()) {
                File file = this.mFolders.getFile(index);
                if (file != null) {
                    this.mDeleteIndex = index;
                    if (!file.isDirectory()) {
                        Utils.removeHistory(getActivity(), file.getAbsolutePath());
                    }
                }
            }
        } else if (this.mViewMode == 1) {
            int i = index - 1;
            if (i >= 0 && i < this.mAllImages.getCount()) {
                IImage currentImage = this.mAllImages.getImageAt(i);
                if (currentImage != null) {
                    this.mDeleteIndex = i;
                    Utils.removeHistory(getActivity(), currentImage.getDataPath());
                }
            }
        } else if (index >= 0 && index < this.mAllImages.getCount()) {
            IImage currentImage = this.mAllImages.getImageAt(index);
            if (currentImage != null) {
                this.mDeleteIndex = index;
                Utils.removeHistory(getActivity(), currentImage.getDataPath());
            }
        }
        this.mListAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the deleted entry from the in-memory list instead of requerying. Folder mode drops
     * the browser entry and bucket view removes the image. The mode 1 top level reloads the bucket
     * list, because a whole folder went away. The index is always reset, so a second result cannot
     * remove another row.
     */
    private void afterDelete() {
        if (this.mViewMode == 2) {
            if (this.mFolders != null && this.mDeleteIndex >= 0 && this.mDeleteIndex < this.mFolders.getCount()) {
                this.mFolders.remove(this.mDeleteIndex);
                this.mListAdapter.notifyDataSetChanged();
                updateNoImages(this.mFolders.getCount() <= 0);
            }
        } else if (this.mViewMode == 1) {
            if (this.mAllImages.getBucketId() == null) {
                reloadFlatFolder();
                this.mListAdapter.notifyDataSetChanged();
            } else if (this.mDeleteIndex >= 0 && this.mDeleteIndex < this.mAllImages.getCount()) {
                IImage currentImage = this.mAllImages.getImageAt(this.mDeleteIndex);
                if (currentImage != null) {
                    this.mAllImages.removeImage(currentImage);
                    this.mListAdapter.notifyDataSetChanged();
                    updateNoImages(this.mAllImages.isEmpty());
                }
            }
        } else if (this.mDeleteIndex >= 0 && this.mDeleteIndex < this.mAllImages.getCount()) {
            IImage currentImage = this.mAllImages.getImageAt(this.mDeleteIndex);
            if (currentImage != null) {
                this.mAllImages.removeImage(currentImage);
                this.mListAdapter.notifyDataSetChanged();
                updateNoImages(this.mAllImages.isEmpty());
            }
        }
        this.mDeleteIndex = -1;
    }

    /**
     * Request code 2 belongs to DeleteDialog. A cancel changes nothing. Any other result removes
     * the row, and a result other than RESULT_OK also shows a failure message, which differs on
     * KitKat and later.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode != Activity.RESULT_CANCELED) {
            afterDelete();
            if (resultCode != Activity.RESULT_OK) {
                boolean isKitKat;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    isKitKat = true;
                } else {
                    isKitKat = false;
                }
                if (isKitKat) {
                    Toast.makeText(getActivity(), R.string.inform_fail_delete_kitkat, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.inform_fail_delete, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Picks a random unplayed index and returns it as a list position. Folder mode draws only from
     * files, starting at the first entry that is neither ".." nor a directory. Example: 8 entries
     * with the first file at 3 give candidates 3 to 7. With fewer than two candidates nIndex stays
     * mPlayIndex. The played list is cleared once it holds as many entries as there are
     * candidates.
     */
    private int getNextRandomPlayIndex() {
        int nCount;
        int fileStartIndex = 0;
        int nIndex = this.mPlayIndex;
        if (this.mViewMode == 2) {
            if (this.mFolders != null) {
                nCount = this.mFolders.getCount();
                // skip the ".." entry and directories listed before the files
                for (int i = 0; i < nCount; i++) {
                    File file = this.mFolders.getFile(i);
                    if (file != null && file.getName().compareTo("..") != 0 && !file.isDirectory()) {
                        fileStartIndex = i;
                        break;
                    }
                }
                nCount -= fileStartIndex;
                if (nCount > 1) {
                    if (this.mPlayedIndexArray.size() >= nCount) {
                        this.mPlayedIndexArray.clear();
                    }
                    Random r = new Random();
                    do {
                        nIndex = r.nextInt(nCount);
                    } while (this.mPlayedIndexArray.contains(Integer.valueOf(fileStartIndex + nIndex)));
                    nIndex += fileStartIndex;
                }
            }
        } else if (this.mViewMode == 1) {
            if (!(this.mAllImages == null || this.mAllImages.getBucketId() == null)) {
                nCount = this.mAllImages.getCount();
                if (nCount > 1) {
                    if (this.mPlayedIndexArray.size() >= nCount) {
                        this.mPlayedIndexArray.clear();
                    }
                    Random r = new Random();
                    do {
                        nIndex = r.nextInt(nCount);
                    } while (this.mPlayedIndexArray.contains(Integer.valueOf(nIndex)));
                }
                // Folder mode shows ".." at position 0, so the image index is shifted by one
                // to become a list position; with one video it is played again.
                if (nIndex >= 0) {
                    nIndex++;
                }
            }
        } else {
            nCount = 0;
            if (this.mAllImages != null) {
                nCount = this.mAllImages.getCount();
            }
            if (nCount > 1) {
                if (this.mPlayedIndexArray.size() >= nCount) {
                    this.mPlayedIndexArray.clear();
                }
                Random r = new Random();
                do {
                    nIndex = r.nextInt(nCount);
                } while (this.mPlayedIndexArray.contains(Integer.valueOf(nIndex)));
            }
        }
        return nIndex;
    }

    /**
     * Wraps a queued list position past either end. Folder mode: past the end goes to the first
     * file, and before the first file goes to the last entry; with 8 entries and the first file at
     * 3, 8 becomes 3 and 2 becomes 7. Bucket view shifts to an image index, wraps and shifts back;
     * with 5 videos, position 6 becomes 1. The flat list wraps 5 to 0 and -1 to 4 for 5 videos.
     */
    private int getRepeatAllPlayIndex(int nextIndex) {
        int nIndex = nextIndex;
        int nCount;
        if (this.mViewMode == 2) {
            if (this.mFolders != null) {
                nCount = this.mFolders.getCount();
                int fileStartIndex = 0;
                for (int i = 0; i < nCount; i++) {
                    File file = this.mFolders.getFile(i);
                    if (file != null && file.getName().compareTo("..") != 0 && !file.isDirectory()) {
                        fileStartIndex = i;
                        break;
                    }
                }
                if (nIndex >= nCount) {
                    nIndex = fileStartIndex;
                } else if (nIndex < fileStartIndex) {
                    nIndex = nCount - 1;
                }
            }
        } else if (this.mViewMode == 1) {
            if (!(this.mAllImages == null || this.mAllImages.getBucketId() == null)) {
                nCount = 0;
                if (this.mAllImages != null) {
                    nCount = this.mAllImages.getCount();
                }
                // list positions are shifted by one for the ".." entry
                nIndex--;
                if (nIndex >= nCount) {
                    nIndex = 0;
                } else if (nIndex < 0) {
                    nIndex = nCount - 1;
                }
                nIndex++;
            }
        } else {
            nCount = 0;
            if (this.mAllImages != null) {
                nCount = this.mAllImages.getCount();
            }
            if (nIndex >= nCount) {
                nIndex = 0;
            } else if (nIndex < 0) {
                nIndex = nCount - 1;
            }
        }
        return nIndex;
    }

    /**
     * Queues the next play for onResume. Mode 3 queues a random pick. Other modes queue the
     * previous or next list position from mPlayIndex, adding one in mode 1 to turn the image index
     * into a list position; mode 4 also asks for wrapping. Example: in mode 1, mPlayIndex 2 is
     * position 3, so forward queues 4. The played history is cleared for non-random moves.
     */
    public void NextPlay(int mode, boolean backword) {
        if (mode == 3) {
            this.mNextPlayIndex = RANDOMPLAY_INDEX;
            return;
        }
        int playIndex = this.mPlayIndex;
        if (this.mViewMode == 1) {
            playIndex++;
        }
        if (backword) {
            this.mNextPlayIndex = playIndex - 1;
        } else {
            this.mNextPlayIndex = playIndex + 1;
        }
        if (mode == 4) {
            this.mbNeedRepeatAllCheck = true;
        }
        this.mPlayedIndexArray.clear();
    }

    /**
     * Keeps the path only while the file exists, so playLastFile never tries a missing file.
     */
    private void setLastFileForMenu(String mLastPlayFile) {
        mLastPlayFileFullPath = mLastPlayFile;
        if (mLastPlayFileFullPath != null) {
            File lastFile = new File(mLastPlayFileFullPath);
            if (!lastFile.exists()) {
                mLastPlayFileFullPath = null;
            }
        }
    }

    /**
     * The raw path is parsed as the result URI with no scheme added. The activity returns
     * RESULT_OK and finishes.
     */
    private void sendPickAndFinish(String fullPath) {
        if (fullPath != null) {
            Uri uri = Uri.parse(fullPath);
            Intent result = new Intent(null, uri);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    public String getLastPlayFileFullPath() {
        return this.mLastPlayFileFullPath;
    }

    public int getSortOrder() {
        return this.mSortOrder;
    }

    /**
     * Saves the new order, then posts the rescan through mReScanHandler, so the list is reloaded
     * after this call returns.
     */
    public void setSortOrder(int sort) {
        this.mSortOrder = sort;
        saveSortOrder();
        this.mReScanHandler.sendEmptyMessageDelayed(0, 0);
    }

    private boolean isPickIntent() {
        return this.mIsPickIntent;
    }

    public void setPickIntent(boolean pickIntent) {
        this.mIsPickIntent = pickIntent;
    }

    /**
     * Folder mode asks whether to scan the whole storage or the current folder; other modes always
     * request a whole scan.
     */
    public void mediaScan() {
        if (this.mViewMode == 2) {
            dialogScan();
        } else {
            mediaScan(true);
        }
    }
}
