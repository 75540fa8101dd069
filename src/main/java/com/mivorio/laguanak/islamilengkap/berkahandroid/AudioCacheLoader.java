/*
 * Loads a saved cache file on the IntentService worker thread and reports the outcome as a
 * broadcast. The whole file is read as UTF-8 text and parsed by AudioCacheMap.fromText. Any
 * exception while opening, reading or parsing turns the same intent into ACTION_ERROR with no map.
 * Both outcomes carry the file name back, so a receiver can tell which load finished.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the file EXTRA_FILENAME from the app's files folder into an AudioCacheMap, and broadcasts
 * LOADED with the map in EXTRA_AUDIO_CACHE, or ERROR. A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public static final String ACTION_LOADED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_ERROR = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.ERROR";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = new File(getFilesDir(), fileName);
		// Starts as LOADED, and the catch only swaps the action, so the category and file name
		// added after the try go out on either outcome.
		Intent result = new Intent(ACTION_LOADED);
		try {
			AudioCacheMap map = new AudioCacheMap();
			if (file.exists()) {
				// The array is sized from the file length so that readFully fills it in one call;
				// a missing file skips this block and keeps the new empty map.
				byte[] bytes = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(bytes);
				} finally {
					in.close();
				}
				map = AudioCacheMap.fromText(new String(bytes, StandardCharsets.UTF_8));
			}
			result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		} catch (Exception e) {
			// Unreadable or not in the saver's form
			result.setAction(ACTION_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}
}
