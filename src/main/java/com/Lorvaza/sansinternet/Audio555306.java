/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls. It drives
 * a bound playback service and a bound cache service, and hands playlist loading, saving and
 * expanding to a playlist manager service that answers with local broadcasts. onCreate builds the
 * playlist or requests it, onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters, so broadcasts only update the screen between those two calls.
 * The playlist field is shared with the playback service: on connect, or when a loaded list
 * arrives, the activity either hands its list to the service or adopts the service's equal list,
 * keeping the current track. Track context menus set system sounds after permission checks, share
 * text, manage cached downloads, or show an info dialog filled by a background metadata lookup.
 */
package com.Lorvaza.sansinternet;

import android.Manifest;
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
import android.content.pm.PackageManager;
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

import java.io.File;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class Audio555306 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Managed dialog ids handled by onCreateDialog and onPrepareDialog; any other id falls through
	 * to the base class, so these must not collide with ids it uses.
	 */
	static final int INFO_DIALOG_ID = 2;
	static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * True when the track resources can be expanded by the playlist manager. It decides whether
	 * onCreate loads a saved file or builds the list directly from resources, whether onRestart
	 * retries, and whether onStop saves. It survives recreation through the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection callback or updateListAdapter plays track 0 and then
	 * clears the flag, so the start happens at most once.
	 */
	private boolean pendingRefresh;

	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
	 * and drops refreshMenuItem.
	 */
	private boolean needRefreshAction;

	/**
	 * Set when the activity retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	// Track info
	private TextView trackTitleView;

	// The playlist list and its layout manager
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh menu item and animation
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was requested before the menu item existed.
	 * onCreateOptionsMenu starts the animation once it finds the item. It is saved in the instance
	 * state so a rotation keeps the spinner.
	 */
	private boolean startProgressWhenReady;

	/**
	 * -1 means not yet resolved; onCreate looks it up once, and the share fallback text uses it
	 * for the app name.
	 */
	int appNameResId = -1;
	/**
	 * The sound type code waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or
	 * -1 for none. Together with pendingRequestTrack it carries the request across dialogs, the
	 * system settings screen and the permission callback, and each path that ends the request
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;

	// Main layout views
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// Audio items
	private Playlist playlist;
	/**
	 * Refreshed from the player preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Toast
	private Toast toast = null;

	// Colors for the music controls
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colors are replaced by applyThemeColors during onCreate. The active color paints the
	 * transport controls, the time texts and the enabled modes; the tint color paints the shuffle
	 * and repeat indicators when a mode is off.
	 */
	private int tintColor = 0xDFFFFFFF;

	// Audio service
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives. This keeps
	 * onStart from binding twice and lets onStop unbind a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Null until onServiceConnected and cleared in onDestroy, so callers check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	// Cache service
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;
	/**
	 * A new task is started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Ringtone/alarm
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both the context menu entries and the handling in onContextItemSelected, so
	 * turning one off hides the entry and ignores a selection of it.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Share track
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item stays, shown as an
	 * always-visible action, or is removed.
	 */
	private boolean shareMenuEnabled = true;

	// Playlist
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate. All three receivers register through it, so they only receive
	 * broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Layout
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the background
	 * info lookups use it to remove and show dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int rotation = -1;

	// Intent
	private int autoPlayTrack = -1;

	// Track info
	private View trackInfoView;
	/**
	 * The running info lookup. It is cancelled in onDestroy or when the progress dialog is
	 * cancelled, and set to null when a result or failure arrives.
	 */
	InfoTask trackInfoTask;
	/**
	 * Saved and restored across recreation; isNewStreamUri compares live stream urls against it.
	 */
	volatile String lastBadStreamUri;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so onCreate can tell that
	 * a lookup was running; onPrepareDialog for the progress dialog reads it to start the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved as
	 * "StatusText" and compared with the no-track placeholder to decide whether a real title is
	 * shown.
	 */
	private String currentTitle;
	/**
	 * Last toolbar swatch color, used as the music controls' background.
	 */
	private int toolbarColor;

	/**
	 * True for a non-null url that differs from lastBadStreamUri. A live stream whose url equals
	 * lastBadStreamUri skips the metadata lookup, and its info is shown without stream metadata.
	 */
	private boolean isNewStreamUri(String url) {
		// With lastBadStreamUri null, every non-null url counts as new, for example "a" gives true
		// and null gives false.
		return ((url != null) && (!url.equals(lastBadStreamUri)));
	}

	// The service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder wraps the service in a reference whose get() can return null, which is
			// why the code below checks audioService again before each use.
			audioService = ((AudioService) ((ServiceBinder) service).service.get());
			serviceBound = true;
			// Run first so the controls reflect the service's current state before the playlist is
			// reconciled.
			refreshPlaybackUi();
			if (audioService != null) {
				// A paused service playing this list shows the blinking position, just as a Paused
				// broadcast would.
				if ((isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (null != blinker) {
						blinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();

					// Give the service this playlist if it has none
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setPlaylistUpdated(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setPlaylistUpdated(false);

						final PlaylistAdapter playlistAdapter
								= (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}

					// An explicit autoplay index wins over pendingRefresh. Both are cleared, so a
					// later reconnect does not play again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}
			// Indicators are drawn from the stored modes, which read preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its reference and bindRequested
			// stays set, so onStop still calls unbindService.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the playback service: the wrapped reference yields the cache
			// service.
			audioCacheService = ((AudioCacheService) ((ServiceBinder) service).service.get());
			cacheServiceBound = true;
			// The cache file is switched, then this activity's own cache file is prefetched,
			// before the sync task reconciles item states.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Audio555306_cache.dat");
			// The activity pointer must be set before execute, because doInBackground reads the
			// playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio555306.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event", the lower-cased activity type plus a suffix.
	 */
	private static String analyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	// Gives the service the newly loaded playlist, keeping its current track where possible
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Does nothing unless the service is bound and a new list exists. A service without a list
		// receives the new list directly at the end.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				// When the service already holds this activity's current object, the index search
				// is skipped and only the playback state is copied. When the service plays a list
				// that is not the same as the new one, the method returns without attaching, so
				// the service keeps its own list.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Picks the new list's current index. The service's index is kept when its
					// item still matches the playing item; otherwise the playing item is searched
					// in the new list, first by equality and then by uri. Example: the service is
					// at index 3, but the playing item has uri "u", which the new list has at
					// index 5, so the new current index becomes 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1)
							|| (!AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						// Couldn't find a matching track. Try the current item, then its url.
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A failed search gives -1, which is not a valid index, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state onto the new list so its rows show playing
				// or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	// The playlist receiver.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final boolean samePlaylist;

			if ("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the field is replaced, so it compares the service with the old
				// list. It is also true when the service has no list at all.
				samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

				// The modes are read before the swap and written onto the loaded list, so a loaded
				// file does not override the user's shuffle and repeat choice.
				final Playlist.PlaylistRepeatMode existingRepeatMode = getRepeatMode();
				final Playlist.PlaylistShuffleMode existingShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio555306_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Reapply the current shuffle and repeat modes
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					attachPlaylistToService(playlist);
					updateListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the list back through the manager, which also records it as the
					// manager's loaded list.
					savePlaylist();
					// Forces the service onto the new object when it was playing the old list,
					// even if attachPlaylistToService returned early.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if ((isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
							if (null != blinker) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from resources; that
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, except there is no save here, because the expand
				// request asks the manager to save after expanding. The refresh spinner stops even
				// when no list came back.
				samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

				final Playlist.PlaylistRepeatMode existingRepeatMode = getRepeatMode();
				final Playlist.PlaylistShuffleMode existingShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio555306_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Reapply the current shuffle and repeat modes
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					attachPlaylistToService(playlist);
					updateListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, because valueOf throws
				// IllegalArgumentException for any other name. A missing extra is ignored.
				final String errorString = intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					final PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
					switch (errorStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// The audio cache receiver.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// The service receiver.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from playback service broadcasts, which carry the state, position,
		 * now-playing text or an error message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Filter out updates to non-playing playlists
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			// Update the UI for the new playback state
			if ("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Lorvaza.sansinternet.extra.STATE");
				intent.getIntExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, because valueOf throws for
				// anything else.
				final AudioService.PlaybackState actualState = AudioService.PlaybackState.valueOf(state);
				switch (actualState) {
					case Stopped:
						// The seek bar is looked up again because onStop sets it to null. A stop
						// resets the position and clears a real title, but leaves the no-track
						// placeholder as it is.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (currentTitle != null) {
							if (!currentTitle.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					// Shows the service's now-playing text and the pause button while the track
					// loads, with the position reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// A full refresh sets the duration and position, and restarts the one-second
					// progress updates.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// A paused track shows the play button, and the current time blinks.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

				}
				// Rows are redrawn so the playing, paused or stopped mark moves with the state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
				// Set the seek position
				if (seekBar != null) {
					// The position comes as an int extra, defaulting to 0, and is shown on the
					// seek bar and as formatted text.
					final int seekPosition = intent.getIntExtra("com.Lorvaza.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Lorvaza.sansinternet.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the placeholder. Real text is blanked when the
				// service is stopped and a real title is already shown, so a stopped track is not
				// relabeled.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						// Don't show the now playing text if the track is stopped
						// and a track title is currently shown
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (currentTitle != null) {
								if (!currentTitle.equals(getString(R.string.no_track))) {
									nowPlayingText = "";  // Visually resets track title to empty string
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
				// Track title is displayed by STATE_CHANGED
			} else if ("com.Lorvaza.sansinternet.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// An error message replaces the title only when the broadcast carries one.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered between onStart and onStop; both ringtone results are received and left
		 * without further action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.Lorvaza.sansinternet.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	// Get the repeat mode from the preferences, the playlist, or the service
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		// Preferences are read first, with OFF as the default when nothing is stored. The
		// playlist, the service and finally OFF are consulted only when no preferences object is
		// available. A stored name that is not a PlaylistRepeatMode makes valueOf throw.
		Playlist.PlaylistRepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		// Try to preserve the last-used repeat mode
		if (prefs != null) {
			String repeatStr = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(repeatStr);
		}
		// Try to get the repeat mode from the playlist or service,
		// whichever is loaded
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	private Playlist.PlaylistShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
		// default.
		Playlist.PlaylistShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		// Try to preserve the last-used shuffle mode
		if (prefs != null) {
			String shuffleStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(shuffleStr);
		}
		// Try to get the shuffle mode from the playlist or service,
		// whichever is loaded
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and the list, restores dialog and refresh state, then builds or
		// requests the playlist. Binding and receivers wait for onStart.
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio555306_activity_title);

		// Inflate the music controls and attach handlers
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(NO_ID) keeps the inflated layout's own root id, which onToolbarSwatchReady
		// later finds as music_controls.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				// Fall back to hiding the music controls if there's an inflation error
				viewStub.setVisibility(View.GONE);
			}
		}

		// Music controls actions
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name resource as not yet resolved.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// A recreated activity restores the track info dialog fields, the refresh flags and the
		// title shown before.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay in step with the one written in onSaveInstanceState.
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running, which makes the playlist load below
			// accept any age.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;

		// Load or build the playlist unless a playlist operation is already running
		final boolean playlistOperationsPending = Audio555306_PlaylistManager.isLoadingOrExpanding(this);
		if (playlistOperationsPending == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio555306_track_types, R.array.Audio555306_track_files);

			if (playlistExpandable) {
				// The manager answers the load with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
				// which makes the receiver expand the list from resources.
				needRefreshAction = true;
				// Maximum playlist age is one day normally.
				// It is 0 when the track info dialog or a track info lookup is being restored.
				loadPlaylist(((showingTrackInfo == false) && (gettingTrackInfo == false)) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A list that cannot be expanded is built right here from the resource arrays, and
				// the adapter is set at once, because no broadcast will follow.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio555306/playlist_998159_503402_555306";
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio555306_track_files, R.array.Audio555306_track_titles,
						R.array.Audio555306_track_descriptions, R.array.Audio555306_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateListAdapter();
			}
		} else {
			// If no previous configuration, determine whether the playlist can be expanded
			if (savedInstanceState == null) {
				// Without saved state the flags are recomputed; with saved state they were
				// restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555306_track_types, R.array.Audio555306_track_files);
			}
			if (Audio555306_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume control stream to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Rotation is only recorded when a default display exists.
			rotation = display.getRotation();
		}
		// -1 means there is no toolbar color yet, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info lookup and drops the pending item when the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is delegated to the shared checker.
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (this.getString(R.string.Audio555306_activity_title));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private void startRefreshAnimation() {
		// When the menu item does not exist yet, the request is remembered and replayed by
		// onCreateOptionsMenu; otherwise the item's action view is expanded now.
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			startWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		// Clears the remembered request too, so a later menu creation does not restart the
		// spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled == true) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when this list can be refreshed, and a spinner requested
		// earlier starts once the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands this activity's list to the service, then starts it at the list's current
			// index, or 0 without a list. Sending a command through startService makes the service
			// a started service, which unbinding in onStop does not destroy.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While this list is playing, the service changes track. Otherwise only the list's
				// current index moves, and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances the list while it plays it,
				// otherwise the list advances by itself as a manual step.
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle and announces the new mode in a toast.
				final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index < 0) return;

		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id carries the track index, which
		// onContextItemSelected reads back. Group 6 is info, 1 ringtone (only with telephony), 2
		// notification, 3 alarm and 4 share. An invalid index adds nothing.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					final String infoLabel = getString(R.string.audio_context_menu_track_info);
					menu.add(6, index, Menu.NONE, infoLabel);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneEnabled) && (hasTelephony() == true)) {
					final String ringtoneLabel = getString(R.string.audio_context_menu_ringtone);
					menu.add(1, index, Menu.NONE, ringtoneLabel);
				}
				if (notificationEnabled) {
					final String notificationSoundLabel = getString(R.string.audio_context_menu_notification_sound);
					menu.add(2, index, Menu.NONE, notificationSoundLabel);
				}
				if (alarmEnabled) {
					final String alarmLabel = getString(R.string.audio_context_menu_alarm_sound);
					menu.add(3, index, Menu.NONE, alarmLabel);
				}
				if (shareEnabled) {
					final String shareLabel = getString(R.string.audio_context_menu_share);
					menu.add(4, index, Menu.NONE, shareLabel);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		// The item id is the track index; -1 falls through to the base class.
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Sounds first need the system write-settings permission. Without it a dialog
					// leads to the system settings screen, and onActivityResult resumes the same
					// request when the user comes back.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(1, index);
						} else {
							showWriteSettingsDialog(1, index);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(2, index);
						} else {
							showWriteSettingsDialog(2, index);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(3, index);
						} else {
							showWriteSettingsDialog(3, index);
						}
					}
					break;

				// Shares plain text built from the item, or a line naming the app when the built
				// text is empty.
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								final String listeningToText = buildListeningText(audioItem);
								final String textToShare = listeningToText.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
										: listeningToText;
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				// Stores the item and opens the progress dialog; onPrepareDialog then picks the
				// item up and starts the lookup.
				case 6:
					if (playlist != null) {
						final AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							pendingItem = infoItem;
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;

				// Download then play: a PendingIntent for the play action, carrying the track
				// index, playlist id, manager prefix, title and a pending load intent, is handed
				// to the cache service as the autoplay intent. Live streams and items that cannot
				// be cached are skipped.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
							// Download the track, then play it
							final int requestCode = IdGenerator.next();
							final Playlist localPlaylist = this.playlist;
							final String trackTitle = audioItem.title;
							final Intent requestIntent = new Intent("com.Lorvaza.sansinternet.audio.action.PLAY", null, this, AudioService.class);
							requestIntent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
							requestIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
							if (localPlaylist != null) {
								requestIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID", localPlaylist.id);
							}
							requestIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio555306_PlaylistManager.getActionPrefix());
							if ((trackTitle != null) && (!trackTitle.isEmpty())) {
								requestIntent.putExtra("com.Lorvaza.sansinternet.extra.TITLE", trackTitle);
							}
							final Intent loadPlaylistIntent =
									Audio555306_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							final PendingIntent loadPlaylistPendingIntent =
									PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							requestIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
							final PendingIntent autoplayRequestIntent = PendingIntent.getService(this, requestCode, requestIntent, 0);
							if (autoplayRequestIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, autoplayRequestIntent);
								} else {
									final Intent intent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", true);
									intent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT", autoplayRequestIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a download without autoplay, through the bound service or by a start
				// command.
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; otherwise nothing happens.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				// Both groups simply play the selected track.
				case 14:
				case 15:
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop act only when the selected row is the service's current track
					// of this same list.
					if (audioService != null) {
						final boolean isCurrentTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack == true) {
							// Pause
							audioService.retryCount = 0;
							audioService.setPlaylistUpdated(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if (audioService != null) {
						final boolean isCurrentTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack == true) {
							// Stop
							audioService.retryCount = 0;
							audioService.setPlaylistUpdated(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Restarts from zero. For the current track the service seeks to 0 and the cached
				// progress is cleared; for other tracks only the cached progress is cleared. Rows
				// redraw only when something was reset.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean progressReset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setPlaylistUpdated(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.urlAt(index), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.urlAt(index), 0);
							progressReset = true;
						}
						if (progressReset == true) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy, through the bound service or by a DELETE start command.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedItem(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the system write-settings screen returns, the stored sound request continues when
		// the permission is now granted, and is dropped otherwise.
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestTrack != -1)) {
					checkPermissionAndSetSound(pendingRequestCode, pendingRequestTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll position is read from the live dialog only while it shows; otherwise the key
		// is not written and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// The key must match the one onCreate reads back.
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true) {
			if (trackInfoView != null) {
				// Find the scroll view
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Save the scroll position
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		savedInstanceState.putString("StatusText", currentTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isPlayingCurrentPlaylist() {
		// Compares with isSameAs rather than object identity, so an equal list counts as the one
		// playing.
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stores the list position and playback state on every pause.
		super.onPause();
		savePlaylistState(); // Save the current playlist state
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		// Retries after the activity comes back from the background: an EXPANDED status expands
		// again, a SAVED status reloads with a one-day maximum age, and other statuses do nothing.
		super.onRestart();

		// Retry getting the playlist
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio555306_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is refreshed from preferences before any playback request.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		if ((serviceBound == false) && (bindRequested == false)) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
			// finishes the setup.
			final Intent startIntent = new Intent("com.Lorvaza.sansinternet.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind the cache service
		if (cacheServiceBound == false) {
			// The bound flag takes bindService's result, so onStop unbinds only after a bind that
			// succeeded.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receivers
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Lorvaza.sansinternet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Lorvaza.sansinternet.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Run even before the services connect, so the controls show the stopped state until then.
		refreshPlaybackUi();
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, separate from
		// getPreferences, which holds the list position.
		return (getSharedPreferences("com.Lorvaza.sansinternet.AudioActivity", Context.MODE_PRIVATE));
	}

	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastText) {
		// Shuffle mode reorders this activity's list at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				// Keep the service's order when it has the same tracks as this playlist
				if ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
		final ImageButton shuffleModeImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeImageButton != null) {
			int color;
			// SHUFFLE keeps the drawable already set and only switches to the active color;
			// SEQUENTIAL and unknown modes get the plain icon in the tint color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleModeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleModeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleModeImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toastText) {
		// The service, the list, the indicator and the preferences all receive the new mode, so
		// every reader of getRepeatMode sees it.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
		final ImageView repeatModeImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeImageView != null) {
			int color;
			switch (mode) {
				// OFF uses the plain icon in the tint color, ONE_TRACK the repeat-one icon in the
				// active color, and ALL_TRACKS the plain icon with the SRC_IN active color applied
				// last.
				case OFF:
					repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeImageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatModeImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Update the UI elements tied to audioService.
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop sets it to null. Without a seek
		// bar nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		final int currentPos;
		if (seekBar != null) {
			// A list the service is not playing shows a disabled seek bar, both times at 0:00, the
			// play button and the no-track title.
			if ((audioService == null) || (isPlayingCurrentPlaylist() == false)) {
				// This playlist isn't playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// This playlist is playing
				seekBar.setEnabled(true);
				// With a track loaded, the seek bar range is the duration and a position of -1
				// shows as 0:00. Example: position 65000 with duration 180000 puts the thumb at
				// about a third of the bar.
				if (audioService.hasTrack() == true) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no real title is shown, so a
					// title set by a broadcast is not overwritten.
					if ((trackTitleView == null) || (currentTitle == null) || (currentTitle.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentPos = audioService.getPosition();
					final String timeString;
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						timeString = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					final int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying() == true) {
						// Progress updates start only while the track plays; progressRunnable
						// reposts itself every 1000 ms.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only for this playing list; programmatic progress
				// changes arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser == true) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible; stopBlinking leaves it
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Blink the current position
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the position once and reposts itself after 1000 ms while the service plays. It stops
	 * when the service is gone, the seek bar was cleared, or playback ended. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void stopBlinking() {
		// The view is forced visible so a blink that stopped mid-phase does not leave the time
		// hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records the retention before delegating to the base class.
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves here unless the manager is already saving or expanding, because an expand also
		// saves when it finishes.
		if ((playlistExpandable) && (!Audio555306_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// Stop cache syncing
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service
		if ((serviceBound == true) || (bindRequested == true)) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unbind the cache service
		if (cacheServiceBound == true) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Stop the receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the current UI bindings
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner and clears the remembered request.
		stopRefreshAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Saves the list position, then rebuilds the list from resources; the result arrives
			// as PLAYLIST_EXPANDED.
			case R.id.refresh: {
				// Save the current playlist state
				savePlaylistState();

				// Refresh the playlist
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share: {
				String listeningToText = "";
				final AudioItem currentItem;

				// With a loaded track, the share text is the service's now-playing text, plus the
				// current item's uri when it can be shared. Without one it falls back to the
				// list's current item, and an empty result names the app.
				if ((audioService != null) && (audioService.hasTrack())) {
					final String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						listeningToText = getString(R.string.listening_to, trackTitle);
					}
					currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUri())) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += currentItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						final AudioItem audioItem = playlist.getCurrentItem();
						listeningToText = buildListeningText(audioItem);
					}
				}
				final String textToShare = (listeningToText.length() == 0)
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
						: listeningToText;
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// The shuffle items leave handled false, so the base class also sees them after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			// Repeat items apply only when a list exists, and then count as handled.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the stored modes; an unknown repeat mode checks
		// OFF through the default case.
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleSubMenuItem = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenuItem != null) {
				final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				final int shuffleItemId =
						(shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem selectedShuffleMenuItem =
						shuffleSubMenuItem.findItem(shuffleItemId);
				if (selectedShuffleMenuItem != null) {
					selectedShuffleMenuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			final SubMenu repeatModeSubMenuItem = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenuItem != null) {
				final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;
				switch (repeatMode) {
					default:
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem selectedRepeatModeMenuItem =
						repeatModeSubMenuItem.findItem(repeatModeItemId);
				if (selectedRepeatModeMenuItem != null) {
					selectedRepeatModeMenuItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		final Dialog dialog;
		switch (id) {
			case INFO_DIALOG_ID:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position. Both OK and cancel clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case PROGRESS_DIALOG_ID:
				// An indeterminate progress dialog. Cancelling it aborts the running lookup, drops
				// the pending item and removes the dialog so it is created anew next time.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		switch (id) {
			case INFO_DIALOG_ID:
				// Each section's heading, line and text show only when the text is non-empty and
				// are otherwise hidden. Example: an artist of "" hides all three artist views.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(
								(trackInfoTitle != null) && (trackInfoTitle.length() > 0)
										? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					final View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Album
					final View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Year
					final View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					// Shoutcast metadata
					final View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Description
					final View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog lays out its
								// text; an earlier scroll would be clamped to the unlaid height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// Restore the last scroll position
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case PROGRESS_DIALOG_ID:
				// Starts the lookup for the item chosen from the context menu; the result reaches
				// showTrackInfo through the callback objects.
				final AudioItem infoItem = pendingItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream() == true) {
						// Get metadata from the live stream (runs on a background task)
						if (isNewStreamUri(infoItem.uri) == true) {
							pendingItem = infoItem;
							final Audio555306_StreamInfoCallback infoListener = new Audio555306_StreamInfoCallback(this, infoItem);
							final ItemLookupTask streamLookupTask = new ItemLookupTask(infoListener);
							trackInfoTask = streamLookupTask;
							streamLookupTask.execute(infoItem.uri);
						} else {
							// Show the track info without stream metadata
							showTrackInfo(infoItem, StreamMetadata.empty());
						}
					} else {
						// Get asset or file metadata (runs on a background task)
						pendingItem = infoItem;
						final Audio555306_AssetInfoCallback assetLookupListener = new Audio555306_AssetInfoCallback(this, infoItem);
						// Assets are opened as file descriptors relative to the playlist folder;
						// other items are read from their uri.
						if (infoItem.isAsset() == true) {
							final AssetInfoFetcher assetInfoTask = new AssetInfoFetcher(assetLookupListener);
							trackInfoTask = assetInfoTask;
							try {
								final String assetPath = infoItem.uri;
								// An asset path is relative to the playlist folder: folder "music"
								// and url "a.mp3" give "music/a.mp3". A null or empty folder uses
								// the url as it is.
								// After a recreation the list may still be loading: the manager's last
								// list has its folder.
								final Playlist folderList = (playlist != null) ? playlist : Audio555306_PlaylistManager.getLoadedPlaylist();
								final String folder = (folderList != null) ? folderList.folder : null;
								String localUrl;
								if ((folder == null) || ("".equals(folder))) {
									localUrl = assetPath;
								} else {
									localUrl = folder + "/" + assetPath;
								}
								final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(localUrl);
								assetInfoTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								// A missing asset clears the lookup and posts a failure runnable
								// instead of leaving the progress dialog up.
								trackInfoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio555306_InfoFailureRunnable(this, infoItem));
								}
							}
						} else {
							final MetadataStreamTask metadataStreamTask = new MetadataStreamTask(assetLookupListener);
							trackInfoTask = metadataStreamTask;
							metadataStreamTask.execute(infoItem.uri);
						}
					}
				} else {
					if (uiHandler != null) {
						// Without a pending item, for example after a cancel, a no-info runnable
						// is posted.
						uiHandler.post(new Audio555306_NoInfoRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Receives the result of a live-stream metadata lookup for one item. Success shows the info
	 * dialog; failure clears the pending lookup and removes the progress dialog, and the task then
	 * completes with empty metadata, which shows the item's own info.
	 */
	private class StreamChecker implements ItemLookupTask.DownloadListener {
		private final AudioItem audioItem;

		StreamChecker(AudioItem item) {
			this.audioItem = item;
		}

		public void completed(final AssetFileDescriptor assetFileDescriptor) {
			// Not used for stream lookups
		}

		public void onDownloadComplete(final StreamMetadata metadata) {
			showTrackInfo(audioItem, metadata);
		}

		public void onDownloadError(String data, int status) {
			trackInfoTask = null;
			pendingItem = null;
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	// Track metadata shown in the track info dialog
	boolean showingTrackInfo;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description, restored by a posted scroll when the dialog is prepared.
	 */
	int trackInfoScrollY;

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Mark the pending operation as done
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					final String lineSeparator = System.getProperty("line.separator");

					// Pre-load values
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String songTitle = metadata.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines: online or offline (status != 0 means online), current
						// and unique listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners,
										metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied here, so those dialog sections
					// stay hidden; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the view.
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);

					isNewStreamUri(audioItem.uri);
				}
			});
		}
	}

	private void setTrackTitle(String title) {
		// Update a non-UI cache
		currentTitle = title;

		// If the TextView is available, update its contents as well
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		// If the TextView is available, update its contents
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);

		}
	}

	private void setTotalTimeText(String timeText) {
		// If the TextView is available, update its contents
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void playTrack(int trackIndex) {
		// The list index is set even when no row matches. Playing needs an adapter row at that
		// index and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem trackItem = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setPlaylistUpdated(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// The cached title view is dropped so the next setTrackTitle finds it again.
				trackTitleView = null;
				// When the service is not bound, the play intent is also used to bind, and the
				// refresh then happens in onServiceConnected.
				if (serviceBound == false) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this list is the one playing; exactly one of the two
		// buttons is visible.
		boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Returns 'Listening to Foo (Bar, Goo, 1999) http://example.com/track.mp3'
	private String buildListeningText(AudioItem item) {
		// Builds "title (artist, album, year)" from the non-empty parts and appends the uri when
		// it can be shared. Example: title "Foo", album "Bar" and an empty artist and year give
		// "Foo (Bar)". Without a title only the uri is used. The result is always passed through
		// the listening_to format.
		String listeningToText = "";
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));
				listeningToText = title;
				if ((hasArtist == true) || (hasAlbum == true) || (hasYear == true)) {
					listeningToText += " (";
					if (hasArtist == true) {
						listeningToText += artist;
						if (hasAlbum == true) {
							listeningToText += ", " + album;
						}
						if (hasYear == true) {
							listeningToText += ", " + year;
						}
					} else {
						if (hasAlbum == true) {
							listeningToText += album;
							if (hasYear == true) {
								listeningToText += ", " + year;
							}
						} else {
							if (hasYear == true) {
								listeningToText += year;
							}
						}
					}
					listeningToText += ")";
				}
				if (item.hasShareableUri()) {
					if (listeningToText.length() > 0) {
						listeningToText += " ";
					}
					listeningToText += item.uri;
				}
			} else {
				final String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					listeningToText = item.uri;
				}
			}
		}
		return (getString(R.string.listening_to, listeningToText));
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers by broadcast. An age of 0 is passed after recreation during an info
		// lookup, so any saved list is accepted.
		final Intent loadPlaylistIntent =
				new Intent("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.action.LOAD", null, this, Audio555306_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private void applyThemeColors(int toolbarBackgroundColor) {
		// Set the play/pause, track title, and time text colors
		if (toolbarBackgroundColor == -1) {
			final int themeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, themeRes));
			}
		} else {
			activeColor = toolbarBackgroundColor;
		}

		// Set the tint color
		tintColor = activeColor;
		final int themeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeRes), activeColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}
		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarTextColorArgb) {
		// A swatch of -1 leaves the background unchanged, but the text colors are always applied
		// again.
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarTextColorArgb);
	}

	/**
	 * Runs doInBackground off the main thread and reads the activity's playlist and services
	 * through the activity field. It returns whether any cache state changed, so the rows only
	 * redraw when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio555306 activity;

		// Brings the cache states of the playlist items in line with the cached files and playback
		@Override
		protected final Object doInBackground(Object[] items) {
			boolean uiUpdateRequired = false;
			// Nothing is checked until both a list and the cache service exist.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				final AudioCacheService cacheService = activity.audioCacheService;
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Whether the service plays this list decides which row, if any, gets the live
					// playing state.
					final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(), so no row matches it and isCurrentTrack is false for every
					// row.
					final AudioItem currentItem = (isSamePlaylist == true)
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							final String itemUrl = playlistItem.uri;
							final boolean isCurrentTrack = playlistItem.isSameTrack(currentItem);
							final boolean isCached = cacheService.hasItem(itemUrl);
							if (isCached) {
								final CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
								// A flagged item whose file is gone, or whose caching is disabled,
								// loses its flag.
								boolean isFlagged = cacheItem.cached;
								if (isFlagged == true) {
									boolean isDownloaded = ((cacheEnabled == true) && (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& ((new File(activity.audioCacheService.getCachedPath(itemUrl))).exists()));
									if (isDownloaded == false) {
										cacheService.setItemFlag(itemUrl, false);
										uiUpdateRequired = true;
									}
								} else {
									final CacheItem.CacheState cacheState = cacheItem.state;
									// An unflagged DOWNLOADED item is flagged when its file
									// exists, and reset to NONE otherwise.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										final boolean isDownloaded = ((cacheEnabled == true) && (activity.audioCacheService != null)
												&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
												&& (new File(activity.audioCacheService.getCachedPath(itemUrl))).exists());
										if (isDownloaded == true) {
											// Set the item flag
											cacheService.setItemFlag(itemUrl, true);
										} else {
											cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										uiUpdateRequired = true;
									}
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, a QUEUED item that can be cached and is
								// not a live stream is sent to the download queue again.
								if ((autoDownloadEnabled == true)
								 && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((playlistItem.isCacheable()) && (!playlistItem.type.isLiveStream())) {
										cacheService.enqueueDownload(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if ((isSamePlaylist == false) || (isCurrentTrack == false)) {
										cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
										uiUpdateRequired = true;
									}
								}
							}
							final CacheItem.CacheState cacheState;
							// The current track gets its live state: STREAMING or PLAYING while
							// playing, PAUSED while paused. A track that is neither keeps its
							// status through continue.
							if ((isSamePlaylist) && (isCurrentTrack)) {
								if (activity.audioService.isPlaying()) {
									cacheState = (activity.audioService.isStreaming() == true)
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								cacheService.setItemStatus(itemUrl, cacheState);
								uiUpdateRequired = true;
							}
						}
					}
				} else {
					// Without the playback service, only the file checks run and no playback
					// states change.
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							final String itemUrl = playlistItem.uri;
							if (cacheService.hasItem(itemUrl)) {
								final CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
								boolean isFlagged = cacheItem.cached;
								if (isFlagged == true) {
									boolean isDownloaded = ((cacheEnabled == true) && (activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											((new File(activity.audioCacheService.getCachedPath(itemUrl))).exists()));
									if (isDownloaded == false) {
										cacheService.setItemFlag(itemUrl, false);
										uiUpdateRequired = true;
									}
								} else {
									final CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										final boolean isDownloaded = ((cacheEnabled == true) && (activity.audioCacheService != null)
												&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
												&& (new File(activity.audioCacheService.getCachedPath(itemUrl))).exists());
										if (isDownloaded == true) {
											// Set the item flag
											cacheService.setItemFlag(itemUrl, true);
										} else {
											cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										uiUpdateRequired = true;
									}
								}
							}
						}
					}
				}
			}
			return (new Boolean(uiUpdateRequired));
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean uiUpdateRequired = (Boolean) result;
			// A cancelled task does not touch the list, and rows redraw only when a state changed.
			if ((isCancelled() == false) && (uiUpdateRequired) && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private void checkPermissionAndSetSound(int requestCode, int selectedTrack) {
		// Check for permission and set the sound
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = selectedTrack;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, a confirm dialog explains the request first; OK
			// asks for the permission, and cancel or back drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first
				DialogInterface.OnClickListener displayListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								default:
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// OK, proceed with getting permission then setting the sound
									ActivityCompat.requestPermissions(Audio555306.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, don't proceed with setting the sound
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
						}
					};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						displayListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setSystemSound(selectedTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(selectedTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	private boolean canWriteSettings() {
		// Check whether the permission is granted to change settings
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return (canWriteSettings);
	}

	/**
	 * One file name shared by the load, save and expand requests, and by the pending load intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio555306_playlist.json";

	private void setSystemSound(int selectedItem, int type) {
		// Needs mounted external storage. Live streams are refused, as are ringtones on devices
		// without telephony; every refusal shows a toast naming the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem audioItem = (playlist.isValidIndex(selectedItem)) ? playlist.getItem(selectedItem) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream() == true) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Disallow ringtones for devices without telephony
						if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the ringtone type go to
							// SetRingtoneService, whose results come back to SetRingtoneReceiver.
							final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// See if the device has telephony (used for ringtone)
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private String getSoundTypeName(int soundType) {
		int resourceId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + soundType));
		}
		return (getString(resourceId));
	}

	private void savePlaylist() {
		final Intent savePlaylistIntent =
				new Intent("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.action.SAVE", null, this, Audio555306_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The save intent carries only the file name, so the list to save is handed over through
		// the manager's loaded playlist before the request.
		Audio555306_PlaylistManager.setLoadedPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void expandPlaylist() {
		final Intent getTrackListIntent =
				new Intent("com.Lorvaza.sansinternet.Audio555306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555306_PlaylistManager.class);
		// The expander's list becomes the manager's loaded list, and the intent carries the
		// resource array ids to expand from. SAVE_AFTER_EXPANDING makes the manager write the
		// result, which is why onStop skips saving while it expands.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio555306/playlist_998159_503402_555306";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio555306_PlaylistManager.setLoadedPlaylist(expander.build());
		getTrackListIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555306_track_files);
		getTrackListIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555306_track_titles);
		getTrackListIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555306_track_descriptions);
		getTrackListIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555306_track_types);
		getTrackListIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		getTrackListIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(getTrackListIntent);
		startRefreshAnimation();
	}

	private void updateListAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only receives the new list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555306));
		} else {
			final PlaylistAdapter playlistAdapterNow = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapterNow != null) {
				playlistAdapterNow.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row stored by savePlaylistState, 0 by
			// default.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		boolean samePlaylist;
		if ((playlist != null) && (audioService != null)) {
			// Autoplay runs only when the service is stopped, or is paused on a different list.
			// Example: autoPlayTrack 2 with the service paused on another list plays track 2, then
			// the index is reset to -1.
			if (autoPlayTrack >= 0) {
				samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingRefresh) {
					// Without autoplay or a pending refresh the method ends here and leaves
					// pendingRefresh untouched.
					return;
				}
				samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list, is stored as 0. The playback state name and
			// current index are stored too when a list exists.
			int listIndex = ((completelyVisibleItemPosition == RecyclerView.NO_POSITION) ? 0 : completelyVisibleItemPosition);
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor listIndexPrefsEditor = preferences.edit();
				if (listIndexPrefsEditor != null) {
					listIndexPrefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						listIndexPrefsEditor.putString("playerState", playlist.playbackState.name());
						listIndexPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					listIndexPrefsEditor.commit();
				}
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener displayListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; cancel goes
		// to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, displayListener)
				.setNegativeButton(android.R.string.cancel, displayListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showWriteSettingsDialog(final int requestCode, int track) {
		final DialogInterface.OnClickListener displayListener;
		final DialogInterface.OnCancelListener cancelListener;

		// The request is stored before the dialog so that onActivityResult can resume it.
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = track;
		displayListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// OK, ask for the permission to change settings
						final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app only.
						settingsIntent.setData(Uri.parse("package:com.Lorvaza.sansinternet"));
						startActivityForResult(settingsIntent, SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel, don't proceed with setting the sound
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		};
		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				displayListener, cancelListener);
	}

	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Kept apart from the sound codes 1 to 3, which serve as runtime permission request codes, so
	 * each result callback can tell its request apart.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the sound types from checkPermissionAndSetSound. A grant sets the
		// stored track's sound, and a denial just drops the request.
		switch(requestCode) {
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted.  Now set the sound.
					setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted.  Now set the sound.
					setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted.  Now set the sound.
					setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared after every result, granted or not, including codes handled
		// by the base class.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}
}
