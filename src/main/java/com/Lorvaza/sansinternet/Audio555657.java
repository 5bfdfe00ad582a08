/*
 * Shows a track list in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The list is either built at once from string-array resources or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio555657_PlaylistManager through service
 * intents whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop undoes all of it.
 * AudioServiceReceiver updates the seek bar, title and buttons only while the service holds this
 * screen's list. Shuffle and repeat modes persist in a named preferences file and are pushed to
 * both the local and the service playlist.
 */
package com.Lorvaza.sansinternet;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Lorvaza.sansinternet.Playlist.PlaylistRepeatMode;
import com.Lorvaza.sansinternet.Playlist.PlaylistShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's click and context-menu listener itself, so row taps arrive in onItemClick
 * and long presses build their menu in onCreateItemContextMenu.
 */
public class Audio555657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Named file that holds only PLAYLIST_MODE and REPEAT_MODE; the list scroll row and playback
     * state go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREFS_FILENAME = "com.Lorvaza.sansinternet.AudioActivity";

    private static boolean controlsEnabled = true;

    /**
     * Maps one of the three RingtoneManager types to its localized label for toasts; any other
     * value throws IllegalArgumentException, and the only caller, setAsRingtone, receives one of
     * those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * A row tap starts that row at once through playTrack, which needs the service to be connected
     * to do anything.
     */
    @Override
    public void onItemClick(final int position)
    {
        // Negative positions are dropped so playTrack never receives an index below zero.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialog after recreation: the item whose
     * lookup was running, the dialog texts and scroll offset, plus the refresh flags, the
     * expandable flag and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            // Put only when a lookup is running; onCreate reads a non-null item back as a lookup
            // still pending.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's scroll view only while the dialog is
        // showing; otherwise no offset is saved and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo = false;
    /**
     * Uri that isNewStreamUri compares against; a live item with this uri skips the network lookup
     * and shows its info with empty metadata. Being volatile, a write is visible to every thread
     * that reads it.
     */
    volatile String lastBadStreamUri = null;

    /**
     * Texts the info dialog displays; onPrepareDialog hides each optional section whose text is
     * null or empty, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach the dialog's children.
     */
    private View trackInfoView;
    int trackInfoScrollY = 0;

    /**
     * Item whose info lookup is running; set before the progress dialog is shown and cleared when
     * a result arrives, when opening an asset fails, or when the progress dialog is cancelled.
     */
    AudioItem pendingItem = null;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    InfoTask currentTask = null;


    /**
     * Receives a lookup result: clears the pending state immediately, then posts the dialog swap
     * to handler, which was created on the thread that built the activity. Example: an item titled
     * "Radio" with metadata song title "Live Set" yields the title "Radio", two line separators,
     * then "Live Set", followed by a five-line listener summary.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The progress dialog is removed rather than dismissed, so the next showDialog for it
            // goes through onCreateDialog again and gets a fresh cancel listener.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    Audio555657 activity = Audio555657.this;

                    String shoutcast = "";

                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata; any other instance, even one with blank fields, takes
                    // the first branch.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        final String lineBreak = System.getProperty("line.separator");

                        // The song title is appended after a blank line only when non-empty;
                        // otherwise the item title stands alone.
                        activity.trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title);

                        // Status reads online for any non-zero status, offline for zero; the
                        // remaining four lines format the listener counts and the bitrate through
                        // string resources.
                        shoutcast = activity.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                                activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                                activity.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                        activity.trackInfoTitle = item.title;

                    activity.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // for a live item the dialog shows only title, stream statistics and
                    // description.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;

                    // A new result always opens at the top, and showingTrackInfo must be set
                    // before showDialog because onPrepareDialog fills the views only when it is
                    // true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri equal to lastBadStreamUri; while lastBadStreamUri is
     * null every non-null uri counts as new.
     */
    private boolean isNewStreamUri(String url)
    {
        return ((url != null) && (!url.equals(lastBadStreamUri)));
    }

    /**
     * True when the list is produced by the playlist manager rather than directly from resources;
     * it decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable = false;

    /**
     * Request to start row 0 once both the list and the service are ready; refreshList and
     * onServiceConnected consume it the same way as autoPlayTrack.
     */
    private boolean autoPlayFirst = false;
    private boolean retainingInstance = false;

    /**
     * Posts UI work to the main thread, used by showTrackInfo and the lookup failure and no-info
     * runnables.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen; onServiceConnected replaces it with the service's own object when both
     * are the same list, so index and state changes are shared.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing; several
     * places compare it with R.string.no_track before overwriting the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu expands the action view once the item is found.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Whether the options menu keeps the refresh item; true for expandable lists and restored
     * across recreation.
     */
    private boolean needRefreshAction = false;
    /**
     * Refresh item from the inflated menu, null when no menu exists or the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi playerConnection;
    /**
     * serviceBound becomes true in onServiceConnected, serviceBinding as soon as bindService is
     * called; onStop unbinds when either is set, which also covers a bind still in flight, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;

    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Control tint used until applyThemeColor derives it from the toolbar theme or the swatch;
     * secondaryColor starts equal to it and becomes the dimmer tint for inactive shuffle and
     * repeat.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = primaryColor;
    private int barColor;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and both share paths use it to
     * name the app when there is nothing playing.
     */
    int appNameResId = -1;


    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when the key is absent. valueOf throws
     * IllegalArgumentException if the stored text names no constant, so only names written by
     * applyShuffleMode belong under this key.
     */
    private PlaylistShuffleMode getShuffleMode() {
        PlaylistShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            shuffleMode = PlaylistShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistShuffleMode.SEQUENTIAL.name()));
        }

        // Only reached when no preferences object was returned: the local list's mode is used
        // first, then the service's, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the local list and on the service's list, reshuffling each when the mode is
     * SHUFFLE, then updates the icon, stores the mode and shows the optional toast.
     */
    private void applyShuffleMode(PlaylistShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            if ((playlist.shuffleMode = shuffleMode) == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            if ((servicePlaylist.shuffleMode = shuffleMode) == PlaylistShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or it holds
                // different tracks; with the same tracks the local list was already shuffled just
                // above.
                if ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread, so the new mode is on disk before
                // the toast appears and before getShuffleMode next reads it.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Empty or null messages show nothing; the toast is created lazily with empty text and only
     * receives its real text just before show.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created on first use only, so later calls reuse the same Toast object.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; every other mode resets the
     * shuffle drawable and tints it secondaryColor, the off look.
     */
    private void updateShuffleIcon(PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getShuffleMode with REPEAT_MODE and a default of OFF; an unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private PlaylistRepeatMode getRepeatMode() {
        PlaylistRepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            repeatMode = PlaylistRepeatMode.valueOf(settings.getString("REPEAT_MODE", PlaylistRepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = PlaylistRepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Unlike shuffle, the service receives the mode through its setRepeatMode method rather than
     * on its playlist object; the local list, icon, stored preference and toast follow.
     */
    private void applyRepeatMode(PlaylistRepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only by tint, primary for all tracks and secondary for off.
     */
    private void updateRepeatIcon(PlaylistRepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A color of -1 means none was given: the toolbar theme's primary text color is used, and
     * without a toolbar theme primaryColor keeps its value. secondaryColor is then derived from
     * the theme and primaryColor, or equals primaryColor when there is no toolbar theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // Main controls and time labels below take primaryColor; shuffle and repeat start with
        // secondaryColor and are re-tinted by their update methods when a mode is on.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(primaryColor);
    }

    /**
     * Private to this app; the same name is used by every call, so shuffle and repeat settings
     * survive restarts of this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the row stored by savePlaybackPosition, 0 when nothing was stored, and finally handles any
     * pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555657));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's own file, the one savePlaybackPosition writes the
        // listIndex key to.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null) {
            // With no service yet the autoplay requests stay set, and onServiceConnected acts on
            // them once the binding completes.
            if (audioService != null) {
                // Autoplay starts only if the service is stopped, or is paused on a different list;
                // a paused session of this same list is left alone. A requested index is consumed
                // either way.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else return;

                // Reached after either autoplay branch, so a first-track request is consumed
                // whether or not playback was actually started.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * with commas only between the parts present, then the uri when it is shareable. Example:
     * title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a
     * title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unadorned.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear) title += ", " + year;
                        }
                        else
                        {
                            if (hasYear) title += year;
                        }
                    }

                    title += ")";
                }

                // A space separates the uri from the title part; title is non-empty here, so the
                // separator is always added.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // An item with no title falls back to its uri; with neither, text stays empty.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) text = item.uri;
            }
        }

        // The result is always wrapped by R.string.listening_to, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds a fresh list skeleton carrying the current modes and owner class, hands it to the
     * manager, then starts an EXPAND with the track resource arrays. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555657_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path as the resource-built list in onCreate, so both construction routes give lists
        // with the same path.
        expander.path = "Audio555657/playlist_998159_503402_555657";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Stored before startService so the skeleton is already in place whenever the service
        // handles the intent.
        Audio555657_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555657_track_files);
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555657_track_titles);
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555657_track_descriptions);
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555657_track_types);
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555657_playlist.json");
        // Asks the manager to write Audio555657_playlist.json after expanding, the file
        // loadPlaylist and savePlaylist also name.
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // If the menu does not exist yet, showRefreshMenu only records the request for
        // onCreateOptionsMenu.
        showRefreshMenu();
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a later
     * onCreateOptionsMenu does not expand it again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Each tick toggles the elapsed-time label between visible and invisible. resetBlink stops
     * it with the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next tick applies; it starts false, so the first tick hides the elapsed-time
     * label.
     */
    private boolean blinkVisible = false;

    /**
     * Does nothing until timeCurrentView has been looked up, since the label cannot be blinking
     * before then.
     */
    private void resetBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily and caches it; the text is dropped silently when the layout has no
     * time_current view.
     */
    private void setTimeCurrent(String current) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
    }

    /**
     * Same lazy lookup as setTimeCurrent, for the total-duration label.
     */
    private void setTimeTotal(String total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    /**
     * Ids of the two managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs on
     * every showDialog call.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * For the info dialog, copies the trackInfo texts into its view; each optional section
     * (artist, album, year, stream statistics, description) shows its heading, divider and text
     * together only when its text is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows R.string.track_has_no_title, so the title line
                    // is never blank.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same show-all-or-hide-all rule repeats for album, year, stream statistics
                // and description below.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is only reached when a description is shown, since
                        // the scroll view is looked up inside that branch.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the next layout pass, once the new text has
                            // been measured and the restored offset fits the content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // This dialog only shows progress. The real work starts here, each time the
            // dialog is prepared, from whatever pendingItem holds.
            final AudioItem item = pendingItem;

            // pendingItem is read once into item, so reassignments inside the lookup callbacks do
            // not change which item this call works on.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri not recorded as bad starts an ItemLookupTask whose callback later
                    // calls showTrackInfo; the bad uri skips the network and shows the item with
                    // empty metadata straight away.
                    if (isNewStreamUri(item.uri)) {
                        pendingItem = item;
                        ItemLookupTask lookupTask = new ItemLookupTask(new Audio555657_StreamInfoCallback(this, item));
                        currentTask = lookupTask;
                        lookupTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // For non-live items, the title and description come from the AudioItem and the
                    // artist, album and year from the file's tags, blank when it cannot be read.
                    final InfoCallback callback = new Audio555657_AssetInfoCallback(this, item);

                    // Assets are read from a file descriptor by AssetInfoFetcher; items outside
                    // the assets are read from their uri by MetadataStreamTask.
                    if (item.isAsset()) {
                        AssetInfoFetcher fetcher = new AssetInfoFetcher(callback);
                        currentTask = fetcher;

                        try {
                            String assetPath = item.uri;
                            // Example: audioFolder "music" and url "a.mp3" open the asset
                            // "music/a.mp3". A null or empty folder opens the url as given.
                            // After a recreation the list may still be loading: the manager's last
                            // list has its folder.
                            Playlist folderList = (playlist != null) ? playlist : Audio555657_PlaylistManager.getCurrentPlaylist();
                            String audioFolder = (folderList != null) ? folderList.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + assetPath;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package; the catch below clears the lookup and
                            // posts the failure runnable.
                            fetcher.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio555657_InfoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items go to MetadataStreamTask with the uri as its
                        // single argument.
                        MetadataStreamTask streamTask = new MetadataStreamTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing pending, no task starts and the no-info runnable is posted instead.
                handler.post(new Audio555657_NoInfoRunnable(this));
            }
        }
    }

    /**
     * The info dialog's view is inflated here and kept in trackInfoView; OK and cancel both clear
     * showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == TRACK_INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the running task, clears the pending item and removes
            // the dialog; when no task is set, cancelling leaves pendingItem untouched.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });

            dialog = progressDialog;
        } else dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the list scroll row and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to; playerState and currentTrack are written only when a list exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        // Writes to this activity's own preferences file, not PREFS_FILENAME.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a list isSameAs this one, regardless of its playback state; it
     * gates the prev and next buttons, seeking and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private int rotation = -1;

    /**
     * Before API 23 write-settings access is granted at install time, so the check passes there.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Group ids encode the action and item ids the row position, and onContextItemSelected decodes
     * both: group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row resolves to an item; the other entries
                // are added even when it does not.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The phone ringtone entry appears only on devices with a telephony radio, matching
            // the check setAsRingtone repeats.
            if (ringtoneMenuEnabled) {
                if (hasCellularNetwork()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Per-screen switches for the context menu entries; each is checked again when its entry is
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is pinned to the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, -1 for none; reset to -1
     * once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Marks the row current, hands the whole list to the service and sends it a play intent
     * carrying the index. Nothing is sent when the adapter has no item at that index or when no
     * service has been obtained yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter, not the playlist, is asked for the item, so the index refers to the row
        // order currently drawn.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null ? adapter.getItem(index) : null);

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlaylistUpdated(false);
                final Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
                startService(svc);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                // When the connection is not bound, the same intent is also bound to so
                // onServiceConnected refreshes the UI; when bound, the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id built in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            // Setting a sound needs WRITE_SETTINGS on API 23 and later and then storage access;
            // the group numbers 1 to 3 double as the permission request codes that
            // onRequestPermissionsResult maps back.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }

            // Shares the selected row's now-playing text through the system chooser, with toasts
            // when the list or item is missing.
            case 4: {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // buildNowPlayingText always wraps its text in R.string.listening_to,
                            // so this fallback only applies if that resource yields an empty
                            // string.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }

                break;
            }

            // Downloads a cacheable, non-live item and attaches a PendingIntent that asks
            // AudioService to play it, carrying the list id, manager prefix, title and a second
            // PendingIntent that reloads the saved json list.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator; since
                        // extras are not part of PendingIntent matching, distinct codes keep one
                        // from reusing another's extras.
                        final int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playerIntent = new Intent("com.Lorvaza.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", trackIndex);
                        playerIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null)
                            playerIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID", activePlaylist.id);
                        playerIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio555657_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty()))
                            playerIntent.putExtra("com.Lorvaza.sansinternet.extra.TITLE", title);

                        Intent playlistIntent = Audio555657_PlaylistManager.createLoadIntent(this, "Audio555657_playlist.json");
                        playerIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        final PendingIntent pendingPlayer = PendingIntent.getService(this, requestCode, playerIntent, 0);

                        // With the cache service bound the download goes through its binder;
                        // otherwise a DOWNLOAD intent with AUTOPLAY carries the same
                        // PendingIntent.
                        if (pendingPlayer != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingPlayer);
                            } else {
                                final Intent cacheServiceIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT", pendingPlayer);
                                startService(cacheServiceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queues the download without autoplay, through the binder when bound and a DOWNLOAD
            // intent with AUTOPLAY false otherwise.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Both groups simply play the row, like a tap.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause is sent only when this row is the current track of the service's list, so
            // pausing another row cannot stop the one playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (isSameTrack) {
                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (isSameTrack) {
                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }

                break;
            }

            // Resets a row's progress to zero: the current track also seeks the player to 0, and
            // the cache service's stored progress is cleared when it is bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                        }

                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(trackIndex), 0);

                        progressReset = true;
                    }

                    // Rows are redrawn only when some progress was actually reset.
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy through the binder when bound, otherwise through a DELETE
            // intent to the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedItem(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            // Groups this menu does not know go to the superclass, whose result is returned.
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the selection handled, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Poll interval for seekBarUpdater, one second.
     */
    private static final int SEEK_UPDATE_MILLISECONDS = 1000;

    /**
     * Polls the service position while it plays; it stops rescheduling itself once isPlaying is
     * false, and updatePlayerUi posts it again. It does nothing when the service or the seek bar
     * is missing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) return;

            final int pos = audioService.getPosition();

            // A position of -1 means none is known; the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setTimeCurrent(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, SEEK_UPDATE_MILLISECONDS);
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service holds this list, play otherwise.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Playback of another list leaves the play button showing on this screen.
        isPlaying = ((isPlaying) && (isPlayingThisPlaylist()));

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which row wait on a
     * permission prompt, -1 for none; every exit path of the prompts resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then asks the user to grant write-settings access; OK opens the system
     * screen with request code 50, and onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.Lorvaza.sansinternet"));
                        startActivityForResult(settingsIntent, 50);

                        break;
                    }

                    // Cancel and any other button drop the pending request, so returning later
                    // does not set a sound.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Without storage permission the system prompt is shown, preceded by an explanation dialog
     * when the platform asks for a rationale, using the request type as the code. With permission,
     * the sound is set at once and the pending state cleared.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type serves as request code, so the result handler
                                // knows which sound to set.
                                ActivityCompat.requestPermissions(Audio555657.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The request type is the request code, so onRequestPermissionsResult can tell
            // ringtone, notification and alarm apart.
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // pendingTrackIndex was set to trackIndex at the top, so it names the same row here.
        switch (requestType) {
            case 1: {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream and, for the phone ringtone only, that a radio exists; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the list's
     * folder and the type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem currentItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((hasCellularNetwork()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // The folder lets the service locate asset files the same way the info
                        // lookup prefixes it.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_ITEM", currentItem);
                        serviceIntent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returning from the background re-syncs an expandable list: EXPANDED status re-expands it,
     * SAVED reloads the saved json with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio555657_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * statusText is updated even when the layout has no title view, so later comparisons see the
     * last requested text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Refreshes seek bar, time labels, title and buttons from the service when it holds this list;
     * otherwise disables the seek bar, shows 0:00 and R.string.no_track, stops the blink and
     * redraws the rows.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The audioService check is also part of isPlayingThisPlaylist; together they are the
            // only gate for the active branch.
            boolean isServiceActive = ((audioService != null) && (isPlayingThisPlaylist()));

            if (isServiceActive) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled at 0 and the labels keep their last
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it is the no_track placeholder, so other text already there
                    // stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    final int dur = audioService.getDuration();

                    setTimeTotal(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    // Restarts the once-a-second poller, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, SEEK_UPDATE_MILLISECONDS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags and only while the service holds this list; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Inactive state: this branch runs when no service is bound or it plays another
                // list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio555657_playlist.json, passing the allowed file age;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter makes the receiver expand
     * the list instead.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        Intent svc = new Intent("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.LOAD", null, this, Audio555657_PlaylistManager.class);
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555657_playlist.json");
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(svc);
    }

    /**
     * Publishes the current list to the manager first, so the SAVE action writes this list.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.SAVE", null, this, Audio555657_PlaylistManager.class);
        svc.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555657_playlist.json");
        Audio555657_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svc);
    }

    /**
     * Needs a bound cache service and the row's non-empty uri. It is true only if its cached file
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return ((audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(audioCacheService.getCachedPath(uri)).exists()));
    }

    /**
     * Gives a newly loaded or expanded list to the service while keeping its playback position.
     * When the service list is neither identical to the old local list nor the same list as the
     * new one, the method returns and the service keeps its list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // An identical service list needs no index work; only the playback state is copied
                // below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    int playingIndex = servicePlaylist.getCurrentIndex();

                    // The service index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched in the new list. Example: index
                    // 4 whose item is not current, and the current item found at 2 in the new
                    // list, gives index 2.
                    if ((playingIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            // A match by item is preferred; the uri is the fallback, and with no
                            // match the index stays -1 and the new list keeps its own current
                            // index.
                            if (playingIndex == -1) playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The new list takes the service's playback state, so the UI reads the same state
                // from either object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service exists and the new list is non-null, including when the
            // service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Share is pinned to the toolbar when visible and removed otherwise; refresh is kept only for
     * expandable lists, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // With no refresh action the item is removed and its field nulled, so showRefreshMenu only
        // records requests.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                // Off is the default check; only ONE_TRACK and ALL_TRACKS change it.
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, share, stop, current track and the mode submenus; anything unhandled goes
     * to the superclass, and false is returned only when neither handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The scroll row is saved first, so refreshList can restore it when the expanded list
            // arrives.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Prefers the service's now-playing text and current uri; otherwise uses the local
            // current item; with neither, names the app.
            case R.id.share: {
                String nowPlaying = "";

                // The service branch is taken whenever it has a track, even one from another list.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // A list with no current item leaves nowPlaying empty, which triggers the
                    // app-name fallback below.
                    if (playlist.getCurrentIndex() != -1) nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(svc);
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }

                break;
            }

            // Shuffle changes are applied and then still passed on with handled false, so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                PlaylistShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on ? PlaylistShuffleMode.SHUFFLE : PlaylistShuffleMode.SEQUENTIAL);

                applyShuffleMode(shuffleMode, null);

                handled = false;
                break;
            }

            // Repeat changes need a list; without one the selection is passed on unhandled.
            case R.id.repeat_mode_off: {
                if (playlist != null) applyRepeatMode(PlaylistRepeatMode.OFF, null);
                else handled = false;

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) applyRepeatMode(PlaylistRepeatMode.ONE_TRACK, null);
                else handled = false;

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) applyRepeatMode(PlaylistRepeatMode.ALL_TRACKS, null);
                else handled = false;

                break;
            }

            default: {
                handled = false;
            }
        }

        // The superclass is consulted only for items this screen did not fully handle.
        if (!handled) handled = super.onOptionsItemSelected(item);

        if (!handled) return false;

        return true;
    }

    /*
     * Handles the user tapping one of the audio control buttons
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play sends the list's current index with player type 0, or index 0 when there is no
            // list, after giving the service this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    svc.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    // The advance is marked MANUAL, the same step the service takes for a user
                    // request.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                PlaylistShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == PlaylistShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                PlaylistRepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                        applyRepeatMode(PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Code 50 is the write-settings request; on success the pending sound continues with the
     * storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            /*
             * Returning from request for the WRITE_SETTINGS permission
             */
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes; a grant sets that sound for the
     * pending row. The pending state is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with the START action unless a bind exists or is in flight, binds the
     * cache service each time, registers each receiver only when none is registered, then
     * refreshes the UI, which shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent svc = new Intent("com.Lorvaza.sansinternet.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The bind result is stored, so onStop unbinds only when the bind was accepted; the
        // connection starts CacheSyncTask when it connects.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // broadcastManager is set in onCreate, which always runs before onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Lorvaza.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it usually shows the inactive state;
        // onServiceConnected refreshes it again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so
     * onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio555657_PlaylistManager.isSavingOrExpanding(this))) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also covers a bind requested but not yet connected, since bindService was called either
        // way.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared because the view may be replaced before the next start; setTrackTitle and
        // updatePlayerUi look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Cancels any running info lookup before the activity goes; the pending item is dropped so no
     * result can reopen a dialog.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the bar color unchanged; the foreground goes to applyThemeColor,
     * where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            barColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the info dialog state, reads the autoplay extra,
     * then either starts a manager load or builds the list directly from resources, and finally
     * applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555657_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The adapter is attached later by refreshList; until then the list is empty.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // A restored showing dialog or a restored pending item both count as track info pending,
        // which changes the age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back on the title right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only the AutoPlayTrack extra is acted on; -1 means no track was requested.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When no load or expand is running, this start decides how the list is produced.
        if (!Audio555657_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the resource arrays describe a list the manager builds; otherwise
            // the arrays are the list itself.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555657_track_types, R.array.Audio555657_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the maximum age of a saved playlist file accepted on a normal start.
                loadPlaylist((!showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio555657/playlist_998159_503402_555657";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio555657_track_files, R.array.Audio555657_track_titles, R.array.Audio555657_track_descriptions, R.array.Audio555657_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load or expand is already running: a fresh start only recomputes the flags, a
            // restored start keeps the saved ones, and the result arrives through
            // PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio555657_track_types, R.array.Audio555657_track_files);

            if (Audio555657_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes applyThemeColor take the toolbar theme's colors until onToolbarSwatchReady
        // supplies others.
        applyThemeColor(-1);
    }

    /**
     * On connect: stores the service, refreshes the UI, starts the blink for a paused session of
     * this list, reconciles the two playlists, runs pending autoplay and updates the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService)((ServiceBinder)iBinder).service.get();

            serviceBound = true;

            updatePlayerUi();

            // A paused session of this list blinks the elapsed time, the same as the Paused
            // broadcast does.
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this list; the same list makes this screen adopt the
                // service's object; a different list is left playing untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);
                }
                else
                {
                    // Adopting the service's object means later index and state changes are seen
                    // by both sides.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay here runs without the stopped-or-paused check refreshList applies.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only clears the bound flag; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect: switches the cache to the shared file, prefetches this screen's file, then
     * starts CacheSyncTask to reconcile each row's cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).service.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Audio555657_cache.dat");

            // A new task is created per connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            playerConnection = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Lorvaza.sansinternet.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED adopt the manager's current list with the
     * stored modes, sync it with the service, redraw and update the icons; NOT_LOADED falls back
     * to expanding, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the same list as the old local one, in which case the service is given the new
                // list object below.
                final boolean isNewPlaylist = (audioService != null ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) : false);
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();

                // The manager's current list is adopted as this screen's list, so the loaded file
                // replaces whatever was shown.
                Playlist managerPlaylist = Audio555657_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before isNewPlaylist hands the list over, so the current index is
                    // matched to what the service plays first.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (isNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved file leads to a full expand from resources.
                expandPlaylist();
            }
            else if ("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as the loaded case; EXPANDED differs by not saving, since the expand
                // was asked to save, and by hiding the spinner.
                final boolean isNewPlaylist = (audioService != null ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) : false);
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio555657_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whether or not the manager had a list to hand over.
                hideRefreshMenu();
            }
            else if ("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        // Only an expand error changes the UI; save and load errors are ignored
                        // here.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the list off the main thread, reconciling each row's cache entry with the files on
     * disk and with the service's current track; it returns whether anything changed, and
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio555657 activity = Audio555657.this;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean update = false;

            Playlist activePlaylist = activity.playlist;

            if ((activePlaylist != null) && (activity.audioCacheService != null))
            {
                // Read once per run, so a setting changed mid-run takes effect on the next sync.
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared and
                    // sameList is false, so the playing-state branch below never runs.
                    AudioItem playingItem = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = (activity.playlist.size());

                    for (int i = 0; i < n; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playing = (item.isSameTrack(playingItem));

                            // Rows the cache service has never seen are skipped by the cache
                            // checks.
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);

                                // A row flagged cached keeps the flag only while caching is
                                // enabled and its file exists; otherwise the flag is cleared.
                                if (cachedItem.cached)
                                {
                                    boolean needsDownload = !((keepCache) && (activity.isCachedFileAvailable(url)));

                                    if (needsDownload)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        update = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED row whose file exists with caching on gets the
                                    // cached flag; otherwise its state drops back to NONE.
                                    boolean needsDownload = !((keepCache) && (activity.isCachedFileAvailable(url)));

                                    if (needsDownload)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }

                                    update = true;
                                }

                                // The state read here is the one fetched before the updates above.
                                CacheItem.CacheState downloadState = cachedItem.state;

                                // With auto-download on, QUEUED rows are enqueued again if
                                // cacheable and not live.
                                if ((autoQueue) && (downloadState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((downloadState == CacheItem.CacheState.PLAYING) || (downloadState == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if ((!sameList) || (!playing))
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if ((sameList) && (playing))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    update = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playing states are left as they
                    // are.
                    int n = (activity.playlist.size());

                    for (int i = 0; i < n; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);

                                if (cachedItem.cached)
                                {
                                    boolean needsDownload = !((keepCache) && (activity.isCachedFileAvailable(url)));

                                    if (needsDownload)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        update = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean needsDownload = !((keepCache) && (activity.isCachedFileAvailable(url)));

                                    if (needsDownload)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }

                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(update);
        }

        /**
         * Redraws only when the run changed something, was not cancelled and the list view exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean update = ((Boolean)result).booleanValue();

            if ((!isCancelled()) && (update) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this list, so another screen's playback
     * does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.Lorvaza.sansinternet.extra.STATE");
                intent.getIntExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Playing refreshes everything from the service, which also restarts the
                    // position poller.
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        resetBlink();

                        break;
                    }

                    // Preparing shows the pause button early and resets position and time before
                    // the track starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        resetBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");

                        break;
                    }

                    // Paused shows play and starts blinking the elapsed time until a Playing,
                    // Preparing or Stopped broadcast resets it.
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    // Stopped resets the bar and time and blanks the title, leaving the no_track
                    // placeholder alone.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseVisibility(false);
                        resetBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows, so row state icons follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service pushes positions here; the seek bar and label follow it only while
                // the bar is cached.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.Lorvaza.sansinternet.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            }
            else if ("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.Lorvaza.sansinternet.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; after a stop, a non-placeholder title is cleared to
                // blank instead of showing the new text.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Lorvaza.sansinternet.broadcast.ERROR".equals(action))
            {
                // Error messages take the place of the title until the next title update.
                String message = intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
}
