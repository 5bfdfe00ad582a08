package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * {@link AudioCacheService#registerCacheMap} before it broadcasts LOADED; or it broadcasts
 * FILE_NOT_FOUND or ERROR. Each echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
        String outcome = "LOADED";
        try
        {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        }
        catch (FileNotFoundException e)
        {
            outcome = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast." + outcome).putExtras(intent));
    }
}
