package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, then
 * broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.Lorvaza.sansinternet.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** It is started with startForegroundService, so every start puts it in the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        showSavingNotification(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Puts a service that saves a cache file in the foreground, as startForegroundService asks. */
    static void showSavingNotification(Service service, int notificationId)
    {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(service.getString(R.string.status_saving_cache))
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String outcome = "SAVED";
        try
        {
            if (map == null)
                outcome = "CANCELLED";
            else
                map.write(getFileStreamPath(filename));
        }
        catch (IOException e)
        {
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast." + outcome).putExtra(EXTRA_FILENAME, filename));
    }
}
