package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files and broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService,
 * it enters the foreground in onStartCommand.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "com.brameto.lagudygtaoffline.extra.";
	/**
	 * Not AudioCacheService's id: removing this notification must leave the download one.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null)
		{
			result = "SAVED";
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				map.writeTo(out);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brameto.lagudygtaoffline.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FILENAME", filename));
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
