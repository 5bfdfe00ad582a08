package com.Lorvaza.sansinternet;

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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. An error status or an answer of an
 * UNACCEPTABLE_MIME_TYPES type is an ERROR, and a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.Lorvaza.sansinternet.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.Lorvaza.sansinternet.extra.";
    private static final String BROADCAST = "com.Lorvaza.sansinternet.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Uris whose download is to stop; CANCEL adds one at once, while a download may be running. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A CANCEL is queued too, so the service stops only once its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Whatever it was meant for has ended by now.
            cancelled.remove(uri);
            return;
        }
        if (cancelled.remove(uri))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() >= 300)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            long total = connection.getContentLength();
            long done = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    if (cancelled.remove(uri))
                    {
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (SystemClock.elapsedRealtime() >= nextProgress)
                    {
                        nextProgress = SystemClock.elapsedRealtime() + PROGRESS_INTERVAL_MILLIS;
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            file.delete();
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Broadcasts the outcome with every extra of the request, AUDIO_CACHE_FILENAME among them. */
    private void broadcast(Intent request, String outcome)
    {
        Intent intent = new Intent(BROADCAST + outcome);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
