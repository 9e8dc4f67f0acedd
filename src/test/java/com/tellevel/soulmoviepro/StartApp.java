package com.tellevel.soulmoviepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.stubs.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.YouTubeStandIn;

/**
 * The start: the host's part, and no more. Not a test (surefire's normal run leaves it out); it is
 * run by the profile "start":
 *
 *   mvn -q test -Pstart -Dfolder=<videos> [-Dactivity=<class> -Ddata=<uri>] [-Dpng=<file>]
 *
 * It registers the media-store stand-in over the folder, starts the YouTube stand-in and points the
 * YouTube settings at it, tells the host's media player about the videos, starts MainActivity (or
 * the activity and data given) under Robolectric, prints what the screen shows and writes a PNG of
 * it (target/start.png unless -Dpng says otherwise).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(System.getProperty("folder", "."));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").scan(folder);
        YouTubeStandIn youTube = new YouTubeStandIn(new File("stubs"), 0);
        youTube.pointSettingsAtIt();

        // The host's media player knows the videos (a minute each; nothing is decoded here), by path
        // and by the Uris the app plays them with.
        Cursor c = context.getContentResolver().query(Uri.parse("content://media/external/video/media"),
                new String[] {"_id", "_data"}, null, null, null);
        while (c.moveToNext()) {
            File video = new File(c.getString(1));
            // One minute (60000 ms) and no preparation delay for every video.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // The shadow player finds media only by the exact data source, so each video is
            // registered three times: by plain path, by file Uri and by its content Uri with the
            // row id.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(video)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                    Uri.parse("content://media/external/video/media/" + c.getLong(0))), info);
        }
        c.close();

        String activity = System.getProperty("activity", "com.zaldeno.movielist.MainActivity");
        Intent intent = new Intent().setClassName(context, activity);
        // Data is set only when -Ddata is given, and it always comes with ACTION_VIEW.
        if (System.getProperty("data") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("data")));
        }
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity), intent)
                .setup().get();
        // the lists load (the YouTube page over the network from the stand-in)
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        List<View> windows = new ArrayList<View>();
        windows.add(screen.getWindow().getDecorView());
        // Only dialogs that are still showing are printed and drawn.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        System.out.println("== " + activity + (intent.getData() != null ? " " + intent.getData() : ""));
        for (View window : windows) {
            print(window, "");
        }

        // The activity's window is always first; the bitmap takes its size, and a window with no
        // size here makes createBitmap throw.
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // dialogs on top, in the middle, as the screen shows them
        for (View window : windows.subList(1, windows.size())) {
            // Saving and restoring keeps each dialog's offset from adding to the next one.
            canvas.save();
            // Centred, e.g. a 400-wide dialog over a 480-wide screen moves 40 to the right.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File(System.getProperty("png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
        youTube.stop();
    }

    /** The shown views that say something: texts, and the descriptions of images and buttons. */
    private static void print(View view, String indent) {
        // views off the screen (such as the page beside the one shown) are left out
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // A disabled image is printed as selected.
            text = "[" + view.getContentDescription() + (view.isEnabled() ? "" : ", selected") + "]";
        }
        if (text != null && text.trim().length() > 0) {
            // Newlines are flattened so that each view takes one line.
            System.out.println(indent + text.trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are indented only under a text or image view with a description, even
                // when its text was blank and not printed.
                print(group.getChildAt(i), text != null ? indent + "  " : indent);
            }
        }
    }
}
