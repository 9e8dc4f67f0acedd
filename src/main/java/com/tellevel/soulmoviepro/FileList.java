/*
 * Activity for picking a caption file (.smi, .srt or .sbv) by browsing folders. It opens at the
 * last saved folder, or at the external storage root, and lists entries from a FolderBrowser
 * through FileListAdapter. Tapping ".." or a folder navigates, while tapping a file returns its
 * path under CAPTION_FILE with result code 5. The browser and adapter survive configuration
 * changes via onRetainNonConfigurationInstance, and setFolder is the single place that updates the
 * label, saved path, browser contents and adapter together.
 */
package com.tellevel.soulmoviepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeno.movielist.FolderBrowser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class FileList extends Activity{
	public static final String TAG = FileList.class.getSimpleName();
	public static final String CAPTION_FILE = "CAPTION_FILE";

	private ListView mlv;
	private FileListAdapter mListAdapter;
	private TextView mLastPathTextView;

	private FolderBrowser mFolders;
    private boolean mShowHidden = false;
    
    /**
     * Matches on the lowercase suffix, so "Movie.SRT" passes as well.
     */
    private FilenameFilter mFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String namelower = name.toLowerCase();
			return (namelower.endsWith(".smi") || namelower.endsWith(".srt") || namelower.endsWith(".sbv") );
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);

		// Restores the pair retained across a configuration change; the keys must match those
		// written in onRetainNonConfigurationInstance.
		Object o = getLastNonConfigurationInstance();
		if (o != null) {
			@SuppressWarnings("unchecked") HashMap<String, Object> map = (HashMap<String, Object>) o;
			mFolders = (FolderBrowser) map.get("mFolders");
			mListAdapter = (FileListAdapter) map.get("mListAdapter");
		}
		if (mFolders == null)
			mFolders = new FolderBrowser();
		if (mListAdapter == null)
			mListAdapter = new FileListAdapter(this);
		
		Button cancelButton = (Button) findViewById(R.id.buttoncancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The label, mFolders and mListAdapter must all exist before setFolder runs, because it
		// writes to each of them.
		mLastPathTextView= (TextView)findViewById(R.id.textdir);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mShowHidden = prefs.getBoolean("show_hidden", false);
		
		// The default folder is saved on first use, while a saved one is not rewritten; both are
		// existence-checked because a saved folder may since have been removed.
		String lastPath = prefs.getString("lastcaptionpath", null);
		if( lastPath == null )
		{
			lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			setFolder(lastPath, true, true, mShowHidden);
		}
		else
		{
			setFolder(lastPath, false, true, mShowHidden);
		}

		// getCount reads mFolders directly, so the list shows whatever setFolder loaded above.
		mlv = (ListView) findViewById(R.id.filelist);
		mlv.setAdapter(mListAdapter);
		mlv.setOnItemClickListener(mItemClickListener);
	}
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListClicked(position);
		}
	};

	protected void onListClicked(int index) {
		if (mFolders != null) {
			int nCount = mFolders.getCount();
			if (index >= 0 && index < nCount) {
				File file = mFolders.getFile(index);
				if (file != null) {
					// The ".." entry moves to its File's parent path; both kinds of navigation
					// save the new folder as the last path.
					if (file.getName().compareTo("..") == 0) {
	                    setFolder(file.getParent(), true, false, mShowHidden);
					} else if (file.isDirectory()) {
	                    setFolder(file.getAbsolutePath(), true, false, mShowHidden);
					}
					else
					{
						// The caller reads the absolute path from CAPTION_FILE; 5 is the result
						// code it receives.
						Intent i = new Intent(FileList.this, FileList.class); 
						i.putExtra(CAPTION_FILE, file.getAbsolutePath());
						setResult(5, i) ;
						finish();
					}
				}
			}
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mFolders", mFolders);
		map.put("mListAdapter", mListAdapter);
		return map;
	}
	/**
	 * With bCheckExist, a missing folder walks up one level at a time, e.g. "/sdcard/a/b" to
	 * "/sdcard/a" to "/sdcard", stopping at the first that exists; a path whose only slash is at
	 * index 0, such as "/x", is kept even if missing. With bSave, the path is committed
	 * synchronously.
	 */
	private void setFolder(String folder, boolean bSave, boolean bCheckExist, boolean bShowHidden) {
		if(bCheckExist)
		{
			boolean bExist;
			do
			{
				File file = new File(folder);
				bExist = file.exists();
				if (bExist == false)  // fall back to the nearest existing parent folder
				{
					// A slash at index 0 would leave an empty string, so the loop breaks instead.
					int lastslash = folder.lastIndexOf("/");
					if (lastslash > 0) {
						folder = folder.substring(0, lastslash);
					}
					else break;
				}
			} while( bExist == false );
		}
		if(bSave)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("lastcaptionpath", folder);
			prefsEditor.commit();
		}
		mLastPathTextView.setText(folder);
		mFolders.setFolder(folder, mFilter, 0, bShowHidden);
		mListAdapter.notifyDataSetChanged();
	}
	/**
	 * Caches a row's views in its tag so that recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
        TextView text;
        TextView desc;
        ImageView icon;
        View icon_frame;
        ImageView iconfolder;
        TextView bookmark;
        TextView startPosition;
        TextView duration;
	}    
	
	private class FileListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FileListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (mFolders != null)?mFolders.getCount():0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated from list_item only when there is no recycled view to reuse; each call
		 * decodes its icon bitmap afresh.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
	            holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.text);
	            holder.desc = (TextView) convertView.findViewById(R.id.desc);
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	            holder.icon_frame= convertView.findViewById(R.id.frame_videothumb);
	            holder.iconfolder = (ImageView) convertView.findViewById(R.id.iconfolder);
	            holder.bookmark = (TextView) convertView.findViewById(R.id.bookmark);
	            holder.startPosition = (TextView) convertView.findViewById(R.id.desc_position);
	            holder.duration = (TextView) convertView.findViewById(R.id.desc_duration);
				convertView.setTag(holder);
			}
			else
		    {
				holder = (ViewHolder) convertView.getTag();
		    }

            // These fields are never used for caption rows, so they are hidden on every call,
            // including on recycled rows.
            holder.bookmark.setVisibility(View.GONE);
            holder.startPosition.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);

			// These early returns leave a recycled row's previous text and icon in place.
			if (mFolders == null)
				return convertView;

			File file = mFolders.getFile(position);
			if (file == null)
				return convertView;
    		// The ".." row gets white text and an up-folder icon; folders and files show their
    		// full path and their own icons, always hiding the thumbnail frame.
    		if (file.getName().compareTo("..") == 0)
    		{
	            holder.text.setText(file.getName());
	            holder.text.setTextColor(0xffffffff);
	            holder.desc.setText("");
				holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_up));
				holder.iconfolder.setVisibility(View.VISIBLE);
	            holder.icon_frame.setVisibility(View.GONE);
    		}
    		else
    		{
    			String fullpath = file.getAbsolutePath();
	            holder.text.setText(file.getName());
	            holder.desc.setText(fullpath);

	            if (file.isDirectory()) 
				{
		            holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder));
					holder.iconfolder.setVisibility(View.VISIBLE);
		            holder.icon_frame.setVisibility(View.GONE);
				}
				else
				{
		            holder.iconfolder.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.page_white));
					holder.iconfolder.setVisibility(View.VISIBLE);
		            holder.icon_frame.setVisibility(View.GONE);
				}
    		}
			return convertView;
		}
	}
}
