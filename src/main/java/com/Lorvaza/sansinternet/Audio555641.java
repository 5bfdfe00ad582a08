/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * indicators, and a per-track context menu. Playback runs in a bound AudioService and cache work
 * runs in AudioCacheService. Both are bound in onStart and unbound in onStop. Local broadcast
 * receivers registered in the same window update the UI from service state and take in playlists.
 * The playlist is either built at once from resource arrays, or loaded or expanded by the
 * Audio555641_PlaylistManager service, which broadcasts the result. The receiver then adopts the
 * manager's current playlist and merges it into the audio service. Shuffle and repeat modes
 * persist in shared preferences, and permission prompts carry a pending sound type and track
 * position through dialogs and results.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Handles the control-button clicks and the adapter's row-click and context-menu callbacks. Its
 * fields hold the bound service references, cached views that onStop clears, and state that the
 * permission and track-info flows carry between callbacks.
 */
public class Audio555641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed-dialog ids for showDialog and removeDialog. Preparing the progress dialog starts the
	 * info lookup, and showTrackInfo later swaps it for the info dialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending set-as-sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

	/**
	 * Builds the share text for one item. For example, title "Song", album "A", empty artist and
	 * year "1999" give "Song (A, 1999)", and a shareable URI is then appended after a space. A
	 * null item, or one with no title and no URI, gives an empty string before the listening_to
	 * formatting.
	 */
	private String describeItem (AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parenthesis is added only if at least one of album, artist and year is
				// non-empty, and its parts always appear in that order, separated by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
						{
							name += ", " + artist;
						}
						if (hasYear)
						{
							name += ", " + year;
						}
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasYear)
						{
							name += ", " + year;
						}
					}
					else if (hasYear)
					{
						name += year;
					}
					name += ")";
				}

				// The URI is appended only when the item reports a shareable URI.
				if (item.hasShareableUri())
				{
					if (name.length() > 0) name += " ";
					name += item.uri;
				}

				text = name;
			}
			else
			{
				// With no title, the URI alone becomes the text, without the album, artist or year
				// part.
				String src = item.uri;
				if (src != null && src.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// The result always goes through the listening_to resource, so even an empty description
		// produces that string's fixed words.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * -1 marks the app-name resource as not yet resolved; onCreate resolves it once and the share
	 * paths pass it to AppInfo.getAppName.
	 */
	int appNameResId = -1;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	private int toolbarColor;

	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;

	private boolean cacheBound;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position that are waiting on a
	 * permission step. -1 in either means no request is pending. Every denial, cancel and
	 * completed request resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retaining;
	/**
	 * Together with serviceBinding, keeps onStart from binding the audio service twice. Both flags
	 * are cleared when onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private CacheSyncTask syncTask;

	// Settings menu controls
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Visibility phase of the current-time view; blinkTimer's runnable flips it on each tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Root view of the track-info dialog, kept from onCreateDialog so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	private View infoView;
	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState, restored in onCreate,
	 * reset to 0 for each new lookup, and applied by a posted scrollTo.
	 */
	int infoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while the info dialog is up. It is saved across recreation, and with trackInfoPending
	 * it makes onCreate load the saved playlist with a maxAge of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable so that recreation can restart
	 * the lookup, and it is cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	InfoTask infoTask;

	/**
	 * Compared in isNewStreamUri; a live stream with this URI skips the network lookup. It is
	 * volatile so that a write from another thread is visible to the UI thread.
	 */
	volatile String lastBadStreamUri;

	/**
	 * True when the track resources need expansion by the playlist manager. This enables the
	 * refresh action, the saved-playlist loading, and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed by
	 * onServiceConnected or refreshList, and then reset so that a later reconnect does not play it
	 * again.
	 */
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when expandRefresh runs before the options menu exists; onCreateOptionsMenu then expands
	 * the refresh item once it has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes it when this is false.
	 */
	private boolean needRefreshAction;

	/**
	 * Bind callback for the audio service. It reads the service out of the ServiceBinder, syncs
	 * the UI, and reconciles playlists so the service and this screen share one list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName componentName, IBinder binder)
		{
			// The binder carries a reference to the service, read through get(); the null checks
			// below cover a result of null.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null)
			{
				boolean isCurrent = isServicePlayingPlaylist();
				// Restarts blinking after a rebind if the service is paused on this same playlist.
				if (isCurrent && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply receives this playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setPlaylistUpdated(false);
				}
				else
				{
					// When the lists match, the activity adopts the service's instance and gives
					// it to the adapter, so the current index and playback state shown come from
					// the service.
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (samePlaylist)
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setPlaylistUpdated(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter)adapter : null);
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay waits for the connection because playTrack needs audioService. An
				// explicit index takes priority over autoPlayFirst, and both are cleared once
				// used.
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

			// Indicators are read from preferences so the icons are right even when there is no
			// playlist yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected (ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Bind callback for the cache service. It selects the cache files and then starts a
	 * CacheSyncTask. The task reads cacheService from a background thread, so it must be started
	 * only after the field is assigned.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Audio555641_cache.dat");
			// The owner is set before execute so that doInBackground can reach the activity's
			// playlist and services.
			syncTask = new CacheSyncTask();
			syncTask.owner = Audio555641.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected (ComponentName name)
		{
			// Only cacheApi is cleared here. The cacheService field keeps its last value.
			cacheBound = false;
			cacheApi = null;
		}
	};

	// Toggles the current time view to make it blink while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until setCurrentTime or stopBlinking has looked up the time view.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It reposts itself only when
	 * isPlaying() is true, so the loop ends on pause or stop and refreshPlayerUi restarts it. It
	 * also returns at once when onStop has cleared seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar == null)
				{
					return;
				}
				// A position of -1 from the service is passed to the seek bar unchanged, but the
				// label shows 0:00.
				int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					String timeString = TimeFormatter.format(pos);
					setCurrentTime(timeString);
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				boolean playing = audioService.isPlaying();
				if (playing)
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Starts a set-as-sound request for a position, with soundType 1, 2 or 3. It stores the
	 * request as pending, then either acts at once if storage write permission is held, or asks
	 * for it. The permission request code equals soundType, so onRequestPermissionsResult can map
	 * the code back to the ringtone type.
	 */
	private void requestSetSound (int soundType, int position)
	{
		pendingType = soundType;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform advises an explanation, a confirm dialog comes first; OK asks for
			// the permission, and Cancel, the negative button or dismissing the dialog drops the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType still holds the soundType stored above, so the request
							// code matches the direct-request branch.
							ActivityCompat.requestPermissions(Audio555641.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), retryListener, cancelListener);
			}
			else
			{
				// No explanation is needed, so the system prompt opens at once; the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else
		{
			// The same 1, 2 and 3 mapping to RingtoneManager types is used by the context-menu
			// group ids and by onRequestPermissionsResult.
			switch (soundType)
			{
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist (long maxAge)
	{
		Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.LOAD", null, this, Audio555641_PlaylistManager.class);
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555641_playlist.json");
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the fields that the info dialog shows. With stream metadata, the title gains two line
	 * separators and the song title, for example "Radio" plus "Artist - Song". The station block
	 * gets five lines: online or offline status, current and unique listeners, peak, maximum and
	 * bitrate.
	 */
	private void fillTrackInfo (AudioItem item, StreamMetadata metadata)
	{
		String shoutcastText;
		// A null metadata, or the very StreamMetadata.empty() instance, leaves only the item title
		// and an empty station block.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = (metadata.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
			// Online versus offline is chosen by status being non-zero.
			shoutcastText = new StringBuilder()
				.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		}
		else
		{
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections for every lookup.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Called when a lookup finishes, and directly for a known bad stream URI. It clears the lookup
	 * state at once, then posts the dialog switch to handler, which was created with the activity,
	 * so the dialog calls run on that thread.
	 */
	void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Inside the post, the progress dialog is removed before the info dialog is shown, and
			// the scroll offset is reset so that a new track opens at the top.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					fillTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Rows report negative positions, such as -1, when they no longer map to an item; those taps
	 * are ignored. A valid tap plays the row through the service.
	 */
	@Override
	public final void onItemClick (final int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the playlist position, which
	 * onContextItemSelected decodes. An invalid index adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// The info entry is added only when the item exists; otherwise a generic
					// header is used and only the sound and share entries appear.
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringtone is offered only when canSetRingtone reports a phone radio or no
				// TelephonyManager.
				if (showRingtoneMenu)
				{
					if (canSetRingtone())
					{
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationMenu)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmMenu)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareMenu)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio555641_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Return from the system write-settings screen. If writing is now allowed and a request is
	 * pending, the request re-enters requestSetSound, which then checks the storage permission. If
	 * writing is still not allowed, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS_CODE:
			if (canWriteSettings())
			{
				// Both values must be set, because a dialog cancel in between resets them to -1.
				if (pendingType != -1 && pendingIndex != -1)
				{
					requestSetSound(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the transport and indicator buttons. isPlaylist is computed once, before any action
	 * changes the service's playlist.
	 */
	@Override
	public void onClick (View v)
	{
		if (v != null)
		{
			// prev and next use this flag to decide between sending a command to the service and
			// only moving the local selection.
			boolean isPlaylist = isServicePlayingPlaylist();
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					// Play always hands this playlist to the service first. It then starts at the
					// playlist's current index, or at 0 when there is no playlist, with player
					// type 0.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistTrackIndex = 0;
					if (playlist != null)
					{
						playlistTrackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", playlistTrackIndex);
					intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// isPlaylist being true implies that audioService is non-null, so the service action
			// can be read here without a check.
			case R.id.prev:
				if (isPlaylist)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// When the service is on another list, prev only moves this playlist's
					// selection and redraws the rows; nothing starts playing.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlaylist)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between sequential and shuffle and shows a toast naming the new state.
			case R.id.indicator_shuffle:
				{
					Playlist.PlaylistShuffleMode mode = getShuffleMode();
					if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
			case R.id.indicator_repeat:
				{
					// Cycles the repeat mode OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
					// ALL_TRACKS back to OFF.
					Playlist.PlaylistRepeatMode mode = getRepeatMode();
					switch (mode)
					{
					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles context-menu picks. The item id is the playlist position, and -1 goes to the
	 * superclass. The group id picks the action. Group ids not handled here also go to the
	 * superclass, and every handled pick returns true.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent;
		AudioItem audioItem;
		switch (item.getGroupId())
		{
		// Both kinds of item take the same path: the progress dialog opens, and its
		// onPrepareDialog chooses a stream, asset or metadata lookup based on pendingItem.
		case 6:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						pendingItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
					else
					{
						pendingItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			}
			break;
		// The sound groups need system-settings write access first (API 23 and up). Without it,
		// requestWriteSettings stores the request and onActivityResult resumes it.
		case 1:
			if (showRingtoneMenu)
			{
				if (canWriteSettings())
				{
					requestSetSound(1, position);
				}
				else
				{
					requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			if (showNotificationMenu)
			{
				if (canWriteSettings())
				{
					requestSetSound(2, position);
				}
				else
				{
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			if (showAlarmMenu)
			{
				if (canWriteSettings())
				{
					requestSetSound(3, position);
				}
				else
				{
					requestWriteSettings(3, position);
				}
			}
			break;
		// Shares the row's description as plain text. A missing item or playlist shows a toast
		// with the matching error string instead.
		case 4:
			int stringId = 0;
			if (showShareMenu)
			{
				intent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String text = describeItem(audioItem);
						if (text.length() == 0)
						{
							text = AppInfo.getAppName(this, appNameResId);
							text = getString(R.string.listening_to, text);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						stringId = R.string.error_could_not_get_selected_item;
					}
				}
				else
				{
					stringId = R.string.error_no_playlist;
				}
				if (intent != null)
				{
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			{
				int groupId = item.getGroupId();
				Intent bgIntent = null;
				switch(groupId)
				{
				// Groups 14 and 15 both play the row, the same as a row tap.
				case 14:
				case 15:
					playTrack(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing; otherwise nothing happens.
				case 16:
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isPlaylist = playlist.isSameAs(servicePlaylist);
						boolean isCurrent = playlist.isCurrentIndex(position);
						if (isPlaylist && isCurrent)
						{
							audioService.retryCount = 0;
							audioService.setPlaylistUpdated(false);
							bgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(bgIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isPlaylist = playlist.isSameAs(servicePlaylist);
						boolean isCurrent = playlist.isCurrentIndex(position);
						if (isPlaylist && isCurrent)
						{
							audioService.retryCount = 0;
							audioService.setPlaylistUpdated(false);
							bgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(bgIntent);
						}
					}
					break;
				// Downloads a cacheable, non-live track and plays it when ready. Live streams and
				// items that are not cacheable are silently ignored.
				case 11:
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isCacheable())
							{
								if (!audioItem.type.isLiveStream())
								{
									// Each PendingIntent gets a fresh IdGenerator request code.
									// Android treats PendingIntents that differ only in extras as
									// the same one, so a shared code would let one download's play
									// intent replace another's.
									int requestCode = IdGenerator.next();

									Playlist sourcePlaylist = playlist;
									String linkTitle = audioItem.title;

									// Intent that starts playback once the download is ready
									intent = new Intent("com.Lorvaza.sansinternet.audio.action.PLAY",
											null, this, AudioService.class);
									intent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", position);
									intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
									if (sourcePlaylist != null)
									{
										intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID", sourcePlaylist.id);
									}
									intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
											Audio555641_PlaylistManager.getActionPrefix());
									if (linkTitle != null && !linkTitle.isEmpty())
									{
										intent.putExtra("com.Lorvaza.sansinternet.extra.TITLE", linkTitle);
									}

									// A nested PendingIntent lets the play request reload the
									// playlist JSON when the service acts on it.
									Intent playlistIntent = Audio555641_PlaylistManager.createLoadIntent(this, "Audio555641_playlist.json");
									intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(),
													playlistIntent, 0));

									PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
									if (pendingIntent != null)
									{
										// With the cache service bound, it is called directly;
										// otherwise an explicit DOWNLOAD intent with the autoplay
										// extras starts the service.
										if (cacheService != null)
										{
											cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
										}
										else
										{
											bgIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											bgIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
											bgIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", true);
											bgIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(bgIntent);
										}
										getEventKey();
										getActivityTitleForAnalytics();
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				// Queues a download without autoplay, with the same cacheable and not-live rules
				// and the same bound or unbound split.
				case 12:
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isCacheable())
							{
								if (!audioItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										cacheService.enqueueDownload(audioItem.uri);
									}
									else
									{
										bgIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										bgIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
										bgIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
										startService(bgIntent);
									}
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it, nothing happens.
				case 13:
					if (playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deletes the cached copy, either directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedItem(audioItem.uri);
							}
							else
							{
								bgIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								bgIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
								startService(bgIntent);
							}
						}
					}
					break;
				// Resets a track's saved progress to 0. For the service's current track it also
				// seeks to 0. The rows are redrawn only when something changed, which needs either
				// that match or a bound cache service.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isPlaylist = playlist.isSameAs(servicePlaylist);
						boolean isCurrent = playlist.isCurrentIndex(position);
						if (isPlaylist && isCurrent)
						{
							audioService.retryCount = 0;
							audioService.setPlaylistUpdated(false);

							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.urlAt(position), 0);
							}
							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.urlAt(position), 0);
								changed = true;
							}
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			}
			break;
		}

		return true;
	}

	/**
	 * Order matters here. super.onCreate runs first, then the controls are inflated and wired, the
	 * list is set up, saved state is restored, and the autoplay extra is read. Only then is the
	 * playlist path chosen, because that choice reads the restored flags.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio555641_activity_title);

		// The transport controls are inflated from a stub into the main layout; if inflation
		// yields nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 means not yet resolved.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when a lookup was running before recreation. The managed progress dialog comes back
		// and its prepare step restarts the lookup from pendingItem.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title is applied at once so it survives rotation before the service rebinds.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The launch intent supplies an optional track to play once the service and list are
		// ready.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Three paths. An idle manager with an expandable list loads the saved JSON. An idle
		// manager with a fixed list builds the playlist from resources and shows it at once. A
		// busy manager leaves the list empty until its broadcast arrives.
		if (!Audio555641_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio555641_track_types,
				R.array.Audio555641_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// With 0, the saved copy is never recent enough, but only
				// when the track-info dialog is involved.
				long maxAge = (showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio555641/playlist_998159_503402_555641";
				// Builds the fixed list from four parallel resource arrays (files, titles,
				// descriptions, types) and applies the saved shuffle and repeat modes before
				// refreshList shows it.
				Playlist.PlaylistExpander tracks = expander.withResources(this,
									  R.array.Audio555641_track_files,
									  R.array.Audio555641_track_titles,
									  R.array.Audio555641_track_descriptions,
									  R.array.Audio555641_track_types);
				tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start, the refresh action's need is computed here, since no saved state
			// supplied it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio555641_track_types,
					R.array.Audio555641_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the refresh spinner is shown, or deferred until
			// the menu exists.
			if (Audio555641_PlaylistManager.isExpanding(this))
			{
				expandRefresh();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no accent color yet, so the theme's toolbar text color is used until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the managed dialogs. The info dialog's view is kept in infoView for refilling, and
	 * both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the
	 * running lookup and removes the dialog, so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog (int dialogId)
	{
		Dialog dialog = null;
		switch (dialogId)
		{
		case TRACK_INFO_DIALOG:
			{
				// Inflated with a null parent because the AlertDialog hosts it.
				View layout = infoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(layout)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick (DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener (new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel (DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
			}
			break;
		case TRACK_INFO_PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancel acts only when a lookup task exists; its state is then cleared so a late
			// result has nothing to attach to.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel (DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu. Share is promoted to an always-visible action or removed, and
	 * refresh is kept only when an expandable playlist needs it.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is stored so that expandRefresh and collapseRefresh can drive its action
		// view later.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Completes a spinner request made before the menu existed.
			if (startProgressWhenReady)
			{
				expandRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Cancels any running lookup and drops references to it, to the pending item and to the audio
	 * service before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items that leave handled false fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Saves the scroll position first, because expanding replaces the list and refreshList
		// restores that position.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Builds share text from the service's now-playing text and the current item's shareable
		// URI, or falls back to the playlist's current item, or else to the app name. For example,
		// now-playing "Song" with a web URI gives the listening_to text for "Song", a space, and
		// then the URI.
		case R.id.share:
			{
				String text = "";
				if (audioService != null)
				{
					// handled is reused as a flag here: once the service has a track, the playlist
					// fallback below is skipped even if the text stays empty.
					if (audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0)
						{
							if (!title.equals(getString(R.string.no_track)))
							{
								String listeningTo = getString(R.string.listening_to, title);
								text += listeningTo;
							}
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							boolean isWeb = currentItem.hasShareableUri();
							if (isWeb)
							{
								if (text.length() > 0)
								{
									text += " ";
								}
								text += currentItem.uri;
							}
						}
						handled = true;
					}
				}
				// Uses the current item of this screen's own playlist when the service has no
				// track; an index of -1 adds nothing.
				if (!handled)
				{
					int trackIndex = -1;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					if (trackIndex != -1)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						String message = describeItem(playlistItem);
						text += message;
					}
				}
				// An empty result falls back to the app name, wrapped in the listening_to text.
				if (text.length() == 0)
				{
					text = AppInfo.getAppName(this, appNameResId);
					text = getString(R.string.listening_to, text);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list scroll position and the playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retaining = false;
	}

	/**
	 * Refills the managed dialogs each time they are shown. The info dialog shows or hides each
	 * section's heading, divider and text together, and the progress dialog starts the lookup.
	 */
	@Override
	protected void onPrepareDialog (int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
		case TRACK_INFO_DIALOG:
			// The fields are filled only while showingTrackInfo is set, so a dialog restored after
			// it was closed keeps its old contents.
			if (showingTrackInfo)
			{
				if (infoView != null)
				{
					TextView tv;
					tv = (TextView)infoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackTitle != null && trackTitle.length() > 0 ?
							trackTitle : getString(R.string.track_has_no_title));
					}
					// Artist, album, year, station and description follow the same pattern: a
					// non-empty value shows all three views, and an empty or null value hides all
					// three.
					View heading = infoView.findViewById(R.id.artist_heading);
					View lineView = infoView.findViewById(R.id.artist_line);
					tv = (TextView)infoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null) 
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.album_heading);
					lineView = infoView.findViewById(R.id.album_line);
					tv = (TextView)infoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null) 
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.year_heading);
					lineView = infoView.findViewById(R.id.year_line);
					tv = (TextView)infoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null) 
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.shoutcast_heading);
					lineView = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null) 
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.description_heading);
					lineView = infoView.findViewById(R.id.description_line);
					tv = (TextView)infoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null) 
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackDescription);
							tv.setVisibility(View.VISIBLE);

							// Posting delays the scroll until the new description text has been
							// laid out; scrolling at once could be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post (new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Starts the lookup that suits the item. A live stream uses ItemLookupTask unless its URI
		// is the last bad one. A bundled asset uses AssetInfoFetcher on a file descriptor.
		// Anything else uses MetadataStreamTask on its URI. The task is kept in infoTask so that
		// cancel can stop it.
		case TRACK_INFO_PROGRESS_DIALOG:
			if (pendingItem != null)
			{
				AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream whose URI equals lastBadStreamUri is not looked up again. The
					// dialog opens at once with empty metadata.
					if (item.type.isLiveStream())
					{
						// A repeat of the last bad stream URI skips the network and opens the info
						// dialog with empty metadata.
						boolean isNew = isNewStreamUri(item.uri);
						if (isNew)
						{
							pendingItem = item;
							Audio555641_StreamInfoCallback callback = new Audio555641_StreamInfoCallback(this, item);
							ItemLookupTask task = new ItemLookupTask(callback);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						Audio555641_AssetInfoCallback callback = new Audio555641_AssetInfoCallback(this, item);
						// Assets are opened through AssetManager, so their path is taken relative
						// to the app's assets.
						if (item.isAsset())
						{
							AssetInfoFetcher fetcher = new AssetInfoFetcher(callback);
							infoTask = fetcher;
							try
							{
								String assetPath = item.uri;
								// After a recreation the list may still be loading: the manager's last
								// list has its folder.
								Playlist folderList = (playlist != null) ? playlist : Audio555641_PlaylistManager.getCurrentPlaylist();
								// With a folder, the asset path is the folder, a slash and the
								// item URI, for example "Music" and "a.mp3" give "Music/a.mp3". A
								// null or empty folder leaves the URI as it is.
								String playlistFolder = (folderList != null) ? folderList.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
								{
									assetPath = playlistFolder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								fetcher.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e)
							{
								// An asset that cannot be opened ends the lookup and posts the
								// failure runnable instead of showing info.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio555641_InfoFailureRunnable(this, item));
								}
							}
						}
						else
						{
							MetadataStreamTask task = new MetadataStreamTask(callback);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
			}
			else
			{
				// A progress dialog with no item, for example one restored with nothing pending,
				// posts the no-info runnable.
				if (handler != null)
				{
					handler.post(new Audio555641_NoInfoRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes currently saved,
	 * defaulting to repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistRepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps request codes 1, 2 and 3 back to the ringtone, notification and alarm types, and acts
	 * on pendingIndex only if the permission was granted. The pending request is always cleared
	 * afterwards, whatever the result or request code.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted;
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted)
			{
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted)
			{
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted)
			{
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Runs for every request code, including ones passed to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return to this screen, only expandable lists are refreshed. An EXPANDED status re-runs
	 * expansion, and a SAVED status reloads the JSON if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio555641_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration-change retain is in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info, dialog and refresh state that onCreate restores. The dialog scroll
	 * offset is read from the live view only while the dialog is showing; otherwise the key is
	 * absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// pendingItem is written only when set, so a lookup restarts after recreation only if one
		// was running.
		if (showingTrackInfo)
		{
			if (infoView != null)
			{
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers. The flags and null checks make
	 * repeated starts safe. The final refreshPlayerUi shows the idle state until the service
	 * connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is in flight or already done, which avoids a second
		// connection to the same ServiceConnection.
		if (!(serviceBound || serviceBinding))
		{
			serviceBinding = true;
			Intent intent = new Intent("com.Lorvaza.sansinternet.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start. The return value is kept so that onStop
		// unbinds only when binding succeeded.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Receivers are created and registered once per start cycle; onStop unregisters them and
		// sets them back to null.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED");
			filter.addAction("com.Lorvaza.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
			filter.addAction(SetRingtoneReceiver.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the idle controls until onServiceConnected refreshes them with the service's
		// state.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds, unregisters, and drops the cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping the save while the manager is busy keeps two writers off the same JSON file.
		boolean shouldSave = playlistExpandable && (!Audio555641_PlaylistManager.isSavingOrExpanding(this));
		if (shouldSave)
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even when only a bind is in flight, so a connection started by playTrack or
		// onStart is also released.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing seekBar also ends the progress polling loop, which returns when it finds no
		// seek bar.
		titleView = null;
		seekBar = null;
		collapseRefresh();
	}

	/**
	 * A vibrant color of -1 means none was found; the controls keep their background but the
	 * accent color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady (int vibrantColor, int accentColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when both the service and the playlist exist and the service's list isSameAs this
	 * one. It gates seeking, the receiver updates and the play or pause button state.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A device whose TelephonyManager reports PHONE_TYPE_NONE cannot take a ringtone; if there is
	 * no TelephonyManager at all, the device is assumed able to.
	 */
	private boolean canSetRingtone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * On API 23 and later, changing system sounds needs an explicit user grant; earlier versions
	 * are treated as always allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and asks whether to open the system write-settings screen for
	 * this package. OK opens it, and the result comes back through onActivityResult. Cancel, the
	 * negative button or dismissing the dialog drops the request.
	 */
	private void requestWriteSettings (int setAsType, int position)
	{
		pendingType = setAsType;
		pendingIndex = position;

		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick (DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The "package:" URI opens the settings page for this app only, rather than
					// the full list.
					Uri packageUri = Uri.parse("package:" + "com.Lorvaza.sansinternet");
					intent.setData(packageUri);
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel (DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				retryListener,
				cancelListener);
	}

	// Hands the loaded playlist to the service, keeping the service's current track if it plays the same list
	private void mergePlaylist (Playlist pl)
	{
		// Reconciles the service's list with pl before handing pl over. The caller assigns pl to
		// playlist first, so the first test compares the service list with pl itself. If the
		// service plays a different list, pl is not handed over. If the service has no list, pl is
		// handed over as it is.
		if (audioService != null && pl != null)
		{
			Playlist servicePl = audioService.getPlaylist();
			if (servicePl != null)
			{
				int index;
				Playlist.prepareMerge();
				if (servicePl.isIdenticalTo(playlist))
					;
				else if (!servicePl.isSameAs(pl))
				{
					return;
				}
				else
				{
					// Keeps the service's track selected in the new list. It uses the service's
					// index if that slot still holds the playing item; otherwise it searches pl by
					// item, then by URI. If nothing is found, the index is left as pl had it.
					index = servicePl.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePl.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = pl.indexOf(item);
							if (index == -1)
							{
								index = pl.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}
				// Copies the live playback state so that the rows show playing or paused correctly
				// after the swap.
				pl.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(pl);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Shows the current playlist, creating the adapter the first time and swapping its list
	 * afterwards. It restores the saved scroll row, then runs any pending autoplay if the service
	 * is bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555641));
		}
		else
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter)adapter : null);
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// The scroll row comes from this activity's own preferences, written by savePosition, with
		// 0 as the default.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// && binds tighter than ||, so this plays when the service is stopped, or when
					// it is paused on a different list; it never interrupts active playback.
					// autoPlayTrack is consumed either way.
					if (audioService.isStopped() || audioService.isPaused() && !isPlaylist)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else
				{
					// With no explicit track and no first-track request, nothing more happens and
					// autoPlayFirst keeps its value.
					if (!autoPlayFirst)
					{
						return;
					}
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isPlaylist)
					{
						playTrack(0);
					}
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE. They are separate from
	 * getPreferences, which holds this activity's list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.Lorvaza.sansinternet.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode, or OFF if none is saved. The playlist and service fallbacks
	 * apply only if the preferences object is null. valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
	    Playlist.PlaylistRepeatMode playlistRepeatMode = (prefs != null ? Playlist.PlaylistRepeatMode
				.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
			: null);
		if (playlistRepeatMode == null)
		{
			if (playlist != null)
			{
				playlistRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				playlistRepeatMode = audioService.getRepeatMode();
			}
			else
			{
				playlistRepeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return playlistRepeatMode;
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the indicator, persists it,
	 * and shows msg when it is non-empty; the menu passes null for a silent change.
	 */
	private void setRepeatMode (Playlist.PlaylistRepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next getRepeatMode already sees the value.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast (String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the which argument, and
	 * back or outside taps go to cancelListener.
	 */
	private void showConfirmDialog (String message,
									DialogInterface.OnClickListener clickListener,
									DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Tints the controls. primaryColor is the accent color, or the toolbar theme's primary text
	 * color when the accent is -1. secondaryColor is derived from the theme with primaryColor as
	 * its fallback. Transport buttons and texts get primary, and the shuffle and repeat indicators
	 * get secondary.
	 */
	private void applyToolbarColor (int accentColor)
	{
		if (accentColor != -1)
		{
			primaryColor = accentColor;
		}
		else
		{
			int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				primaryColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, resId));
			}
		}
		// Seeded with primary so that, if the theme lookup finds no resource, secondary matches
		// primary.
		secondaryColor = primaryColor;
		int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, resId), primaryColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
		{
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
		{
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Returns the saved shuffle mode, or SEQUENTIAL if none is saved, with the same fallback order
	 * and valueOf behaviour as getRepeatMode.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
	    Playlist.PlaylistShuffleMode mode = (prefs != null ? Playlist.PlaylistShuffleMode
				.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
			: null);
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies a shuffle mode to both lists and persists it. Choosing SHUFFLE reshuffles the local
	 * playlist. The service's list is reshuffled only when it does not report the same tracks as
	 * the local one, so a shared list is not shuffled twice.
	 */
	private void setShuffleMode (Playlist.PlaylistShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
			{
				// When there is no local playlist, identical is false and the service list is
				// shuffled.
				boolean identical = (playlist != null ? servicePlaylist.hasSameTracks(playlist) : false);
				if (!identical)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound. It
	 * requires mounted external storage and a valid non-live item, and for a ringtone a
	 * phone-capable device. Each failure shows a toast naming the sound type.
	 */
	private void setAsSound (int index, int type)
	{
		String state = Environment.getExternalStorageState();
		boolean mounted = (Environment.MEDIA_MOUNTED.equals(state));
		if (mounted)
		{
			if (playlist != null)
			{
				boolean inBounds = playlist.isValidIndex(index);
				AudioItem item = (inBounds ? playlist.getItem(index) : null);
				if (item != null)
				{
					// A live stream has no fixed file to install, so it is refused.
					if (item.type.isLiveStream())
					{
						String typeLabel = getTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean missingFeature = false;
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							boolean canRing = canSetRingtone();
							if (!canRing)
							{
								missingFeature = true;
								String message = getString(R.string.unable_to_set_ringtone_on_wifi);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
						if (!missingFeature)
						{
							// The folder goes along with the item so the service can locate
							// asset-relative files; results come back as RINGTONE_SET or ERROR
							// broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeLabel = getTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewStreamUri(String uri)
	{
		boolean result;
		// Returns false for null, and for the URI recorded last in lastBadStreamUri.
		if (uri != null && (! uri.equals(lastBadStreamUri)))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Label for a RingtoneManager type. Types other than ringtone, alarm and notification throw
	 * IllegalArgumentException.
	 */
	private String getTypeLabel (int type)
	{
		int resId = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventKey()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Syncs the controls with the service. When the service plays this list, it enables seeking,
	 * sets the duration, position and title, starts polling if playing, and installs the seek
	 * listener. Otherwise it resets everything to the idle "no track" state and redraws the rows.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is re-read only when it may be stale: the view was dropped
					// (playTrack and onStop clear it), no status was ever set, or it still shows
					// "no track".
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					String timeText;
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int total = audioService.getDuration();
					if (total != -1)
					{
						timeText = TimeFormatter.format(total);
					}
					else
					{
						timeText = "0:00";
					}
					setTotalTime(timeText);

					// Starts the one-second poll; progressRunnable reposts itself while playback
					// continues.
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh, so it always refers to the current
				// seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek. Progress set by polling and broadcasts also
						// fires this callback and must not seek. A drag while the service plays
						// another list only updates the time label.
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean isPlaylist = isServicePlayingPlaylist();
								if (isPlaylist)
								{
									audioService.seekTo(progress);
								}
								String timeText = TimeFormatter.format(progress);
								setCurrentTime(timeText);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch (SeekBar seekBar)
					{}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			}
			else
			{
				// The idle state also stops blinking and redraws the rows so no row stays marked
				// as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks the view up once and caches it; the blink timer and stopBlinking depend on this cached
	 * reference.
	 */
	private void setCurrentTime (String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Works only after setCurrentTime has cached the view; it leaves the label visible so a stop
	 * never leaves it hidden mid-blink.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * SHUFFLE is tinted with primaryColor and SEQUENTIAL with secondaryColor, so the active state
	 * stands out; SHUFFLE keeps its current drawable.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon in
	 * primaryColor, and ALL_TRACKS shows the plain icon in primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * Selects the track, hands this playlist to the service and starts PLAY at that index. Nothing
	 * starts if the adapter has no item at the index or the service is not bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The item is read from the adapter, so playing needs the list to have been shown by
		// refreshList.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter)adapter : null);
		AudioItem audioItem = (playlistAdapter != null ? playlistAdapter.getItem(index) : null);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setPlaylistUpdated(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces refreshPlayerUi to read the now-playing title again for the new track.
				titleView = null;
				// If the service is not bound, the play intent doubles as the bind intent; the
				// connection callback then refreshes the UI.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Collapses the refresh spinner and cancels any deferred expand, so a later menu rebuild does
	 * not restart it.
	 */
	private void collapseRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shows the spinner if the menu item exists; otherwise it sets startProgressWhenReady so
	 * onCreateOptionsMenu shows it later.
	 */
	private void expandRefresh()
	{
		boolean postpone = false;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			postpone = false;
		}
		else
		{
			postpone = true;
		}
		startProgressWhenReady = postpone;
	}

	/**
	 * Rebuilds the playlist from resources through the manager service. A playlist carrying the
	 * path, modes and owner is published as the manager's current playlist, then EXPAND is
	 * requested with the four resource arrays and saving afterwards. The PLAYLIST_EXPANDED
	 * broadcast brings the result back.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555641_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio555641/playlist_998159_503402_555641";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Set before the service starts, so the EXPAND request finds this playlist as the
		// manager's current one.
		Audio555641_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555641_track_files);
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555641_track_titles);
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555641_track_descriptions);
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555641_track_types);
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555641_playlist.json");
		// Saving after expanding is why the EXPANDED handler, unlike the LOADED one, does not call
		// savePlaylist.
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefresh();
	}

	/**
	 * Requests a SAVE of the current playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.action.SAVE", null, this, Audio555641_PlaylistManager.class);
		intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555641_playlist.json");
		// The SAVE intent carries only the file name, so the list to save is handed over through
		// setCurrentPlaylist before the service is started.
		Audio555641_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the text in statusText even if the view is missing, so it is saved in instance state
	 * and compared against "no track" elsewhere.
	 */
	private void setTrackTitle (String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Shows pause only when the service is playing this list; in every other case play is shown.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean isCurrent = isServicePlayingPlaylist();

		// For example, playing another list gives playing true and isCurrent false, so the play
		// button shows.
		boolean playShowing = !(playing && isCurrent);
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playShowing)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playShowing)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * this activity's preferences.
	 */
	private void savePosition()
	{
		if (layoutManager == null)
		{
			return;
		}
		// -1 (no row fully visible, such as an empty list) is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
		{
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Receives the results of SetRingtoneService; both actions are recognised but trigger nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		final static String RINGTONE_SET = "com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET";
		final static String ERROR = "com.Lorvaza.sansinternet.SetRingtoneService.ERROR";

		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action))
			{}
			else if (ERROR.equals(action))
			{}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
	 * playlist and merge it into the service. NOT_LOADED falls back to expanding. ERROR collapses
	 * the spinner only after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old local list; a service with no list also counts as current.
				boolean isCurrent = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						isCurrent = true;
					}
				}

				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio555641_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// The loaded list takes the modes saved in preferences, so the user's latest
					// choice wins over what the file held.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves again so the file reflects the modes just applied.
					savePlaylist();
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					if (audioService != null)
					{
						boolean isPlaylist = isServicePlayingPlaylist();
						if (isPlaylist)
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrent = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						isCurrent = true;
					}
				}

				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio555641_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Collapses whether or not a playlist arrived, so the spinner never stays on after
				// an expansion ends.
				collapseRefresh();
			}
			else if ("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Lorvaza.sansinternet.Audio555641.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name and is parsed with valueOf.
				String status = intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						collapseRefresh();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the audio service's broadcasts to the controls. Every broadcast is ignored while the
	 * service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			// Checked before the action, so another playlist's playback never updates this screen.
			boolean isPlaylist = isServicePlayingPlaylist();
			if (!isPlaylist)
			{
				return;
			}

			// For each recognised state, the rows are redrawn at the end so the playing row's
			// marker follows the state.
			if ("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.Lorvaza.sansinternet.extra.STATE");
				intent.getIntExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
				// A full refresh restarts position polling and reloads the duration, which may be
				// known only once playback starts.
				case Playing:
					refreshPlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// The seek bar is looked up again because onStop may have cleared it. The title is
				// blanked unless it already shows "no track".
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
				// Blinking the elapsed time marks the paused state.
				case Paused:
					updatePlayButtons(false);
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;
				// Shows pause at once so the user can stop a track that is still loading, and
				// resets the time to 0:00.
				case Preparing:
					if (audioService != null)
					{
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.Lorvaza.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setCurrentTime(timeText);
				}
			}
			else if ("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes "no track". A real text received while the service is
				// stopped is replaced by an empty title, unless the current title already shows
				// "no track".
				String nowPlaying = intent.getStringExtra("com.Lorvaza.sansinternet.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Lorvaza.sansinternet.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, on a background thread.
	 * Its result is true when anything changed, and onPostExecute then redraws the rows unless the
	 * task was cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads the activity's playlist and services through it.
		 */
		Audio555641 owner;

		@Override
		protected final Object doInBackground (Object[] params)
		{
			boolean changed = false;
			Playlist pl = owner.playlist;
			if (pl != null && owner.cacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					// With the service bound, play states are also corrected for the service's
					// current track.
					boolean isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = (isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int n = owner.playlist.size();
					changed = false;
					for (int i = 0; i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							// Only items with a cache record are checked. A cached item whose file
							// is missing, or any cached item while caching is disabled, loses its
							// cached flag. A DOWNLOADED item gains the flag if the file exists, or
							// is reset to NONE if not.
							if (owner.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean resFileExists = false;
									// cacheEnabled false leaves resFileExists false, so disabling
									// the cache marks every cached item as not cached.
									if (cacheEnabled)
									{
										if (owner.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String path = owner.cacheService.getCachedPath(uri);
												File file = new File(path);
												resFileExists = file.exists();
											}
										}
									}
									if (! resFileExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean resFileExists = false;
									if (cacheEnabled)
									{
										if (owner.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String path = owner.cacheService.getCachedPath(uri);
												File file = new File(path);
												resFileExists = file.exists();
											}
										}
									}
									if (resFileExists)
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// state is read from the record fetched before the updates above,
								// so those updates do not affect these checks.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									boolean download = (item.isCacheable() && !item.type.isLiveStream());
									if (download)
									{
										owner.cacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING record is set to STOPPED unless it
									// belongs to the service's current track.
									boolean resetState = !(isPlaylist && isCurrent);
									if (resetState)
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record is set to STREAMING, PLAYING or PAUSED
							// from the live service state.
							if (isPlaylist && isCurrent)
							{
								CacheItem.CacheState state;
								AudioCacheService service;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										service = owner.cacheService;
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = owner.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (owner.audioService.isPaused())
								{
									service = owner.cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// A stopped service leaves the current record as it is and
									// skips marking a change.
									continue;
								}
								service.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run. Items already in a
					// consistent state are skipped, so they do not count as changes.
					int n = owner.playlist.size();
					changed = false;
					for (int i = 0; i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (owner.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								boolean resFileExists = false;
								if (cacheItem.cached)
								{
									if (cacheEnabled)
									{
										if (owner.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String path = owner.cacheService.getCachedPath(uri);
												File file = new File(path);
												resFileExists = file.exists();
											}
										}
									}
									if (! resFileExists)
									{
										owner.cacheService.setItemFlag(uri, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled)
									{
										if (owner.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String path = owner.cacheService.getCachedPath(uri);
												File file = new File(path);
												resFileExists = file.exists();
											}
										}
									}
									if (resFileExists)
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}
			// The boolean is boxed as the task's Object result for onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean result = (Boolean)object;
			// A task cancelled in onStop does not touch the list views.
			if (!isCancelled())
			{
				if (result && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
