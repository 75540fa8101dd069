/*
 * A plain mutable holder for one entry of AudioCacheMap. A new item starts with status NONE, a
 * blank path, downloaded false, and progress and index at zero, and every field has a getter and a
 * setter.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

/**
 * One cached audio file: its status, where it lies, whether it is downloaded, and its progress.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}
	
	private CacheStatus status = CacheStatus.NONE;
	private String path = "";
	private boolean downloaded;
	private int progress;
	private int index;
	
	/**
	 * The answer for a URI that is not in the cache.
	 */
	public static CacheItem empty() {
		// Returns a new item on each call, so a caller that changes it alters no shared default.
		return new CacheItem();
	}
	
	public CacheStatus getStatus() {
		return status;
	}
	
	public void setStatus(CacheStatus status) {
		this.status = status;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}
	
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
}
