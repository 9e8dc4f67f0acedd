/*
 * Defines a license check that an activity initialises, runs and then releases.
 */
package com.tellevel.soulmoviepro;

import android.app.Activity;

public interface ILicense {
	void checkLicense();
	void release();
	boolean init(Activity parent);
}
