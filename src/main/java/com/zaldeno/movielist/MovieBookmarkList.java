/*
 * Shows, as an expandable tree, the MovieProvider movies that have at least one bookmark, most
 * recently played first, with each movie's bookmarks below it in playtime order. The movie cursor
 * feeds the groups. BookmarkTreeAdapter runs a separate children query for each group and adds the
 * formatted time to each child row. A child click takes the movie path from the group cursor and
 * the time from the child cursor, then starts MovieView with both.
 */
package com.zaldeno.movielist;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.tellevel.soulmoviepro.MovieProvider;
import com.tellevel.soulmoviepro.MovieView;
import com.tellevel.soulmoviepro.R;
import com.tellevel.soulmoviepro.Utils;

import java.io.File;

/**
 * The movies that have bookmarks, each with its bookmarks. Picking a bookmark plays its movie in
 * the player from the bookmark's time.
 */
public class MovieBookmarkList extends ExpandableListActivity {
    /**
     * Kept so that onChildClick can read a group's fullpath. It comes from managedQuery, so the
     * activity handles its lifecycle.
     */
    private Cursor mMovieCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moviebookmark_list);
        getExpandableListView().setEmptyView(findViewById(R.id.empty));

        // The subquery drops any movie with no row in bookmark, so such a movie never becomes a
        // group.
        mMovieCursor = managedQuery(MovieProvider.CONTENT_URI,
                new String[] {"_id", "fullpath", "title"},
                "_id IN (SELECT movie_id FROM bookmark)", null, "playdate DESC");
        setListAdapter(new BookmarkTreeAdapter(this, mMovieCursor));
    }

    private class BookmarkTreeAdapter extends SimpleCursorTreeAdapter {
        BookmarkTreeAdapter(Context context, Cursor cursor) {
            super(context, cursor,
                    R.layout.listgroup_item, new String[] {"title", "fullpath"}, new int[] {R.id.text, R.id.desc},
                    R.layout.bookmark_sub_item, new String[] {"desc"}, new int[] {R.id.bookmarkdesc});
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The movie id is passed as a selection argument to the "movie_id = ?" placeholder
            // rather than written into the where clause.
            String movieId = groupCursor.getString(groupCursor.getColumnIndexOrThrow("_id"));
            return getContentResolver().query(MovieProvider.BOOKMARK_URI, new String[] {"_id", "playtime", "desc"},
                    "movie_id = ?", new String[] {movieId}, "playtime");
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            super.bindChildView(view, context, cursor, isLastChild);
            // The time view is not in the adapter's from/to mapping, so it is filled here, after
            // the default binding has put desc into its view.
            long playtime = cursor.getLong(cursor.getColumnIndexOrThrow("playtime"));
            ((TextView) view.findViewById(R.id.bookmarktime)).setText(Utils.stringForTime(playtime));
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // After drawing, the group cursor can be on any row, so it has to be moved to the clicked
        // group before fullpath is read.
        mMovieCursor.moveToPosition(groupPosition);
        String fullpath = mMovieCursor.getString(mMovieCursor.getColumnIndexOrThrow("fullpath"));
        // getChild returns the group's children cursor, already moved to the clicked child.
        Cursor bookmark = ((SimpleCursorTreeAdapter) getExpandableListAdapter()).getChild(groupPosition, childPosition);
        long playtime = bookmark.getLong(bookmark.getColumnIndexOrThrow("playtime"));

        // Local files are stored by path, everything else by its Uri.
        Uri uri = fullpath.startsWith("/") ? Uri.fromFile(new File(fullpath)) : Uri.parse(fullpath);
        Intent intent = new Intent(this, MovieView.class);
        intent.setData(uri);
        // The bookmark's playtime is sent as the startpos extra. Returning true marks the click as
        // handled.
        intent.putExtra("startpos", playtime);
        startActivity(intent);
        return true;
    }
}
