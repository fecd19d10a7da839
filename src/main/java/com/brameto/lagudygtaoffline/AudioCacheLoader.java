package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA = "com.brameto.lagudygtaoffline.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try (InputStream in = openFileInput(filename))
		{
			AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCapacity()));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brameto.lagudygtaoffline.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FILENAME", filename)
			.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}
