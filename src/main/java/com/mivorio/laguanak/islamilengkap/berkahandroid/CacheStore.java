/*
 * Declares the cache operations that AudioCacheMap implements, each keyed by the source URI.
 * CacheListener lets one caller hear the status changes made through setStatus.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import com.mivorio.laguanak.islamilengkap.berkahandroid.CacheItem.CacheStatus;

/**
 * The audio cache calls, keyed by the URI an item is downloaded from.
 */
public interface CacheStore {
	/**
	 * Told of every status set on a store.
	 */
	public interface CacheListener {
		/**
		 * AudioCacheMap calls this after it stores the new status, including from setItemProgress.
		 * It is not called when a map is built from text.
		 */
		void setStatus(String fromUri, CacheStatus status);
	}
	
	boolean contains(String fromUri);
	
	boolean isCached(String fromUri);
	
	void setProgress(String fromUri, int progress);
	
	void setItemProgress(String fromUri, int index, CacheStatus status);
	
	CacheStatus getStatus(String fromUri);
	
	void setStatus(String fromUri, CacheStatus status);
	
	String getPath(String fromUri);
	
	String getFileName(String fromUri);
	
	String createPath(String fromUri);
	
	String getCacheDirPath();
	
	CacheItem getItem(String fromUri);
	
	void setPath(String fromUri, String path);
	
	void setDownloaded(String fromUri, boolean downloaded);
	
	void setListener(CacheListener listener);
}
