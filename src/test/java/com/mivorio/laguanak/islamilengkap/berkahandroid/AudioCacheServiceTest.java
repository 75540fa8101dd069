/*
 * Drives AudioCacheService end to end under Robolectric, with a local HTTP server answering the
 * downloads. setUp registers one receiver for every result action, starts and binds the service,
 * and installs a listener that records statuses. runHost delivers each startService intent to a
 * single ServiceController per class, so the services the tested service starts actually run.
 * Tests wait with await, which keeps running the host and the main looper until a condition holds
 * or ten seconds pass.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import static com.mivorio.laguanak.islamilengkap.berkahandroid.AudioCacheService.*;
import static com.mivorio.laguanak.islamilengkap.berkahandroid.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.laguanak.islamilengkap.berkahandroid.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The service as the app uses it: intents to startService, the service from its
 * binder, results as broadcasts. The test plays the host: it runs every started service's command
 * on one instance a class, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String URI = "http://127.0.0.1/item.mp3";
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
	
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps a service class name to its controller, so repeated intents reach the same instance and
	 * its state lasts between commands.
	 */
	private final Map<String, ServiceController<? extends Service>> host = new HashMap<>();
	/**
	 * Holds every matching broadcast in arrival order. last() picks the newest one for an action,
	 * and tests clear the list to ignore earlier ones.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final List<CacheStatus> statuses = new ArrayList<>();
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Volatile because a server pool thread writes it and the test thread reads it.
	 */
	private volatile String acceptHeader;
	
	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE,
				ACTION_DOWNLOAD_ERROR, ACTION_DELETED, ACTION_STATUS_CHANGE, ACTION_SAVED, ACTION_LOADED}) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		
		// Starting the service and then running the host creates the one instance. The binder is
		// taken from that instance, so the bound object and the started one are the same.
		app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION_START_SERVICE));
		runHost();
		Intent bind = new Intent(app, AudioCacheService.class);
		IBinder binder = host.get(AudioCacheService.class.getName()).get().onBind(bind);
		// Robolectric does not create a bound service by itself, so this tells the shadow which
		// binder to hand the connection for this intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
		app.bindService(bind, new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((LocalBinder<AudioCacheService>) binder).getService();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric lists the bind among the started services; the host has it bound already
		shadowOf(app).clearStartedServices();
		// Delivers the connection callback on the main looper, which sets service; the listener
		// line after this depends on it.
		idle();
		service.setListener((fromUri, status) -> statuses.add(status));
		
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a slow response run without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			// /page answers as HTML so that the content-type rejection can be tested; every other
			// path claims audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the server stream the body in chunks, so it can be written in
			// pieces.
			exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, 0);
			// /slow streams for up to ten seconds, long enough to be cancelled
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (path.equals("/slow") ? 500 : 1); i++) {
					out.write(AUDIO);
					out.flush();
					Thread.sleep(path.equals("/slow") ? 20 : 0);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away
			}
		});
		server.start();
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	private Intent command(String action) {
		return new Intent(app, AudioCacheService.class).setAction(action);
	}
	
	/**
	 * Runs each started service's command on the one instance of its class.
	 */
	@SuppressWarnings("unchecked")
	private void runHost() throws ClassNotFoundException {
		Intent intent;
		// Drains the started-service queue, including intents that a command starts while this
		// loop runs.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = host.get(name);
			if (controller == null) {
				// Created once with the first intent; later intents for the class go through
				// withIntent on the same controller.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				host.put(name, controller);
			}
			// For an IntentService this queues the work on its own worker thread, which is why
			// tests await their results.
			controller.withIntent(intent).startCommand(0, 1);
		}
	}
	
	private void idle() throws Exception {
		runHost();
		// Runs queued main-thread work such as broadcast delivery and AsyncTask callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void await(BooleanSupplier condition) throws Exception {
		// Each round runs the host and the looper, then sleeps 10 ms while worker threads
		// progress, for at most ten seconds overall.
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !condition.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
	
	private Intent last(String action) {
		// Stays null when no such broadcast has arrived, which await conditions treat as not done
		// yet.
		Intent result = null;
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) result = intent;
		}
		return result;
	}
	
	@Test
	public void startedAndBoundServiceReportsStatusChanges() throws Exception {
		service.setStatus(URI, READY);
		idle();
		assertEquals(Arrays.asList(READY), statuses);
		// The status-change broadcast carries the URI in EXTRA_FILE and the status name as text.
		assertEquals(URI, last(ACTION_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
		assertEquals("READY", last(ACTION_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
		assertTrue(service.contains(URI));
		assertEquals(READY, service.getItem(URI).getStatus());
	}
	
	@Test
	public void mapRules() {
		AudioCacheMap map = new AudioCacheMap();
		// An unknown URI answers the defaults and is not added by asking
		assertEquals(NONE, map.getStatus(URI));
		assertEquals("", map.getPath(URI));
		assertEquals("", map.getFileName(URI));
		assertEquals(NONE, map.getItem(URI).getStatus());
		assertFalse(map.isCached(URI));
		assertFalse(map.contains(URI));
		
		// A setter adds the item; every createPath is a new file in the cache folder
		map.setDownloaded(URI, true);
		assertTrue(map.contains(URI));
		assertTrue(map.isCached(URI));
		String path = map.createPath(URI);
		assertNotEquals(path, map.createPath(URI));
		assertEquals(map.getCacheDirPath(), new File(path).getParent());
		map.setPath(URI, path);
		assertEquals(new File(path).getName(), map.getFileName(URI));
		
		// A parcel keeps the items and drops the listener
		List<CacheStatus> heard = new ArrayList<>();
		map.setListener((fromUri, status) -> heard.add(status));
		map.setItemProgress(URI, 3, DOWNLOADED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(DOWNLOADED, copy.getStatus(URI));
		assertEquals(path, copy.getPath(URI));
		assertTrue(copy.isCached(URI));
		assertEquals(3, copy.getItem(URI).getIndex());
		copy.setStatus(URI, READY);
		// Only DOWNLOADED, from setItemProgress on the original, reached heard. The READY set on
		// the copy did not, because the copy has no listener.
		assertEquals(Arrays.asList(DOWNLOADED), heard);
	}
	
	@Test
	public void downloadFillsTheCacheThenAnswersFromIt() throws Exception {
		String uri = url("/a.mp3");
		// No EXTRA_TO_PATH is given, and the test expects the service to pick a path in the cache
		// folder.
		app.startService(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true));
		await(() -> last(ACTION_DOWNLOADED) != null);
		// For a fresh download the listener hears exactly these three statuses, in this order.
		assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
		String path = service.getPath(uri);
		assertEquals(service.getCacheDirPath(), new File(path).getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, last(ACTION_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
		assertEquals(path, last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
		assertTrue(last(ACTION_DOWNLOADED).getBooleanExtra(EXTRA_AUTOPLAY, false));
		assertTrue(service.isCached(uri));
		// The server recorded the Accept header that the download request sent.
		assertEquals("audio/*", acceptHeader);
		
		// With false as the second argument, the cached file is reported as ALREADY_IN_CACHE with
		// the same path. With true, below, a new download writes to a new path.
		assertTrue(service.download(uri, false, false));
		idle();
		assertEquals(READY, service.getStatus(uri));
		assertEquals(path, last(ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
		
		// Cleared so that await waits for the new DOWNLOADED and not the first one.
		received.clear();
		assertTrue(service.download(uri, true, false));
		await(() -> last(ACTION_DOWNLOADED) != null);
		assertNotEquals(path, service.getPath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
	}
	
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow");
		assertTrue(service.download(uri, false, false));
		// Waits for DOWNLOADING so that the cancel lands in the copy loop rather than in the
		// queue.
		await(() -> service.getStatus(uri) == DOWNLOADING);
		service.cancelDownload(uri);
		await(() -> service.getStatus(uri) == CANCELLED);
		// The downloader deleted the partial file.
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isCached(uri));
	}
	
	@Test
	public void downloadErrorsAndNoNetwork() throws Exception {
		// Each case pairs a path with text the error must contain: the status code for /error and
		// the media type for /page.
		String[][] cases = {{"/error", "500"}, {"/page", "text/html"}};
		for (String[] errorCase : cases) {
			String uri = url(errorCase[0]);
			assertTrue(service.download(uri, false, false));
			await(() -> service.getStatus(uri) == ERROR);
			// The download-error broadcast's EXTRA_FILE is expected to include that text.
			assertTrue(last(ACTION_DOWNLOAD_ERROR).getStringExtra(EXTRA_FILE).contains(errorCase[1]));
			assertFalse(new File(service.getPath(uri)).exists());
			assertFalse(service.isCached(uri));
		}
		
		// With no active network, ConnectivityChecker reports false and download returns false at
		// once.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(url("/a.mp3"), false, false));
	}
	
	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		// The file is written into the cache folder by hand, so the delete has a real file to
		// remove.
		File file = new File(service.createPath(URI));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.setPath(URI, file.getPath());
		service.setDownloaded(URI, true);
		app.startService(command(ACTION_DELETE).putExtra(EXTRA_FROM_URI, URI));
		await(() -> last(ACTION_DELETED) != null);
		assertFalse(file.exists());
		assertEquals(URI, last(ACTION_DELETED).getStringExtra(EXTRA_FROM_URI));
		assertEquals(file.getPath(), last(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
		assertEquals(READY, service.getStatus(URI));
		assertFalse(service.isCached(URI));
	}
	
	@Test
	public void deleteOfAPathThatStaysReportsIt() throws Exception {
		// A non-empty folder at the item's path makes File.delete fail. The test expects the
		// failure under ACTION_DOWNLOAD_ERROR and the item still cached.
		File folder = new File(service.createPath(URI));
		new File(folder, "inside").mkdirs();
		service.setPath(URI, folder.getPath());
		service.setDownloaded(URI, true);
		assertTrue(service.deleteItem(URI));
		await(() -> last(ACTION_DOWNLOAD_ERROR) != null);
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				last(ACTION_DOWNLOAD_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(service.isCached(URI));
	}
	
	@Test
	public void saveThenLoadBringsTheItemsBack() throws Exception {
		// These values are saved and then overwritten, so the load must bring back the first set.
		service.setPath(URI, "/cache/a");
		service.setDownloaded(URI, true);
		service.setStatus(URI, DOWNLOADED);
		// Without EXTRA_FILENAME both take the default name
		app.startService(command(ACTION_SAVE_CACHE));
		await(() -> last(ACTION_SAVED) != null);
		service.setPath(URI, "/cache/b");
		service.setDownloaded(URI, false);
		service.setStatus(URI, ERROR);
		app.startService(command(ACTION_LOAD_CACHE));
		await(() -> last(ACTION_LOADED) != null);
		String name = "com.mivorio.laguanak.islamilengkap.berkahandroid_cache.dat";
		assertEquals(name, last(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		assertEquals(name, last(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
		assertEquals(DOWNLOADED, service.getStatus(URI));
		assertEquals("/cache/a", service.getPath(URI));
		assertTrue(service.isCached(URI));
		
		// The loaded map reports to the listener too
		statuses.clear();
		service.setStatus(URI, READY);
		assertEquals(Arrays.asList(READY), statuses);
	}
	
	@Test
	public void switchSavesTheLoadedFileBeforeLoadingTheNext() throws Exception {
		// The first switch loads a file that does not exist yet, which gives an empty map.
		service.switchCache("a.dat");
		await(() -> last(ACTION_LOADED) != null);
		service.setDownloaded(URI, true);
		received.clear();
		service.switchCache("b.dat");
		await(() -> last(ACTION_LOADED) != null);
		assertEquals("a.dat", last(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		assertEquals("b.dat", last(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
		// The save of a.dat is broadcast before the load of b.dat, so the item set before the
		// switch is kept in a.dat.
		assertTrue(received.indexOf(last(ACTION_SAVED)) < received.indexOf(last(ACTION_LOADED)));
		// b.dat held nothing, so the loaded map lacks the URI.
		assertFalse(service.contains(URI));
		
		received.clear();
		service.switchCache("a.dat");
		await(() -> last(ACTION_LOADED) != null);
		assertTrue(service.isCached(URI));
	}
	
	@Test
	public void stopSavesTheLoadedFile() throws Exception {
		service.switchCache("c.dat");
		await(() -> last(ACTION_LOADED) != null);
		service.setDownloaded(URI, true);
		// Destroying the service is expected to start a save of c.dat; await runs the host so that
		// the saver writes it.
		host.get(AudioCacheService.class.getName()).destroy();
		File file = new File(app.getFilesDir(), "c.dat");
		// A non-zero length shows the saver wrote the file; the assert below parses it back.
		await(() -> file.length() > 0);
		assertTrue(AudioCacheMap.fromText(new String(Files.readAllBytes(file.toPath()))).isCached(URI));
	}
	
	@Test
	public void anUnreadableCacheFileGivesTheErrorBroadcast() throws Exception {
		// A folder named bad.dat exists, so opening it as a file throws in the loader. The test
		// expects the service to keep its current map.
		new File(app.getFilesDir(), "bad.dat").mkdirs();
		service.setDownloaded(URI, true);
		app.startService(command(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "bad.dat"));
		await(() -> last(ACTION_DOWNLOAD_ERROR) != null);
		assertNull(last(ACTION_LOADED));
		assertTrue(service.isCached(URI));
	}
}
