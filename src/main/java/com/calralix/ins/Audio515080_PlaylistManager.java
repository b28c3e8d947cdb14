package com.calralix.ins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * <p>
 * Create intents using the static factory methods of this class:
 * <ul>
 * <li>{@link #createLoadIntent(Context, String)}</li>
 * </ul>
 * <p>
 * Actions start with the prefix returned by {@link #getActionPrefix()}.
 */
public class Audio515080_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names share this prefix, so receivers can filter on it through
	 * getActionPrefix().
	 */
	private static final String ACTION_PREFIX =
			"com.calralix.ins.Audio515080.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio515080 segment, so they differ from the action
	 * prefix; senders and receivers must use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_FILENAME =
			"com.calralix.ins.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.calralix.ins.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.calralix.ins.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			"com.calralix.ins.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is persisted here so that readStatus can report it from any context, even when this
	 * service is not running.
	 */
	private static final String PREFERENCES_FILENAME =
			"com.calralix.ins.Audio515080.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * The default "max age" for a cached Playlist.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24; // one day

	/**
	 * Builds the expanded playlist from resource arrays.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads and writes the playlist file.
	 */
	private volatile Playlist.PlaylistFile playlistStore;

	/**
	 * The current status of the manager, also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The canceled status of the current playlist-related operation.
	 */
	private volatile boolean cancelled;

	/**
	 * The broadcast manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio515080_PlaylistManager() {
		super("Audio515080_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running save is left alone so the file is not abandoned half written; loads and
	 * expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle the "cancel" action as soon as it arrives, instead of queuing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel intent sets the canceled state, stops the running
		// loader or expander and stops the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset, so every later intent handled by this instance also sees
			// itself as cancelled.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.State.CANCELLED; // for playlist loading or saving
			}
			if (playlistExpander != null) {
				playlistExpander.cancel(); // for playlist expanding
			}

			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle the "load", "expand" and "save" actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is written before validation, so an empty filename briefly records
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Get the maximum age (in milliseconds) of the cached playlist file, 
				// which if exceeded, will return nothing.  A zero or negative value
				// indicates that the cache should be used no matter how old.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				Playlist playlistOut = null;
				if (fileName != null && !"".equals(fileName)) {
					playlistOut = loadPlaylist(fileName, maxAgeMillis);
				} else {
					// No filename provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrives mid-load discards
				// any result and broadcasts an error with the CANCELLED_LOADING status.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlistOut != null) {
					if (playlistOut != null) {
						currentPlaylist = playlistOut;
						// Broadcast a playlist-loaded event
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// Broadcast a playlist-not-loaded event
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist already loaded; without one it fails at once
				// with ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistID = null;
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				String filename = "";
				boolean saveAfterExpanding = false;

				if (sourcePlaylist != null) {
					playlistID = sourcePlaylist.id;
					// Get resource IDs
					filesResID = 
							intent.getIntExtra(Audio515080_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResID = 
							intent.getIntExtra(Audio515080_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = 
							intent.getIntExtra(Audio515080_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = 
							intent.getIntExtra(Audio515080_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					// Check if saving will be done
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist rejects it later, which gives
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								// A missing resource ID extra defaults to 0, which is not a valid
								// resource, so getStringArray will throw
								// Resources.NotFoundException.
								String[] files = 
										res.getStringArray(filesResID);
								String[] titles = 
										res.getStringArray(titlesResID);
								String[] descriptions = 
										res.getStringArray(descriptionsResID);
								String[] trackTypes = 
										res.getStringArray(trackTypesResID);
								playlistExpander.title = sourcePlaylist.title;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.source = sourcePlaylist.source;
								playlistExpander.category = sourcePlaylist.category;
								playlist = playlistExpander
										.addTracks(files, titles, 
												descriptions, 
												trackTypes)
												.build();
							}
						}
					}
				} else {
					// Playlist not available.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel delivered during addTracks or build is caught here, so a partial
				// playlist is never published.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the expanded playlist, which replaces
					// currentPlaylist just after.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						currentPlaylist = playlist;
						// Broadcast a playlist-expanded event
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op
			}
		}
	}

	/**
	 * Loads a Playlist from the given file.  If the file is older than a 
	 * specified number of milliseconds, nothing is returned.  If a zero or 
	 * negative number of milliseconds is passed, the age will not be checked.
	 * @param filename the file containing the Playlist data.
	 * @param maxAgeMillis the maximum length of time, in milliseconds, for which 
	 * the playlist is presumed to be fresh.  If this is zero or negative, 
	 * the age will not be checked.
	 * @return the Playlist loaded from the file, or null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// A fresh store each load replaces the reference onStartCommand cancels, so a cancel
		// affects only the operation in progress.
		playlistStore = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// The time is taken before loading so that a slow read does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStore.isCancelled() &&
						!playlistStore.hasFailed()) {
					// For example, if the file was modified 25 hours ago and the maximum is one
					// day, age is 90,000,000 ms against 86,400,000 ms, so the file is STALE. A
					// negative age, meaning a modification time in the future, is also treated as
					// stale.
					long age = currentTimeMillis - playlistStore.lastModified;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Data is too old to use.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist to the given file.
	 * @param playlist the Playlist to be saved.
	 * @param filename the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all end at ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a playlist-saved event
				Intent localIntent = new Intent();
				localIntent.setAction(ACTION_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Save the current status of the manager.
	 * @param status the status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus from another component sees the new value
		// at once. This runs on the worker thread except when called from the cancel path.
		SharedPreferences settings = getSharedPreferences(
				PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read and return the current status of the manager.
	 * @param context the application context.
	 * @return the status of the manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Check if there is a playlist expansion in progress and return true if so.
	 * @param context the application context.
	 * @return whether the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if there is a playlist-load or expansion in progress and return true if so.
	 * @param context the application context.
	 * @return whether the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if there is a playlist-save or expansion in progress and return true if so.
	 * @param context the application context.
	 * @return whether the playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create an Intent for starting the load service using the playlist cache, 
	 * effectively ignoring its "age".
	 * @param context the context creating the Intent.
	 * @param filename the file from which to load the playlist.
	 * @return an intent for starting this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio515080_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Setting this to zero ensures that the cache will always be used
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcast an error with the current status.
	 * @param filename the file involved, or null
	 * @param playlistID the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistID) {
		// The status name is read from the field as it stands at call time, so callers set the
		// status first.
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Get the action prefix for intent service actions.
	 * @return the string prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
