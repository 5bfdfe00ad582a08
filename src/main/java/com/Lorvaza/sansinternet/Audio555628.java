package com.Lorvaza.sansinternet;

import android.content.Intent;

/**
 * The screen of playlist 555628, with its manager Audio555628_PlaylistManager and its track-info
 * helpers TrackInfoDownloadListener, TrackInfoLoadedCallback, TrackInfoUpdateRunnable and
 * TrackInfoFailedRunnable.
 */
public class Audio555628 extends AudioPlaylistScreen
{
    public Audio555628()
    {
        super("Audio555628", "Audio555628/playlist_998159_503402_555628", R.string.Audio555628_activity_title,
            R.layout.audio_list_row_audio555628, R.array.Audio555628_track_files, R.array.Audio555628_track_titles,
            R.array.Audio555628_track_descriptions, R.array.Audio555628_track_types);
    }

    @Override
    Intent managerLoadIntent(String fileName)
    {
        return Audio555628_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    PlaylistStatus managerStatus()
    {
        return Audio555628_PlaylistManager.readStatus(this);
    }

    @Override
    String managerPrefix()
    {
        return Audio555628_PlaylistManager.keyPrefix();
    }

    @Override
    Playlist managerPlaylist()
    {
        return Audio555628_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio555628_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    boolean managerExpanding()
    {
        return Audio555628_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerLoadingOrExpanding()
    {
        return Audio555628_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerSavingOrExpanding()
    {
        return Audio555628_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    ItemLookupTask.DownloadListener liveInfoListener(AudioItem item)
    {
        return new TrackInfoDownloadListener(this, item);
    }

    @Override
    InfoCallback tagInfoCallback(AudioItem item)
    {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable assetInfoFailure(AudioItem item)
    {
        return new TrackInfoUpdateRunnable(this, item);
    }

    @Override
    Runnable noPendingItem()
    {
        return new TrackInfoFailedRunnable(this);
    }

    /** Shows the item's track info with the live lookup's result. */
    void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata)
    {
        showTrackInfo(item, metadata);
    }

    /** Called once the progress dialog is gone: the finished fetch is no longer pending. */
    void initializeTrackInfoActivity()
    {
        endTrackInfoFetch();
    }

    /** Called once the fields are filled: the new info is shown from its top. */
    void updateTrackInfoActivity()
    {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to do here: showDialog(2) fills the dialog's views from the fields. */
    void showTrackInfoActivityIfWeCan()
    {
    }
}
