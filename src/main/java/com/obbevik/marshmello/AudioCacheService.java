/*
 * Keeps a per-file catalogue of cached audio (an AudioCacheMap) inside an Android service and
 * drives downloading, deleting, saving and loading it by starting helper services and listening
 * for their local broadcasts. Commands arrive as intents in onStartCommand or as direct calls
 * through the PendingRequest methods. Downloads go to FileDownloader, whose broadcasts update item
 * states, the pending-URL set and a counted foreground notification. The current map is chosen
 * with selectFile and shared with the saver, loader and updater services through the static
 * cacheMaps registry, keyed by file name. savingFilename and loadingFilename hold the operation in
 * flight so that stale results are dropped, and status changes stamp lastChangeTime so
 * saveIfChanged writes the map only when it differs from the last confirmed save.
 */
package com.obbevik.marshmello;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service owning the current AudioCacheMap; it hands work to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater and reacts to their local broadcasts through four inner
 * receivers registered in onCreate.
 */
@SuppressLint("NewApi")
public class AudioCacheService extends Service implements PendingRequest {
	public AudioCacheService() {
		super();			
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made on each bind, wrapping this instance so a bound client can call the
		// public methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	/**
	 * Capacity given to every AudioCacheMap this class creates, at construction, in onCreate and
	 * in switchCurrentFile.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Publishes the current map under its name in the static registry, so it stays reachable after
	 * switchCurrentFile replaces cacheMap, then asks the saver to write it.
	 */
	private void saveCurrent() {
		registerCacheMap(currentFilename, cacheMap);
		saveCache(currentFilename);
	}
	
	/**
	 * Makes the map registered for filename current. If none is registered, an empty map is made,
	 * registered and a load from storage is started; the loader's LOADED broadcast later calls
	 * back here with saveOld true. If one exists, this service's listeners are reattached and,
	 * with saveOld, the items of the outgoing map are copied into it.
	 */
	private void switchCurrentFile(String filename, boolean saveOld) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			map = new AudioCacheMap(defaultCacheSize(), deleteListener); // Create a new map
			map.statusListener = cacheListener;
		
			registerCacheMap(filename, map);
		
			// startLoading ignores the call when this name is already being loaded, so repeated
			// selects do not start a second load.
			startLoading(filename);
		}
		else {
			// A registered map may have been created elsewhere or detached in onDestroy, so both
			// listeners are set again before it becomes current.
			map.deleteListener = deleteListener;
			map.statusListener = cacheListener;
			
			// Merge the existing cache items with the current ones
			
			if (saveOld && (cacheMap != null) && (map != cacheMap)) {
				// Skipped when the target is the current map itself, which would otherwise add its
				// items to itself.
				map.addItems(cacheMap);
			}
		}
		
