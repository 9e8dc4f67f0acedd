package com.tellevel.soulmoviepro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.File;

/**
 * The word book: the words saved from captions (MovieProvider words, joined with their movies in
 * wordsview), sorted by preference "wordsort". A click opens the dictionary or plays the movie at
 * the word's time, as preference "click_wordlist" says; words can be deleted one by one or all.
 */
public class WordBook extends ListActivity {
	// Sort orders of preference "wordsort": newest first, by word, most looked up.
	private static final String[] SORT_ORDERS = {"modifid DESC", "word COLLATE NOCASE", "viewcount DESC"};
	/**
	 * The click_wordlist value that plays the movie; every other value opens the dictionary.
	 */
	private static final int CLICK_WORDLIST_MOVIE = 1;

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.word_activity);
		getListView().setEmptyView(findViewById(R.id.empty));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int sort = prefs.getInt(EditPreferences.KEY_WORDSORT, 0);
		// A stored sort outside the array falls back to index 0 instead of throwing.
		if (sort < 0 || sort >= SORT_ORDERS.length) {
			sort = 0;
		}
		// All wordsview columns are read. The adapter and the handlers below use word, desc,
		// title, fullpath and playtime from them. The activity manages the cursor's lifecycle.
		mCursor = managedQuery(MovieProvider.WORDSVIEW_URI, null, null, null, SORT_ORDERS[sort]);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.word_item, mCursor,
				new String[] {"word", "desc", "title"},
				new int[] {R.id.list_title, R.id.list_desc, R.id.list_movietitle}));
		registerForContextMenu(getListView());

		findViewById(R.id.buttonDeleteAll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(WordBook.this).setTitle(R.string.menu_delete_all)
						.setMessage(R.string.desc_delete_multi)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes every word row, then requery refreshes the list.
								getContentResolver().delete(MovieProvider.WORDS_URI, null, null);
								mCursor.requery();
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string and has to hold an integer; the default "1" plays
		// the movie.
		int method = Integer.parseInt(prefs.getString(EditPreferences.KEY_CLICK_WORDLIST, "1"));
		if (method == CLICK_WORDLIST_MOVIE) {
			playMovie(position);
		} else {
			showDictionary(position);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.words_context_menu_header);
		menu.add(0, 1, 1, R.string.caption_context_menu_dictionary);
		menu.add(0, 2, 2, R.string.words_context_go_movie);
		menu.add(0, 3, 3, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			showDictionary(info.position);
			return true;
		case 2:
			playMovie(info.position);
			return true;
		case 3:
			// Deletes by the _id of the long-pressed list row.
			getContentResolver().delete(MovieProvider.WORDS_URI, "_id = ?", new String[] {Long.toString(info.id)});
			mCursor.requery();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void showDictionary(int position) {
		// Moves the shared cursor to the list position the caller passes.
		mCursor.moveToPosition(position);
		Utils.showDictionary(this, mCursor.getString(mCursor.getColumnIndexOrThrow("word")));
	}

	/** Plays the movie the word was saved from, at the word's time; a word without a movie does nothing. */
	private void playMovie(int position) {
		mCursor.moveToPosition(position);
		String fullpath = mCursor.getString(mCursor.getColumnIndexOrThrow("fullpath"));
		if (fullpath == null) {
			return;
		}
		// Local files are stored by path, everything else by its Uri.
		Uri uri = fullpath.startsWith("/") ? Uri.fromFile(new File(fullpath)) : Uri.parse(fullpath);
		Intent intent = new Intent(this, MovieView.class);
		intent.setData(uri);
		// startpos is the saved playtime in ms, read as a long.
		intent.putExtra("startpos", mCursor.getLong(mCursor.getColumnIndexOrThrow("playtime")));
		startActivity(intent);
	}
}
