package com.brameto.lagudygtaoffline;

/**
 * What a client asks the audio cache about a url.
 */
public interface CacheEventListener
{
	CacheItem getCacheItem(String url);

	boolean isCacheContained(String url);

	boolean isDownloaded(String url);

	String getFilePath(String url);

	String getCacheFileName(String url);
}
