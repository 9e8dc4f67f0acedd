package com.tellevel.soulmoviepro;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The player's battery icon. Its images are the stat_sys_battery level lists; the charging one
 * is an animation, which runs as soon as it is set.
 */
public class AnimatedImageView extends ImageView {
	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		Drawable d = getDrawable();
		if (d instanceof AnimationDrawable)
			((AnimationDrawable) d).start();
	}
}
