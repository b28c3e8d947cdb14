/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so other components can poll readStatus and the isX helpers without binding to the
 * service. Outcomes go out as local broadcasts: loaded, expanded or saved on success, not-loaded,
 * or an error carrying the status name. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the job that is running and cancels its loader or expander. Expanding starts
 * from the current playlist, so it depends on an earlier load or setCurrentPlaylist call, and it
 * can end with a save.
 */
package com.calralix.ins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread. Progress is reported through local broadcasts and a status
 * value kept in shared preferences.
 */
public class Audio551889_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.calralix.ins.Audio551889.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PACKAGE_PREFIX = "com.calralix.ins.";
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Package-visible so that receivers elsewhere in the package can build intent filters from
	 * these names.
	 */
	static final String ACTION_BROADCAST_PREFIX = "com.calralix.ins.Audio551889.PlaylistManager.broadcast.";
	
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Dropping the trailing dot from ACTION_PREFIX gives
	 * "com.calralix.ins.Audio551889.PlaylistManager" as the preferences file name.
	 */
	static final String PREFS_NAME = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length() - 1);
	static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance and by static callers; it is replaced only after a successful load
	 * or expand, so a failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio551889_PlaylistManager() {
		super("Audio551889_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading()
					|| playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel takes effect while an earlier job is
		// still running instead of waiting its turn behind it.
		boolean cancelling = (intent != null && ACTION_CANCEL
				.equals(intent.getAction()));
		if (cancelling) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// The null and empty filename cases are rejected before any loader is created, so
				// this path never touches playlistLoader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Test if this thread was cancelled within the 'load'
					// method, or if the playlistLoader or playlistExpander was
					// stopped.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers the stale, not-found and failed cases. The status
						// that loadPlaylist set travels with the not-loaded broadcast so receivers
						// can tell these cases apart.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						}else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Can't load a null filename or empty string filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared field, so a concurrent setCurrentPlaylist cannot change
				// the source partway through the expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				}
				if (sourcePlaylist != null) {
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);
					} else {
						saveAfterExpanding = false;
					}
					// The cancelled flag is checked once before any resources are read. A cancel
					// that arrives later is seen only through the expander's own cancelled state
					// below.
					if (cancelled) {
						// We were cancelled
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder takes the source's id and name, then the four metadata
							// fields are copied over before the tracks are added.
							playlistExpander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (playlistExpander != null) {
								// Each array is looked up by the resource id passed in the intent;
								// a missing extra yields the id 0.
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.title = sourcePlaylist.title;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.source = sourcePlaylist.source;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The service is told about the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs on the same worker call, so status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; a null playlist
				// or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand method
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled, and is fresh enough; every
	 * other outcome returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load, so the time spent loading does not add to the
				// computed age.
				final long tmNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					final long timestampMillis = playlistLoader.lastModified;
					final long ageMillis = tmNow - timestampMillis;
					// Because && binds tighter than ||, a limit of zero or less accepts any age.
					// Otherwise the age must lie from 0 up to the limit: with the one-day limit, a
					// file modified 10 hours ago gives 36,000,000 ≤ 86,400,000 and is FRESH, while
					// a timestamp in the future gives a negative age and is STALE.
					if (maxAgeMillis <= 0 || ageMillis >= 0
							&& ageMillis <= maxAgeMillis) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND rather than as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Needs a playlist and a non-empty filename; without them it sends an error broadcast and
	 * writes nothing.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy and a cancel request act on this save rather than
			// on the earlier load.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast info about the new saved playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the stored status is in place before any
	 * broadcast that follows this call.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before this service has ever
	 * run.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(
						PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any existing file loads
	 * regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio551889_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the status field, so callers set the failure status first; the filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Exposes the action prefix, including its trailing dot, which PREFS_NAME also derives from.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
