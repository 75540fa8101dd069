/*
 * Holds the audio cache as a URI-to-CacheItem map and implements every CacheStore call on it.
 * Setters create the item on first use through item(), while getters fall back to a fresh default
 * item and never add one, so asking about an unknown URI leaves contains false. setStatus is the
 * only call that tells the listener, and setItemProgress goes through it. The map crosses process
 * boundaries as one string, written by toText and parsed by fromText.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.laguanak.islamilengkap.berkahandroid.CacheItem.CacheStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI. It travels as a parcel to the saver and back from the loader, and its
 * text form is what the cache file holds; the listener stays behind in both.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * Insertion order is kept, so toText writes items in the order they were first added and
	 * fromText rebuilds them in that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	
	private CacheListener listener;
	
	/**
	 * The item for a URI, added when the map does not hold it yet.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}
	
	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}
	
	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).isDownloaded();
	}
	
	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).setProgress(progress);
	}
	
	@Override
	public void setItemProgress(String fromUri, int index, CacheStatus status) {
		item(fromUri).setIndex(index);
		// Status goes through setStatus rather than straight onto the item, so the listener hears
		// it. The index is stored first.
		setStatus(fromUri, status);
	}
	
	@Override
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).getStatus();
	}
	
	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		item(fromUri).setStatus(status);
		if (listener != null) listener.setStatus(fromUri, status);
	}
	
	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).getPath();
	}
	
	@Override
	public String getFileName(String fromUri) {
		return new File(getPath(fromUri)).getName();
	}
	
	/**
	 * A new file name on every call, so a download never writes over an earlier one.
	 */
	@Override
	public String createPath(String fromUri) {
		return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
	}
	
	@Override
	public String getCacheDirPath() {
		// Every path from createPath lies directly in this folder, so the parent of any created
		// path equals this value.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.laguanak.islamilengkap.berkahandroid/cache").getPath();
	}
	
	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The fallback is built fresh and never stored, so changing it neither keeps the change
		// nor adds the URI.
		return (item != null) ? item : CacheItem.empty();
	}
	
	@Override
	public void setPath(String fromUri, String path) {
		item(fromUri).setPath(path);
	}
	
	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).setDownloaded(downloaded);
	}
	
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * One line an item: URI, status, path, downloaded flag, progress and index, tab-separated.
	 */
	String toText() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			text.append(entry.getKey()).append('\t').append(item.getStatus().name())
					.append('\t').append(item.getPath()).append('\t').append(item.isDownloaded())
					.append('\t').append(item.getProgress()).append('\t').append(item.getIndex()).append('\n');
		}
		return text.toString();
	}
	
	static AudioCacheMap fromText(String text) {
		AudioCacheMap map = new AudioCacheMap();
		for (String line : text.split("\n")) {
			// Skips blank lines, so an empty file yields an empty map.
			if (line.length() > 0) {
				// The -1 limit keeps trailing empty fields, so a line always splits into one more
				// field than it has tabs.
				String[] fields = line.split("\t", -1);
				CacheItem item = map.item(fields[0]);
				// valueOf and parseInt throw on text that is not in toText's form, and the loader
				// turns that into its error broadcast. parseBoolean never throws and reads
				// anything but "true" as false.
				item.setStatus(CacheStatus.valueOf(fields[1]));
				item.setPath(fields[2]);
				item.setDownloaded(Boolean.parseBoolean(fields[3]));
				item.setProgress(Integer.parseInt(fields[4]));
				item.setIndex(Integer.parseInt(fields[5]));
			}
		}
		return map;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toText());
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			// Each read builds a new map with no listener, so a receiver must set its own listener
			// to hear status changes.
			return fromText(source.readString());
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
