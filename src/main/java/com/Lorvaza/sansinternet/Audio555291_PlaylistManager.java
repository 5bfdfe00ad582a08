/*
 * Runs playlist loading, expanding and saving as queued requests, handled one intent at a time on
 * the IntentService worker thread, while a cancel request acts at once in onStartCommand on the
 * main thread. Each request sets a status that is kept in a field and also written to private
 * shared preferences, so the static status queries can read it from any context. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A successful load or expand
 * stores the playlist in the static currentPlaylist, which later expand and save requests read, so
 * an expand or save needs an earlier load.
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

/**
 * Loads, saves and expands playlists.
 */
public class Audio555291_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "com.Lorvaza.sansinternet.Audio555291.PlaylistManager.";
	private static final String ACTION_BROADCAST = ACTION_BASE + "broadcast.";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static final String EXTRA_BASE = "com.Lorvaza.sansinternet.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileHandler loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance; it is the base list for ACTION_EXPAND and the
	 * playlist written by ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio555291_PlaylistManager() {
		super("Audio555291_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555291_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
		// any age; without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loaded and is young enough; returns null when the
	 * loader was cancelled or failed (status left as it was), or when the file is stale, missing
	 * or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileHandler();
		if (loader != null) {
			try {
				// The clock is read before the load, so time spent reading the file does not count
				// toward the age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = timeNow - loader.timestampMillis;
					// Example: with a max age of 86400000 and a file stamped 1000 ms before
					// timeNow, age is 1000 and the playlist is built; a timestamp later than
					// timeNow gives a negative age and counts as stale.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					return null;
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN until setStatus has stored a value; a stored name that is not a
		// PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
		final SharedPreferences preferences = context.getSharedPreferences("com.Lorvaza.sansinternet.Audio555291.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = Enum.valueOf(PlaylistStatus.class, preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Updates both the field used in broadcasts and the preference read by getStatus; commit
	 * writes synchronously, so a reader on another thread sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.Lorvaza.sansinternet.Audio555291.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every action and broadcast string in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status extra always comes from the current field, so callers set the failing status
	 * before calling this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so destroying the service does not cut off a file write; a
		// load is cancelled, as is any pending or running expansion.
		if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isLoading()  ||  loader.isSaving())) {
			loader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
		}
		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets a working status first so getStatus reports the request as in
			// progress while it runs.
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (filename != null  &&  !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist built just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The not-loaded broadcast carries whatever status loadPlaylist left, such
						// as STALE or NOT_FOUND.
						if (playlist == null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent);
						}
						else {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				String filename;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist baselist = currentPlaylist;
				if (baselist != null) {
					final String baselistId = baselist.id;
					// All four ids must name string-array resources; each defaults to 0 when its
					// extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before the expander exists, so a cancel that arrived earlier skips
					// the resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baselist.id);
						return;
					}
					else {
						if (baselist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(baselist.id, baselist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] tracktypes = resources.getStringArray(tracktypesResId);
									// The base list's id, name, description, genre, author and
									// version are copied into the expander before expanding.
									expander.description = baselist.description;
									expander.genre = baselist.genre;
									expander.author = baselist.author;
									expander.version = baselist.version;
									playlist = expander.expand(files, titles, descriptions, tracktypes).build();
								}
							}
						}
					}
					// A cancel during expansion is reported against the base list's id even if a
					// playlist was built.
					if (expander != null  &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baselistId);
					}
					else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baselistId);
						}
						else {
							// AudioService is told before the broadcast, and currentPlaylist is
							// replaced so the next save or expand works on the expanded list.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
							if (saveAfterExpanding) {
								// Runs within the same request, so the status moves from EXPANDED
								// to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; a null currentPlaylist or a null or
				// empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A successful write sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			boolean saveFailed = false;
			// Kept in the loader field so a cancel request and onDestroy can reach it; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistFileHandler(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveFailed = false;
			} catch (final IOException e) {
				e.printStackTrace();
				saveFailed = true;
			}
			if (!saveFailed) {
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel reaches a load or
			// expand already running on the worker thread; the cancel intent is still passed to
			// super and reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf the service is destroyed, so a later request gets a new instance
				// whose cancelled flag is false.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
