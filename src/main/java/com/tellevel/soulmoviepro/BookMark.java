/*
 * Lists the bookmarks of one movie from MovieProvider's bookmark table, ordered by playtime, and
 * lets the user add one at the starting time or pick one to send back. onCreate copies the extras
 * into fields, and both query() and the add button use them, so the list and any new row share one
 * isinternaldb and movie_id filter. After an insert the adapter is handed a fresh cursor from
 * query(), and onDestroy hands it null so that the last cursor is released as well.
 */
package com.tellevel.soulmoviepro;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * The bookmarks of one movie. MovieView starts it for result 4 with the extras isinternaldb,
 * movie_id, playtime (ms) and desc (the caption shown then, or none). The add button bookmarks
 * that time; picking a bookmark returns RESULT_OK with its playtime.
 */
public class BookMark extends ListActivity {
	private int mIsInternalDb;
	private int mMovieId;
	private int mPlaytime;
	private String mDesc;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.bookmark);
		setTitle(R.string.bookmark_win_title);

		Intent intent = getIntent();
		// Missing extras fall back to 1, -1 and 0; with movie_id -1 the list shows, and the add
		// button stores, rows under -1.
		mIsInternalDb = intent.getIntExtra("isinternaldb", 1);
		mMovieId = intent.getIntExtra("movie_id", -1);
		mPlaytime = intent.getIntExtra("playtime", 0);
		mDesc = intent.getStringExtra("desc");

		mAdapter = new SimpleCursorAdapter(this, R.layout.bookmark_item, query(),
				new String[] {"playtime", "desc"}, new int[] {R.id.bookmarktime, R.id.bookmarkdesc});
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// The binder returns true for both columns, so the adapter's own text binding
				// never runs; a playtime of 75000 ms shows as 1:15.
				if (view.getId() == R.id.bookmarktime) {
					((TextView) view).setText(Utils.stringForTime(cursor.getInt(column)));
				} else {
					// the description is a caption, which may hold tags
					String desc = cursor.getString(column);
					((TextView) view).setText(desc != null ? Html.fromHtml(desc) : "");
				}
				return true;
			}
		});
		setListAdapter(mAdapter);

		findViewById(R.id.addbookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBookmark(getContentResolver(), mIsInternalDb, mMovieId, mPlaytime, mDesc);
				// The old cursor does not show the new row, so a new query is needed; changeCursor
				// also closes the old cursor.
				mAdapter.changeCursor(query());
			}
		});
	}

	private Cursor query() {
		return getContentResolver().query(MovieProvider.BOOKMARK_URI,
				new String[] {"_id", "playtime", "desc"}, "isinternaldb = ? AND movie_id = ?",
				new String[] {Integer.toString(mIsInternalDb), Integer.toString(mMovieId)}, "playtime");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		// The list shows the cursor's rows in order, so the list position is the cursor row.
		cursor.moveToPosition(position);
		Intent data = new Intent();
		data.putExtra("playtime", cursor.getInt(cursor.getColumnIndexOrThrow("playtime")));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Static and given a resolver, so it needs no instance of this activity; a null desc is stored
	 * as null and shows as empty text in the list.
	 */
	public static void addBookmark(ContentResolver cr, int isInternalDb, int movieId, int playtimeMs, String desc) {
		ContentValues values = new ContentValues();
		values.put("isinternaldb", isInternalDb);
		values.put("movie_id", movieId);
		values.put("playtime", playtimeMs);
		values.put("desc", desc);
		cr.insert(MovieProvider.BOOKMARK_URI, values);
	}
}
