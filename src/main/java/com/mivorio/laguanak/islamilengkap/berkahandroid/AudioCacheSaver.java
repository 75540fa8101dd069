/*
 * Writes a parcelled cache map to a file on the IntentService worker thread, as the UTF-8 text
 * from toText that AudioCacheLoader parses. Only an IOException from opening or writing turns the
 * result into ACTION_ERROR. Either way the broadcast names the file.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's files folder, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public static final String ACTION_SAVED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.ERROR";
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent result = new Intent(ACTION_SAVED);
		try {
			// FileOutputStream replaces any earlier content, so after each save the file holds
			// only the map it was given.
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
			try {
				out.write(map.toText().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result.setAction(ACTION_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}
}
