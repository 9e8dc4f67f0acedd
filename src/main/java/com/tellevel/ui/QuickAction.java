package com.tellevel.ui;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;

/**
 * A popup of action items in a row beside its anchor: below it when there is room there, otherwise
 * above it, centred on it as far as the screen allows. A click runs the item's listener; the
 * listener closes the popup when it wants to.
 */
public class QuickAction {
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	/** Grows from the side of the screen the anchor is on, up or down as the popup is placed. */
	public static final int ANIM_AUTO = 4;

	private final View mAnchor;
	private final PopupWindow mWindow;
	private final View mRoot;
	private final ViewGroup mTrack;
	private final LayoutInflater mInflater;
	private final int mItemLayout;
	private int mAnimStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		this(anchor, R.layout.quickactionhorizontal, R.layout.action_item_horizontal);
	}

	/**
	 * layout has to hold a ViewGroup with id tracks; itemLayout has to hold an ImageView icon and
	 * a TextView title.
	 */
	protected QuickAction(View anchor, int layout, int itemLayout) {
		mAnchor = anchor;
		mInflater = LayoutInflater.from(anchor.getContext());
		mRoot = mInflater.inflate(layout, null);
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mItemLayout = itemLayout;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setContentView(mRoot);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup or the back key close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setTouchable(true);
		// Focusable, so the popup takes key events, the back key among them.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// Inflated against the track for its layout params, but attached only by the addView
		// below.
		View item = mInflater.inflate(mItemLayout, mTrack, false);
		((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
		item.setOnClickListener(action.getListener());
		mTrack.addView(item);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void show() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchor = new Rect(location[0], location[1],
				location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		// Measured unconstrained first, because a popup that isn't shown yet has no size.
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();
		// The root view's size is taken as the screen size.
		int screenWidth = mAnchor.getRootView().getWidth();
		int screenHeight = mAnchor.getRootView().getHeight();

		// Centred on the anchor, then kept on screen. E.g. an anchor centre of 20 and a width of
		// 200 give -80, clamped to 0.
		int x = Math.max(0, Math.min(anchor.centerX() - width / 2, screenWidth - width));
		// Below only when the whole popup fits under the anchor; otherwise above it, but never
		// above the top of the screen.
		boolean below = anchor.bottom + height <= screenHeight;
		int y = below ? anchor.bottom : Math.max(0, anchor.top - height);

		mWindow.setAnimationStyle(animationStyle(anchor.centerX(), screenWidth, below));
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	private int animationStyle(int anchorX, int screenWidth, boolean below) {
		int side = mAnimStyle;
		if (side == ANIM_AUTO) {
			// Thirds of the screen width: on a 720-wide screen, centres below 240 grow from the
			// left and centres above 480 from the right.
			if (anchorX < screenWidth / 3)
				side = ANIM_GROW_FROM_LEFT;
			else if (anchorX > screenWidth * 2 / 3)
				side = ANIM_GROW_FROM_RIGHT;
			else
				side = ANIM_GROW_FROM_CENTER;
		}
		switch (side) {
		case ANIM_GROW_FROM_LEFT:
			return below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right;
		default:
			return below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center;
		}
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
