/*
 * Handles requests to load, expand and save a single playlist on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file and checks its age, expanding rebuilds the current playlist with
 * track arrays from resources, and saving writes the current playlist to a file. The result is
 * kept in a static field that other components read and replace through getPlaylist and
 * setPlaylist. Each step records a status both in a volatile field and in shared preferences, so
 * the static helpers can read progress from any context. Cancel requests arrive on the main thread
 * through onStartCommand, which flags the loader and expander that the worker checks once its work
 * returns.
 */
package com.calralix.ins;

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
 * This class is responsible for loading and saving a playlist from or to disk. This may take some
 * time, so to unburden the main thread it loads within a separate thread. See 'onHandleIntent' and
 * 'loadPlaylist' for more details.
 * 
 * Saving and expanding the loaded playlist also happen within the separate thread.
 *
 */public class Audio515069_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, for example package name plus
	 * ".Audio515069.PlaylistManager.action.LOAD". The extra names use extraPrefix instead, which
	 * has no Audio515069 segment.
	 */
	private static final String packagePrefix = Audio515069_PlaylistManager.class.getPackage().getName() + ".Audio515069.";
	private static final String classPrefix = "PlaylistManager";
	
	private static final String LOAD_ACTION = packagePrefix + classPrefix + ".action.LOAD";
	private static final String SAVE_ACTION = packagePrefix + classPrefix + ".action.SAVE";
	private static final String EXPAND_ACTION = packagePrefix + classPrefix + ".action.EXPAND";
	private static final String CANCEL_ACTION = packagePrefix + classPrefix + ".action.CANCEL";
	
	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_LOAD_SUCCESS = packagePrefix + classPrefix + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_LOAD_FAILED = packagePrefix + classPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPAND_SUCCESS = packagePrefix + classPrefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVE_FINISHED = packagePrefix + classPrefix + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = packagePrefix + classPrefix + ".broadcast.ERROR";

	private static final String extraPrefix = Audio515069_PlaylistManager.class.getPackage().getName() + "." + classPrefix + ".extra";
	private static final String EXTRA_FILENAME = extraPrefix + ".FILENAME";
	private static final String EXTRA_STATUS = extraPrefix + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".SAVE_AFTER_EXPANDING";

	/**
	 * getStatus reads this same preferences file, so the writer and the readers must keep using
	 * this one name.
	 */
	private static final String sharedPreferencesFilename = packagePrefix + classPrefix;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * The loader, expander, status and cancelled fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent uses the same fields on the worker
	 * thread. Nothing in this class clears cancelled, so once set it stays true for the rest of
	 * this instance.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// The currently loaded playlist, shared with other components through a static variable.
	private static Playlist loadedPlaylist;

	/**
	 * Replaces the playlist that the EXPAND and SAVE actions work on.
	 */
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio515069_PlaylistManager() {
		super(Audio515069_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService guarantees onCreate has run
		// before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish. Any other loader
		// activity, and any pending or running expansion, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null)
				if (this.loader.isLoading() || this.loader.isSaving())
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the prefix shared by every action and broadcast name, for example so receivers can
	 * match on it.
	 */
	public static String getActionPrefix() {
		return packagePrefix + classPrefix + ".";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy. Handled in onHandleIntent instead, it would
		// wait behind the job it is meant to stop.
		if (intent != null) {
			final String action = intent.getAction();
			// We want to be able to cancel loading and/or expanding.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues every intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Note that the default max age is to consider any playlist older than one day stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && "".equals(filename) == false) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled request reports an error even
					// when a playlist came back.
					if (this.cancelled ||
						((this.loader != null) && this.loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled())) { 
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast the failure together with the status.
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_LOAD_FAILED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, this.status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(msg);
					} else {
						if (playlist != null) {
							final Intent msg = new Intent();
							msg.setAction(BROADCAST_LOAD_SUCCESS);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							Audio515069_PlaylistManager.loadedPlaylist = playlist;
							// The playlist id tells listeners which playlist has been loaded.
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(msg);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio515069_PlaylistManager.loadedPlaylist;
				final String playlistId = (playlist != null) ? playlist.id : null;
				if (playlist != null) {
					// All four ids must be supplied, because with the default 0, getStringArray
					// finds no resource and throws Resources.NotFoundException, which is not
					// caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still tries
					// to save. savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// This check runs before any resources are read, so a cancel that is already
					// set skips the build entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder takes the id and name, then source, title, description
							// and category are copied across. The tracks come from four parallel
							// resource arrays.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.source = playlist.source;
								this.expander.title = playlist.title;
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands during the build wins over any result the build
					// returned.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, before loadedPlaylist is
						// replaced with it.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							// Broadcast that the expanding has finished.
							final Intent msg = new Intent();
							msg.setAction(BROADCAST_EXPAND_SUCCESS);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before sending, so a receiver that
							// calls getPlaylist sees the expanded playlist.
							Audio515069_PlaylistManager.loadedPlaylist = expanded;
							// The id of the expanded playlist tells listeners which playlist is meant.
							msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(msg);
						}

						// The save runs on the same worker thread after the expand broadcast.
						// Status then moves from EXPANDED to SAVING, and on to SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
				savePlaylist(Audio515069_PlaylistManager.loadedPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Status is set to SAVING before loader is replaced, so onDestroy does not cancel this write.
	 * Invalid input and an IOException both fall through to ERROR_SAVING and an error broadcast,
	 * while a success returns early after SAVE_FINISHED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && "".equals(filename) == false) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist has been saved.
				final Intent msg = new Intent();
				msg.setAction(BROADCAST_SAVE_FINISHED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(msg);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, and returns null otherwise,
	 * leaving the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load sets no status here, so status stays LOADING until the caller
				// marks it CANCELLED_LOADING.
				if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Cancelled or failed, so there's nothing to do here.
				} else {
					// A playlist older than the max age (if one is set) is stale.
					long age = now - this.loader.lastModified;
					// Example: with maxAge 86,400,000 and a file modified two days ago, age is
					// 172,800,000, so the file is STALE and null is returned. A modification time
					// in the future gives a negative age, which is also stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the load-success
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to reach
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// Kept in a volatile field, onDestroy checks it.
		this.status = status;
		// Update shared preferences so listeners can get the status before we finish.
		SharedPreferences prefs = getSharedPreferences(sharedPreferencesFilename, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes synchronously, so a getStatus call made after this returns sees the
			// new value.
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(sharedPreferencesFilename, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored string that names no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Audio515069_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Audio515069_PlaylistManager.getStatus(ctx);
		// EXPANDING counts as loading, and in isSavingOrExpanding below as saving, so each check returns true
		// during an expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Audio515069_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Create an Intent for loading the playlist.
	static Intent createLoadIntent(Context ctx, String filename) {
		// The caller still has to pass this intent to startService.
		Intent intent = new Intent(LOAD_ACTION, null, ctx, Audio515069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The value must be a long: an int extra would not match in getLongExtra, which would then
		// fall back to the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status. The filename and playlist id are added only
		// when they are non-null, so receivers must allow for either one to be missing.
		msg.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(msg);
	}
}
