package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.soulmoviepro.EditPreferences;
import com.tellevel.soulmoviepro.MovieView;
import com.tellevel.soulmoviepro.OpenURL;
import com.tellevel.soulmoviepro.R;
import com.tellevel.soulmoviepro.WordBook;
import com.tellevel.youtube.YouTubeVideo;
import com.tellevel.stubs.MediaStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.YouTubeStandIn;

/** The main screen as the launcher starts it, over the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives every test fresh catalogue and media folders, deleted once the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private SharedPreferences prefs;
    private YouTubeStandIn standIn;
    private File movies;
    private File clips;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        standIn = new YouTubeStandIn(catalogue(tmp.newFolder("youtube")), 0);
        standIn.pointSettingsAtIt();
        File media = tmp.newFolder("media");
        movies = new File(media, "Movies");
        clips = new File(media, "Clips");
        // With &&, a failed first mkdir skips the second, and either failure stops setUp.
        assertTrue(movies.mkdir() && clips.mkdir());
        // Each file gets a distinct day offset, so no two videos share a modification time.
        file(movies, "b.mp4", 2);
        file(movies, "a.mp4", 3);
        file(clips, "c.mkv", 1);
        // A caption beside a.mp4; the default listing "a b c" leaves it out, while the share and
        // delete tests expect it to be offered with a.mp4.
        file(movies, "a.smi", 0);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").scan(media);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * A stand-in catalogue of 12 videos, most viewed first: 1-6 Music, 7-12 Travel; odd ones tagged
     * cats, even ones dogs; 1-4 by alice, the rest by bob.
     */
    private static File catalogue(File dir) throws Exception {
        // Two assignable categories; the home dialog test expects them as two entries after "most
        // viewed", three in all.
        StringBuilder sb = new StringBuilder("<catalogue><category term=\"Music\" label=\"Music\" assignable=\"true\"/>"
                + "<category term=\"Travel\" label=\"Travel\" assignable=\"true\"/>");
        for (int i = 1; i <= 12; i++) {
            // Worked example for i = 7: id vid07, title "Clip 07", uploader bob, category Travel,
            // tag cats, day 07, viewCount 993. Since viewCount is 1000 - i, the most-viewed order
            // matches the id order 01 to 12.
            sb.append(String.format("<video id=\"vid%02d\" title=\"Clip %02d\" uploader=\"%s\" category=\"%s\" tags=\"%s\""
                    + " uploaded=\"2026-11-%02dT10:00:00.000Z\" duration=\"60\" viewCount=\"%d\" likeCount=\"1\""
                    + " favoriteCount=\"1\" ratingCount=\"1\" commentCount=\"1\"><description>clip</description></video>",
                    i, i, i <= 4 ? "alice" : "bob", i <= 6 ? "Music" : "Travel", i % 2 == 1 ? "cats" : "dogs", i, 1000 - i));
        }
        // The closing tag is appended before the bytes are written, so the file holds one complete
        // catalogue element.
        Files.write(new File(dir, "youtube-catalogue.xml").toPath(), sb.append("</catalogue>").toString().getBytes("UTF-8"));
        // The source path is relative to the working directory, so Files.copy throws unless the
        // tests run from the project root.
        Files.copy(new File("stubs/youtube-thumbnail.png").toPath(), new File(dir, "youtube-thumbnail.png").toPath());
        return dir;
    }

    private static YouTubeListFragment youtube(MainActivity main) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
        // position 1 is the YouTube page. The lookup gives null until the pager has created that
        // page.
        return (YouTubeListFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    /** The videos the YouTube page lists, waiting until there are count of them. */
    private static String videos(MainActivity main, int count) throws Exception {
        ListView list = page(main, 1);
        // The list's adapter wraps a footer, so the wrapped adapter counts only videos, and the
        // wrapper's last row is the footer whose visibility the loop waits on.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        ListAdapter adapter = rows.getWrappedAdapter();
        // until the rows are there, the loading footer has gone and the fetching threads have ended
        for (int i = 0; i < 1500 && (adapter.getCount() != count || workerRunning()
                || rows.getView(rows.getCount() - 1, null, list).getVisibility() != View.GONE); i++) {
            // There are at most 1500 rounds of 10 ms, about 15 s. On timeout nothing fails here;
            // the caller's assertEquals reports whatever is listed.
            idle();
            Thread.sleep(10);
        }
        // A last pause and idle let main-thread work that was posted after the final check run
        // before the rows are read.
        Thread.sleep(50);
        idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // substring(5) drops "Clip ", so "Clip 07" becomes "07" and a page reads as "01 02 ...
            // 10".
            sb.append(((YouTubeVideo) adapter.getItem(i)).title.substring(5)).append(' ');
        }
        return sb.toString().trim();
    }

    private static boolean workerRunning() {
        // Scans every live thread in the JVM by name, so a worker left running by an earlier test
        // also counts as running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // the thumbnail thread too: its redraws would undo a selection made before the next layout
            if (t.getName().equals("SearchActivity Worker") || t.getName().equals("startThumbnailWorker")) return true;
        }
        return false;
    }

    private static File file(File dir, String name, int day) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        // A day is 86400000 ms, so day 3 sets the base plus 259200000 ms.
        f.setLastModified(1500000000000L + day * 86400000L);
        return f;
    }

    private String videoUri(File video) {
        // Finds the scanned row whose _data equals the file path and builds the content URI from
        // its _id. Play intents are expected to carry this URI, not a file path.
        Cursor c = context.getContentResolver().query(Uri.parse("content://media/external/video/media"),
                new String[] {"_id"}, "_data = ?", new String[] {video.getPath()}, null);
        c.moveToFirst();
        String uri = "content://media/external/video/media/" + c.getLong(0);
        c.close();
        return uri;
    }

    private static void idle() {
        // The main looper is paused, so idle runs every task due now but no delayed ones; idleFor
        // is used where the clock must move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in order.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // Drops launches made while starting, so getNextStartedActivity later returns only what
        // the test itself triggered.
        shadowOf(c.get()).clearNextStartedActivities();
        return c.get();
    }

    private MainActivity start() {
        return start(new Intent(context, MainActivity.class));
    }

    private static ListView page(MainActivity main, int page) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convertView each row is inflated anew, so the titles read do not depend
            // on which rows are laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.text)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    private static void click(ListView list, int position) {
        // The position is passed as the id too; the listener runs synchronously, and idle then
        // runs whatever it posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The titles in the popup menu that is shown last. */
    private static ViewGroup popup() {
        // The newest window is the last name among the roots, so the popup shown most recently is
        // the one searched for the tracks container.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        return (ViewGroup) wm.getRootView(names[names.length - 1]).findViewById(R.id.tracks);
    }

    private static String popupTitles() {
        ViewGroup items = popup();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each title is followed by '|', so expected menus end with a bar, as in
            // "Bookmarks|...|Settings|".
            sb.append(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText()).append('|');
        }
        return sb.toString();
    }

    private static void popupClick(String title) {
        ViewGroup items = popup();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // The failure message lists the titles that were actually offered.
        throw new AssertionError(title + " not in " + popupTitles());
    }

    /** Long-presses a row and answers the context menu with the item of that title. */
    private static void contextMenu(ListView list, int position, String title) {
        // scrolls to the row and lets a layout pass run, so the row is there
        list.setSelection(position);
        // Moving the clock 50 ms lets the layout posted by setSelection run, so the row exists as
        // a child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts only visible rows; with position 9 and first visible position 3, child
        // 6 is the row.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
        // Under Robolectric the context menu shows as an AlertDialog, and its entries are matched
        // by their toString.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the context menu");
    }

    private static void swipe(View pager, boolean left) {
        long t = SystemClock.uptimeMillis();
        // With left, the finger goes from x 300 to 20, a leftward drag; the tests expect it to
        // move from page 0 to page 1, and the opposite drag to move back.
        float from = left ? 300 : 20;
        float to = left ? 20 : 300;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves at 10 ms steps; for a left swipe they pass x 244, 188, 132, 76 and 20,
            // then lift at 60 ms.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 200, 0));
        idle();
    }

    @Test
    public void opensOnTheLocalPageWithTheVideos() {
        MainActivity main = start();
        assertEquals(0, main.mPager.getCurrentItem());
        // The default order is by name, and a.smi is not a row.
        assertEquals("a b c", titles(page(main, 0)));
    }

    @Test
    public void pageButtonsAndSwipeSwitchPages() {
        MainActivity main = start();
        // A page's own button is disabled while that page shows, and search is hidden on the local
        // page.
        assertFalse(main.findViewById(R.id.btn_local).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());

        main.findViewById(R.id.btn_youtube).performClick();
        idle();
        assertEquals(1, main.mPager.getCurrentItem());
        assertFalse(main.findViewById(R.id.btn_youtube).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_search).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_home).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.divider_search).getVisibility());

        // A rightward drag returns to page 0, and the home button hides with it.
        swipe(main.mPager, false);
        assertEquals(0, main.mPager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.btn_home).getVisibility());
        swipe(main.mPager, true);
        assertEquals(1, main.mPager.getCurrentItem());
    }

    @Test
    public void menuOffersItsItemsAndSortReorders() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_menu).performClick();
        idle();
        // With no "lastfile" preference there is no play-last entry.
        assertEquals("Bookmarks|Word book|Open URL|Sort order|Settings|", popupTitles());
        popupClick(main.getString(R.string.sortorder));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Choice 1 of the sort dialog is expected to reverse the list to "c b a".
        sort.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("c b a", titles(page(main, 0)));

        int[] items = {R.string.wordbook_title, R.string.bookmark_title, R.string.open_url, R.string.setting};
        Class<?>[] screens = {WordBook.class, MovieBookmarkList.class, OpenURL.class, EditPreferences.class};
        Intent settings = null;
        // The menu closes after each choice, so it is reopened every round; settings ends holding
        // the last intent, the one for EditPreferences.
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.btn_menu).performClick();
            popupClick(main.getString(items[i]));
            settings = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), settings.getComponent().getClassName());
        }
        assertEquals(MainActivity.TAG, settings.getStringExtra("call_from"));

        // With a last played file the menu offers to play it; the YouTube page has no sort.
        prefs.edit().putString("lastfile", new File(movies, "b.mp4").getPath()).commit();
        main = start();
        main.findViewById(R.id.btn_menu).performClick();
        assertEquals("Play last file|Bookmarks|Word book|Open URL|Sort order|Settings|", popupTitles());
        popupClick(main.getString(R.string.play_lastfile));
        Intent last = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), last.getComponent().getClassName());
        assertEquals(videoUri(new File(movies, "b.mp4")), last.getDataString());
        // On the YouTube page the sort order entry is expected to vanish.
        main.findViewById(R.id.btn_youtube).performClick();
        idle();
        main.findViewById(R.id.btn_menu).performClick();
        assertEquals("Bookmarks|Word book|Open URL|Settings|", popupTitles());
    }

    @Test
    public void clickPlaysTheVideo() {
        MainActivity main = start();
        // Row 1 in name order is b.mp4; by default the screen is expected to start ACTION_VIEW
        // with its content URI.
        click(page(main, 0), 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(videoUri(new File(movies, "b.mp4")), play.getDataString());

        // With "click_list" set to "0", the same click is expected to open MovieView instead.
        prefs.edit().putString("click_list", "0").commit();
        main = start();
        click(page(main, 0), 1);
        play = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
    }

    @Test
    public void pickRequestReturnsThePickedVideo() {
        // For a pick request, clicking row 0 (a.mp4) finishes with RESULT_OK and data holding the
        // file path.
        MainActivity main = start(new Intent(Intent.ACTION_PICK).setType("video/*"));
        click(page(main, 0), 0);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(new File(movies, "a.mp4").getPath(), shadowOf(main).getResultIntent().getData().getPath());
    }

    @Test
    public void playNextBroadcastPlaysTheNextVideo() {
        prefs.edit().putString("click_list", "0").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = c.get();
        // Row 0 is a.mp4, opened in MovieView because "click_list" is "0".
        click(page(main, 0), 0);
        shadowOf(main).clearNextStartedActivities();
        c.pause().stop();
        // The broadcast is sent while the activity is stopped; the test expects the next file in
        // list order, b.mp4, to start only once it resumes.
        Util.notifyChange(context, "com.zaldeno.movieview.playnext", 2, false);
        idle();
        c.restart().start().resume();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), next.getComponent().getClassName());
        assertEquals(videoUri(new File(movies, "b.mp4")), next.getDataString());
    }

    @Test
    public void longPressOffersPlayDeleteRemoveHistoryShareAndDetails() throws Exception {
        // a.mp4 has been played: its history is in movieinfo
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("fullpath", new File(movies, "a.mp4").getPath());
        v.put("bookmark", 30000);
        v.put("duration", 120000);
        v.put("playdate", 1L);
        context.getContentResolver().insert(com.tellevel.soulmoviepro.MovieProvider.CONTENT_URI, v);
        MainActivity main = start();
        ListView list = page(main, 0);
        assertEquals(main.getString(R.string.mark_bookmark2),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bookmark)).getText().toString());

        // Every menu below acts on row 0, which stays a.mp4 until the delete.
        contextMenu(list, 0, main.getString(R.string.video_play));
        assertEquals(videoUri(new File(movies, "a.mp4")), shadowOf(main).getNextStartedActivity().getDataString());

        contextMenu(list, 0, main.getString(R.string.menu_remove_history));
        // Removing the history is expected to hide the bookmark mark on the row.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.bookmark).getVisibility());

        contextMenu(list, 0, main.getString(R.string.share));
        // a.mp4 has a caption file beside it: share asks which of the two
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choice dialog is expected to share the caption, a.smi.
        which.getListView().performItemClick(null, 1, 1);
        idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share is wrapped in a chooser; the real send intent is its EXTRA_INTENT.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(movies, "a.smi")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        contextMenu(list, 0, main.getString(R.string.details));
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a.mp4", ((TextView) details.findViewById(R.id.details_image_title)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.details_duration_row).getVisibility());

        contextMenu(list, 0, main.getString(R.string.menu_delete));
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(DeleteDialog.class.getName(), delete.getComponent().getClassName());
        // The delete screen gets the video path first and its caption second.
        String[] paths = delete.getStringArrayExtra("extra_path");
        assertEquals(new File(movies, "a.mp4").getPath(), paths[0]);
        assertEquals(new File(movies, "a.smi").getPath(), paths[1]);
        // The delete screen answers OK: the row goes.
        shadowOf(main).receiveResult(delete, Activity.RESULT_OK, null);
        idle();
        assertEquals("b c", titles(list));
    }

    @Test
    public void folderModeAndFileBrowserMode() {
        // In mode "1" the page lists folders by name; clicking Movies shows a ".." row and then
        // titles without extensions, and clicking ".." goes back.
        prefs.edit().putString("list_view_mode", "1").commit();
        MainActivity main = start();
        ListView list = page(main, 0);
        assertEquals("Clips Movies", titles(list));
        click(list, 1);
        assertEquals(".. a b", titles(list));
        click(list, 0);
        assertEquals("Clips Movies", titles(list));

        // In mode "2" with "lastpath" set, the page opens in Movies and shows full file names. The
        // replace lets the parent listing pass with or without a ".." row.
        prefs.edit().putString("list_view_mode", "2").putString("lastpath", movies.getPath()).commit();
        main = start();
        list = page(main, 0);
        assertEquals(".. a.mp4 b.mp4", titles(list));
        click(list, 0);
        assertEquals("Clips Movies", titles(list).replace(".. ", ""));
    }

    @Test
    public void randomNextPlayInAFolderOfOneVideoPlaysItAgain() {
        prefs.edit().putString("list_view_mode", "1").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = c.get();
        ListView list = page(main, 0);
        // Row 0 opens Clips; row 1 there, after "..", plays c.mkv.
        click(list, 0);
        click(list, 1);
        shadowOf(main).clearNextStartedActivities();
        c.pause().stop();
        // With c.mkv the only video in Clips, the test expects the list to stay in Clips and c.mkv
        // to start again.
        Util.notifyChange(context, "com.zaldeno.movieview.playnext", 3, false);
        idle();
        c.restart().start().resume();
        idle();
        assertEquals(".. c", titles(list));
        assertEquals(videoUri(new File(clips, "c.mkv")), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void youTubePageListsMostViewedPagesOnScrollAndOpensRelatedAndAuthorVideos() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_youtube).performClick();
        assertEquals("01 02 03 04 05 06 07 08 09 10", videos(main, 10));

        ListView list = page(main, 1);
        // Selecting row 9 and reporting an idle scroll state is expected to load the next page,
        // adding 11 and 12.
        list.setSelection(9);
        idle();
        youtube(main).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("01 02 03 04 05 06 07 08 09 10 11 12", videos(main, 12));

        contextMenu(list, 0, main.getString(R.string.related_videos));
        assertEquals("vid01", youtube(main).getVideoID());
        // The expected list is every other video sharing vid01's category Music (02-06) or tag
        // cats (03, 05, 07, 09, 11).
        assertEquals("02 03 04 05 06 07 09 11", videos(main, 8));
        // Row 0 is now 02, uploaded by alice, so her videos 01 to 04 are expected.
        contextMenu(list, 0, main.getString(R.string.author_videos));
        assertEquals("alice", youtube(main).getAuthor());
        assertEquals("01 02 03 04", videos(main, 4));

        // Row 1 of the author list is 02, which plays as vnd.youtube:vid02.
        click(list, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.youtube:vid02", play.getDataString());
    }

    @Test
    public void searchListsResultsAndIsKeptAsARecentSuggestion() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        main.findViewById(R.id.btn_youtube).performClick();
        videos(main, 10);
        // newIntent delivers the search to the running activity; "dogs" tags the even videos.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs"));
        assertEquals("02 04 06 08 10 12", videos(main, 6));
        assertEquals("dogs", youtube(main).getQuery());

        Uri suggestions = Uri.parse("content://com.tellevel.soulmoviepro.MySuggestionProvider/suggestions");
        Cursor cursor = null;
        // The test polls up to 100 times at 20 ms for the saved suggestion row.
        for (int i = 0; i < 100 && (cursor == null || cursor.getCount() == 0); i++) {
            Thread.sleep(20);
            cursor = context.getContentResolver().query(suggestions, null, null, null, null);
        }
        cursor.moveToFirst();
        assertEquals("dogs", cursor.getString(cursor.getColumnIndexOrThrow("query")));
        cursor.close();
    }

    @Test
    public void twoHttpErrorAnswersDoNotBlockTheNextRequest() throws Exception {
        // the stand-in answers 404 for the related videos of a video it lacks, and again on the automatic retry
        prefs.edit().putString("key_youtube_videoid", "NoSuchVideo").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        main.findViewById(R.id.btn_youtube).performClick();
        videos(main, 0);
        // Moving the clock 1500 ms lets the delayed retry run before the list is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        videos(main, 0);
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs"));
        assertEquals("02 04 06 08 10 12", videos(main, 6));
    }

    @Test
    public void searchWhileAThumbnailIsFetchedLoadsTheNewThumbnails() throws Exception {
        // Waits out any workers left by earlier tests, so the loop below finds this test's
        // thumbnail thread.
        for (int i = 0; i < 1500 && workerRunning(); i++) {
            Thread.sleep(10);
        }
        ActivityController<MainActivity> c;
        // holding the decoding lock keeps the first thumbnail thread inside its first fetch
        synchronized (BitmapManager.instance()) {
            c = Robolectric.buildActivity(MainActivity.class).setup();
            c.get().findViewById(R.id.btn_youtube).performClick();
            Thread first = null;
            // Waits until the thumbnail thread is BLOCKED, waiting on the monitor this test holds.
            for (int i = 0; i < 1500 && (first == null || first.getState() != Thread.State.BLOCKED); i++) {
                idle();
                Thread.sleep(10);
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("startThumbnailWorker")) first = t;
                }
            }
            // The search is issued while that thread is stuck; leaving the synchronized block
            // releases it.
            c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs"));
            ListAdapter adapter = ((HeaderViewListAdapter) page(c.get(), 1).getAdapter()).getWrappedAdapter();
            for (int i = 0; i < 1500 && adapter.getCount() != 6; i++) {
                idle();
                Thread.sleep(10);
            }
        }
        assertEquals("02 04 06 08 10 12", videos(c.get(), 6));
        ListView list = page(c.get(), 1);
        for (int i = 0; i < 6; i++) {
            // Each of the six search rows must end with a thumbnail drawable.
            assertTrue(i + ": no thumbnail", ((android.widget.ImageView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.thumbnail)).getDrawable() != null);
        }
    }

    @Test
    public void homeButtonChoosesACategory() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_youtube).performClick();
        videos(main, 10);
        // The test waits up to 200 rounds for the categories to arrive before pressing home.
        for (int i = 0; i < 200 && main.mTubeCategories == null; i++) {
            idle();
            Thread.sleep(10);
        }
        main.findViewById(R.id.btn_home).performClick();
        idle();
        AlertDialog home = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = home.getListView();
        assertEquals(3, items.getCount());
        assertEquals(main.getString(R.string.most_viewed), items.getAdapter().getItem(0).toString());
        // The two categories may come in either order, so Travel is found at 1 or 2.
        int travel = "Travel".equals(items.getAdapter().getItem(1).toString()) ? 1 : 2;
        items.performItemClick(null, travel, travel);
        assertEquals("07 08 09 10 11 12", videos(main, 6));
        assertFalse(youtube(main).isStandard());
        assertEquals("Travel", youtube(main).getCurrentStandardFeed());
    }

    @Test
    public void searchBeforeThePagesExistAndRecreatedPages() throws Exception {
        // Only create runs before the search arrives, so the pages do not exist yet when it is
        // delivered.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs"));
        c.start().resume().visible();
        MainActivity main = c.get();
        main.findViewById(R.id.btn_youtube).performClick();
        assertEquals("02 04 06 08 10 12", videos(main, 6));

        // After recreation the sort must still reach the new local page.
        c.recreate();
        main = c.get();
        main.findViewById(R.id.btn_local).performClick();
        idle();
        main.findViewById(R.id.btn_menu).performClick();
        popupClick(main.getString(R.string.sortorder));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("c b a", titles(page(main, 0)));
    }

    @Test
    public void aSearchThatStartsTheScreenIsRun() throws Exception {
        MainActivity main = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs"));
        main.findViewById(R.id.btn_youtube).performClick();
        assertEquals("02 04 06 08 10 12", videos(main, 6));
    }

    @Test
    public void wiFiOnlyWaitsForWiFi() throws Exception {
        prefs.edit().putBoolean("key_youtube_wifi", true).commit();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected, so the YouTube page is expected to show the Wi-Fi
        // warning and hide the list.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity main = start();
        main.findViewById(R.id.btn_youtube).performClick();
        idle();
        View warning = youtube(main).getView().findViewById(R.id.wifi_only);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(View.GONE, page(main, 1).getVisibility());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Reports Wi-Fi as connected; moving the clock 1100 ms lets the delayed work run, after
        // which the first ten videos should list and the warning should hide.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("01 02 03 04 05 06 07 08 09 10", videos(main, 10));
        assertEquals(View.GONE, warning.getVisibility());
    }
}
