package com.brameto.lagudygtaoffline;

/**
 * Told by AudioCacheMap each time the status of a url's record changes.
 */
public interface StatusListener
{
	void onStatusChanged(String file, CacheItem.Status status);
}
