package com.calralix.ins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Handles asynchronous playlist creation (loading and expanding), saving, and the maintenance of
 * the current playlist.
 */
public class Audio515078_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and save, so after an expand-and-save it refers to the save's file
	 * object, not the earlier load.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives each service instance; IntentService stops itself after its
	 * queue drains, and callers read it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored into shared preferences by setStatus; other components read the stored copy, not
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio515078_PlaylistManager() {
		super("Audio515078_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 *            the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleans up the playlist manager by telling the playlist builder and/or the playlist file
	 * loader to cancel their tasks.
	 */
	@Override
	public void onDestroy() {
		// Skipped while saving so that an in-progress write is never cut short by the service
		// shutting down; loads and saves started by other actions are still cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		// A finished builder is cancelled too, which marks it cancelled for any later
		// isCancelled() check on the same instance.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is still running in onHandleIntent on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this flag stays true for the rest of this service instance, so later
				// queued load or expand intents also end as cancelled.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand, save and cancel actions.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
				// absent; a value of 0 or below turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the null test because a cancelled load also returns null and
					// must report CANCELLED_LOADING, not NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when loading succeeds, so a
							// failed or stale load leaves the previous playlist in place.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the current playlist, so a load must have succeeded
				// earlier in this process.
				final Playlist unexpanded = currentPlaylist;
				Playlist expanded = null;
				if (unexpanded != null) {
					// Kept apart from unexpanded so the error broadcasts below still name the
					// playlist that was being expanded.
					final String originalPlaylistId = unexpanded.id;
					// A missing resource ID defaults to 0, which getStringArray cannot resolve, so
					// all four extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts a save error.
					final boolean save = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								// Metadata is copied over from the unexpanded playlist before
								// building so the expanded one keeps it.
								expander.source = unexpanded.source;
								expander.description = unexpanded.description;
								expander.title = unexpanded.title;
								expander.category = unexpanded.category;
								expanded = expander.addTracks(
										files,
										titles,
										descriptions,
										types)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded result.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent, so receivers that read getCurrentPlaylist() see it.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(Audio515078_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		// first read in the playlist file
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading so that reading the file does not add to the
				// file's measured age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// check for cancellation first
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// check the age
						final long fileAge = now - loader.lastModified;
						// A negative age, meaning a modification time in the future, also counts
						// as stale. For example, with the one-day default a file written 25 hours
						// ago is stale.
						if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (final java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// null is already set for failure or cancel
		return playlist;
	}

	/**
	 * Broadcasts either PLAYLIST_SAVED or an error, but never both; the early return on success
	 * skips the failure tail.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// write out the playlist file
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (final java.io.IOException e) {
				e.printStackTrace();
			}
		}
		// fall through to failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the current playlist status into persistent storage so other components can read
	 * it.
	 *
	 * @param status
	 *            the status to save.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Gets the current playlist status from persistent storage
	 *
	 * @return the current playlist status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a constant, for example
				// after an enum rename.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio515078_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio515078_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio515078_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 *
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio515078_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so the file is loaded whatever its age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Broadcasts error intents with an (optional) filename parameter.
	 *
	 * @param filename
	 *            the filename that couldn't be loaded or saved.
	 */
	private void broadcastError(final String filename, final String originalPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as it stands at the time of the call, so callers set the status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The public prefix for registering intent actions and receivers.
	 *
	 * @return the public prefix for registering intent actions and receivers
	 */
	public static String getActionPrefix() {
		return "com.calralix.ins.Audio515078.PlaylistManager.";
	}

	/** Private shared preference filename */
	private static final String PREFS_FILENAME = "com.calralix.ins.Audio515078.PlaylistManager";

	/**
	 * Act: Loads a playlist from the given filename.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * {@link Long} extra: the maximum file age for it to be loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Act: Expands the current playlist using the given resource arrays.
	 */
	private static final String ACTION_EXPAND = Audio515078_PlaylistManager.getActionPrefix() + "action.EXPAND";
	/**
	 * {@link String} extra: the playlist filename.
	 */
	private static final String EXTRA_FILENAME = "com.calralix.ins.PlaylistManager.extra.FILENAME";

	/**
	 * {@link Integer} extra: the resource ID of the filenames array.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.calralix.ins.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * {@link Integer} extra: the resource ID of the titles array.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * {@link Integer} extra: the resource ID of the descriptions array.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * {@link Integer} extra: the resource ID of the track types array.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * {@link Boolean} extra: whether to save a playlist after it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Act: Saves the current playlist to the selected filename.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// NOTE: requires EXTRA_FILENAME

	/**
	 * Act: Cancels a load, expand or save operation.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Bcast-act: broadcasts that a playlist was loaded from a file.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Bcast-act: broadcasts that the current playlist was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Bcast-act: broadcasts that a playlist was saved to a file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Bcast-act: broadcasts that a playlist was not loaded from a file.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Bcast-act: error loading, expanding or saving a playlist.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * {@link String} extra: the playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.calralix.ins.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * {@link String} extra: the name of the playlist status.
	 */
	private static final String EXTRA_STATUS = "com.calralix.ins.PlaylistManager.extra.STATUS";
}
