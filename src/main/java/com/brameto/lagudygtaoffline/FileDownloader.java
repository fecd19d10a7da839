package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, through a temporary
 * file renamed at the end. A CANCEL request is marked in onStartCommand on the main thread, so it
 * reaches the running or a queued download of its url; it is then queued like any request and
 * clears its mark when its turn comes, when every download queued before it has run, so a later
 * download of the same url is not affected. Every broadcast echoes AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.brameto.lagudygtaoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.brameto.lagudygtaoffline.FileDownloader.broadcast.";
	private static final String EXTRA = "com.brameto.lagudygtaoffline.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String url = request.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(request.getAction()))
		{
			this.cancelled.remove(url);
			return;
		}
		if (this.cancelled.remove(url))
		{
			send(result(request, "CANCELLED"));
			return;
		}

		String path = request.getStringExtra(EXTRA + "TO_PATH");
		send(result(request, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", path));
		File temp = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("unacceptable mime type");
			}

			long total = Math.max(0, connection.getContentLength());
			long done = 0;
			long nextProgress = 0;
			boolean stopped = false;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				for (int n; !stopped && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					done += n;
					long now = SystemClock.elapsedRealtime();
					if (now >= nextProgress)
					{
						nextProgress = now + PROGRESS_INTERVAL_MILLIS;
						send(result(request, "PROGRESS")
							.putExtra(EXTRA + "TO_PATH", path)
							.putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
					stopped = this.cancelled.remove(url);
				}
			}

			if (stopped)
			{
				temp.delete();
				send(result(request, "CANCELLED"));
			}
			else if (temp.renameTo(new File(path)))
			{
				// All extras of the request go on, AUTOPLAY and AUTOPLAY_INTENT among them.
				send(new Intent(BROADCAST + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
			}
			else
			{
				throw new IOException("unable to rename " + temp + " to " + path);
			}
		}
		catch (IOException e)
		{
			temp.delete();
			send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static Intent result(Intent request, String name)
	{
		return new Intent(BROADCAST + name)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
			.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
