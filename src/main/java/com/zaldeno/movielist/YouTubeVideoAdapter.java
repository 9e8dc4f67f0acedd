/*
 * Feeds a list view from a linked list of YouTubeVideo items. Callers append items through
 * addFeeds or addItem and then call updateDisplay so the view asks for rows again. For each
 * position, getView reuses a row through its tagged ViewHolder and fills in the title, uploader,
 * age, view count, duration and thumbnail. It also adds a playback-progress marker looked up by
 * the video's YouTube URI.
 */
package com.zaldeno.movielist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;
import com.tellevel.youtube.YouTubeVideo;
import com.tellevel.youtube.YouTubeVideoFeed;

import java.util.LinkedList;

/**
 * Contains state for all items in the videos list.
 */
public class YouTubeVideoAdapter extends BaseAdapter {
	private static final String TAG = YouTubeVideoAdapter.class.getSimpleName();

	/**
	 * Each write to this list synchronizes on the list itself.
	 */
	private LinkedList<YouTubeVideo> mFeedItems;
	private LayoutInflater mInflater;
	private Context mContext;
	View.OnClickListener mCacheButtonListener = null;

	YouTubeVideoAdapter(Context context) {
		mFeedItems = new LinkedList<YouTubeVideo>();
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setCacheButtonListener(View.OnClickListener l) {
		mCacheButtonListener = l;
	}

	/**
	 * Returns the adapter's own list rather than a copy, so a caller that changes it changes the
	 * rows shown.
	 */
	public LinkedList<YouTubeVideo> getFeed() {
		return mFeedItems;
	}

	/**
	 * A null feed or a null item list adds nothing. Otherwise every item is appended in order,
	 * with no check for duplicates.
	 */
	public void addFeeds(YouTubeVideoFeed feed) {
		if (feed == null) {
			return;
		}
		if (feed.items != null) {
			synchronized (mFeedItems) {
				mFeedItems.addAll(feed.items);
			}
		}
	}

	public void addItem(YouTubeVideo item) {
		synchronized (mFeedItems) {
			mFeedItems.add(item);
		}
	}

	/**
	 * Needed after addFeeds, addItem or clear, since those change only the list and do not refresh
	 * the view.
	 */
	public void updateDisplay() {
		this.notifyDataSetChanged();
	}
	
	public void clear() {
		if (mFeedItems != null)
        {
            synchronized (mFeedItems)
            {
            	mFeedItems.clear();
            }
        }
	}

	/**
	 * Storing the holder as the row's tag lets getView fetch the child views later with getTag
	 * instead of looking each one up again.
	 */
	private ViewHolder newHolderAndSetView(View row) {
		ViewHolder holder = new ViewHolder();
		holder.mLoading = false;
		holder.title = (TextView) row.findViewById(R.id.list_title);
		holder.newMark = (TextView) row.findViewById(R.id.list_new);
		holder.line1 = (TextView) row.findViewById(R.id.list_desc1);
		holder.line2 = (TextView) row.findViewById(R.id.list_desc2);
		holder.duration = (TextView) row.findViewById(R.id.duration);
		holder.icon = (ImageView) row.findViewById(R.id.thumbnail);
        holder.bookmark = (TextView) row.findViewById(R.id.bookmark);
		row.setTag(holder);
		return holder;
	}

	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		YouTubeVideo video = null;
		boolean bNormalRow = false;
		
		if(position < mFeedItems.size()) {
			synchronized (mFeedItems)
			{
				video = mFeedItems.get(position);
			}
		}
		// With no video for this position, nothing is bound and the given view is returned as is
		// (an empty row is inflated when none is given).
		if (video == null) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, null);
			}
			holder = newHolderAndSetView(convertView);
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, null);
				holder = newHolderAndSetView(convertView);
			} else {
				// A recycled view with no holder tag is replaced by a freshly inflated row, so the
				// holder used below always belongs to the view that is returned.
				holder = (ViewHolder) convertView.getTag();

				if (holder == null) {
					convertView = mInflater.inflate(R.layout.video_item, null);
					holder = newHolderAndSetView(convertView);
				}
			}
			bNormalRow = true;
		}

		if (bNormalRow && video != null && position < mFeedItems.size()) {
			if (video != null) {
				holder.title.setText(video.title);

                String msg = mContext.getString(R.string.by_who);
                String by = String.format(msg, video.uploader);
                holder.line1.setText(by);

                // Utils.isNew decides from the upload time whether the "new" marker is shown; the
                // view is set to GONE otherwise, so recycled rows do not keep an old marker.
                if (Utils.isNew(video.uploaded)) {
                    holder.newMark.setVisibility(View.VISIBLE);
                } else {
                    holder.newMark.setVisibility(View.GONE);
                }

				String time = Utils.getBeforeTimeString(mContext,
						video.uploaded);
				msg = mContext.getString(R.string.n_views);
				String views = String.format(msg, time, video.viewCount);
				holder.line2.setText(views);

				holder.duration.setText(Utils.makeTimeString(mContext,
						video.duration));

				holder.icon.setImageDrawable(video.mThumbBitmap);

                // Playback progress is stored under the video's YouTube URI
                String contentPath = "vnd.youtube:" + video.id;
                Util.VideoInfo info = new Util.VideoInfo();
                // The marker shows only when stored info exists and both the position and the
                // duration are positive. In every other case the view is hidden, so reused rows
                // stay clear.
                if (Util.getVideoInfo(mContext, contentPath, info) == true) {
                    int duration = info.duration;
                    int pos = info.bookmark;
                    if (pos > 0 && duration > 0) {
                        // Integer percent watched. For example, 3000 of 10000 gives 30, which is
                        // the middle mark; 2000 gives 20, which is the first mark; 9500 gives 95,
                        // which is the third. Exactly 25 or 90 falls in the middle band.
                        int p = pos * 100 / duration;
                        if (p < 25)
                            holder.bookmark.setText(R.string.mark_bookmark1);
                        else if (p > 90)
                            holder.bookmark.setText(R.string.mark_bookmark3);
                        else
                            holder.bookmark.setText(R.string.mark_bookmark2);
                        holder.bookmark.setVisibility(View.VISIBLE);
                    } else {
                        holder.bookmark.setVisibility(View.GONE);
                    }
                } else {
                    holder.bookmark.setVisibility(View.GONE);
                }
			}
		}
		return convertView;
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Gives 0 when there is no list.
		int count = 0;
		if (mFeedItems != null) {
			count += mFeedItems.size();
		}
		return count;
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		YouTubeVideo video = null;
		// Returns null for a position at or past the end instead of throwing.
		if (mFeedItems != null && position < mFeedItems.size()) {
			video = mFeedItems.get(position);
		}
		return video;
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The id is just the position, so it changes when items are added in front or removed.
		return position;
	}

	static class ViewHolder {
		TextView title = null;
		TextView newMark = null;
		TextView line1 = null;
		TextView line2 = null;
		TextView duration = null;
		ImageView icon = null;
		/**
		 * cache_indicator and priority are not filled by newHolderAndSetView and stay null.
		 */
		ImageView cache_indicator = null;
        TextView priority = null;
        TextView bookmark = null;
		boolean mLoading;
	}

}
