/*
 * Runs an Android service that keeps an audio cache map and drives downloads, deletes, saves and
 * loads of that map through other services. Commands arrive either as intents in onStartCommand or
 * as direct calls from bound clients. The work is handed to FileDownloader, AudioCacheSaver or
 * AudioCacheLoader with startService. Their result broadcasts come back through three inner
 * receivers registered in onCreate, which update the shared cacheMap and the save/load bookkeeping
 * fields and then re-announce outcomes under this service's own broadcast actions. Status changes
 * on the map also reach an external CacheListener through a forwarding listener, which has to be
 * attached again whenever the map object is replaced.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.laguanak.islamilengkap.berkahandroid.CacheItem.CacheStatus;
import com.mivorio.laguanak.islamilengkap.berkahandroid.CacheStore.CacheListener;
import com.mivorio.laguanak.islamilengkap.berkahandroid.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to cacheMap. Once onDestroy has dropped the map,
 * these calls fall back to neutral values instead.
 */
public class AudioCacheService extends Service implements CacheStore {
	// Actions
	public static final String ACTION_START_SERVICE = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.action.DELETE";
	
	// Broadcast actions
	public static final String ACTION_DOWNLOADING = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOAD_CANCELLED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DOWNLOAD_ERROR = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.ERROR";
	public static final String ACTION_DELETED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.DELETED";
	public static final String ACTION_STATUS_CHANGE = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCache.broadcast.LOADED";
	
	// Extras
	public static final String EXTRA_FROM_URI = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.FILE";
	public static final String EXTRA_STATUS = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.STATUS";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.OVERWRITE";
	public static final String EXTRA_FILENAME = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.laguanak.islamilengkap.berkahandroid.extra.AUDIO_CACHE";
	
	// Receivers and cache file state
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose contents are currently in cacheMap. It stays empty until a load
	 * completes, and it is the file written back in onDestroy.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the save started by switchCache finishes. The saver receiver starts that
	 * load whether the save ends as SAVED, CANCELLED or ERROR.
	 */
	private String pendingFileName = "";
	
	/**
	 * Replaced wholesale by the map parcelled back from AudioCacheLoader and set to null in
	 * onDestroy, which is why every delegating method below checks for null.
	 */
	private CacheStore cacheMap = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	
	/**
	 * External listener set through setListener. It is not handed to cacheMap; the map keeps the
	 * service's own forwarding listener, which calls this one.
	 */
	private CacheListener listener;
	
	private boolean saving;
	/**
	 * Name of the save in flight. saveCache refuses a second save of the same name, and the saver
	 * receiver ignores results carrying any other name.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Name of the load in flight. loadCache refuses a repeat of the same name, and the loader
	 * receiver ignores results carrying any other name.
	 */
	private String loadingFileName;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this service, so bound clients can call its
		// public methods such as download and switchCache directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		ConnectivityChecker.setContext(getApplicationContext());
		
