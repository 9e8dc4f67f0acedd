/* Stand-in for Google Analytics for Android's Logger; see GoogleAnalytics. */
package com.google.android.gms.analytics;

public class Logger {
	public enum LogLevel { VERBOSE }

	LogLevel mLevel;

	public void setLogLevel(LogLevel level) {
		mLevel = level;
	}
}
