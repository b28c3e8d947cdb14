/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding a
 * playlist with tracks from string-array resources, and saving a playlist to a file. The intent
 * action picks a branch in onHandleIntent. Each branch records its progress through setStatus,
 * which keeps the value in a field and in shared preferences so other components can poll it
 * through getStatus and its helpers, and reports the outcome with local broadcasts. The last
 * loaded or expanded playlist sits in a static field that the expand and save branches read, so a
 * load or a setCurrentPlaylist call must come before them. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the running file task and expander.
 */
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

public class Audio515075_PlaylistManager extends IntentService {
	// actions
	private static final String	ACTION_PREFIX					= "com.calralix.ins.Audio515075.PlaylistManager.";
	/**
	 * Request actions matched in onHandleIntent; createLoadIntent is the only factory here, so
	 * expand and save intents are built by the caller with the extras below.
	 */
	private static final String	ACTION_LOAD_PLAYLIST			= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND_PLAYLIST			= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE_PLAYLIST			= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL_PLAYLIST			= ACTION_PREFIX + "action.CANCEL";

	// broadcast actions
	private static final String	BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load was not cancelled but produced no playlist, for example with status STALE
	 * or NOT_FOUND, carrying that status name and the filename.
	 */
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError for bad input, failures and cancellations alike; receivers tell them
	 * apart only by the status extra.
	 */
	private static final String	BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";

	// preferences
	private static final String	PREFERENCES_NAME				= "com.calralix.ins.Audio515075.PlaylistManager";
	/**
	 * Preference key holding the PlaylistStatus name written by setStatus and parsed back by
	 * getStatus.
	 */
	private static final String	PREF_STATUS						= "STATUS";

	// options
	static final String			EXTRA_FILENAME					= "com.calralix.ins.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum file age in milliseconds; zero or a negative value turns off the staleness check in
	 * loadPlaylist, and a missing extra means one day.
	 */
	static final String			EXTRA_MAX_AGE_MILLISECS			= "com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource ids read by expandPlaylist for the filenames, titles, descriptions and
	 * track types of the tracks to add.
	 */
	static final String			EXTRA_FILES_RES_ID				= "com.calralix.ins.PlaylistManager.extra.FILES_RES_ID";
	static final String			EXTRA_TITLES_RES_ID				= "com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID";
	static final String			EXTRA_DESCRIPTIONS_RES_ID		= "com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String			EXTRA_TRACK_TYPES_RES_ID		= "com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String			EXTRA_PLAYLIST_ID				= "com.calralix.ins.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When true, the expand branch hands the expanded playlist to savePlaylist with
	 * EXTRA_FILENAME, unless that filename is the empty string.
	 */
	static final String			EXTRA_SAVE_AFTER_EXPANDING		= "com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name on the not-loaded and error broadcasts.
	 */
	static final String			EXTRA_STATUS					= "com.calralix.ins.PlaylistManager.extra.STATUS";

	/** state vars **/
	// This is set every time a playlist is loaded or expanded
	private static Playlist				currentPlaylist;
	// This is set when a load or save starts
	private volatile Playlist.PlaylistFile		fileTask;
	/**
	 * The file task and the builder are kept in fields so onStartCommand and onDestroy, which run
	 * on the main thread, can cancel work running on the worker thread; volatile makes those
	 * writes visible across the two threads.
	 */
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError puts this field's name into its
	 * broadcast, so every error path sets the status before broadcasting.
	 */
	private volatile PlaylistStatus		status							= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent. The load branch checks it after loading, and the expand branch
	 * checks it before building.
	 */
	private volatile boolean			cancelled;

	// used to broadcast changes
	private LocalBroadcastManager			broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio515075_PlaylistManager() {
		super("Audio515075_PlaylistManager");
	}