		// A null map and the EMPTY map are both replaced, so onCreate never leaves the service
		// holding EMPTY.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap();
		}
		
		// Forwards each status change to a STATUS_CHANGE broadcast and then to the external
		// listener. The loader receiver repeats this wiring when it swaps in a new map object.
		cacheMap.setListener(new CacheListener() {
			@Override
			public void setStatus(String fromUri, CacheStatus status) {
				broadcastStatus(fromUri, status);
				if (listener != null) listener.setStatus(fromUri, status);
			}
		});
		
		// Each receiver is created and registered only while its field is null. onDestroy
		// unregisters it and clears the field, so a later onCreate registers it again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	registerLocalReceiver(downloaderReceiver, filter);
	        }
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	registerLocalReceiver(saverReceiver, filter);
	        	saving = false;
	        	savingFileName = "";
	        }
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	registerLocalReceiver(loaderReceiver, filter);
	        	loading = false;
	        	loadingFileName = "";
	        }
		}
	}
	
	/**
	 * From API 33 the receivers are registered as not exported, so only broadcasts sent from
	 * within the app reach them. Older releases use the plain overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// This runs after the saving fields are reset, so the duplicate-name guard in saveCache
		// cannot block the final save. It also runs before cacheMap is nulled, because saveCache
		// does nothing without a map. If no file was ever loaded, the name is empty and nothing is
		// saved.
		saveCache(loadedFileName);
		
		// Detaching the listener means the dropped map no longer calls back into this destroyed
		// service.
		if (cacheMap != null) cacheMap.setListener(null);
		cacheMap = null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, since it is compared without a null check.
		String action = intent.getAction();
		if (action.equals(ACTION_START_SERVICE)) {
			// Do nothing
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null) || (filename.length() == 0)) {
				// A missing or empty name falls back to the default cache file, so SAVE_CACHE
				// always targets some file. The LOAD_CACHE branch below does the same.
				filename = "com.mivorio.laguanak.islamilengkap.berkahandroid_cache.dat";
    		}
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null) || (filename.length() == 0)) {
				filename = "com.mivorio.laguanak.islamilengkap.berkahandroid_cache.dat";
    		}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not used
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Both flags default to false when the extras are absent.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		
		// Not restarted by the system after being killed
		return START_NOT_STICKY;
	}
	
	/**
	 * Passes the map and file name to AudioCacheSaver; the result comes back as a broadcast
	 * handled by AudioCacheSaverReceiver. Nothing starts for a null or empty name, a missing map,
	 * or a name that is already being saved.
	 */
	private void saveCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0)
				&& (cacheMap != null)
				&& (!fileName.equals(savingFileName))) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
	    	serviceIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cacheMap);
	        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
			saving = true;
			savingFileName = fileName;
	        startService(serviceIntent);
		}
	}
	
	/**
	 * Mirrors FileDownloader progress into cacheMap, acting only for URIs the map already
	 * contains, so broadcasts for unknown URIs are dropped. Each setStatus call also fires the
	 * forwarding listener, so clients receive a STATUS_CHANGE broadcast as well as the specific
	 * one sent here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	    		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && cacheMap.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
	        		broadcastDownloading(fromUri, toPath);
				}
	    	}
	    	if ("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	    		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && cacheMap.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// The item is marked downloaded before its status changes, so by the time
					// listeners hear DOWNLOADED the item already counts as downloaded.
					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
				
			} else
		    	if ("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					if ((fromUri != null) && (fromUri.length() > 0)  && cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
					}
				} else 
		    		if ("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.broadcast.ERROR".equals(action)) {
		    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
						if ((fromUri != null) && (fromUri.length() > 0) && cacheMap.contains(fromUri)) {
							cacheMap.setStatus(fromUri, CacheStatus.ERROR);
							String statusMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
							// A non-empty message is re-sent through broadcastStatusMessage.
							// Otherwise a generic error broadcast with an empty file extra goes
							// out.
							if ((statusMessage != null) && (statusMessage.length() > 0)) {
								broadcastStatusMessage(statusMessage);
							} else {
								broadcastError();
							}
						}
					} 
	    }
	}
	
	/**
	 * Completes a save started by saveCache; only results whose file name matches savingFileName
	 * count. Each of the three outcomes clears the saving fields and then starts any pending load,
	 * so a switchCache request is carried out even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastSaved(filename);
					saving = false;
		        	// Clearing savingFileName before the pending load lets a later saveCache of
		        	// the same name go through.
		        	savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else
				if ("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if ((filename != null) && (filename.equals(savingFileName))) {
						broadcastCancelled(filename);
						saving = false;
			        	savingFileName = "";
						if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				} else 
		    		if ("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		    			String filename = intent.getStringExtra(EXTRA_FILENAME);
						if ((filename != null) && (filename.equals(savingFileName))) {
							broadcastError();							
							saving = false;
				        	savingFileName = "";
							if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
								loadCache(pendingFileName);
								pendingFileName = "";
							}
						}
					} 
	    }
	}
	
	/**
	 * Completes a load started by loadCache; only results whose file name matches loadingFileName
	 * count. On success the map parcelled in the intent replaces cacheMap, and loadedFileName
	 * moves to the new file. Cancel and error leave the old map and loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(loadingFileName))) {
					// Switch into new list
					loadedFileName = filename;
					cacheMap = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if ((filename != null) && (filename.equals(pendingFileName))) {
						pendingFileName = "";
					}
					
			        // onCreate attached the forwarding listener only to the old map object, so it
			        // is attached to the new one here. Without this, status changes on the loaded
			        // map would produce no broadcasts or listener calls.
			        cacheMap.setListener(new CacheListener() {
			        	@Override
			        	public void setStatus(String fromUri, CacheStatus status) {
			        		broadcastStatus(fromUri, status);
							if (listener != null) listener.setStatus(fromUri, status);
			        	}
			        });
			        
					broadcastLoaded(filename);
					loading = false;
		        	loadingFileName = "";
				}
			} else 
				if ("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if ((filename != null) && (filename.equals(loadingFileName))) {
						broadcastCancelled(filename);
						loading = false;
			        	loadingFileName = "";
					}
				} else 
		    		if ("com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		    			String filename = intent.getStringExtra(EXTRA_FILENAME);
						if ((filename != null) && (filename.equals(loadingFileName))) {
							broadcastError();							
							loading = false;
				        	loadingFileName = "";
						}
					} 
	    }
	}
	
	/// CacheStore implementation
	
	@Override
	public final boolean contains(String fromUri) {
		// Each CacheStore method below forwards to cacheMap. Once onDestroy has nulled the map,
		// getters return false, CacheStatus.NONE, an empty string or CacheItem.empty(), and
		// setters do nothing.
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.contains(fromUri);
		}
		return result;
	}

	@Override
	public final boolean isCached(String fromUri) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(fromUri);
		}
		return result;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemProgress(String fromUri, int index, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(fromUri, index, status);
		}
	}
	
	@Override
	public final CacheStatus getStatus(String fromUri) {
		CacheStatus result = CacheStatus.NONE;
		if (cacheMap != null) {
			result = cacheMap.getStatus(fromUri);
		}
		return result;
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final String getPath(String fromUri) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getPath(fromUri);
		}
		return result;
	}

	@Override
	public final String getFileName(String fromUri) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFileName(fromUri);
		}
		return result;
	}

	@Override
	public final String createPath(String fromUri) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.createPath(fromUri);
		}
		return result;
	}

	@Override
	public final String getCacheDirPath() {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getCacheDirPath();
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		CacheItem result;
		if (cacheMap != null) {
			result = cacheMap.getItem(fromUri);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public final void setPath(String fromUri, String path) {
		if (cacheMap != null) {
			cacheMap.setPath(fromUri, path);
		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Only stored here. The map's own listener stays in place and calls this one after it
		// broadcasts.
		this.listener = listener;
	}
	
	// public AudioCacheService methods 
	
	public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay) {
		// Returns true when the file is already cached on disk or a download was handed to
		// FileDownloader. It returns false for a null or empty URI, a missing map, or no
		// connectivity. Example: for a cached URI with overwrite false and its file present, the
		// item gets READY and ALREADY_IN_CACHE with no network use; if that file was removed from
		// disk, the code falls through and downloads it again.
		boolean result = false;
		if ((cacheMap != null && (fromUri != null) && (fromUri.length() > 0))) {
			if (!overwrite && cacheMap.isCached(fromUri)) {
				final String toPath = cacheMap.getPath(fromUri);
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUri, CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath, autoplay);
					return true;
				}
			}
			
			// An offline request leaves the item's status untouched and returns false.
			if (ConnectivityChecker.isConnected()) {
				final String cacheDir = getCacheDirPath();
				// The status becomes QUEUED before the downloader starts. FileDownloaderReceiver
				// later moves it to DOWNLOADING, then to DOWNLOADED, CANCELLED or ERROR.
				cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
				
				File dir = new File(cacheDir);
				
				dir.mkdirs();
				// The destination is created, stored in the map and read back from the map, so the
				// downloader and later getPath calls use the same path.
				String toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				intent.putExtra("com.mivorio.laguanak.islamilengkap.berkahandroid.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader is told not to overwrite whatever this method's overwrite flag
				// is; that flag only decides whether an existing cached copy is reused.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.laguanak.islamilengkap.berkahandroid.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				
				result = true;
			}
		}
		return result;
	}
	
	
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Also used for save and load cancellations, keyed by file name rather than by URI.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the status as its enum name, with the URI under EXTRA_FILE rather than EXTRA_FROM_URI,
	 * so receivers must read that key.
	 */
	final void broadcastStatus(String fromUri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Shares ACTION_DOWNLOAD_ERROR with broadcastError but carries the message text in EXTRA_FILE.
	 */
	void broadcastStatusMessage(String statusMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, statusMessage);
		sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Starts AudioCacheLoader for the file unless that same file is already loading. A name equal
	 * to pendingFileName is cleared so the saver receiver does not start the same load a second
	 * time.
	 */
	final void loadCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) 
				&& (cacheMap != null)
				&& (!fileName.equals(loadingFileName))) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
	        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
			loading = true;
			loadingFileName = fileName;
	        startService(serviceIntent);
	        if (fileName.equals(pendingFileName)) {
	        	pendingFileName = "";
	        }
		}
	}
	
	/**
	 * Example: with a.dat loaded, switchCache("b.dat") records b.dat as pending and saves a.dat.
	 * When SAVED arrives for a.dat, the saver receiver calls loadCache("b.dat"), and LOADED then
	 * sets loadedFileName to b.dat. With nothing loaded yet, the file is loaded directly; asking
	 * for the file already loaded only clears the pending name.
	 */
	public final void switchCache(String fileName) {
		if (fileName.length() > 0) {
			if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
				// Load new file
				loadCache(fileName);
			} else {
				// Save current 
				if (!fileName.equals(loadedFileName)) {
					// Save old file and load new
					pendingFileName = fileName;
					saveCache(loadedFileName);
				} else {
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets a cancel request; QUEUED and other statuses are left alone. The
	 * outcome arrives as the CANCELLED broadcast handled by FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && (fromUri != null) && (fromUri.length() > 0)) {
			CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheStatus.QUEUED) {
				// Queued downloads are left as they are
			} else if (status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.laguanak.islamilengkap.berkahandroid.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				startService(intent);
			}
		}
	}
	
	public final boolean deleteItem(final String fromUri) {
		boolean success = false;
		
		// Requires connectivity and a cached item. It returns true as soon as those hold, before
		// any file is removed, and the real outcome is reported later by DELETED or an error
		// broadcast.
		if (cacheMap != null && (fromUri != null) && (fromUri.length() > 0) 
    			&& ConnectivityChecker.isConnected() 
    			&& cacheMap.isCached(fromUri)) {
			success = true;
			
			final String path = cacheMap.getPath(fromUri);
			if (path != null && (path.length() > 0)) {
				if (new File(path).exists()) {
			    	// On success the item is reset to not downloaded and READY before DELETED is
			    	// broadcast. On failure an error goes out with a formatted message naming the
			    	// path.
			    	DeleteCallback deleteCallback = new DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
				        	if (success) {
				        		// The map is gone when the service was destroyed during the delete.
				        		if (cacheMap != null) {
				        			cacheMap.setDownloaded(fromUri, false);
				        			cacheMap.setStatus(fromUri, CacheStatus.READY);
				        		}
				    			broadcastDeleted(fromUri, path);
				        	} else {
				        		broadcastDeleteError(fromUri, getString(R.string.unable_to_delete_file, path));
				        	}
						}
			    	};
	    	
			    	DeleteTask delete = new DeleteTask(deleteCallback);
					delete.execute(path);
				} else {
					// A file already missing on disk is treated as deleted at once. The map is
					// updated synchronously, and only the listener's status-change broadcast goes
					// out, not DELETED.
					cacheMap.setDownloaded(fromUri, false);
					cacheMap.setStatus(fromUri, CacheStatus.READY);
				}
			}
		}
		
		return success;
	}
	
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	/**
	 * Reuses ACTION_DOWNLOAD_ERROR, with the message in EXTRA_ERROR_MESSAGE and the URI in
	 * EXTRA_FILE.
	 */
	void broadcastDeleteError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(intent);
	}

}
