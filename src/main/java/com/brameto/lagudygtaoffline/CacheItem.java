package com.brameto.lagudygtaoffline;

/**
 * The record the audio cache keeps for one url: whether its file is downloaded (available), the
 * file's name in the cache directory, its status and a size.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean available;
	public String fileName = "";
	public Status status = Status.NONE;
	public int size;

	/**
	 * A blank record (not available, no file, NONE) for a url the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
