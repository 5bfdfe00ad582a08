package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = uri, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in its registered map, or else in
 * the map read from the file, which is then saved. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.Lorvaza.sansinternet.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /** It is started with startForegroundService, so every start puts it in the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.showSavingNotification(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String outcome = "SAVED";
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setCached(key, true);
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        }
        catch (IOException e)
        {
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast." + outcome).putExtras(intent));
    }
}
