/*
 * Downloads one URI to a file path for each intent on the IntentService worker thread, and reports
 * each stage by broadcast. onStartCommand takes cancel intents on the main thread and records the
 * URI in a synchronized set. onHandleIntent clears any old entry, opens an HTTP connection and
 * rejects non-2xx codes and listed content types. It then copies the body in 8 KB blocks, checking
 * the set after each block. A cancel or any IOException deletes the partial file, and a success
 * broadcasts DOWNLOADED with the autoplay flag copied from the request.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH, one download at a time on its worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.action.CANCEL";
	
	public static final String ACTION_DOWNLOADING = "com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.ERROR";
	
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * URIs whose running download is to stop; the worker thread reads it between blocks.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken here on the main thread, not queued behind the download it stops.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			// Not passed to super, so a cancel never enters the worker queue and never reaches
			// onHandleIntent.
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File file = new File(toPath);
		// A cancel left over from an earlier download of this URI does not stop this one.
		cancelled.remove(fromUri);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			int code = connection.getResponseCode();
			// Only codes 200 to 299 pass. A 500, for example, throws an IOException whose text,
			// "HTTP 500 ...", reaches the ERROR broadcast through e.toString().
			if ((code < 200) || (code > 299)) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if ((contentType != null) && (unacceptableMimeTypes != null)
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			
			// Sent only after both checks pass, so an ERROR for a bad code or type arrives with no
			// DOWNLOADING before it.
			sendBroadcast(broadcast(ACTION_DOWNLOADING, fromUri, toPath));
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!stopped && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
					// remove both tests for a cancel and consumes it, so the copy stops at most
					// one block after the request. A cancel that arrives after the last block
					// stays in the set until the next download of that URI clears it at its start.
					stopped = cancelled.remove(fromUri);
				}
			} finally {
				out.close();
				in.close();
			}
			
			if (stopped) {
				file.delete();
				sendBroadcast(broadcast(ACTION_CANCELLED, fromUri, toPath));
			} else {
				Intent downloaded = broadcast(ACTION_DOWNLOADED, fromUri, toPath);
				downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
				sendBroadcast(downloaded);
			}
		} catch (IOException e) {
			file.delete();
			Intent error = broadcast(ACTION_ERROR, fromUri, toPath);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
			sendBroadcast(error);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
	
	private Intent broadcast(String action, String fromUri, String toPath) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		return intent;
	}
}
