/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the loaded playlist from four string-array resources, and saving it.
 * Each step records a PlaylistStatus in the status field and in shared preferences, so other
 * components can poll it through the static getStatus helpers. Results go out as local broadcasts
 * whose actions start with ACTION_PREFIX. The current playlist lives in a static field that load
 * and expand replace. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * handler and expander that the worker is using.
 */
package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555306_PlaylistManager extends IntentService {
	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can flag the
	 * handler that the worker thread is using; volatile makes the new reference visible across
	 * those threads.
	 */
	private volatile Playlist.PlaylistFileHandler playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and other classes read it through
	 * getLoadedPlaylist; both load and expand replace it before broadcasting.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status; setStatus also writes it to shared preferences, and the
	 * broadcasts read it from here.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager localBroadcaster;

	private static final String ACTION_PREFIX = "com.Lorvaza.sansinternet.Audio555306.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Lorvaza.sansinternet.PlaylistManager.extra.";

	/** Name of the shared preferences file that holds the current status. */
	private static final String PREFERENCES_NAME = "com.Lorvaza.sansinternet.Audio555306.PlaylistManager";

	public Audio555306_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio555306_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts are delivered only within this app's process.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	private static final String INTENT_ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String INTENT_ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Default number of hours beyond which a playlist is considered outdated: 1 day. */
	private static final long DEFAULT_PLAYLIST_EXPIRY_INTERVAL_HOURS = 24;

	/** Number of milliseconds in 1 hour. */
	private static final long MILLISECS_PER_HOUR = 3600000;

	/** Default number of milliseconds beyond which a playlist is considered outdated: 1 day. */
    private static final long DEFAULT_PLAYLIST_EXPIRY_INTERVAL_MILLISECS
        = DEFAULT_PLAYLIST_EXPIRY_INTERVAL_HOURS * MILLISECS_PER_HOUR;

	/**
	 * Builds an explicit LOAD intent for this service that carries the filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(INTENT_ACTION_LOAD, null,
				context, Audio555306_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means the playlist never expires.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/**
	 * Loads the specified playlist file.
	 * 
	 * @param filename  Filename of the playlist file.
	 * @param maxAgeMillisecs  Maximum allowable age in milliseconds, after which 
	 *                         playlist will be considered stale. 0 means don't 
	 *                         expire based on age.
	 * @return The loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before loading so that a cancel arriving during the load can reach
		// this handler.
		playlistStore = new Playlist.PlaylistFileHandler();
		if (playlistStore == null) {
			return playlist;
		}

		try {
			// Taken before the load, so the time spent reading the file does not count toward the
			// playlist's age.
			long currentTimeMillis = System.currentTimeMillis();

			playlistStore.load(this, filename);

			// A cancelled or failed load sets no status here and returns null; the caller then
			// checks for cancellation itself.
			if(!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
				long ageMillisecs = currentTimeMillis - playlistStore.timestampMillis;
				// A timestamp in the future (negative age) also counts as stale; e.g. with the
				// 24-hour default of 86,400,000 ms, a file written 25 hours ago has an age of
				// 90,000,000 ms and is STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller sends its broadcast or stores the
					// playlist in the static field.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException exception) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			String nameValue = preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(nameValue);
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING below.
		if(playlist != null && filename != null && false == filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFileHandler(playlist);
			if(playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcastIntent);
				// The early return on success keeps the error status and error broadcast below for
				// invalid arguments and IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		// No playlist id is passed, so the error broadcast carries only the status and the
		// filename.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so callers set the error status before calling this
		// method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not flagged when the service is destroyed, whereas an explicit
		// CANCEL in onStartCommand flags the handler even while saving.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
		}
		if(playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		// Starts empty so that a save flag computed later never sees an unset value.
		String filename = "";

		if (INTENT_ACTION_LOAD.equals(action)) {
			// Set before the extras are read so that pollers see LOADING for the whole load.
			setStatus(PlaylistStatus.LOADING);
			filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Intents without a max age fall back to 24 hours; createLoadIntent passes 0, which
			// disables expiry.
			long maxAgeMillisecs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_PLAYLIST_EXPIRY_INTERVAL_MILLISECS);
			if (filename != null && false == filename.equals("")) {
				Playlist playlist =
						loadPlaylist(filename,
								maxAgeMillisecs);
				// Cancellation is checked after the load and wins over any playlist that was read.
				if(cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent;
					if(playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist get this playlist.
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			// EXPAND works on the playlist already held in the static field and fails with
			// ERROR_EXPANDING when none is held.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getLoadedPlaylist();
			if(playlist != null) {
				// Captured before expanding so the cancel and error broadcasts can name the
				// original playlist.
				String playlistId = playlist.id;
				int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
				// Resource ids default to 0 when an extra is missing.
				filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = false == "".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				
				Playlist expandedPlaylist = null;
				// A cancel that arrived before expansion starts stops the work before any
				// resources are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// Stored in the field first so that a cancel arriving during expand() can
						// reach this expander.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// Metadata is copied from the loaded playlist so the expanded playlist
							// keeps it; the track data comes only from the four arrays.
							playlistExpander.description = playlist.description;
							playlistExpander.infoUrl = playlist.infoUrl;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.version = playlist.version;
							expandedPlaylist =
									playlistExpander.expand(files,
											titles,
											descriptions,
											trackTypes)
											.build();
						}
					}
				}

				// Checked after expand() returns, so a playlist built while a cancel was pending
				// is discarded and the static playlist keeps its old value.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static field is replaced
					// and before the broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent;
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					if(save) {
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is currently held in the static field; when none is held,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		} else if(INTENT_ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work the worker
		// is already doing. super still queues the intent, and onHandleIntent then ignores it.
		if(intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistStore != null) {
				playlistStore.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service; onDestroy then flags any expander that is still pending or
			// running.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
