package com.evvobex.common;

import android.content.Context;

import java.io.File;

/**
 * Files cached for URLs (such as product images) in the app's cache directory, one file per URL,
 * named by the URL's hash.
 */
public class FileCache {

	private final File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "images");
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	/**
	 * Drops the cached file for this URL, if there is one.
	 */
	public void remove(String url) {
		File f = new File(mCacheDir, String.valueOf(url.hashCode()));
		if (f.exists()) {
			f.delete();
		}
	}
}
