package com.Lorvaza.sansinternet;

import android.content.Intent;

/**
 * The screen of playlist 555287, with its manager Audio555287_PlaylistManager and its track-info
 * helpers Audio555287_StreamInfoCallback, _AssetInfoCallback, _InfoFailureRunnable and
 * _NoInfoRunnable.
 */
public class Audio555287 extends AudioPlaylistScreen
{
    public Audio555287()
    {
        super("Audio555287", "Audio555287/playlist_998159_503402_555287", R.string.Audio555287_activity_title,
            R.layout.audio_list_row_audio555287, R.array.Audio555287_track_files, R.array.Audio555287_track_titles,
            R.array.Audio555287_track_descriptions, R.array.Audio555287_track_types);
    }

    @Override
    Intent managerLoadIntent(String fileName)
    {
        return Audio555287_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    PlaylistStatus managerStatus()
    {
        return Audio555287_PlaylistManager.getStatus(this);
    }

    @Override
    String managerPrefix()
    {
        return Audio555287_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist()
    {
        return Audio555287_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio555287_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean managerExpanding()
    {
        return Audio555287_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerLoadingOrExpanding()
    {
        return Audio555287_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerSavingOrExpanding()
    {
        return Audio555287_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    ItemLookupTask.DownloadListener liveInfoListener(AudioItem item)
    {
        return new Audio555287_StreamInfoCallback(this, item);
    }

    @Override
    InfoCallback tagInfoCallback(AudioItem item)
    {
        return new Audio555287_AssetInfoCallback(this, item);
    }

    @Override
    Runnable assetInfoFailure(AudioItem item)
    {
        return new Audio555287_InfoFailureRunnable(this, item);
    }

    @Override
    Runnable noPendingItem()
    {
        return new Audio555287_NoInfoRunnable(this);
    }

    /** Shows the item's track info with the live lookup's result. */
    void showTrackInfoDialog(AudioItem item, StreamMetadata metadata)
    {
        showTrackInfo(item, metadata);
    }

    /** Called once the progress dialog is gone: the finished fetch is no longer pending. */
    void resetTrackInfo()
    {
        endTrackInfoFetch();
    }

    /** Called once the fields are filled: the new info is shown from its top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to do here: showDialog(2) fills the dialog's views from the fields. */
    void refreshTrackInfoDisplay()
    {
    }
}
