package com.zaldeno.movielist;

/**
 * A media-store folder ("bucket"): the key is the bucket id, the value the name shown.
 */
public class FolderItem {
	private String mKey;
	private String mValue;

	/**
	 * Both values are kept as given, null included.
	 */
	public FolderItem(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
