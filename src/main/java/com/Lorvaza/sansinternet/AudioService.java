package com.Lorvaza.sansinternet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
