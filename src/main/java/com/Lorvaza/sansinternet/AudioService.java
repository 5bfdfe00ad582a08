package com.Lorvaza.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with setPlaylist, on the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions. Each change goes out as a local broadcast once the getters show it. While a
 * track plays the service runs in the foreground; its notification opens the list's owner screen.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.Lorvaza.sansinternet.audio.action.";
    private static final String EXTRA = "com.Lorvaza.sansinternet.extra.";
    private static final String BROADCAST = "com.Lorvaza.sansinternet.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** How often a track that failed is tried again before the service gives up. */
    private static final int MAX_RETRIES = 1;

    /** The running service, for the managers' hooks. */
    private static volatile AudioService instance;

    /** The failed attempts at the chosen track; a new track starts from 0. */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /** A list was handed over since the track started: its index may not be on that track yet. */
    private boolean playlistUpdated;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The list the loaded track came from: its folder holds the bundled file, its id names the owner. */
    private Playlist trackList;
    private boolean streaming;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;
    /** The id of the list a PLAY waits for, and the track it asked for. */
    private volatile String waitingPlaylistId;
    private int waitingTrackIndex;

    /**
     * Called by a playlist manager on its worker thread with a list it has loaded: plays the
     * track a PLAY waits for when it is that list.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = instance;
        if (service != null && playlist.id != null && playlist.id.equals(service.waitingPlaylistId))
            service.handler.post(() -> service.playLoaded(playlist));
    }

    /** Called by a playlist manager on its worker thread with the list it expanded: as a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (playlist != null && getNextAction().equals(action))
        {
            placeTrack();
            playIndex(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        else if (playlist != null && getPreviousAction().equals(action))
        {
            placeTrack();
            playIndex(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Keeps the reference: the screen and the service share the list. */
    public void setPlaylist(Playlist playlist)
    {
        if (playlist != this.playlist)
            playlistUpdated = true;
        this.playlist = playlist;
    }

    /** False when the caller has put the list's current index where it wants it. */
    public void setPlaylistUpdated(boolean updated)
    {
        playlistUpdated = updated;
    }

    /** The loaded track, or null. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** In ms; -1 when unknown. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** A prepared track, playing or paused. */
    public boolean hasTrack()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track comes from the network, not from a bundled or cached file. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    public Playlist.PlaylistRepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlaylistShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the service's list, or, when PLAYLIST_ID names another list, sends
     * PLAYLIST_LOAD_INTENT and plays the track once that list is loaded.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (id == null || (playlist != null && id.equals(playlist.id)))
        {
            play(index);
            return;
        }
        releasePlayer();
        currentItem = null;
        waitingTrackIndex = index;
        waitingPlaylistId = id;
        setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
        setState(PlaybackState.Preparing);
        try
        {
            ((PendingIntent)intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        }
        catch (PendingIntent.CanceledException e)
        {
            fail(nowPlayingText);
        }
    }

    private void playLoaded(Playlist loaded)
    {
        if (loaded.id.equals(waitingPlaylistId))
        {
            setPlaylist(loaded);
            play(waitingTrackIndex);
        }
    }

    /** Plays the list's track at index, -1 meaning the current one or the first; a paused track resumes. */
    private void play(int index)
    {
        waitingPlaylistId = null;
        playlistUpdated = false;
        if (playlist == null)
            return;
        if (index == -1)
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.advance(Playlist.AdvanceReason.MANUAL);
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem))
        {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        }
        else
            playIndex(index);
    }

    /** Starts the list's track at index; -1 (the list did not move) does nothing. */
    private void playIndex(int index)
    {
        if (playlist.isValidIndex(index))
        {
            playlist.setCurrentIndex(index);
            trackList = playlist;
            retryCount = 0;
            startTrack(playlist.getItem(index));
        }
    }

    /** Puts the list's current index on the loaded track when the list was handed over since it started. */
    private void placeTrack()
    {
        int index = playlistUpdated && currentItem != null ? playlist.indexOf(currentItem) : -1;
        if (index != -1)
            playlist.setCurrentIndex(index);
        playlistUpdated = false;
    }

    private void startTrack(AudioItem item)
    {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = trackList.folder;
                AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            }
            else
            {
                String path = cachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
    }

    /** The offline cache's copy of a remote file, or null when it holds none. */
    private String cachedPath(String uri)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists() ? cache.getPath(uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on as the list's repeat and shuffle modes say, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        int next = -1;
        if (playlist != null)
        {
            placeTrack();
            next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        if (next == -1)
            stop();
        else
            playIndex(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (retryCount < MAX_RETRIES)
        {
            retryCount++;
            startTrack(currentItem);
        }
        else
            fail(currentItem.title);
        return true;
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        waitingPlaylistId = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail(String title)
    {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playback_error, title)));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void setState(PlaybackState state)
    {
        this.state = state;
        if (playlist != null)
            playlist.playbackState = state;
        if (state == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
            .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    /** Shows the track's title; a tap opens the owner screen of its list. */
    private Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().setClassName(this, trackList.id).putExtra("fromNotification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
