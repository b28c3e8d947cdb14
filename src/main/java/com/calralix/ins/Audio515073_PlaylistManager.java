package com.calralix.ins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a single worker thread, and reports each
 * outcome as a local broadcast. Progress is written to shared preferences so other components can
 * read it through getStatus without binding to the service.
 */
public class Audio515073_PlaylistManager extends IntentService {
	// Actions this service can handle
	private static final String ACTION_PREFIX =
		Audio515073_PlaylistManager.class.getPackage().getName() + ".Audio515073.PlaylistManager.";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	// Parameters for the expand, load and save actions
	private static final String EXTRA_PREFIX =
		Audio515073_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Broadcast messages of the various outcomes of the loading, expanding and saving
	private static final String BROADCAST_PREFIX =
		Audio515073_PlaylistManager.class.getPackage().getName() + ".Audio515073.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED=
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	/**
	 * These two extras reuse the ".PlaylistManager.extra." prefix, which does not include the
	 * ".Audio515073" part that actions and broadcasts carry.
	 */
	private static final String EXTRA_PLAYLIST_ID = Audio515073_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = Audio515073_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";

	// The public status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Objects used during the background threads
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder builder;

	// The current playlist
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// The mechanism used to send asynchronous notifications to the service's users
	private LocalBroadcastManager broadcaster;

	public Audio515073_PlaylistManager() {
		super("Audio515073_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running file operation, unless the playlist is being saved
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null)) {
			if (fileLoader.isLoading() || fileLoader.isSaving()) {
				fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here rather than in onHandleIntent because queued intents run one after
	 * another. Routing it through the queue would only reach it after the running operation had
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop the running file operation and expansion, then stop the service
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Every action, CANCEL included, is still passed on and queued. onHandleIntent ignores
		// CANCEL because it matches none of its actions.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleSave(intent);
			}
		}
	}

	private void handleLoad(Intent intent) {
		// Finite State Machine (FSM) - Set the status to LOADING
		setStatus(PlaylistStatus.LOADING);

		// Get the filename parameter
		final String filename = intent.getStringExtra(EXTRA_FILENAME);

		// Get the file's freshness threshold parameter
		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		// If filename is 'empty' then indicate an error
		if ((filename == null) || "".equals(filename)) {
			// FSM - Set the status to ERROR LOADING
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);

		// Else, attempt to load the file
		} else {
			// Load the file '<filename>'
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// If the load hasn't been cancelled, then report its result
			if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (builder == null || !builder.isCancelled())) {
				// A null result covers stale, not found, failed and I/O error. The status set
				// during the load tells listeners which one it was.
				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
			} else {
				// FSM - Indicate that the loading operation was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
	}

	private void handleExpand(Intent intent) {
		// FSM - Set the status to EXPANDING
		setStatus(PlaylistStatus.EXPANDING);

		// The playlist to expand is the current one
		Playlist sourcePlaylist = getCurrentPlaylist();
		if (sourcePlaylist == null) {
			// FSM - Indicate that there is no playlist to expand
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// The id is captured before any work so the cancel and error broadcasts can still name the
		// playlist.
		String cancelBroadcastPlaylistId = sourcePlaylist.id;

		// Resource ids of the arrays that describe the tracks, and where to save the result
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saving after expansion is skipped when the filename is the empty string. A null filename
		// still passes this check, and savePlaylist then reports it as a save error.
		boolean writeOnceExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		// Expand the playlist
		Playlist destPlaylist = null;
		if (cancelled) {
			// FSM - Indicate that the expand operation was cancelled
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, sourcePlaylist.id);
			return;
		} else if (sourcePlaylist != null) {
			Resources res = getResources();
			if (res != null) {
				// Build the expanded playlist from the resource arrays
				builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

				if (builder != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					builder.source = sourcePlaylist.source;
					builder.title = sourcePlaylist.title;
					builder.description = sourcePlaylist.description;
					builder.category = sourcePlaylist.category;

					destPlaylist =
						builder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		// Broadcast the results
		if ((builder != null) && builder.isCancelled()) {
			// Indicate that the expand operation was cancelled
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, cancelBroadcastPlaylistId);

			// Cancel operations are expected to exit immediately without saving anything
		} else if (destPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// The service is notified with the expanded playlist, which becomes current when
			// broadcastExpanded runs.
			AudioService.onPlaylistExpanded(destPlaylist);
			broadcastExpanded(destPlaylist);
			if (writeOnceExpanded) {
				// The expanded-and-saved result shows up as two broadcasts, EXPANDED followed by
				// SAVED or ERROR.
				savePlaylist(destPlaylist, filename);
			}
		} else {
			// FSM - Indicate that there was an error during the expand operation
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, cancelBroadcastPlaylistId);
		}
	}

	private void handleSave(Intent intent) {
		// FSM - Set the status to SAVING
		setStatus(PlaylistStatus.SAVING);
		// If there is no current playlist, or no filename, savePlaylist reports ERROR_SAVING.
		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Load the playlist from the file
		Playlist playlist = null;
			// Try to load the requested file
			fileLoader = new Playlist.PlaylistFile();
			try {
				if (fileLoader != null) {
					// Load the file
					final long timestamp = System.currentTimeMillis();
					fileLoader.load(this, filename);
					if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
						// Nothing to return if the load was cancelled or failed
					} else {
						// Get the file's true age (setting maxAgeMilliSecs<=0 turns off this test)
						final long fileAgeMilliSecs = timestamp - fileLoader.lastModified;
						// A negative age means the file's time is later than the device clock, and
						// such a file is also treated as stale.
						if ((maxAgeMilliSecs > 0) && ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMilliSecs))) {
							// FSM - Set the status to STALE
							setStatus(PlaylistStatus.STALE);
						} else {
							// The playlist is not made current here. That happens only when
							// broadcastLoaded runs, and only if the load was not cancelled.
							playlist = fileLoader.getPlaylist(this);

							// FSM - Set the status to FRESH
							setStatus(PlaylistStatus.FRESH);

							// Hand the loaded playlist to the AudioService
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// FSM - Set the status to NOT FOUND
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FSM - Set the status to ERROR LOADING
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// FSM - Indicate that there was a save error (broadcasting the actual filename)
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// FSM - Set the status to SAVING
			setStatus(PlaylistStatus.SAVING);
			// A new file object replaces the loader, so a CANCEL that arrives during the save
			// marks this object rather than the earlier load.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					// Write the playlist itself to disk
					fileLoader.save(this, filename);

					// FSM - Set the status to SAVED
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					// FSM - Indicate that there was a save error (broadcasting the actual filename)
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Records the new status of the service
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory status belongs to this service instance only. Other components read the
		// copy kept in preferences.
		status = newStatus;

		// Save the current status in preferences so that it can be queried with getStatus
		SharedPreferences sp = getSharedPreferences(Audio515073_PlaylistManager.class.getPackage().getName() + ".Audio515073.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the status is already
				// stored by the time the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	// Get the status of the Playlist Manager as a service... 
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;

		// Look in preferences for the  current status
		SharedPreferences sp = cw.getSharedPreferences(Audio515073_PlaylistManager.class.getPackage().getName() + ".Audio515073.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches any
				// constant in PlaylistStatus.
				thisStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return thisStatus;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		// EXPANDING also counts as loading, because the playlist is not available to use while it
		// is being expanded.
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515073_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check, so loads started through this intent never
		// come back STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before the broadcast, so receivers can read it through
		// getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status holds the cause, which is STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must handle an intent that has no filename or no
		// playlist id.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
