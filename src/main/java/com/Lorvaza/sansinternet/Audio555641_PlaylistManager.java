package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * is stored in shared preferences, so the static status queries still answer when no service
 * instance exists.
 */
public class Audio555641_PlaylistManager extends IntentService 
{
	private static final String ACTION_PREFIX = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.";
	private static final String PREFS_NAME = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000. This default applies only when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * This is static, so a later EXPAND or SAVE request, or another component, can use the
	 * playlist from an earlier LOAD.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFileHandler playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audio555641_PlaylistManager()
	{
		super("Audio555641_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio555641_PlaylistManager.class
				);
		intent.putExtra(
				EXTRA_FILENAME,
				filename
				);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L
				);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Each value written by setStatus is read back here.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREFS_KEY))
			{
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString(
						STATUS_PREFS_KEY,
						PlaylistStatus.UNKNOWN.name())
						);
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING
				);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return(
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING
				);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFileHandler();
		if (playlistLoader != null)
		{
			PlaylistStatus failure;
			try
			{
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(
						this,
						filename
						);

				// Returns null without changing the status. The caller checks the cancel flags and
				// reports the result.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					//canceled
					return result;
				}

				long fileTimestamp = playlistLoader.timestampMillis;
				long fileAge = now - fileTimestamp;
				// A max age of zero or less accepts any file. Otherwise a timestamp in the future,
				// or one older than the limit, counts as stale. For example, with a limit of
				// 86400000 a file written 90000000 ms ago is STALE and the result is null.
				if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
				{
					result = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
				return result;
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is its subclass; otherwise NOT_FOUND could never be reached.
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, fails before the SAVING status is set. A null
		// filename is simply left out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistFileHandler(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//Tell people that we finished saving the playlist.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							EXTRA_FILENAME,
							filename
							);
					broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		//At this point, we've been asked to stop doing whatever we're doing,
		//and do some cleanup.
		//If we're running a threaded task, we need to attempt to interrupt it.
		//A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			//The playlist loader performs both loads and saves.
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					playlistLoader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
				}
			}
		}

		if(playlistExpander != null)
		{
			if(playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;
				String filename = null;

				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true as soon as the request starts.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default. Intents from createLoadIntent carry
				// 0, which means no limit.
				long maxAgeInMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation can arrive through the flag set in onStartCommand or through
					// the loader's own state. Either one gives CANCELLED_LOADING instead of
					// NOT_LOADED.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())
							)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else
					{
						if (playlist != null)
						{
							//Success! We've loaded a playlist.
							if(playlist != null)
							{
								//Tell people that we loaded a playlist, and what the playlist id is.
								Intent myIntent = new Intent();
								myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;	//The broadcast receiver may be the same thing as the service,
															//in which case the service might expect this variable to be set.
								myIntent.putExtra(
										EXTRA_FILENAME,
										filename);
								myIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(myIntent);
							}
						}
						else
						{
							//Could not load a playlist.
							//Tell people that we failed, giving the reason for the failure and the filename that we tried to load.
							Intent myIntent = new Intent();
							myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This holds the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							myIntent.putExtra(
									EXTRA_STATUS,
									status.name());
							myIntent.putExtra(
									EXTRA_FILENAME,
									filename);
							broadcastManager.sendBroadcast(myIntent);
						}
					} //end loaded playlist successfully
				} //end filename provided
			} //end ACTION_LOAD intent
			else
			if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean afterExpandSavePlaylist = false;
				String filename = "";
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
				Playlist inputPlaylist;
				Playlist expandedPlaylist = null;

				filesResourceId = descriptionsResourceId = trackTypesResourceId = titlesResourceId = 0;

				//Take the current playlist as input
				inputPlaylist = currentPlaylist;

				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is kept here because currentPlaylist is replaced once expansion succeeds.
				String playlistId = inputPlaylist.id;

				//Find the resource ID values that will let us read arrays.
				filesResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
						);
				titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0
						);
				descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0
						);
				trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
						);

				//Do we need to save the file afterward?
				filename = intent.getStringExtra(
						EXTRA_FILENAME
						);
				// A null filename still passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename))
				{
					afterExpandSavePlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							afterExpandSavePlaylist
							);
				}

				if (cancelled)
				{
					//Handle cancellation.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}

				if (inputPlaylist == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(
								inputPlaylist.id,
								inputPlaylist.name);

						if (playlistExpander != null)
						{
							//Get the list data.
							files = resources.getStringArray(filesResourceId);
							titles = resources.getStringArray(titlesResourceId);
							descriptions = resources.getStringArray(descriptionsResourceId);
							trackTypes = resources.getStringArray(trackTypesResourceId);

							//The playlist expander does the heavy lifting.
							//It composes the expanded playlist from separate arrays of playlist items and properties.
							playlistExpander.title = inputPlaylist.title;
							playlistExpander.creator = inputPlaylist.creator;
							playlistExpander.annotation = inputPlaylist.annotation;
							playlistExpander.info = inputPlaylist.info;

							expandedPlaylist = playlistExpander
								.expand(
									files,
									titles,
									descriptions,
									trackTypes
								)
								.build()
							;
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					//Handle cancellation.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				//We've expanded the playlist.
				//Tell people what happened.
				if (expandedPlaylist != null)
				{
					// EXPANDED is set and broadcast before any save starts, so listeners see the
					// expansion before the SAVING and SAVED statuses.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						//Success! We've expanded a playlist.
						//Tell people that we expanded a playlist.
						Intent myIntent = new Intent();
						myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;  //The broadcast receiver may be the same thing as the service,
															//in which case the service might expect this variable to be set.
						myIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(myIntent);
					}

					if (afterExpandSavePlaylist)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					//Could not expand a playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} //end EXPAND action
			else
			if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets ERROR_SAVING if no playlist has been loaded or expanded yet.
				setStatus(PlaylistStatus.SAVING);

				//Get the filename to save the current playlist to.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				//Save the current playlist.
				savePlaylist(currentPlaylist, filename);
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				//ignore within context of handling a work intent
			}
		}
	}

	/**
	 * The field is volatile because onDestroy reads it on the main thread while this runs on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(STATUS_PREFS_KEY, status.name());
				// commit writes synchronously, so getStatus called from elsewhere sees the new
				// value as soon as this returns.
				edit.commit();
			}
		}
	}

	/**
	 * The status sent is the current field value, so callers must call setStatus before this. Null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_ERROR);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null)
		{
			myIntent.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null)
		{
			myIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(myIntent);
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can reach a request that
	 * is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				//This doesn't guarantee that we will cancel what we're doing.
				//The work intent handler checks this flag where it can stop.
				cancelled = true;

				//The playlist loader performs both loads and saves.
				if (playlistLoader != null)
				{
					playlistLoader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
				}

				//The playlist expander performs the ACTION_EXPAND operation.
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				//Halt the service.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

}
