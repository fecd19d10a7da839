package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the active one: its registered map if there is one, else the map read from the file, else a
 * new map. The map is then written to the file, and SAVED or ERROR is broadcast with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, it enters
 * the foreground in onStartCommand.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.brameto.lagudygtaoffline.extra.";
	/**
	 * Neither AudioCacheService's id nor AudioCacheSaver's: removing this notification leaves theirs.
	 */
	private static final int NOTIFICATION_ID = 0x0bda7e;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.brameto.lagudygtaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String cacheFile = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(cacheFile);
			if (map == null)
			{
				map = read(cacheFile);
			}
			map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput(cacheFile, MODE_PRIVATE))
			{
				map.writeTo(out);
			}
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brameto.lagudygtaoffline.AudioCacheUpdater.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent));
	}

	private AudioCacheMap read(String cacheFile) throws IOException
	{
		try (InputStream in = openFileInput(cacheFile))
		{
			return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCapacity());
		}
		catch (FileNotFoundException e)
		{
			return new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		}
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