		cacheMap = map;
		currentFilename = filename;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26 on; this one is low importance, hidden on
		// the lock screen and shows no badge, light or vibration, suiting an ongoing progress
		// notice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        serviceChannel.setShowBadge(false);
	        serviceChannel.enableLights(false);
	        serviceChannel.enableVibration(false);
	        notificationManager.createNotificationChannel(serviceChannel);
		}
		
		// The field initializer normally supplies a map; this replaces a missing one or the shared
		// EMPTY_MAP so item updates have a private map to write to.
		if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY_MAP)) {
			this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}

		// cacheListener is declared after cacheMap, so it cannot be passed in the field
		// initializer and is attached here; without it status changes would neither stamp
		// lastChangeTime nor be rebroadcast.
		this.cacheMap.statusListener = cacheListener;
		
		// Each receiver is registered once per instance with LocalBroadcastManager, so only
		// broadcasts sent inside this process reach it; onDestroy unregisters them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.marshmello.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obbevik.marshmello.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obbevik.marshmello.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obbevik.marshmello.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obbevik.marshmello.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
	    		broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.marshmello.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obbevik.marshmello.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obbevik.marshmello.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
	    		broadcastManager.registerReceiver(saverReceiver, filter);
	    		// A fresh saver receiver starts with no save in flight, so any SAVED result for an
	    		// earlier request fails the name check and is ignored.
	    		savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.marshmello.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obbevik.marshmello.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obbevik.marshmello.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obbevik.marshmello.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
	    		broadcastManager.registerReceiver(loaderReceiver, filter);
	    		// Likewise, no load is in flight, so startLoading accepts the first request for
	    		// any name.
	    		loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obbevik.marshmello.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obbevik.marshmello.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obbevik.marshmello.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed first so no result can touch the map while it is being detached
		// below.
		if (downloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
		}

		if (saverReceiver != null) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFilename = "";
		}
		
		if (loaderReceiver != null) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFilename = "";
		}
		
		if (updaterReceiver != null) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
		
		// The saver receiver is already unregistered at this point, so the SAVED result of this
		// write is not seen by this instance and lastSaveTime does not move.
		saveIfChanged();
	
		// The map may stay in the static registry after this service goes away; clearing its
		// listeners stops it calling back into a destroyed instance.
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent action; SET_ITEM and START do no work beyond starting the service.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless
	 * start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
			// Do nothing
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			
			// An empty or missing name falls back to the current file, so SAVE_CACHE without an
			// extra saves the selected catalogue; with no file selected the name stays empty and
			// startSaver does nothing.
			if (((filename == null) || (filename.length() == 0)) && 
					(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			
			// Defaults to false, so a plain SAVE_CACHE writes even when nothing changed.
			boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
			
			if (!onlyIfChanged || (isChangedSinceSave())) {
				saveCache(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (((filename == null) || (filename.length() == 0)) && 
					(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			
			// LOAD_CACHE uses the same fallback; an empty name or one already loading is ignored
			// by startLoading.
			startLoading(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The PendingIntent is passed through to FileDownloader and sent once the file is
			// downloaded, if autoplay was requested.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
				
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public final boolean downloadUrl(String url) {
		return download(url, false, false, null);
	}
	
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URL already in flight returns true at once, so a second request neither starts another
		// download nor raises foregroundCount.
		if (isPending(fromUri)) {
			return true;
		}
		
		// Every call that gets past the pending check raises foregroundCount through
		// showForegroundNotification. onForegroundDone lowers it again when a download result
		// arrives, or at once when the request ends here without a download.
		Notification note = getNotificationBuilder()
	        .setContentText("")
	        .build();
		
		showForegroundNotification(note);
		
		// An empty URI or missing map ends the request here, releasing the foreground slot taken
		// just above.
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			onForegroundDone();
			return false;
		}
		
		// An item marked downloaded whose file still exists is reported as already cached and not
		// fetched again. If the file has vanished the code falls through and downloads it anew;
		// overwrite only skips this check.
		if (!overwrite && cacheMap.isDownloaded(fromUri)) {
			String toPath = cacheMap.getFilePath(fromUri);
			File file = new File(toPath);
			if (file.exists()) {
				// Message: Already in cache
				cacheMap.setDownloadState(fromUri, CacheItem.CacheState.READY);
				
				broadcastAlreadyInCache(fromUri, toPath);
				
				onForegroundDone();
				return true;
			}
		}
		
		// Nothing can be written to storage, so the request fails after giving back its foreground
		// slot.
		if (!StorageUtils.isWritable()) {
			onForegroundDone();
			return false;
		}
		
		cacheMap.setDownloadState(fromUri, CacheItem.CacheState.QUEUED);
		
		// Creates the cache directory if missing; the result is not checked, and a failure
		// surfaces later as a download error.
		File dir = new File(cacheMap.getCacheDir());
		dir.mkdirs();

		// The map chooses the target path and stores it on the item; the value read back below is
		// what the downloader receives.
		String toPath = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Tags the request with the catalogue it belongs to; FileDownloaderReceiver compares this
		// with currentFilename to decide whether the result is for the active catalogue.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		
		// Always false for the downloader, whatever this method was given.
		intent.putExtra(EXTRA_OVERWRITE, false);
		
		// Responses of type text/html are rejected by the downloader.
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

		startService(intent);
		
		// Recorded after the download service is started; each result broadcast removes it again.
		addPendingUrl(fromUri);
		
		return true;
	}
	
	@Override
	public final void cancelDownload(String fromUri) {
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.CacheState state = cacheMap.getDownloadState(fromUri);
			if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {	
				Intent intent = new Intent("com.obbevik.marshmello.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}
	
	@Override
	public final boolean deleteCached(String fromUri) {
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (!StorageUtils.isWritable()) {
				return false;
			}
			if (cacheMap.isDownloaded(fromUri)) {
				final String toPath = cacheMap.getFilePath(fromUri);
				if (toPath != null) {
					if (toPath.length() > 0) {
						File file = new File(toPath);
						if (file.exists()) {
							// Runs when the delete task finishes; only a successful delete clears
							// the downloaded flag, so a failed one leaves the item marked cached.
							FileDeleteTask.Listener listener = new FileDeleteTask.Listener() {
								@Override
								public final void onComplete(boolean deleted) {			
									if (deleted) {
										cacheMap.setDownloaded(fromUri, false);
										cacheMap.setDownloadState(fromUri, CacheItem.CacheState.READY);
										
										broadcastDeleted(fromUri, toPath);
									}
									else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
									}
								}
							};
							
							FileDeleteTask task = new FileDeleteTask(listener);
							task.execute(toPath);
						}
						else {
							cacheMap.setDownloaded(fromUri, false);
							cacheMap.setDownloadState(fromUri, CacheItem.CacheState.READY);
						}
					}
				}
	
				return true;
			}
		}

		return false;
	}
	
	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getCacheDir();
		}
		
		return "";
	}
	
	@Override
	public final CacheItem getCacheItem(String id) {
		if (cacheMap != null) {
			return cacheMap.getItem(id);
		}
		
		// An empty CacheItem stands in for a missing map so callers can read it without a null
		// check.
		return CacheItem.emptyItem();
	}
	
	@Override
	public final boolean hasItem(String id) {
		if (cacheMap != null) {
			return cacheMap.hasItem(id);
		}
		
		return false;
	}
	
	@Override
	public final boolean isDownloaded(String id) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(id);
		}
		
		return false;
	}
	
	public final String getFilePath(String id) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(id);
		}
		
		return "";
	}
	
	public final String getItemName(String id) {
		if (cacheMap != null) {
			return cacheMap.getItemName(id);
		}
		
		return "";
	}
	
	/**
	 * The setters below forward to the current map and do nothing when there is none.
	 */
	public final void setItemProgressAndStatus(String id, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(id, progress, status);
		}
	}
	
	public final void setItemProgress(String id, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(id, progress);
		}
	}
	
	public final void setItemDownloaded(String id, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(id, downloaded);
		}
	}
	
	public final void setItemStatus(String id, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setDownloadState(id, status);
		}
	}
	
	/**
	 * Chooses the catalogue file. Example: current "a", select "b" saves "a" first, then switches
	 * to "b" without merging. With no file selected yet, the switch merges, so items gathered
	 * before any selection carry over into "b". With no map at all it just switches. Selecting the
	 * current name or an empty name does nothing.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) { // Skip empty name
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) { // The file is already selected
					return;
				}
				
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					saveCurrent();
					
					switchCurrentFile(filename, false);
				}
				else {
					switchCurrentFile(filename, true);
				}
			}
			else {
				switchCurrentFile(filename, false);
			}
		}
	}
	
	/**
	 * Asks the loader to read another catalogue in merge mode; the LOADED result goes to
	 * mergeCached. Names earlier marked not found and the current name are skipped.
	 */
	public final void mergeAndDelete(String filename) {
		if ((filename.length() > 0) && (!isNotFound(this, filename)) && (!filename.equals(currentFilename))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			intent.putExtra("com.obbevik.marshmello.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	// Public (but internal to application) constants
	public final static String ACTION_START = "com.obbevik.marshmello.AudioCache.action.START";
	/**
	 * Actions accepted by onStartCommand.
	 */
	public final static String ACTION_SAVE_CACHE = "com.obbevik.marshmello.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.obbevik.marshmello.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.obbevik.marshmello.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.obbevik.marshmello.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.obbevik.marshmello.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends through broadcastManager.
	 */
	public final static String BROADCAST_LOADED = "com.obbevik.marshmello.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_CANCELLED = "com.obbevik.marshmello.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_DOWNLOADING = "com.obbevik.marshmello.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.obbevik.marshmello.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DELETED = "com.obbevik.marshmello.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_STATUS_CHANGE = "com.obbevik.marshmello.AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_ERROR = "com.obbevik.marshmello.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.obbevik.marshmello.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_SAVED = "com.obbevik.marshmello.AudioCache.broadcast.SAVED";
	
	/**
	 * Intent extra keys shared with the helper services and with listeners of the broadcasts
	 * above.
	 */
	public final static String EXTRA_FILENAME = "com.obbevik.marshmello.extra.FILENAME";
	public final static String EXTRA_FILE = "com.obbevik.marshmello.extra.FILE";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obbevik.marshmello.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_PROGRESS_BYTES = "com.obbevik.marshmello.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.obbevik.marshmello.extra.TOTAL_BYTES";
	public final static String EXTRA_TO_PATH = "com.obbevik.marshmello.extra.TO_PATH";
	public final static String EXTRA_FROM_URI = "com.obbevik.marshmello.extra.FROM_URI";
	public final static String EXTRA_STATUS = "com.obbevik.marshmello.extra.STATUS";
	public final static String EXTRA_ERROR_MESSAGE = "com.obbevik.marshmello.extra.ERROR_MESSAGE";
	public final static String EXTRA_AUTOPLAY = "com.obbevik.marshmello.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.obbevik.marshmello.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_ACCEPT_HEADER = "com.obbevik.marshmello.extra.ACCEPT_HEADER";
    private final static String EXTRA_TIMESTAMP = "com.obbevik.marshmello.extra.TIMESTAMP";
	public final static String EXTRA_ONLY_IF_CHANGED = "com.obbevik.marshmello.extra.ONLY_IF_CHANGED";
	public final static String EXTRA_OVERWRITE = "com.obbevik.marshmello.extra.OVERWRITE";
	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.obbevik.marshmello.extra.AUDIO_CACHE_FILENAME";
	
	/**
	 * Channel id for the download notification, created in onCreate on API 26 and later.
	 */
	private final static String NOTIFICATION_CHANNEL = "audio_cache";
	
	// Private static variables
	private static Map<String, AudioCacheMap> cacheMaps;

	// Private variables
	private Set<String> pendingUrls;
    /**
     * Name of the selected catalogue file; empty means none is selected yet.
     */
    private String currentFilename = "";
    /**
     * Name to load once the running save ends; the saver receiver starts it on SAVED, CANCELLED or
     * ERROR, and startLoading clears it.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight, empty when none; result broadcasts for any other name are
     * ignored, and a second save of the same name is refused while it runs.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, empty when none; used the same way for loader results and by
     * startLoading to drop duplicate requests.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of open download requests holding the foreground notification; it rises in
     * showForegroundNotification and falls in onForegroundDone, which stops the foreground state
     * at zero.
     */
    private int foregroundCount;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the last status change or load, set by cacheListener and the loader
     * receiver.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save was requested; copied to lastSaveTime when that save reports SAVED.
     */
    private long saveRequestTime;
    /**
     * Optional outside listener; cacheListener forwards each status change to it when set.
     */
    private PendingRequest.StatusListener statusListener;
    
    // Package-private variables
    LocalBroadcastManager broadcastManager;
    
    /**
     * Given to each map this service creates or adopts; turns a map's file-deletion report into a
     * DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String fromUri, String name, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, name);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, name));
			}
		}
	};
	
    /**
     * Field initializers run in textual order, so deleteListener above is already set here; moving
     * this field above it would pass null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	
	/**
	 * Every item status change stamps lastChangeTime, which makes isChangedSinceSave true, then is
	 * rebroadcast with the enum name and forwarded to statusListener.
	 */
	private PendingRequest.StatusListener cacheListener = new PendingRequest.StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status.name());
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};
	
	/**
	 * Handles results from AudioCacheUpdater, which updateDownloaded starts for downloads that
	 * belong to a catalogue other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.obbevik.marshmello.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.marshmello.extra.KEY");
				
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.obbevik.marshmello.extra.PATH");
					
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					
					if (autoplay) {
						// A cancelled PendingIntent raises CanceledException; it is swallowed so
						// the download is still reported.
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);								
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					
					// Only a request tracked as pending holds a foreground slot, so only then is
					// it released; the DOWNLOADED broadcast goes out either way.
					if (isPending(key)) {
						removePendingUrl(key);
						broadcastDownloaded(key, path);
						
	            		onForegroundDone();
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.obbevik.marshmello.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.marshmello.extra.KEY");
				
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						removePendingUrl(key);
						
	            		onForegroundDone();
					}
				}
			}
			else if ("com.obbevik.marshmello.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obbevik.marshmello.extra.KEY");
				
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						removePendingUrl(key);
						
	            		onForegroundDone();
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader results. A result is acted on when it is tagged with the current
	 * catalogue or its URI is in the current map. The action tests are separate if statements, not
	 * an else chain; DOWNLOADED and handled PROGRESS return early.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            boolean active = false;
            
        	// A missing tag leaves active false, so such a result is handled only when the current
        	// map holds the URI.
        	String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if ((file != null) && (file.equals(currentFilename)))
            	active = true;
            
            if ("com.obbevik.marshmello.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            	if ((fromUri != null) && (fromUri.length() > 0)) {            	
            		if (active || (cacheMap.hasItem(fromUri))) {
		            	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		            	
		            	cacheMap.setDownloadState(fromUri, CacheItem.CacheState.DOWNLOADING);            	
		            	
		            	// Marks the URI pending even if it was not requested through download
		            	// here, so a later result for it releases the foreground state;
		            	// onForegroundDone clamps the count at zero.
		            	addPendingUrl(fromUri);
		            	
		            	broadcastDownloading(fromUri, toPath);
            		}
            	}
            }

            if ("com.obbevik.marshmello.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);            	
                if ((fromUri != null) && (fromUri.length() > 0)) {
                	if (active || (cacheMap.hasItem(fromUri))) {
		            	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		                
		            	cacheMap.setDownloaded(fromUri, true);
		            	cacheMap.setDownloadState(fromUri, CacheItem.CacheState.DOWNLOADED);
		            	
		            	boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		            	
		            	if (autoplay) {
		            		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		            		if (autoplayIntent != null) {
		            			try {
									autoplayIntent.send();
		            			}
								catch (PendingIntent.CanceledException e) {
								}
		            		}
		            	}
		            	
		            	// Must be read before removePendingUrl, which would make isPending false
		            	// and leave the foreground slot held.
		            	boolean isBeingDownloaded = active || isPending(fromUri);
		
		            	removePendingUrl(fromUri);
		            	
		            	broadcastDownloaded(fromUri, toPath);
		            	
		            	if (isBeingDownloaded) {
		            		onForegroundDone();
		            	}
                	}

            		// A result tagged with another catalogue is passed to AudioCacheUpdater with
            		// that catalogue's name, even when the current map also holds the URI.
            		if (!active) {
            			String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    		            	
    		            updateDownloaded(file, fromUri, toPath, intent);
            		}
                }

                return;
            }

            if ("com.obbevik.marshmello.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                	if (active || (cacheMap.hasItem(fromUri))) {
                		// Example: total 5000 and progress 1250 bytes show a quarter-filled bar
                		// captioned with the file name taken from the target path.
                		long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
		            	long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
		            	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		    		
		            	String fileName = "";
		            	if (toPath != null) {
		            		fileName = fileNameOf(toPath);
		            	}
		            	
		        		Notification note = getNotificationBuilder()
        	                .setContentText(fileName)
        	                .setProgress((int)totalBytes, (int)progressBytes, false)
        	                .build();
		        		
			        	// Uses the same id as startForeground, so this replaces the foreground
			        	// notification in place rather than adding one.
			        	notificationManager.notify(R.id.audio_download_notification, note);
	            		
	            		return;
                	}
                }
            }
            
            // The state is set for any matching result, but the pending entry and foreground slot
            // are released only for active or pending requests.
            if ("com.obbevik.marshmello.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                	if (active || (cacheMap.hasItem(fromUri))) {
		                cacheMap.setDownloadState(fromUri, CacheItem.CacheState.CANCELLED);
		
		            	boolean isBeingDownloaded = active || isPending(fromUri);
	
		            	if (isBeingDownloaded) {
		            		removePendingUrl(fromUri);
		            		
		            		onForegroundDone();
		            	}
                	}
                }
            }

            // A non-empty message from the downloader is passed on; otherwise the generic error
            // broadcast is sent.
            if ("com.obbevik.marshmello.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                	if (active || (cacheMap.hasItem(fromUri))) {
		                cacheMap.setDownloadState(fromUri, CacheItem.CacheState.ERROR);
		            	
		            	String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
		            	
		            	if (errorMessage != null && errorMessage.length() > 0) {	            	
	                    	broadcastError(errorMessage);
		            	}
		            	else {
	                    	broadcastError();
		            	}
		            	
		            	boolean isBeingDownloaded = active || isPending(fromUri);
		            	
		            	if (isBeingDownloaded) {
		            		removePendingUrl(fromUri);
		            		
		            		onForegroundDone();
		            	}
                	}
                }
            }
        }
	}
	
	/**
	 * Handles AudioCacheSaver results; only the save named in savingFilename counts. Each outcome
	 * clears it and starts any queued load, so a load waits for a save to finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
            if ("com.obbevik.marshmello.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if ((filename != null) && (filename.equals(savingFilename))) {
	            	// Takes the request time, not now, so a change made while the save ran still
	            	// counts as unsaved.
	            	lastSaveTime = saveRequestTime;
	            	
	            	broadcastSaved(filename);
	            	
	            	savingFilename = "";
	            	
	            	if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
	            		startLoading(queuedFilename);
	            		queuedFilename = "";
	            	}
            	}
            }
            
            if ("com.obbevik.marshmello.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if ((filename != null) && (filename.equals(savingFilename))) {
            		broadcastCancelled(filename);
            		savingFilename = "";
            		
	            	if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
	            		startLoading(queuedFilename);
	            		queuedFilename = "";
	            	}
            	}
            }
            
            if ("com.obbevik.marshmello.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if ((filename != null) && (filename.equals(savingFilename))) {
            		broadcastError();
            		savingFilename = "";
	            	
	            	if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
	            		startLoading(queuedFilename);
	            		queuedFilename = "";
	            	}
            	}
            }
        }
	}
	
	/**
	 * Handles AudioCacheLoader results for both ordinary loads and merge-mode loads started by
	 * mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.obbevik.marshmello.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if ((filename != null) && (filename.length() > 0)) {
	            	boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.marshmello.extra.MERGE_AND_DELETE", false);
	            	if (mergeAndDelete) {
	            		// When the merge fails nothing is broadcast, and loadingFilename is left
	            		// as it was.
	            		if (mergeCached(filename)) {
	            			lastChangeTime = System.currentTimeMillis();
	            			    			
			            	broadcastLoaded(filename);

	            			return;
	            		}
	            	}
	            	else if (filename.equals(currentFilename)) {
		            	switchCurrentFile(filename, true);

		            	if (filename.equals(queuedFilename)) {
		            		queuedFilename = "";
		            	}
	            		            	
	            		lastChangeTime = System.currentTimeMillis();
		            	broadcastLoaded(filename);
		            	
		            	loadingFilename = "";
            		}
	            	else if (filename.equals(loadingFilename)) {
	            		loadingFilename = "";
	            	}
            	}
            }
            else if ("com.obbevik.marshmello.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if ((filename != null) && (filename.equals(loadingFilename))) {
            		broadcastCancelled(filename);
            		loadingFilename = "";
            	}
            }
            else if ("com.obbevik.marshmello.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	    			
            	boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.marshmello.extra.MERGE_AND_DELETE", false);
            	if (mergeAndDelete) {
            		// Persists the flag so mergeAndDelete skips this name from now on.
            		markNotFound(AudioCacheService.this, filename);
            	}
            	else if ((filename != null) && (filename.equals(loadingFilename))) {
            		broadcastError();
            		loadingFilename = "";
            	}
            	
            }
            else if ("com.obbevik.marshmello.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.marshmello.extra.MERGE_AND_DELETE", false);
            	// Loader errors in merge mode are ignored.
            	if (!mergeAndDelete) {
            		if ((filename != null) && (filename.equals(loadingFilename))) {
            			broadcastError();
            			loadingFilename = "";
            		}
            	}
            }
        }
	}
	
    /**
     * Called once per accepted download request; repeated startForeground calls with the same id
     * replace the one notification.
     */
    private void showForegroundNotification(Notification note) {
   		foregroundCount++;
   		startForeground(R.id.audio_download_notification, note);
    }
    
    /**
     * Example: "/music/a/song.mp3" gives "song.mp3". Backslash is tried only when there is no
     * slash, and a path without either separator is returned whole.
     */
    private static String fileNameOf(String path) {
    	if (path == null) {
    		return "";
    	}
    	
		int i = path.lastIndexOf('/');
		if (i < 0) {
			i = path.lastIndexOf('\\');
		}
		if (i >= 0) {
			return path.substring(i + 1);
		}
		else {
			return path;
		}
		
    }
    
    /**
     * Starts AudioCacheUpdater to record a finished download in another catalogue; all three
     * values must be non-empty. The downloader's extras are copied first so autoplay settings
     * travel along, then the catalogue name, key and path are set over them. On API 26 and later a
     * service started this way must call startForeground promptly.
     */
    private void updateDownloaded(String filename, String key, String path, Intent intent) {
    	if ((filename == null) || (filename.isEmpty())) {
    		return;
    	}
    	
    	if ((key == null) || (key.isEmpty())) {
    		return;
    	}
    	
		if ((path == null) || (path.isEmpty())) {
			return;
		}
		
    	Intent i = new Intent("com.obbevik.marshmello.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    	if (intent != null) {
    		i.putExtras(intent.getExtras());
    	}
    	
    	i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
    	i.putExtra("com.obbevik.marshmello.extra.KEY", key);
	    i.putExtra("com.obbevik.marshmello.extra.PATH", path);
	    
	    ContextCompat.startForegroundService(this, i);
    }
    
    /**
     * Static registry shared with the helper services. ConcurrentHashMap rejects null values, so a
     * null map removes the entry instead of being stored; an empty or null name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}	
    }
    
    /**
     * Returns null for an empty name, an empty registry or an unregistered name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
			return cacheMaps.get(filename);
		}
    	
    	return null;
    }
    
    /**
     * Writes "notfound_" plus the name as true into the private preferences file; apply writes it
     * to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
    	if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
    	}
    }
    
    /**
     * Reads the same flag; false when the name is empty or was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
    	if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
    	}
    	
    	return false;
    }
    
    /**
     * Registers the map under the name and passes only the name in the intent. A save of the same
     * name already running is not repeated; a different name replaces savingFilename, so the
     * earlier save's result then fails the name check and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
    	if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFilename))) {
        	Intent intent = new Intent(this, AudioCacheSaver.class);
	   		
        	registerCacheMap(filename, map);
        	
	   		intent.putExtra(EXTRA_FILENAME, filename);
	   		
	   		savingFilename = filename;
	   		saveRequestTime = System.currentTimeMillis();
	   		
	   		ContextCompat.startForegroundService(this, intent);
    	}
    }
    
    /**
     * loadingFilename is set before the service starts so a second request for the same name, or
     * the result check in the loader receiver, sees the load as running.
     */
    final void startLoading(String filename) {
    	if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename))) {
    		return;
    	}
    	
        Intent intent = new Intent(this, AudioCacheLoader.class);
	    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        
	    loadingFilename = filename;
	    
	    startService(intent);
	    
	    if (filename.equals(queuedFilename)) {
	    	queuedFilename = "";
	    }
    }
    
    /**
     * Adopts the map just loaded for another file as the current one after copying the current
     * items into it, registers it under the current name, then deletes the other file from app
     * storage, flags its name as not found and drops its registry entry. Example: current "main"
     * merging "old" leaves "main" holding both sets of items and makes later mergeAndDelete("old")
     * calls do nothing. Returns false for an empty or current name, or when no map is registered
     * for it.
     */
    private boolean mergeCached(String filename) {
    	if ((filename != null) && (filename.length() > 0) && 
    			(!filename.equals(currentFilename))) {
	    	AudioCacheMap map = getCacheMap(filename);
	    	
	    	if (map != null) {
		    		map.deleteListener = deleteListener;
		    		map.statusListener = cacheListener;
		    		
			    	if ((map != cacheMap) && (cacheMap != null)) {
			    		map.addItems(cacheMap);
			    	}
			    	
					// The merged map now holds the current items too, so it replaces cacheMap
					// rather than the other way round.
					cacheMap = map;
					
					registerCacheMap(currentFilename, cacheMap);
		    	
		    	// Delete the file in the background
				File file = getFileStreamPath(filename);
				
				String path = file.getAbsolutePath();
				
				if (file.exists()) {
					FileDeleteTask.Listener listener = new FileDeleteTask.Listener() {
						@Override
						public final void onComplete(boolean deleted) {
						}
					};
					
					FileDeleteTask task = new FileDeleteTask(listener);
					task.execute(path);
				}

    			markNotFound(this, filename);
		    	
		    	if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
					cacheMaps.remove(filename);
		    	}
		    	
		    	return true;
	    	}
    	}
    	
    	return false;
    }
    
    /**
     * Writes the current map under the current name; with no file selected startSaver does
     * nothing.
     */
    private void saveIfChanged() {
    	if (isChangedSinceSave()) {
	    	startSaver(currentFilename, cacheMap);
    	}
    }
    
    /**
     * Both are wall-clock millis. lastChangeTime moves on every status change, while lastSaveTime
     * moves only when the saver reports SAVED, to the time that save was requested, so a change
     * made while it ran is still unsaved.
     */
    private boolean isChangedSinceSave() {
    	// Both start at zero, so nothing counts as changed until a status change or a load stamps
    	// lastChangeTime.
    	return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Saves the current map under the given name, which may differ from currentFilename when
     * SAVE_CACHE carries one; startSaver also registers the current map under that name.
     */
    private void saveCache(String filename) {
    	startSaver(filename, cacheMap);
    }
    
    /**
     * Each broadcast helper below builds a DEFAULT-category local broadcast, matching the category
     * the app's receivers filter on.
     */
    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_CANCELLED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastDownloading(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_DOWNLOADING);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, fromUri);
    	intent.putExtra(EXTRA_TO_PATH, toPath);
    	broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_DOWNLOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, fromUri);
    	intent.putExtra(EXTRA_TO_PATH, toPath);
    	broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_DELETED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, fromUri);
    	intent.putExtra(EXTRA_TO_PATH, toPath);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The item id travels under EXTRA_FILE and the status as the enum constant's name.
     */
    private void broadcastStatusChange(String id, String status) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_STATUS_CHANGE);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status);
    	intent.putExtra(EXTRA_FILE, id);
    	broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    	intent.putExtra(EXTRA_FILE, fromUri);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String file) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILE, file);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Generic error with an empty EXTRA_FILE, used when no item or message applies.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILE, "");
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, fromUri);
    	intent.putExtra(EXTRA_TO_PATH, toPath);
    	broadcastManager.sendBroadcast(intent);
    }
   
    /**
     * Built once and reused; download and the progress handler change its text and progress before
     * each build, so the values last set carry into later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
	        	.setContentTitle(getString(R.string.status_downloading))
	        	.setCategory("service")
	        	.setSmallIcon(android.R.drawable.stat_sys_download)
	        	.setTicker("")
	        	.setOnlyAlertOnce(true)
	        	.setOngoing(true)
	        	.setShowWhen(false);
    	}
    	
    	return notificationBuilder;
    }
     
	/**
	 * False when nothing is pending or the URI is null.
	 */
	final boolean isPending(String fromUri) {
		return (pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri));
	}
		
	/**
	 * The set is created lazily on first use.
	 */
	private void addPendingUrl(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		
		pendingUrls.add(fromUri);
	}
    
    /**
     * The set is dropped when it empties, so isPending and addPendingUrl start from null again.
     */
    private void removePendingUrl(String fromUri) {
    	if (pendingUrls != null) {
    		pendingUrls.remove(fromUri);
    		
    		if (pendingUrls.isEmpty()) {
    			pendingUrls = null;
    		}
    	}
    }
    
    /**
     * Example: two downloads raise the count to 2; the first result lowers it to 1 and the
     * notification stays; the second reaches 0, saves if changed and leaves the foreground state,
     * removing the notification. The clamp keeps extra releases from driving the count negative.
     */
    private void onForegroundDone() {
    	foregroundCount--;
		
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			
			saveIfChanged();
            
       		stopForeground(true);
       	}
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
  		// Returning true makes Android call onRebind, not onBind, when clients bind again later.
  		return true;
    }
}
