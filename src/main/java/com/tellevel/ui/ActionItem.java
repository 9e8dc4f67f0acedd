package com.tellevel.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction or QuickActionVertical popup: a title, an icon and what a click does.
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * May be null. QuickAction sets it on the item view unchanged, so with null a click on the
	 * item does nothing.
	 */
	public View.OnClickListener getListener() {
		return mListener;
	}
}
