package com.tellevel.ui;

import android.view.View;

import com.tellevel.soulmoviepro.R;

/**
 * The same popup as QuickAction, its items in a vertical list: the option menus of the main
 * screen and the player.
 */
public class QuickActionVertical extends QuickAction {

	public QuickActionVertical(View anchor) {
		// Only the two layouts differ; placement and animations are QuickAction's.
		super(anchor, R.layout.quickaction, R.layout.action_item);
	}
}
