/*
 * Drives MovieView end to end under Robolectric. open() starts it on an empty temporary movie.mp4,
 * with an optional caption file beside it. It sets the shadow video's duration to 60 s, fires the
 * prepared listener by hand, and waits for the captions to load. Time moves only when the test
 * idles the main looper. playTo seeks the VideoViewEx and then idles 300 ms, so each check of
 * position or caption follows such a step. Helpers find views, pick popup-menu items by their
 * title and fetch the latest dialog.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import standin.YouTubeStandIn;

/**
 * The player as the app starts it: an ACTION_VIEW Intent with the video's Uri; the host's player
 * is told the duration (60 s), and the test moves its position.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two SRT cues: the first from 1000 to 4000 ms, the second from 5000 to 8000 ms.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\nHello there\n\n"
            + "2\n00:00:05,000 --> 00:00:08,000\nSecond line\n\n";
    /**
     * A SAMI caption with two classes, KRCC and ENCC. Each time gives a line for both classes, and
     * the &nbsp; lines at 4000 leave nothing shown until the cues at 5000.
     */
    static final String SMI = "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
            + ".KRCC { Name:Korean; lang:ko-KR; }\n.ENCC { Name:English; lang:en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
            + "<SYNC Start=1000><P Class=KRCC>안녕\n<SYNC Start=1000><P Class=ENCC>Hello\n"
            + "<SYNC Start=4000><P Class=KRCC>&nbsp;\n<SYNC Start=4000><P Class=ENCC>&nbsp;\n"
            + "<SYNC Start=5000><P Class=KRCC>둘째\n<SYNC Start=5000><P Class=ENCC>Second\n"
            + "</BODY>\n</SAMI>\n";

    /**
     * Set by open() and by the YouTube test. Each test builds its own activity.
     */
    ActivityController<MovieView> controller;
    MovieView player;
    VideoViewEx video;
    File movie;

    /** Opens movie.mp4, with the caption file given (name, text) beside it, and waits for the captions. */
    void open(String captionName, String caption) throws Exception {
        // The file is left empty: only its path and Uri matter, because playback is driven through
        // the shadow video.
        movie = new File(tmp.getRoot(), "movie.mp4");
        movie.createNewFile();
        if (caption != null)
            write(captionName, caption);
        controller = Robolectric.buildActivity(MovieView.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(movie)));
        player = controller.setup().get();
        video = player.findViewById(R.id.surface_view);
        // The duration is set before the prepared callback, so the player reads 60000 ms from the
        // moment it is prepared.
        shadowOf(video).setDuration(60000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        if (caption != null)
            waitForCaptions();
        idle(300);
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    void waitForCaptions() throws Exception {
        // Captions load off the main thread, so this polls up to 250 rounds of a 20 ms sleep plus
        // a looper run, about 5 s, until the caption on/off control shows.
        for (int i = 0; i < 250 && view(R.id.captiononoff_layout).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(View.VISIBLE, view(R.id.captiononoff_layout).getVisibility());
    }

    /**
     * Runs the main-looper tasks that fall due within ms, moving the looper's clock forward by
     * that much.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View view(int id) {
        return player.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        idle(0);
    }

    /**
     * The 300 ms after the seek gives the player's delayed updates time to show the caption for
     * the new position.
     */
    void playTo(int ms) {
        video.seekTo(ms);
        idle(300);
    }

    /**
     * Sends a touch to dummybtn, the view that takes the player's screen gestures, with the
     * event's down and event times set to now.
     */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(R.id.dummybtn).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The caption as shown, its lines joined by one space. */
    String caption() {
        // Captions shown on several lines, such as the ENCC and KRCC lines at the same time,
        // compare as one line.
        return text(R.id.caption).replaceAll("\\s+", " ").trim();
    }

    /** Picks an item of the popup menu shown last. */
    void pick(int title) {
        // Finds the TextView with the item's title, then climbs to the nearest parent that has a
        // click listener and clicks it. The 200 ms idle lets the click take effect.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), player.getString(title));
        while (!item.hasOnClickListeners())
            item = (View) item.getParent();
        item.performClick();
        idle(200);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals title, or null when
     * there is none.
     */
    View find(View v, String title) {
        if (v instanceof TextView && title.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A caption file named like the movie is loaded on its own. Playback starts at once and the
     * progress indicator hides. At 2000 the first cue shows (1000 to 4000), and at 6000 the second
     * (5000 to 8000).
     */
    @Test
    public void showsTheCaptionOfTheTime() throws Exception {
        open("movie.srt", SRT);
        assertTrue(video.isPlaying());
        assertEquals(Uri.fromFile(movie).toString(), shadowOf(video).getVideoURIString());
        assertEquals(View.GONE, view(R.id.progress_indicator).getVisibility());
        playTo(2000);
        assertEquals("Hello there", text(R.id.caption));
        playTo(6000);
        assertEquals("Second line", text(R.id.caption));
    }

    @Test
    public void asksToResumeASavedPosition() throws Exception {
        // A movieinfo row for the file's path with bookmark 30000 makes the player open paused and
        // ask about resuming at that time.
        ContentValues values = new ContentValues();
        values.put("fullpath", new File(tmp.getRoot(), "movie.mp4").getPath());
        values.put("bookmark", "30000");
        values.put("duration", "60000");
        values.put("title", "movie.mp4");
        values.put("playdate", 0L);
        values.put("sync", "0");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MovieProvider.CONTENT_URI, values);

        open(null, null);
        assertFalse(video.isPlaying());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(Utils.stringForTime(30000)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Window focus coming back after the dialog is what lets playback go on here.
        controller.windowFocusChanged(true);
        idle(200);
        // resuming backs up two seconds
        assertTrue(video.isPlaying());
        assertEquals(28000, video.getCurrentPosition());

        playTo(40000);
        // Stopping the player saves 40000 for the path, so the next open() asks about 40000.
        controller.pause().stop().destroy();
        open(null, null);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(Utils.stringForTime(40000)));
        // The negative button declines, and playback starts from 0.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertTrue(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
    }

    /**
     * Each ffwd or rew click moves by 20 s: 30000 + 20000 = 50000, then two rews give 50000 -
     * 40000 = 10000. The panel stays up, showing the current time and the 60000 total.
     */
    @Test
    public void playsPausesAndSkips() throws Exception {
        open(null, null);
        playTo(30000);
        click(R.id.pause);
        assertFalse(video.isPlaying());
        click(R.id.pause);
        assertTrue(video.isPlaying());
        click(R.id.ffwd);
        assertEquals(50000, video.getCurrentPosition());
        click(R.id.rew);
        click(R.id.rew);
        assertEquals(10000, video.getCurrentPosition());
        assertEquals(View.VISIBLE, view(R.id.controlpanel).getVisibility());
        assertEquals(Utils.stringForTime(10000), text(R.id.time_current));
        assertEquals(Utils.stringForTime(60000), text(R.id.time));
    }

    /**
     * Grabbing the bar pauses playback and shows seekbar_panel. Progress is in thousandths of the
     * duration: 500 * 60000 / 1000 = 30000. Releasing the bar seeks there, hides the panel and
     * plays on.
     */
    @Test
    public void seeksWithTheSeekBar() throws Exception {
        open(null, null);
        SeekBar bar = (SeekBar) view(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        assertEquals(View.VISIBLE, view(R.id.seekbar_panel).getVisibility());
        assertFalse(video.isPlaying());
        l.onProgressChanged(bar, 500, true);
        assertEquals(Utils.stringForTime(30000), text(R.id.seekbar_text));
        l.onStopTrackingTouch(bar);
        idle(0);
        assertEquals(View.GONE, view(R.id.seekbar_panel).getVisibility());
        assertEquals(30000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void switchesCaptionLanguagesAndSync() throws Exception {
        open("movie.smi", SMI);
        playTo(1500);
        assertEquals("Hello 안녕", caption());
        // on/off steps through the languages, then off, then all again; the next caption shows it
        String[] titles = {"1", "2", "", "ALL"};
        String[] shown = {"둘째", "Hello", "", "Hello 안녕"};
        // Checks alternate between 6000 (the cues at 5000) and 1500 (the cues at 1000), so each
        // check falls on a newly shown cue. Step 1 shows KRCC only, step 2 ENCC only, step 3
        // nothing, and step 4 both.
        for (int i = 0; i < 4; i++) {
            click(R.id.captiononoff);
            assertEquals(titles[i], text(R.id.captiononoff_title));
            playTo(i % 2 == 0 ? 6000 : 1500);
            assertEquals(shown[i], caption());
        }

        // At 4700 the blank &nbsp; cue is shown. plus sets the sync to 500, which selects the cue
        // for 4700 + 500 = 5200, the cues at 5000, straight away. Two minuses give -500, and at
        // 5200 that selects 4700, the blank cue.
        playTo(4700);
        click(R.id.plus);
        assertEquals("500 ms", text(R.id.info));
        assertEquals("Second 둘째", caption());
        click(R.id.minus);
        click(R.id.minus);
        assertEquals("-500 ms", text(R.id.info));
        playTo(5200);
        assertEquals("", caption());
    }

    /**
     * The ruby cue fills captionpanel with 3 children. rew moves back before the first cue and
     * leaves one child. The plain cue at 6000 must still show, with innercaptionpanel visible.
     */
    @Test
    public void aPlainCaptionShowsAfterARubyOneWasCleared() throws Exception {
        open("movie.smi", "<SAMI>\n<BODY>\n<SYNC Start=1000><P><RUBY>漢<RT>かん</RT></RUBY>\n"
                + "<SYNC Start=4000><P>&nbsp;\n<SYNC Start=5000><P>Plain\n</BODY>\n</SAMI>\n");
        ViewGroup panel = (ViewGroup) view(R.id.captionpanel);
        playTo(2000);
        assertEquals(3, panel.getChildCount());
        click(R.id.rew);
        assertEquals(1, panel.getChildCount());
        playTo(6000);
        assertEquals("Plain", caption());
        assertEquals(View.VISIBLE, view(R.id.innercaptionpanel).getVisibility());
    }

    @Test
    public void jumpsToACaptionFromTheList() throws Exception {
        open("movie.srt", SRT);
        click(R.id.caplist);
        assertEquals(View.VISIBLE, view(R.id.listpanel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.controlpanelforlist).getVisibility());
        ListView list = (ListView) view(R.id.grid);
        int second = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (row.getText().toString().equals("Second line"))
                second = i;
        }
        shadowOf(list).performItemClick(second);
        idle(300);
        assertEquals(5000, video.getCurrentPosition());
        assertEquals("Second line", text(R.id.caption));
        click(R.id.prev_caption);
        idle(300);
        assertEquals(1000, video.getCurrentPosition());
        click(R.id.caplist);
        assertEquals(View.GONE, view(R.id.listpanel).getVisibility());
    }

    @Test
    public void longPressOnACaptionRowOpensItsMenuWithoutSeeking() throws Exception {
        open("movie.srt", SRT);
        click(R.id.caplist);
        ListView list = (ListView) view(R.id.grid);
        View row = list.getChildAt(list.getChildCount() - 1);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void showsTheCaptionAJumpLandsOn() throws Exception {
        open("movie.srt", SRT);
        click(R.id.caplist);
        click(R.id.next_caption);
        idle(300);
        assertEquals(1000, video.getCurrentPosition());
        assertEquals("Hello there", text(R.id.caption));
    }

    @Test
    public void playingOnLockGoesOnWhenTheScreenComesBack() throws Exception {
        // play_on_lock keeps playback going across the pause and resume below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("play_on_lock", true).commit();
        // no headset: the system keeps the last plug state as a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        open(null, null);
        // Going through pause and then resume must leave the video playing.
        controller.pause().resume();
        idle(300);
        assertTrue(video.isPlaying());
        // a headset pulled out now pauses
        player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertFalse(video.isPlaying());
    }

    @Test
    public void repeatsFromAToB() throws Exception {
        open(null, null);
        playTo(2000);
        click(R.id.abrepeat);
        playTo(5000);
        click(R.id.abrepeat);
        playTo(5500);
        idle(600);
        assertEquals(2000, video.getCurrentPosition());
        click(R.id.abrepeat);
        playTo(5500);
        idle(600);
        assertEquals(5500, video.getCurrentPosition());
    }

    @Test
    public void brightnessAndVolumePanels() throws Exception {
        open(null, null);
        click(R.id.brightness);
        assertEquals(View.VISIBLE, view(R.id.panelbright).getVisibility());
        SeekBar bright = (SeekBar) view(R.id.seekbright);
        bright.setProgress(50);
        shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 50, true);
        assertEquals(0.5f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        idle(4100);
        assertEquals(View.GONE, view(R.id.panelbright).getVisibility());
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(player).getInt("brightness", 0));

        AudioManager audio = (AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, view(R.id.panelvolume).getVisibility());
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idle(3100);
        assertEquals(View.GONE, view(R.id.panelvolume).getVisibility());
    }

    @Test
    public void touchLockKeepsTheControlsAway() throws Exception {
        open(null, null);
        click(R.id.lock);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("touch_lock", false));
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(player.isFinishing());
        assertEquals(View.VISIBLE, view(R.id.lock).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.controlpanel).getVisibility());
        click(R.id.lock);
        assertEquals(View.VISIBLE, view(R.id.controlpanel).getVisibility());
    }

    @Test
    public void tapTogglesTheControlsAndDragSeeks() throws Exception {
        // Sets the horizontal drag method to "5", the setting under which the drag below seeks.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hdrag_method", "5").commit();
        open(null, null);
        // The first tap shows the controls, and the second hides them as INVISIBLE, not GONE.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idle(0);
        assertEquals(View.VISIBLE, view(R.id.controlpanel).getVisibility());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idle(0);
        assertEquals(View.INVISIBLE, view(R.id.controlpanel).getVisibility());

        // a horizontal drag to the right seeks forward a skip (20 s) per touch slop
        int slop = ViewConfiguration.get(player).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        // A move of 2 * slop + 1 pixels counts as two whole slops, so from 0 the seek is 2 * 20000
        // = 40000. seekbar_panel shows during the drag and hides on release.
        touch(MotionEvent.ACTION_MOVE, 10 + 2 * slop + 1, 100);
        assertEquals(View.VISIBLE, view(R.id.seekbar_panel).getVisibility());
        touch(MotionEvent.ACTION_UP, 10 + 2 * slop + 1, 100);
        idle(0);
        assertEquals(40000, video.getCurrentPosition());
        assertEquals(View.GONE, view(R.id.seekbar_panel).getVisibility());
    }

    @Test
    public void cyclesTheAspectModes() throws Exception {
        open(null, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        int[] widths = {800, 640, 800, 800, 800};
        for (int mode : new int[] {1, 2, 3, 4, 0}) {
            click(R.id.aspect);
            assertEquals(String.valueOf(mode), prefs.getString("aspect_mode2", null));
            assertEquals(mode == 4 ? View.VISIBLE : View.GONE, view(R.id.captionpanelright).getVisibility());
            video.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
            assertEquals("mode " + mode, mode == 2 ? 640 : 800, video.getMeasuredWidth());
            assertEquals("mode " + mode, mode == 3 ? 450 : mode == 4 ? 225 : 480, video.getMeasuredHeight());
        }
    }

    @Test
    public void takesACaptionFileFromFileList() throws Exception {
        open(null, null);
        File srt = write("other.srt", SRT);
        click(R.id.btn_menu);
        pick(R.string.caption_file);
        ShadowActivity.IntentForResult picker = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(FileList.class.getName(), picker.intent.getComponent().getClassName());
        controller.pause().stop();
        shadowOf(player).receiveResult(picker.intent, 5, new Intent().putExtra("CAPTION_FILE", srt.getPath()));
        controller.restart().resume().windowFocusChanged(true);
        waitForCaptions();
        idle(300);
        assertTrue(video.isPlaying());
        playTo(2000);
        assertEquals("Hello there", caption());
    }

    @Test
    public void bookmarksAndGoesBackToTheBookmark() throws Exception {
        open("movie.srt", SRT);
        playTo(2000);
        click(R.id.btn_menu);
        pick(R.string.bookmark_title);
        assertFalse(video.isPlaying());
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        assertEquals(2000, started.intent.getIntExtra("playtime", -1));
        // the first caption is the one shown
        assertEquals("Hello there", started.intent.getStringExtra("desc").trim());

        // Moving to 9000 before the result comes back shows that the resume point comes from the
        // picked bookmark. A real BookMark is built on the same intent, and its add and pick
        // produce the result handed back.
        video.seekTo(9000);
        controller.pause().stop();
        BookMark bookmarks = Robolectric.buildActivity(BookMark.class, started.intent).setup().get();
        bookmarks.findViewById(R.id.addbookmark).performClick();
        shadowOf(bookmarks.getListView()).performItemClick(0);
        shadowOf(player).receiveResult(started.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        controller.restart().resume().windowFocusChanged(true);
        idle(300);
        assertTrue(video.isPlaying());
        // Playback resumes at the bookmark's 2000, not at 9000.
        assertEquals(2000, video.getCurrentPosition());
    }

    @Test
    public void putsACaptionWordIntoTheWordBook() throws Exception {
        // Sets longclick_key to "1", the setting under which the held touch below opens the word
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("longclick_key", "1").commit();
        open("movie.srt", SRT);
        playTo(2000);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The touch is held for 1000 ms so that it counts as a long press. Opening the dialog
        // pauses playback. Picking item 1 stores "there" from the shown caption "Hello there" in
        // the words table and resumes playback.
        idle(1000);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertFalse(video.isPlaying());
        shadowOf(dialog()).clickOnItem(1);
        idle(0);
        assertTrue(video.isPlaying());
        Cursor c = player.getContentResolver().query(MovieProvider.WORDS_URI, new String[] {"word"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("there", c.getString(0));
        c.close();
    }

    @Test
    public void sharesTheVideoAndTheCaptions() throws Exception {
        open("movie.srt", SRT);
        click(R.id.btn_menu);
        pick(R.string.share);
        shadowOf(dialog()).clickOnItem(0);
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(movie), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.btn_menu);
        pick(R.string.share);
        shadowOf(dialog()).clickOnItem(2);
        send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Second line"));
    }

    @Test
    public void showsAnErrorDialogWhenPlaybackFails() throws Exception {
        open(null, null);
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        AlertDialog d = dialog();
        assertEquals(player.getString(R.string.VideoView_error_text_unknown), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(player.isFinishing());
    }
    /**
     * A vnd.youtube: Uri makes the player read the watch page in the background. It then offers
     * the formats in a dialog titled with the video's title, and the test polls up to about 5 s
     * for it. Item 1, 1280x720, plays the itag=22 URL and sets the on-screen title. Captions load
     * for this video too and are checked at 2000. The finally block stops YouTubeStandIn even when
     * an assertion fails.
     */
    @Test
    public void playsAYouTubeVideoThroughTheStandIn() throws Exception {
        YouTubeStandIn standIn = new YouTubeStandIn(new File("stubs"), 0);
        standIn.pointSettingsAtIt();
        try {
            controller = Robolectric.buildActivity(MovieView.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:Kx7pLm2QwRt")));
            player = controller.setup().get();
            video = player.findViewById(R.id.surface_view);
            shadowOf(video).setDuration(245000);
            // the watch page is read in the background, then the qualities are offered
            String title = "Morning Walk Through the Old Harbour";
            for (int i = 0; i < 250 && !(dialog() != null && title.equals(shadowOf(dialog()).getTitle().toString())); i++) {
                Thread.sleep(20);
                idle(0);
            }
            assertEquals(title, shadowOf(dialog()).getTitle().toString());
            assertEquals("1280x720", shadowOf(dialog()).getItems()[1].toString());
            shadowOf(dialog()).clickOnItem(1);
            idle(0);
            assertTrue(shadowOf(video).getVideoURIString().contains("itag=22"));
            assertTrue(video.isPlaying());
            assertEquals(title, text(R.id.title));

            waitForCaptions();
            playTo(2000);
            assertTrue(caption(), caption().contains("Good morning from the old harbour."));
        } finally {
            standIn.stop();
        }
    }
}
