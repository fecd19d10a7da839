package com.brameto.lagudygtaoffline;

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

public class AudioCacheService extends Service implements CacheEventListener
{
	private final static int DEFAULT_CAPACITY = 1024;

	/**
	 * Empty means no cache file has been selected yet.
	 */
	private String currentFilename = "";
	/**
	 * A cache file to load once the running save ends; cleared when its loader starts.
	 */
	private String pendingFilename = "";
	/**
	 * The file whose save or load is in flight, empty when none. Results for other names are
	 * ignored, and the same file is not started twice.
	 */
	private String savingFilename;
	private String loadingFilename;
	private long lastSaveTime;
	/**
	 * When the save in flight started: what changes after it is not known to be in that save.
	 */
	private long saveStartTime;
	/**
	 * A change is unsaved while lastChangeTime > lastSaveTime. Both are epoch milliseconds and
	 * start at 0.
	 */
	private long lastChangeTime;
	/**
	 * Null whenever empty, which removePendingDownload restores, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	private StatusListener externalListener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForegroundNotification calls not yet balanced by decrementActiveDownloads.
	 */
	private int activeDownloads;

	/**
	 * Static and shared by every instance, keyed by cache file name. Created on first
	 * registration, it outlives a single service instance.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created at construction; onCreate replaces it only if it is null or EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, this.deleteListener);

	/**
	 * Each status change marks the cache as changed, which is what saveIfChanged and
	 * ONLY_IF_CHANGED saves test, then broadcasts the status name.
	 */
	private StatusListener statusCallback = new StatusListener()
	{
		@Override
		public void onStatusChanged(String file, CacheItem.Status status)
		{
			updateLastChangeTime();
			localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.STATUS_CHANGE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.brameto.lagudygtaoffline.extra.STATUS", status.name())
				.putExtra("com.brameto.lagudygtaoffline.extra.FILE", file)
			);

			if (externalListener != null)
			{
				// Propagate any changes to the external callback.
				externalListener.onStatusChanged(file, status);
			}
		}
	};

    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.initialize(this);

		// Instantiate the local broadcast manager.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setBaseDirectory(getFilesDir());

		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

 		// API 26 and newer: initialize channel for audio related tasks
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id must match the one in getNotificationBuilder; on API 26+ a
			// notification needs an existing channel to be shown.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			// Quiet channel: hidden on the lockscreen, with no badge, light or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
		}

		// Create the audio cache map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
		{
			this.cache = new AudioCacheMap(DEFAULT_CAPACITY, this.deleteListener);
		}
		this.cache.statusListener = this.statusCallback;

		// Register the file downloader receiver.
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagudygtaoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brameto.lagudygtaoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brameto.lagudygtaoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brameto.lagudygtaoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagudygtaoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		// Register the cache saver receiver.
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(this.saverReceiver, filter);
			this.savingFilename = "";
		}

		// Register the cache loader receiver.
		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFilename = "";
		}

		// Register the cache updater receiver.
		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
    }

	/**
	 * The notification id is fixed, so concurrent downloads share one foreground notification
	 * while the count tracks them.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++this.activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Once no download remains, unsaved changes are persisted and the notification is removed
	 * (true). The clamp stops unmatched calls going negative: two decrements after one start give
	 * 0, not -1.
	 */
	private void decrementActiveDownloads()
	{
		--this.activeDownloads;
		if (this.activeDownloads <= 0) // just to make sure
		{
			this.activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Built once and reused, so progress updates only change text and progress. setOnlyAlertOnce
	 * keeps repeated notify calls silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	private void updateLastChangeTime()
	{
		this.lastChangeTime = System.currentTimeMillis();
	}

	private void updateLastSaveTime()
	{
		this.lastSaveTime = this.saveStartTime;
	}

	/**
	 * Strict comparison: a change in the same millisecond as the save counts as saved.
	 */
	private boolean hasChangedSinceSave()
	{
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void addPendingDownload(String file)
	{
		if (this.pendingDownloads == null)
		{
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(file);
	}

	private void removePendingDownload(String file)
	{
		if (this.pendingDownloads != null)
		{
			this.pendingDownloads.remove(file);
			if (this.pendingDownloads.isEmpty())
			{
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * A null file is never pending.
	 */
	final boolean isPending(String file)
	{
		return this.pendingDownloads != null && file != null && this.pendingDownloads.contains(file);
	}

	private void saveCache(String filename)
	{
		startSaver(filename, this.cache);
	}

	/**
	 * Does nothing when no cache file is selected, since startSaver rejects an empty name.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSaver(this.currentFilename, this.cache);
		}
	}

	public final boolean downloadFile(String url)
	{
		return downloadWithOptions(url, false, false, null);
	}

	/**
	 * Returns true when the url is already pending, its downloaded file still exists, or a
	 * download was started. Returns false for a null or empty url, a null cache or no network. The
	 * foreground notification is started and activeDownloads raised by one before these checks;
	 * a path that starts no download lowers it again.
	 */
	public final boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent onSuccessIntent)
	{
		if (this.isPending(url))
		{
			return true;
		}

		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (this.cache != null && url != null && url.length() > 0)
		{
			// A url flagged as downloaded whose file is gone from disk falls through and is
			// downloaded again.
			if (!overwrite && this.cache.isDownloaded(url))
			{
				String path = this.cache.getFilePath(url);
				if (new File(path).exists())
				{
					this.cache.setStatus(url, CacheItem.Status.READY);
					broadcastAlreadyInCache(url, path);
					decrementActiveDownloads();
					return true;
				}
			}

			if (NetworkUtils.isAvailable())
			{
				// QUEUED lets cancelDownload act before the downloader reports DOWNLOADING.
				this.cache.setStatus(url, CacheItem.Status.QUEUED);

				// create cache directory, if it doesn't exist yet
				new File(this.cache.getCacheDirectory()).mkdirs();

				// generate filename and store it in the cache item
				String fileName = cache.generateFileName(url);
				// Stored before TO_PATH is read from the cache below.
				this.cache.setFileName(url, fileName);

				Intent fileDownloader = new Intent(this, FileDownloader.class);
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", url);
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.TO_PATH", this.cache.getFilePath(url));
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.ACCEPT_HEADER", "audio/*");
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY", autoplay);
				// Lets the receivers tell whether the result belongs to the cache that is still
				// active.
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (onSuccessIntent != null)
				{
					fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY_INTENT", onSuccessIntent);
				}
				fileDownloader.putExtra("com.brameto.lagudygtaoffline.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				fileDownloader.putStringArrayListExtra("com.brameto.lagudygtaoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(fileDownloader);

				// The DOWNLOADING broadcast adds it again, which the set absorbs.
				addPendingDownload(url);
				return true;
			}
		}

		decrementActiveDownloads();
		return false;
	}

	/**
	 * filename must not be null. If it is already active, nothing happens. If no cache file is
	 * selected yet, the active cache is merged into the chosen one. Otherwise the active one is
	 * saved first and the switch happens without a merge.
	 */
	public final void selectFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (this.cache != null)
			{
				if (filename.equals(this.currentFilename))
				{
					// nothing changes, already active
					return;
				}

				if (this.currentFilename == null || this.currentFilename.length() <= 0)
				{
					// no cache selected yet -> merge the active cache into the selected one
					switchCache(filename, true);
					return;
				}

				// persist the active cache
				persistCurrentCache();
			}

			switchCache(filename, false);
		}
	}

	/**
	 * Does nothing while the same file is loading; the loaded data is applied only if that file is
	 * still current.
	 */
	final void startLoader(String filename)
	{
		// only start if filename is not already being loaded
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
		{
			Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
			cacheLoader.putExtra("com.brameto.lagudygtaoffline.extra.FILENAME", filename);
			this.loadingFilename = filename;
			startService(cacheLoader);

			// remove pending file when equal
			if (filename.equals(this.pendingFilename))
			{
				this.pendingFilename = "";
			}
		}
	}

	/**
	 * filename must not be null. Files that are active or recorded as not found are skipped. On
	 * LOADED with MERGE_AND_DELETE, the active cache is merged and the file deleted.
	 */
	public final void mergeAndDelete(String filename)
	{
		// only do this for a file that is not active and not known to be missing
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(this.currentFilename))
		{
			Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
			cacheLoader.putExtra("com.brameto.lagudygtaoffline.extra.FILENAME", filename);
			cacheLoader.putExtra("com.brameto.lagudygtaoffline.extra.MERGE_AND_DELETE", true);
			startService(cacheLoader);
		}
	}

	/**
	 * The saver is given only the file name, so the map is registered under that name first. A
	 * save of the same name already in flight is not restarted.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// save the cache and merge into the cache map
		if (filename != null && filename.length() > 0 && cache != null)
		{
			// only start if the filename isn't already being saved
			if (!filename.equals(this.savingFilename))
			{
				Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				cacheSaver.putExtra("com.brameto.lagudygtaoffline.extra.FILENAME", filename);

				this.savingFilename = filename;
				this.saveStartTime = System.currentTimeMillis();
				// On API 26+ a service started this way must enter the foreground promptly.
				ContextCompat.startForegroundService(this, cacheSaver);
			}
		}
	}

	/**
	 * A registered map is reused, optionally merging the active one into it. Otherwise a new map
	 * is created, optionally holding the active one's records, registered and filled by an
	 * asynchronous load. currentFilename changes in both cases, so later load results are matched
	 * against the new name.
	 */
	private void switchCache(String filename, boolean merge)
	{
		// attempt to get the requested cache from the cache map
		AudioCacheMap map = getCache(filename);
		if (map == null)
		{
			AudioCacheMap active = this.cache;
			// instantiate a new cache map and register it in the cache map
			this.cache = new AudioCacheMap(DEFAULT_CAPACITY, this.deleteListener);
			this.cache.statusListener = this.statusCallback;
			if (merge && active != null)
			{
				// merge active cache; the loaded map takes it over when LOADED arrives
				this.cache.mergeFrom(active);
			}
			registerCache(filename, this.cache);

            // load the cache asynchronously from internal storage
            startLoader(filename);
		}
		else
		{
			// reuse the cache
			map.deleteListener = this.deleteListener;
			map.statusListener = this.statusCallback;
			// The identity check avoids merging a map into itself.
			if (merge && this.cache != null && map != this.cache)
			{
				// merge active cache
				map.mergeFrom(this.cache);
			}
			this.cache = map;
		}

		// Store the filename of the new cache state.
		this.currentFilename = filename;
	}

	private void persistCurrentCache()
	{
		// register the active cache and save it
		registerCache(this.currentFilename, this.cache);
		saveCache(this.currentFilename);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the counter is lowered when the CANCELLED
	 * broadcast arrives.
	 */
	public final void cancelDownload(String url)
	{
		if (this.cache != null && url != null && url.length() > 0)
		{
			CacheItem.Status status = this.cache.getStatus(url);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				// ask the file downloader to cancel the requested download
				Intent fileDownloaderCancel = new Intent("com.brameto.lagudygtaoffline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class)
					.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", url)
					.putExtra("com.brameto.lagudygtaoffline.extra.TIMESTAMP", System.currentTimeMillis())
					.putExtra("com.brameto.lagudygtaoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				startService(fileDownloaderCancel);
			}
		}
	}

	// Returns true if the url was downloaded and its file is being removed, otherwise false.
	// Note: a DELETED broadcast will be sent once an existing file has been deleted.
	public final boolean deleteCache(final String url)
	{
		// Deletion is local, so no network is needed. It returns true whenever the url is
		// downloaded, including when the path is empty.
		if (this.cache != null && url != null && url.length() > 0 && this.cache.isDownloaded(url))
		{
			final String path = this.cache.getFilePath(url);
			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					// Asynchronous: on success the flag is cleared and the item reset to READY
					// before DELETED is sent.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleteComplete(boolean success) {
							if (success) {
								cache.setFlag(url, false);
								cache.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// The file is already missing, so the item is reset without a DELETED
					// broadcast.
					this.cache.setFlag(url, false);
					this.cache.setStatus(url, CacheItem.Status.READY);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * An empty or null key is ignored. A null cache removes the entry, since ConcurrentHashMap
	 * does not accept null values.
	 */
	public static void registerCache(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0)
		{
			// Instantiate the cache registry if not present yet.
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}

			// Register the cache.
			if (cacheRegistry != null)
			{
				if (cache != null)
				{
					cacheRegistry.put(key, cache);
				}
				else
				{
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns false when the file is empty, is the active one, or has no registered map. Otherwise
	 * the active cache is merged into the loaded map, which becomes active under currentFilename.
	 * The old cache file is then deleted, marked not found so mergeAndDelete skips it later, and
	 * dropped from the registry.
	 */
	private boolean mergeAndDeleteComplete(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename))
		{
			// check cache map first
			AudioCacheMap map = getCache(filename);
			if (map != null)
			{
				map.deleteListener = this.deleteListener;
				map.statusListener = this.statusCallback;
				if (map != this.cache && this.cache != null)
				{
					// merge active cache
					map.mergeFrom(this.cache);
				}
				this.cache = map;
				registerCache(this.currentFilename, this.cache);

				// delete the cache file
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists())
				{
					new FileDeleter(new CacheDeleteCallback(this, path)).execute(path);
				}
				// Marked even when the file had already gone, so no further merge of it is
				// attempted.
				markNotFound(this, filename);

				// remove cache registry entry
				if (filename != null && filename.length() > 0 && cacheRegistry != null)
				{
					cacheRegistry.remove(filename);
				}

				return true;
			}
		}

		return false;
	}

	public static AudioCacheMap getCache(String key)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheRegistry != null)
			{
				// Retrieve the cache from the registry, if it's there.
				return cacheRegistry.get(key);
			}
		}
		return null;
	}

	final void broadcastError()
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.FILE", "")
		);
	}

	final void broadcastErrorMessage(String file, String errorMessage)
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.ERROR_MESSAGE", errorMessage)
			.putExtra("com.brameto.lagudygtaoffline.extra.FILE", file)
		);
	}

	final void broadcastDownloaded(String url, String filename)
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.DOWNLOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", url)
			.putExtra("com.brameto.lagudygtaoffline.extra.TO_PATH", filename)
		);
	}

	private void broadcastAlreadyInCache(String url, String filename)
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.ALREADY_IN_CACHE")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", url)
			.putExtra("com.brameto.lagudygtaoffline.extra.TO_PATH", filename)
		);
	}

	final void broadcastDeleted(String url, String filename)
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.DELETED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", url)
			.putExtra("com.brameto.lagudygtaoffline.extra.TO_PATH", filename)
		);
	}

	final void broadcastCancelled(String filename)
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.CANCELLED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.FILENAME", filename)
		);
	}

	final void broadcastLoaded(String filename)
	{
		this.localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.brameto.lagudygtaoffline.extra.FILENAME", filename)
		);
	}

	/**
	 * The START action only keeps the service running; unknown actions are ignored.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// An audio cache service can be started to submit a request to download a specific file
		// or just to keep the audio cache driver running.

		String action = intent.getAction();
		if (!action.equals("com.brameto.lagudygtaoffline.AudioCache.action.START"))
		{
			if (action.equals("com.brameto.lagudygtaoffline.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");

				// default to active cache, if filename is not provided
				if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
				{
					filename = this.currentFilename;
				}

				boolean onlyIfChanged = intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.ONLY_IF_CHANGED", false);
				if (!onlyIfChanged || hasChangedSinceSave())
				{
					saveCache(filename);
				}
			}
			else if (action.equals("com.brameto.lagudygtaoffline.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");

				// default to active cache, if filename is not provided
				if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
				{
					filename = this.currentFilename;
				}

				startLoader(filename);
			}
			else if (action.equals("com.brameto.lagudygtaoffline.AudioCache.action.SET_ITEM"))
			{
				// nothing to do
			}
			else if (action.equals("com.brameto.lagudygtaoffline.AudioCache.action.DOWNLOAD"))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY", false);
				PendingIntent onPerformIntent = intent.getParcelableExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY_INTENT");

				downloadWithOptions(url, overwrite, autoplay, onPerformIntent);
			}
			else if (action.equals("com.brameto.lagudygtaoffline.AudioCache.action.DELETE"))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				deleteCache(url);
			}
		}

		// The service is not restarted after being killed.
		return START_NOT_STICKY;
	}

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes later binds call onRebind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before saveIfChanged, so the SAVED result of this last save is no
     * longer received and the save time stays unchanged.
     */
    @Override
    public void onDestroy()
    {
		if (this.downloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// in case we've made some changes that haven't been saved yet, do it now
		saveIfChanged();

		// Maps stay in the static registry after the service is gone, so the listeners are
		// detached to stop them calling into this destroyed instance.
		if (this.cache != null)
		{
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	// Sets the size of the given audio cache url.
	public final void setItemSize(String url, int size)
	{
		if (this.cache != null)
		{
			this.cache.setSize(url, size);
		}
	}

	// Sets the status of the given audio cache url.
	public final void setItemStatus(String url, CacheItem.Status status)
	{
		if (this.cache != null)
		{
			this.cache.setStatus(url, status);
		}
	}

	// Sets the status and size of the given audio cache url.
	public final void setItemSizeAndStatus(String url, int size, CacheItem.Status status)
	{
		if (this.cache != null)
		{
			this.cache.setSizeAndStatus(url, size, status);
		}
	}

	// Sets the flag of the given audio cache url.
	public final void setItemFlag(String url, boolean flag)
	{
		if (this.cache != null)
		{
			this.cache.setFlag(url, flag);
		}
	}

	// Returns the directory of the file cache.
	public final String getCacheDirectory()
	{
		if (this.cache != null)
		{
			return this.cache.getCacheDirectory();
		}
		else
		{
			return "";
		}
	}

	// Returns the cache item of the url.
	@Override
	public final CacheItem getCacheItem(String url)
	{
		if (this.cache != null)
		{
			return this.cache.getItem(url);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	// Returns whether the url was cached or not.
	@Override
	public final boolean isCacheContained(String url)
	{
		if (this.cache != null)
		{
			return this.cache.isCacheContained(url);
		}
		else
		{
			return false;
		}
	}

	// Returns whether the url was downloaded or not.
	@Override
	public final boolean isDownloaded(String url)
	{
		if (this.cache != null)
		{
			return this.cache.isDownloaded(url);
		}
		else
		{
			return false;
		}
	}

	// Returns the file path of the url.
	@Override
	public final String getFilePath(String url)
	{
		if (this.cache != null)
		{
			return this.cache.getFilePath(url);
		}
		else
		{
			return "";
		}
	}

	// Returns the cached file name of the url.
	@Override
	public final String getCacheFileName(String url)
	{
		if (this.cache != null)
		{
			return this.cache.getCacheFileName(url);
		}
		else
		{
			return "";
		}
	}

	static int getDefaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}

	/**
	 * Persists a per-file flag under "notfound_" plus the name. apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
			{
				return preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * All three values must be non-empty. The received extras, including AUTOPLAY and
	 * AUTOPLAY_INTENT, are copied first, and the three explicit extras after them take precedence.
	 */
	private void startUpdater(String cacheFile, String file, String path, Intent receivedBroadcast)
	{
		if (cacheFile != null && !cacheFile.isEmpty() && file != null && !file.isEmpty() && path != null && !path.isEmpty())
		{
			// start updater service
			Intent updaterIntent = new Intent("com.brameto.lagudygtaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
			if (receivedBroadcast != null)
			{
				updaterIntent.putExtras(receivedBroadcast.getExtras());
			}
			updaterIntent.putExtra("com.brameto.lagudygtaoffline.extra.AUDIO_CACHE_FILENAME", cacheFile);
			updaterIntent.putExtra("com.brameto.lagudygtaoffline.extra.KEY", file);
			updaterIntent.putExtra("com.brameto.lagudygtaoffline.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * For example, "/a/b/song.mp3" gives "song.mp3". A backslash is used only when no '/' is
	 * present, a trailing separator gives "", and null gives "".
	 */
	static String getFileName(String path)
	{
		if (path == null)
		{
			return "";
		}

		int lastSlash = path.lastIndexOf('/');
		if (lastSlash < 0)
		{
			lastSlash = path.lastIndexOf('\\');
		}
		if (lastSlash >= 0)
		{
			return path.substring(lastSlash + 1);
		}
		else
		{
			return path;
		}
	}

	/**
	 * isCacheActive compares the cache file recorded when the download started with the one active
	 * now. Results for another cache file are applied to the active map only if it holds the url.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.AUDIO_CACHE_FILENAME");
			boolean isCacheActive = (cacheFile != null && cacheFile.equals(currentFilename));

			if ("com.brameto.lagudygtaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCacheActive || cache.isCacheContained(url)))
				{
					String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.TO_PATH");
					// notify and publish event that the download is underway
					cache.setStatus(url, CacheItem.Status.DOWNLOADING);

					addPendingDownload(url);

					Intent downloadingIntent = new Intent()
						.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.DOWNLOADING")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.brameto.lagudygtaoffline.extra.FROM_URI", url)
						.putExtra("com.brameto.lagudygtaoffline.extra.TO_PATH", filename);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.brameto.lagudygtaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (isCacheActive || cache.isCacheContained(url))
					{
						String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.TO_PATH");

						cache.setFlag(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);

						// run pending intent, if it exists
						if (intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY", false))
						{
							PendingIntent onDownloadIntent = intent.getParcelableExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY_INTENT");
							if (onDownloadIntent != null)
							{
								try
								{
									onDownloadIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Read before removePendingDownload, which would make isPending(url)
						// false.
						boolean isPending = isCacheActive || isPending(url);
						removePendingDownload(url);
						broadcastDownloaded(url, filename);

						if (isPending)
						{
							decrementActiveDownloads();
						}
					}

					// The cache file named in the broadcast is not active, so its entry is written
					// by the updater service. This can happen even when the url was also updated
					// in the active map above.
					if (!isCacheActive)
					{
						String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.TO_PATH");
						// cache file is not active -> update that audio cache through the updater service
						startUpdater(cacheFile, url, filename, intent);
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCacheActive || cache.isCacheContained(url)))
				{
					long progressBytes = intent.getLongExtra("com.brameto.lagudygtaoffline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.brameto.lagudygtaoffline.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.TO_PATH");

					String filename = "";
					if (path != null)
					{
						filename = getFileName(path);
					}

					Notification foregroundNotification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, foregroundNotification);
				}
			}
			else if ("com.brameto.lagudygtaoffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCacheActive || cache.isCacheContained(url)))
				{
					// notify and publish event that the download has been cancelled
					cache.setStatus(url, CacheItem.Status.CANCELLED);

					// With an active cache the counter is lowered even if the url was missing from
					// the pending set.
					boolean isPending = isCacheActive || isPending(url);
					if (isPending)
					{
						removePendingDownload(url);
						decrementActiveDownloads();
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCacheActive || cache.isCacheContained(url)))
				{
					// notify and publish event that there was an error downloading the file
					cache.setStatus(url, CacheItem.Status.ERROR);

					String errorMessage =  intent.getStringExtra("com.brameto.lagudygtaoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// publish error message to external players
						Intent errorIntent = new Intent()
							.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.ERROR")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.brameto.lagudygtaoffline.extra.ERROR_MESSAGE", errorMessage)
							.putExtra("com.brameto.lagudygtaoffline.extra.FILE", url);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						// publish error without message to external players
						broadcastError();
					}

					boolean isPending = isCacheActive || isPending(url);
					if (isPending)
					{
						removePendingDownload(url);
						decrementActiveDownloads();
					}
				}
			}
		}
	}

	/**
	 * Results are only taken for savingFilename. Each outcome clears it and starts any pending
	 * load, so a load queued behind a save waits until the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a successful save moves the save time, to when it started, so changes
					// made while it ran stay unsaved; a cancelled or failed save leaves the
					// changes marked as unsaved.
					updateLastSaveTime();

					// file was saved successfully -> forward broadcast
					Intent savedIntent = new Intent()
						.setAction("com.brameto.lagudygtaoffline.AudioCache.broadcast.SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.brameto.lagudygtaoffline.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";

					// start loader immediately if a file is pending
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// file saving has been cancelled -> forward broadcast
					broadcastCancelled(filename);
					savingFilename = "";

					// start loader immediately if a file is pending
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// send generic error broadcast
					broadcastError();
					savingFilename = "";

					// start loader immediately if a file is pending
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Results are keyed by url (KEY). The counter is lowered only while the url is still pending,
	 * so a download already counted down in the downloader receiver is not counted twice.
	 * DOWNLOADED may still be broadcast a second time.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// file was saved successfully -> forward broadcast
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.KEY");
				if (url != null && url.length() > 0)
				{
					String path = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.PATH");

					// run pending intent, if it exists
					if (intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY", false))
					{
						PendingIntent onDownloadIntent = intent.getParcelableExtra("com.brameto.lagudygtaoffline.extra.AUTOPLAY_INTENT");
						if (onDownloadIntent != null)
						{
							try
							{
								onDownloadIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					if (isPending(url))
					{
						removePendingDownload(url);
						broadcastDownloaded(url, path);
						decrementActiveDownloads();
					}
					else
					{
						broadcastDownloaded(url, path);
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// file updater has been cancelled -> only remove pending download, if any
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.KEY");
				if (url != null && url.length() > 0 && isPending(url))
				{
					removePendingDownload(url);
					decrementActiveDownloads();
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// refers to one of our downloads -> only remove pending download
				String url = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.KEY");
				if (url != null && url.length() > 0 && isPending(url))
				{
					removePendingDownload(url);
					decrementActiveDownloads();
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// cache map was loaded successfully
					boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.MERGE_AND_DELETE", false);
					// Merge loads are not tracked in loadingFilename, as mergeAndDelete never sets
					// it.
					if (mergeAndDelete)
					{
						if (mergeAndDeleteComplete(filename))
						{
							updateLastChangeTime();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Results for a file that is no longer current are not applied.
						if (filename.equals(currentFilename))
						{
							switchCache(filename, true);
							if (filename.equals(pendingFilename))
							{
								pendingFilename = "";
							}
							updateLastChangeTime();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// notify cancellation of the load operation
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.MERGE_AND_DELETE", false);
				// Merge loads are not tied to loadingFilename, so only the not-found mark is
				// recorded.
				if (mergeAndDelete)
				{
					// record that we shouldn't check this file again
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					// notify that the cache file could not be found
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagudygtaoffline.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete)
				{
					String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.extra.FILENAME");
					if (filename != null && filename.equals(loadingFilename))
					{
						// send generic error broadcast
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}