	/**
	 * Seeds the playlist that the expand and save actions work on; the field is static, so it
	 * outlives any one service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every outcome, including early errors, is
		// reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed with work in flight, a loading or saving file task is
		// marked cancelled unless the status is SAVING, and a pending or running expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
			fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel intents are acted on here on the main thread, because onHandleIntent only sees an
		// intent after the queued work ahead of it has finished. The intent still goes to super,
		// so it is also queued and later ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAge;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String playlistId;
		String filename;
		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// load the playlist
				// reset status
				setStatus(PlaylistStatus.LOADING);
				// get options
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // max age
																					// is
																					// 24
																					// hours
																					// unless
																					// otherwise
																					// stated
				if (filename == null || "".equals(filename)) {
					// An absent or empty filename fails before any file task is created, so the
					// error broadcast carries no playlist id, and no filename when it was null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The load counts as cancelled if any of three signals is set: the service-wide
				// cancel flag, the file task's own state, or an expander from an earlier expand
				// request.
				if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// not cancelled
					if (playlist != null) {
						// broadcast success
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set playlist
							currentPlaylist = playlist;
							// The broadcast carries only the filename and id; receivers get the
							// playlist itself through getCurrentPlaylist, which was set just
							// above.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, which tells receivers why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// cancelled loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// The cancellation goes out as an error broadcast whose status extra is
				// CANCELLED_LOADING.
				broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				boolean saveAfterExpand;

				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on a snapshot of the static playlist, so a later change to
				// currentPlaylist does not affect this request; with no playlist loaded it fails
				// at once with ERROR_EXPANDING.
				Playlist savedFromPlaylist = currentPlaylist;
				if (savedFromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = savedFromPlaylist.id;
				// get options
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then turns it down with
				// ERROR_SAVING.
				saveAfterExpand = ( !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// expand the playlist
				Playlist expandedPlaylist;
				// On an earlier cancel the cancellation is broadcast here and nothing else follows.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedFromPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else {
					expandedPlaylist = expandPlaylist(savedFromPlaylist, filesResId, titlesResId,
						descriptionsResId, trackTypesResId);
				}
				// Checked after building, because a cancel intent can call expander.cancel while
				// the build runs; a cancelled result is reported and never installed as the
				// current playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// On success the order is: status EXPANDED, AudioService notified, static
					// playlist replaced and broadcast, then the optional save, which is given the
					// new playlist directly.
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// broadcast success
					if (expandedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// set playlist
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// save the playlist?
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// A null result from expandPlaylist is reported as ERROR_EXPANDING together
					// with the source playlist's id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// save the playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or an absent or empty
				// filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// no other action to take--onStartCommand handles this
				return;
			}
		}
	}

	/**
	 * Loads the file into a new file task held in fileTask, where a cancel can reach it, and
	 * returns a playlist only when the file is fresh; every other outcome returns null with the
	 * reason left in status. Example: with maxAge 86400000 and a file modified 90000000 ms ago,
	 * the age exceeds maxAge, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long age;
		long now;

		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					// cancelled download or failed to download
					return null;
				}
				// check the age
				age = now - fileTask.lastModified;
				// A negative age means a modification time in the future, which is also treated as
				// stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist only on the fresh path.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file sets NOT_FOUND and falls through to return the playlist, which is
				// still null.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	/**
	 * Builds a new playlist that keeps the source's id and name and copies its source,
	 * description, title and category, then adds tracks from the four string arrays. The builder
	 * is stored in expander before the arrays are read, so a cancel that arrives during the reads
	 * or the build can reach it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
		int trackTypesResId) {
		String[] filenames;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Resources resources;

		if (playlist != null) {
			// expand the playlist
			resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
				if (expander != null) {
					// The four arrays are read by resource id and handed to the expander together;
					// their lengths are matched only inside PlaylistBuilder.
					filenames = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);
					expander.source = playlist.source;
					expander.description = playlist.description;
					expander.title = playlist.title;
					expander.category = playlist.category;
					return expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the playlist in a new file task and writes it. SAVED and the saved broadcast follow
	 * only a write that returns without an IOException. The new task replaces any earlier one in
	 * fileTask, and onDestroy does not mark it cancelled while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		// save the playlist
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistFile(playlist);
		if (fileTask == null) {
			return;
		}
		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// broadcast save finished
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the stored preference together; commit writes synchronously on the
	 * calling worker thread before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		// save status
		this.status = status;
		preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; after that the stored name is turned back
	 * into the enum, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper applicationContext) {
		SharedPreferences preferences;
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;

		// read status
		preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			statusResult = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return statusResult;
	}

	/**
	 * These helpers read only the stored status, so they show the last setStatus call, not whether
	 * the worker is actually running.
	 */
	static boolean isExpanding(ContextWrapper applicationContext) {
		return (getStatus(applicationContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status;
		status = getStatus(applicationContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status;
		status = getStatus(applicationContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit load intent whose max age is 0, which turns off the staleness check so
	 * any existing file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Audio515075_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Filename and playlist id are added only when they are non-null, so receivers must allow for
	 * either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
