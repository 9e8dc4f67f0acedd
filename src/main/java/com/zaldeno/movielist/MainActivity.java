/*
 * Hosts a ViewPager of movie list pages served by MyAdapter, with buttons for pages 0 and 1, and
 * passes search queries, feed choices, sort orders, playback requests and menu actions to the
 * adapter for the current page. onCreate wires the buttons and pager, and updatePage keeps the
 * buttons and the page-1-only search, home and divider views in step with the shown page. Search
 * intents, at launch or through onNewIntent, are saved as recent suggestions and handed to the
 * adapter as a keyword. One broadcast receiver, registered for the activity's whole life, asks the
 * adapter to play the next item. Another, registered only between onResume and onPause, reloads
 * the category map that the home-button popup lists.
 */
package com.zaldeno.movielist;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.tellevel.soulmoviepro.EditPreferences;
import com.tellevel.soulmoviepro.ILicense;
import com.tellevel.soulmoviepro.OpenURL;
import com.tellevel.soulmoviepro.R;
import com.tellevel.soulmoviepro.WordBook;
import com.tellevel.ui.ActionItem;
import com.tellevel.ui.QuickActionVertical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MainActivity extends FragmentActivity
{
	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Created in onCreate before any other use; most later methods still check it for null before
	 * calling it.
	 */
	MyAdapter mAdapter;

	private ImageButton mMenuButton;
	private ImageButton mHomeButton;
	private ImageButton mSearchButton;
	/**
	 * Sized from the adapter's page count, but only slots 0 and 1 are filled; updatePage touches
	 * every slot, so each one must hold a button.
	 */
	private ImageButton[] mPageButton;

	private View mDividerSearch;

	ViewPager mPager;
	private QuickActionVertical mQuickActionMenu;

	/**
	 * Maps category keys to display names. It is null until the first onResume and is reloaded on
	 * each resume and on each category broadcast.
	 */
	HashMap<String, String> mTubeCategories;
	/**
	 * Message code that mHandler answers by dismissing the quick action menu.
	 */
	private static final int QUICKACTIONBAR_CLOSE = 11;
	private ILicense mArm = null;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only QUICKACTIONBAR_CLOSE is handled here; any other message goes to the default
			// Handler.
			switch (msg.what) {
			case QUICKACTIONBAR_CLOSE:
				closeQuickActionBar();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		// Runs once the adapter exists, which keeps the query of a search intent that starts the
		// activity until the YouTube page can take it.
		handleIntent(getIntent());

		// Array length equals the adapter's page count.
		mPageButton = new ImageButton[mAdapter.getCount()];

		mPageButton[0] = (ImageButton) findViewById(R.id.btn_local);
		mPageButton[0].setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changePage(0);

			}
		});

		mPageButton[1] = (ImageButton) findViewById(R.id.btn_youtube);
		mPageButton[1].setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changePage(1);
			}
		});

		mHomeButton = (ImageButton) findViewById(R.id.btn_home);
		mHomeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupMenu(v);
			}
		});

		mSearchButton = (ImageButton) findViewById(R.id.btn_search);
		mSearchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		mDividerSearch = findViewById(R.id.divider_search);

		mMenuButton = (ImageButton) findViewById(R.id.btn_menu);
		if (mMenuButton != null) {
			mMenuButton.setOnClickListener(mMenuListener);
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mPageChangeListener);

		// Syncs the buttons with the starting page, because the page change listener reacts only
		// to later page selections.
		updatePage(mPager.getCurrentItem());

		// Tells the adapter whether the launching intent was ACTION_PICK or ACTION_GET_CONTENT.
		mAdapter.setPickIntent(isPickIntent());

		IntentFilter f = new IntentFilter();
		f.addAction("com.zaldeno.movieview.playnext");
		// Registered here and removed in onDestroy, so next-play broadcasts are still handled
		// while the activity is paused.
		registerReceiver(mEOSListener, f);

		mArm = new com.tellevel.soulmoviepro.LGTArm();
		if (mArm != null) {
			// checkLicense runs only when init returns true; release is called from onDestroy.
			if (mArm.init(this) == true) {
				mArm.checkLicense();
			}
		} else {
			com.tellevel.soulmoviepro.Utils.errorCopyRight(this, getString(R.string.error_copyright));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls, such as the one in
		// isPickIntent, see the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private boolean isPickIntent() {
		String action = getIntent().getAction();
		return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
	}

	private void handleIntent(Intent intent) {
		// Intents other than ACTION_SEARCH are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// The authority string must match the suggestion provider's declared authority, or the
			// recent query cannot be stored.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"com.tellevel.soulmoviepro.MySuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);
			doSearch(query);

		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mEOSListener);
		if (mArm != null) {
			mArm.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so category updates are handled only while the
		// activity is in the foreground.
		unregisterReceiver(mCategoriesUpdateListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the categories before registering, so changes made while paused are picked up.
		updateYouTubeCategories();

		IntentFilter f = new IntentFilter();
		f.addAction("com.zaldeno.movieview.youtubecomplete");
		registerReceiver(mCategoriesUpdateListener, f);
	}

	@Override
	protected void onStart() {
		super.onStart();
		com.tellevel.ui.Analytics.getInstance(this).sendScreenView(com.tellevel.ui.Analytics.TrackerName.APP_TRACKER, TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Enables every page button, then disables the one for the shown page. Example: page 1
	 * disables button 1 and shows the search, home and divider views; page 0 disables button 0 and
	 * hides those three. A page at or past the array length leaves all buttons enabled.
	 */
	protected void updatePage(int page) {
		for (int i = 0; i < mPageButton.length; i++) {
			mPageButton[i].setEnabled(true);
		}

		if (page < mPageButton.length) {
			mPageButton[page].setEnabled(false);
		}

		if (page == 1) {
			mSearchButton.setVisibility(View.VISIBLE);
			mHomeButton.setVisibility(View.VISIBLE);
			mDividerSearch.setVisibility(View.VISIBLE);
		} else {
			mSearchButton.setVisibility(View.GONE);
			mHomeButton.setVisibility(View.GONE);
			mDividerSearch.setVisibility(View.GONE);
		}
	}

	protected void changePage(int page) {
		if (mPager != null) {
			mPager.setCurrentItem(page);
		}
	}

	/**
	 * Returns -1 when there is no pager; callers pass the value to the adapter unchanged.
	 */
	protected int getCurrentPage() {
		int ret = -1;
		if (mPager != null) {
			ret = mPager.getCurrentItem();
		}
		return ret;
	}

	/**
	 * Does nothing before the adapter exists; otherwise it sets the search keyword when the query
	 * is a different reference from the adapter's current query.
	 */
	protected void doSearch(String query) {
		if (mAdapter != null) {
			String lQuery = mAdapter.getQuery();
			if (lQuery != query) {
				mAdapter.setSearchKeyword(query);
			}
		}
	}

	/**
	 * The dialog preselects the page's current sort order and applies a new one only when the
	 * choice differs; the position in sortorder_movie_items is the order value passed to the
	 * adapter.
	 */
	private void dialogOrder() {
		final int page = getCurrentPage();
		final int sOrder = mAdapter.getSortOrder(page);

		new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_menu_generic).setTitle(R.string.sortorder)
				.setSingleChoiceItems(R.array.sortorder_movie_items, sOrder, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						if (sOrder != whichButton) {
							mAdapter.setSortOrder(page, whichButton);
						}
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * The true flag marks a standard feed name, while setCategoryFeeds passes false with a
	 * category key.
	 */
	protected void setStandardFeeds(String feeds) {
		if (mAdapter != null) {
			mAdapter.setStandardFeeds(true, feeds);
		}
	}

	protected void setCategoryFeeds(String key) {
		if (mAdapter != null) {
			mAdapter.setStandardFeeds(false, key);
		}
	}

	/**
	 * Lists most_viewed at position 0, followed by each stored category. Preselection is 0 when
	 * the adapter is in standard mode. Otherwise it is the category whose key equals the current
	 * feed ignoring case, and -1 selects nothing. A null or empty map, or no adapter, skips the
	 * dialog and loads most_viewed directly.
	 */
	protected void popupMenu(View view) {
		if (mTubeCategories != null) {
			if (mAdapter != null) {
				Set<String> savedCategories = mTubeCategories.keySet();
				final int cateSize = savedCategories.size();
				if (cateSize > 0) {
					final String[] finalArrayKey;
					final String[] arrayValues;
					int preSelected = -1;
					final String currentFeed = mAdapter.getCurrentStandardFeed();
					if (mAdapter.isStandard() == true) {
						preSelected = 0;
					}

					// One extra slot holds the most_viewed entry at index 0, so categories occupy
					// indices 1 to cateSize.
					String[] arrayKey = new String[cateSize + 1];
					arrayValues = new String[cateSize + 1];
					arrayKey[0] = "most_viewed";
					arrayValues[0] = this.getResources().getString(R.string.most_viewed);

					int i = 1;
					// HashMap iteration order is unspecified, so category positions in the list
					// can change between loads. Preselection matches by key, so it still finds the
					// right row.
					Iterator<String> keyiterator = savedCategories.iterator();
					while (keyiterator.hasNext() == true) {
						arrayKey[i] = keyiterator.next();
						arrayValues[i] = mTubeCategories.get(arrayKey[i]);
						if (preSelected == -1) {
							if (arrayKey[i].equalsIgnoreCase(currentFeed)) {
								preSelected = i;
							}
						}
						i++;
					}
					final int finalpreSelected = preSelected;
					finalArrayKey = arrayKey;
					new AlertDialog.Builder(this).setSingleChoiceItems(arrayValues, finalpreSelected,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									String lQuery = mAdapter.getQuery();
									String videoID = mAdapter.getVideoID();
									String author = mAdapter.getAuthor();
									// Re-selecting the preselected row still reloads the feed when
									// a search query, video ID or author is active. Example: the
									// user is on Comedy at index 2 and a query is set; choosing
									// index 2 again reloads the Comedy category.
									if (finalpreSelected != whichButton || lQuery != null || videoID != null
											|| author != null) {
										if (whichButton == 0) {
											MainActivity.this.setStandardFeeds("most_viewed");
										} else {
											MainActivity.this.setCategoryFeeds(finalArrayKey[whichButton]);
										}
									}
									dialog.dismiss();
								}
							}).show();
				} else {
					setStandardFeeds("most_viewed");
				}
			} else {
				setStandardFeeds("most_viewed");
			}

		} else {
			setStandardFeeds("most_viewed");
		}

	}

	protected void updateYouTubeCategories() {
		mTubeCategories = Utils.loadYouTubeCategories(this);
	}

	/**
	 * Missing extras fall back to mode 2 and backword false, and the request is applied to the
	 * current page.
	 */
	private BroadcastReceiver mEOSListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int mode = 2;
			boolean backword = false;
			if (intent != null) {
				mode = intent.getIntExtra("mode", 2);
				backword = intent.getBooleanExtra("backword", false);
			}
			nextPlay(mode, backword);
		}
	};

	private BroadcastReceiver mCategoriesUpdateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateYouTubeCategories();
		}
	};

	protected void nextPlay(int mode, boolean backword) {
		int page = getCurrentPage();
		if (mAdapter != null) {
			mAdapter.nextPlay(page, mode, backword);
		}
	}

	/**
	 * The menu key is consumed here to open the quick action menu; every other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			optionMenu();
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	protected void optionMenu() {
		optionMenu(mMenuButton);
	}

	/**
	 * Each entry closes the menu before running its action. Play last file appears only when the
	 * adapter has a last file path for this page. Sort and scan are left off page 1, and scan also
	 * needs a version below KitKat. Example: on KitKat or later, page 0, with a last file, the
	 * order is play, bookmark, wordbook, open URL, sort, settings.
	 */
	protected void optionMenu(View view) {
		final boolean isAboveKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
		final int page = getCurrentPage();
		Resources res = getResources();
		ActionItem playLastFile = new ActionItem();
		playLastFile.setTitle(res.getString(R.string.play_lastfile));
		playLastFile.setIcon(res.getDrawable(R.drawable.ic_media_play));
		playLastFile.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeRequestQuickActionBar();
				mAdapter.playLastFile(page);
			}
		});

		ActionItem bookmarkAction = new ActionItem();
		bookmarkAction.setTitle(res.getString(R.string.bookmark_title));
		bookmarkAction.setIcon(res.getDrawable(R.drawable.bookmark));
		bookmarkAction.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeRequestQuickActionBar();
				openBookmarks();
			}
		});
		ActionItem wordbookAction = new ActionItem();
		wordbookAction.setTitle(res.getString(R.string.wordbook_title));
		wordbookAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_agenda));
		wordbookAction.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeRequestQuickActionBar();
				openWordbook();
			}
		});

		ActionItem sortAction = new ActionItem();
		sortAction.setTitle(res.getString(R.string.sortorder));
		sortAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		sortAction.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeRequestQuickActionBar();
				dialogOrder();
			}
		});

		// Created even on KitKat and later, but it is set up and added only below KitKat.
		ActionItem scanningMovie = new ActionItem();
		if (isAboveKitKat == false) {
			scanningMovie.setTitle(res.getString(R.string.scanning_title));
			scanningMovie.setIcon(res.getDrawable(R.drawable.ic_scan));
			scanningMovie.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					closeRequestQuickActionBar();
					mediaScan();
				}
			});
		}

		ActionItem openUrlAction = new ActionItem();
		openUrlAction.setTitle(res.getString(R.string.open_url));
		openUrlAction.setIcon(res.getDrawable(R.drawable.open_link));
		openUrlAction.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeRequestQuickActionBar();
				openURL();
			}
		});

		ActionItem settingAction = new ActionItem();
		settingAction.setTitle(res.getString(R.string.setting));
		settingAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_preferences));
		settingAction.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeRequestQuickActionBar();
				settings();
			}
		});

		// A new menu is built on each call and anchored to the given view. closeQuickActionBar
		// dismisses only this latest one.
		mQuickActionMenu = new QuickActionVertical(view);
		if (mAdapter.getLastPlayFileFullPath(page) != null) {
			mQuickActionMenu.addActionItem(playLastFile);
		}
		mQuickActionMenu.addActionItem(bookmarkAction);
		mQuickActionMenu.addActionItem(wordbookAction);
		mQuickActionMenu.addActionItem(openUrlAction);
		if (page != 1) {
			mQuickActionMenu.addActionItem(sortAction);
			if (isAboveKitKat == false) {
				mQuickActionMenu.addActionItem(scanningMovie);
			}
		}
		mQuickActionMenu.addActionItem(settingAction);
		mQuickActionMenu.show();
	}

	private void closeQuickActionBar() {
		if (mQuickActionMenu != null) {
			mQuickActionMenu.dismiss();
		}
	}

	// Before Honeycomb the quick action bar is dismissed with a short delay
	private void closeRequestQuickActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			closeQuickActionBar();
		} else {
			// Closes the menu after 50 ms by way of QUICKACTIONBAR_CLOSE on mHandler instead of
			// directly.
			mHandler.sendEmptyMessageDelayed(QUICKACTIONBAR_CLOSE, 50);
		}
	}

	private void mediaScan() {
		int page = getCurrentPage();
		if (mAdapter != null) {
			mAdapter.mediaScan(page);
		}
	}

	protected void openURL() {
		Intent intent = new Intent(this, OpenURL.class);
		startActivity(intent);
	}

	protected void settings() {
		Intent intent = new Intent(this, EditPreferences.class);
		// Tells the preferences screen which activity opened it.
		intent.putExtra("call_from", TAG);
		startActivity(intent);
	}

	protected void openBookmarks() {
		Intent intent = new Intent(this, MovieBookmarkList.class);
		startActivity(intent);
	}

	protected void openWordbook() {
		Intent intent = new Intent(this, WordBook.class);
		startActivity(intent);
	}

	/**
	 * Only page selection acts; scroll callbacks are ignored.
	 */
	private OnPageChangeListener mPageChangeListener = new OnPageChangeListener() {

		public void onPageSelected(int page) {
			updatePage(page);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	};

	private View.OnClickListener mMenuListener = new View.OnClickListener() {

		public void onClick(View v) {
			optionMenu();
		}
	};

}
