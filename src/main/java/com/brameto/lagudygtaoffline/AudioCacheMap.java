package com.brameto.lagudygtaoffline;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records (CacheItem), keyed by url, in the order they were added. Downloaded
 * files live in one directory, getCacheDirectory(). Past the capacity the oldest record that is
 * not queued or downloading is dropped and its file deleted. The methods are synchronized: the
 * sync task, the saver and the updater use a map from worker threads.
 */
public class AudioCacheMap
{
	public interface FileDeleteListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * Sentinel for "no map"; compared by identity.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The app's files directory, set by AudioCacheService.onCreate; the cache directory is below it.
	 */
	private static File baseDirectory;

	public StatusListener statusListener;
	public FileDeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	static void setBaseDirectory(File directory)
	{
		baseDirectory = directory;
	}

	public String getCacheDirectory()
	{
		return new File(baseDirectory, "audio_cache").getPath();
	}

	/**
	 * The same url always gives the same name: a hash of the url plus the extension of its path.
	 */
	public String generateFileName(String url)
	{
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		String extension = dot > 0 ? segment.substring(dot) : "";
		try
		{
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8)))
			{
				name.append(String.format("%02x", b));
			}
			return name.append(extension).toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public synchronized boolean isCacheContained(String url)
	{
		return this.items.containsKey(url);
	}

	public synchronized boolean isDownloaded(String url)
	{
		CacheItem item = this.items.get(url);
		return item != null && item.available;
	}

	/**
	 * The downloaded file's path, "" when the url has no file name.
	 */
	public synchronized String getFilePath(String url)
	{
		String fileName = getCacheFileName(url);
		return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
	}

	public synchronized String getCacheFileName(String url)
	{
		CacheItem item = this.items.get(url);
		return item != null ? item.fileName : "";
	}

	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = this.items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String url)
	{
		return getItem(url).status;
	}

	public synchronized void setFileName(String url, String fileName)
	{
		obtain(url).fileName = fileName;
	}

	public synchronized void setFlag(String url, boolean flag)
	{
		obtain(url).available = flag;
	}

	public synchronized void setSize(String url, int size)
	{
		obtain(url).size = size;
	}

	/**
	 * Creates the record when absent; the status listener hears of a status that changes.
	 */
	public synchronized void setStatus(String url, CacheItem.Status status)
	{
		CacheItem item = obtain(url);
		if (item.status != status)
		{
			item.status = status;
			if (this.statusListener != null)
			{
				this.statusListener.onStatusChanged(url, status);
			}
		}
	}

	public synchronized void setSizeAndStatus(String url, int size, CacheItem.Status status)
	{
		setSize(url, size);
		setStatus(url, status);
	}

	/**
	 * Adds copies of the other map's records whose urls this map does not hold.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		synchronized (other)
		{
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				if (!this.items.containsKey(entry.getKey()))
				{
					CacheItem item = new CacheItem();
					item.available = entry.getValue().available;
					item.fileName = entry.getValue().fileName;
					item.status = entry.getValue().status;
					item.size = entry.getValue().size;
					this.items.put(entry.getKey(), item);
				}
			}
			evict(null);
		}
	}

	private CacheItem obtain(String url)
	{
		CacheItem item = this.items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(url, item);
			evict(url);
		}
		return item;
	}

	/**
	 * Drops the oldest records, other than keep and those queued or downloading, while the map
	 * is over its capacity, deleting their files and telling the delete listener.
	 */
	private void evict(String keep)
	{
		Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
		while (this.items.size() > this.capacity && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> entry = iterator.next();
			CacheItem.Status status = entry.getValue().status;
			if (entry.getKey().equals(keep) || status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				continue;
			}
			String path = getFilePath(entry.getKey());
			iterator.remove();
			File file = new File(path);
			if (path.length() > 0 && file.exists())
			{
				boolean deleted = file.delete();
				if (this.deleteListener != null)
				{
					this.deleteListener.onFileDeleted(entry.getKey(), path, deleted);
				}
			}
		}
	}

	/**
	 * Writes the records as a JSON array, oldest first.
	 */
	public synchronized void writeTo(OutputStream out) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
			{
				array.put(new JSONObject()
					.put("url", entry.getKey())
					.put("available", entry.getValue().available)
					.put("fileName", entry.getValue().fileName)
					.put("status", entry.getValue().status.name())
					.put("size", entry.getValue().size));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads what writeTo wrote into a new map without listeners.
	 */
	public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
		{
			bytes.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		try
		{
			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.available = object.getBoolean("available");
				item.fileName = object.getString("fileName");
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.size = object.getInt("size");
				map.items.put(object.getString("url"), item);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}
}
