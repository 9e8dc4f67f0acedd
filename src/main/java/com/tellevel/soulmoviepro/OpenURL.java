/*
 * The typed URL, or a picked history row, goes to MovieView as the intent's data. History rows
 * come from a managed query of movieinfo whose fullpath starts with http or rtsp, newest playdate
 * first. Column 1 of that cursor is fullpath, and every handler reads it after moving the shared
 * mCursor to the chosen row. Deleting goes through Utils.removeHistory, which also deletes that
 * path's bookmarks, and a requery then refreshes the list.
 */
package com.tellevel.soulmoviepro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Plays a URL typed by the user (http, rtsp or a YouTube link) in the player. The URLs played
 * before come from the player's history (MovieProvider movieinfo) and can be played again or
 * removed.
 */
public class OpenURL extends ListActivity {
	private EditText mUrl;
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openurl);
		setTitle(R.string.open_url);

		mUrl = (EditText) findViewById(R.id.url_desc);
		findViewById(R.id.urlplay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming makes input of only spaces empty, so play refuses it.
				play(mUrl.getText().toString().trim());
			}
		});

		// "http%" also matches https; managedQuery ties the cursor's requery and close to this
		// activity's lifecycle.
		mCursor = managedQuery(MovieProvider.CONTENT_URI, new String[] {"_id", "fullpath"},
				"fullpath LIKE ? OR fullpath LIKE ?", new String[] {"http%", "rtsp%"}, "playdate DESC");
		setListAdapter(new SimpleCursorAdapter(this, R.layout.openurl_item, mCursor,
				new String[] {"fullpath"}, new int[] {R.id.text}));
		registerForContextMenu(getListView());

		findViewById(R.id.buttonDeleteAll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(OpenURL.this).setTitle(R.string.menu_delete_all)
						.setMessage(R.string.desc_delete_multi)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Each listed URL is removed by its own path, because
								// removeHistory with null would delete the whole history, local
								// files included.
								for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
									Utils.removeHistory(OpenURL.this, mCursor.getString(1));
								}
								// Runs once after the loop; the cursor's rows are stale until
								// then.
								mCursor.requery();
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	private void play(String url) {
		// Empty input shows a toast and starts nothing.
		if (url.length() == 0) {
			Toast.makeText(this, R.string.error_noinput, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, MovieView.class);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mCursor.moveToPosition(position);
		// The picked URL also fills the text box before it plays.
		mUrl.setText(mCursor.getString(1));
		play(mCursor.getString(1));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.open_url_context_menu_header);
		menu.add(0, 1, 1, R.string.video_play);
		menu.add(0, 2, 2, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position is the list position, which is the cursor row here.
		mCursor.moveToPosition(info.position);
		String url = mCursor.getString(1);
		// Ids 1 and 2 are the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 1:
			play(url);
			return true;
		case 2:
			Utils.removeHistory(this, url);
			mCursor.requery();
			return true;
		}
		// Any other id gets the default handling.
		return super.onContextItemSelected(item);
	}
}
