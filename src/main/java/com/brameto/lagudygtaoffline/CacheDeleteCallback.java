package com.brameto.lagudygtaoffline;

/**
 * Delete callback for merged cache files; the completion result is ignored.
 */
final class CacheDeleteCallback implements FileDeleter.DeleteCallback
{
	final AudioCacheService service;
	final String path;

	CacheDeleteCallback(AudioCacheService service, String path)
	{
		this.service = service;
		this.path = path;
	}

	// Nothing to do once the merged cache file has been deleted.
	@Override
	public void onDeleteComplete(boolean success)
	{
	}
}
