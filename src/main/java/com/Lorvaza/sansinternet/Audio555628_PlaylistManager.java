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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of
 * playlists in a background thread via {@link Intent}s.
 * <p/>
 * Instances of this service can be started with
 * {@link android.content.Context#startService(android.content.Intent)} to load playlists and
 * to expand them. To cancel a running "load" or "expand" operation, send this service a "cancel"
 * intent.
 * <p/>
 * Status updates about this local service's operations are signaled via local broadcasts.
 */
public class Audio555628_PlaylistManager extends IntentService {

  /**
   * Config constants.
   */

  // Actions
  private static final String ACTION_LOAD =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.action.CANCEL";

  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.broadcast.ERROR";

  // Extras
  private static final String EXTRA_FILENAME =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.Lorvaza.sansinternet.PlaylistManager.extra.PLAYLIST_ID";

  // Default expiration time for the playlist file in millisecs. Set to 24 hours.
  private static final long DEFAULT_PLAYLIST_EXPIRATION = 1000 * 60 * 60 * 24;


  /**
   * Shared data, responses.
   */

  // The shared `Playlist` instance
  private static Playlist sharedPlaylist;

  // The `PlaylistFileHandler` instance to load and save a `Playlist`
  private volatile Playlist.PlaylistFileHandler loader;

  // The `PlaylistExpander` instance to expand a `Playlist`
  private volatile Playlist.PlaylistExpander expander;

  // A flag for cancellation
  private volatile boolean cancelled;

  // A status for passing to a broadcast `Intent`.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // A local broadcast manager.
  private LocalBroadcastManager broadcastManager;

  // A `SharedPreferences` key prefix
  private static final String KEY_PREFIX =
    "com.Lorvaza.sansinternet.Audio555628.PlaylistManager.";

  // A `SharedPreferences` key for the status
  private static final String STATUS = "STATUS";


  /**
   * Helpers
   */

  /**
   * Creates an `Intent` for "load". Other "load" parameters are defaults.
   * @param context - The context.
   * @param filename - The filename to load and handle its `Playlist`.
   * @return The configured `Intent`.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Max age 0 turns the age check off in loadPlaylist, so this intent never yields STALE; the
    // 24-hour default applies only when the extra is absent.
    Intent load = new Intent(ACTION_LOAD, null, context, Audio555628_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, filename);
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }

  /**
   * Attempts to load the `Playlist` from a file, given a maximum age in milliseconds.
   * @param filename The file to load.
   * @param maxAgeMillis If <= `0`, the age is not checked. Loading a playlist that's beyond the
   *                     max age results in `PlaylistStatus.STALE`.
   * @return The loaded `Playlist`, or `null` if it is stale, was not read or an error occurred.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFileHandler();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from when the request started.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // The file is read only when the loader reports neither cancelled nor failed; otherwise null
        // is returned and the status is left as the caller set it.
        if (!loader.isCancelled() && !loader.hasFailed()) {

          // If the max age was exceeded, then it is as if we never loaded the file at all.
          long age = now - loader.timestampMillis;
          // Example: a max age of 86,400,000 ms and a file modified 25 hours ago gives age
          // 90,000,000, which is STALE. A negative age (a modification time after now) is also
          // treated as stale.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          }

          // Else, read the playlist.
          else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent stores the playlist in sharedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }

      // Set the error condition based on the exception.
      catch (FileNotFoundException e) {
        // This catch must stay before IOException, because FileNotFoundException is a subclass of
        // it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the "status" property from `SharedPreferences`.
   * @param context - The context to get the `SharedPreferences`.
   * @return The status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the key prefix without its trailing dot, for example
    // "...PlaylistManager." becomes "...PlaylistManager". It must match the name used in
    // setStatus.
    SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws if the stored name no longer matches a constant, so renaming
        // PlaylistStatus values affects statuses already persisted.
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }

  /**
   * Accessors for shared instance and status.
   */

  /**
   * @return A `SharedPreferences` key prefix
   */
  public static String keyPrefix() {
    return KEY_PREFIX;
  }

  /**
   * @return The `Playlist`
   */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Set the `Playlist`
   * @param playlist The `Playlist`
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Helper method to set a status property and save in the `SharedPreferences`.
   * @param status - The status
   */
  private void setStatus(PlaylistStatus status) {
    // The field feeds broadcastError and the NOT_LOADED extra, and the preference feeds
    // readStatus, so both are kept in step.
    this.status = status;
    SharedPreferences prefs =
      getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        // commit writes synchronously, so readStatus callers see the new status as soon as this
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * @param context - The context for the `SharedPreferences` from which to get the status.
   * @return `true` if the status is expanding or `false` if otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    // These checks read the persisted status, so they work from any component without a reference
    // to the service.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context - The context for the `SharedPreferences` from which to get the status.
   * @return `true` if the status is loading or expanding or `false` if otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context - The context for the `SharedPreferences` from which to get the status.
   * @return `true` if the status is saving or expanding or `false` if otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  /**
   * Service Constructor
   */

  public Audio555628_PlaylistManager() {
    // The name is used for the IntentService worker thread.
    super("Audio555628_PlaylistManager");
  }


  /**
   * Life Cycle
   */

  // A lifecycle callback to initialize a broadcast manager.
  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts go through this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // A lifecycle callback to cancel any running load or expand operation.
  @Override
  public void onDestroy() {

    // Cancels running load ops unless saving, and running or pending expand ops.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving()) {
          // Cancelling a load is signalled by setting the reason on the loader, not by a method
          // call.
          loader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * An `IntentService` callback to handle an `Intent`.
   * <p/>
   * Results and errors are signaled via local broadcasts.
   * @param intent - An intent with the corresponding extras.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent does nothing.
    if (intent != null) {
      final String action = intent.getAction();

      // Load
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first so that isLoadingOrExpanding reports true while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);

        // Reads parameters.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
        final long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRATION);
        // A null or empty filename is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // If not cancelled
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
            (expander == null || !expander.isCancelled())) {

            // Indicate whether playlist was loaded or not by sending a broadcast.
            if (playlist != null) {
              // Send a broadcast that the playlist has been loaded.
              if (playlist != null) {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);

                // Save the shared `Playlist`.
                sharedPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
              }
            }
            else {
              // Send a broadcast that the playlist wasn't loaded.
              Intent notloaded = new Intent();
              notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notloaded.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
              // LOADING if nothing was read.
              notloaded.putExtra(EXTRA_STATUS, status.name());
              notloaded.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notloaded);
            }
          }

          // Else if cancelled.
          else {
            // A cancelled load is reported through the error broadcast, not NOT_LOADED.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }

        // Else if filename was not specified.
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }

      // Expand
      else if (ACTION_EXPAND.equals(action)) {
        // Expanding works on the static shared playlist, so an earlier load in this process must
        // have stored one.
        setStatus(PlaylistStatus.EXPANDING);

        // A missing shared playlist is an error.
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          // The id is captured before expanding, so error broadcasts name the input playlist.
          String oldId = playlist.id;
          // Each resource id defaults to 0 when the sender omits it.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename that is not empty. A null filename passes this
          // test, but savePlaylist then reports ERROR_SAVING.
          boolean save = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // The result of expanding.
          Playlist expandedPlaylist = null;

          // Do not attempt to expand if cancelled.
          if (cancelled) {
            // The flag is set by onStartCommand on the main thread while this runs on the worker
            // thread, which is why it is volatile.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }

          // Attempt expanding only if we got a `Playlist`.
          else if (playlist != null) {
            Resources rsrc = getResources();
            if (rsrc != null) {
              String[] urls = null;
              String[] titles = null;
              String[] descriptions = null;
              String[] trackTypes = null;
              // The expander is kept in a field so onStartCommand and onDestroy can cancel it from
              // the main thread.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {

                /* ----------------------------------------------------------------------------------
                 * 1.) Get extra data: files (urls), titles, descriptions and track types
                 * ---------------------------------------------------------------------------------- */

                urls = rsrc.getStringArray(filesId);
                titles = rsrc.getStringArray(titlesId);
                descriptions = rsrc.getStringArray(descriptionsId);
                trackTypes = rsrc.getStringArray(trackTypesId);

                /* ----------------------------------------------------------------------------------
                 * 2.) Expand
                 * ---------------------------------------------------------------------------------- */

                // Origins of the playlist.
                expander.basePath = playlist.basePath;
                expander.thumbnailSource = playlist.thumbnailSource;
                expander.baseUrl = playlist.baseUrl;
                expander.extraInfo = playlist.extraInfo;

                // Expands and builds the new `Playlist`.
                expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
              }
            }
          }

          // If cancelled, sends a broadcast and returns.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldId);
          }

          // Otherwise, sends a broadcast, saves the status, and checks if flag is set to
          // persist the changes.
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, before sharedPlaylist is replaced
            // below.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Send a broadcast that the playlist has been expanded.
            if (expandedPlaylist != null) {
              Intent expanded = new Intent();
              expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expanded.addCategory(Intent.CATEGORY_DEFAULT);

              // Save the shared `Playlist`.
              sharedPlaylist = expandedPlaylist;
              expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expanded);
            }

            // Persist the changes.
            if (save) {

              // The saving status is set from within `savePlaylist()`.
              savePlaylist(expandedPlaylist, filename);
            }
          }

          // Otherwise, sends a broadcast.
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldId);
          }
        }

        // Error
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      // Save
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again. A null shared playlist or a missing filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        // Saves the shared playlist under the given filename.
        Playlist playlist = sharedPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }

      // Cancel
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in `onStartCommand()`.
      }
    }
  }

  // An `IntentService` callback.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Cancels running load and expand operations and stops the service.
      if (ACTION_CANCEL.equals(action)) {
        // Nothing in this class clears the flag, so every later intent handled by this instance
        // sees it as cancelled.
        cancelled = true;
        if (loader != null) {
          loader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent still reaches super.onStartCommand below and is queued, but
        // onHandleIntent ignores it.
        stopSelf();
      }
    }
    // The super call queues the intent for onHandleIntent. Without it, no action would run.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Saves the playlist to a file and sends a broadcast about the result.
   * @param playlist - The `Playlist`that needs saving.
   * @param filename - The target filename. If `null` or empty, an error is broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced, so onDestroy and cancel act on this save handler.
      loader = new Playlist.PlaylistFileHandler(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
        // Returning here skips the error path below.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    // This is reached on invalid input or after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Broadcasts an error with the current status.
   * @param filename The filename to include, if not `null`.
   * @param playlistId The playlist id to include, if not `null`.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers call setStatus before this.
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }
}
