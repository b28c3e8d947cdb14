/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: loading
 * goes through loadPlaylist, expanding builds a larger playlist from four string-array resources,
 * and saving goes through savePlaylist. A successful load or expand also replaces the static
 * current playlist. Each stage records a PlaylistStatus both in a field and in shared preferences,
 * and the main thread reaches the worker's loader and expander through volatile fields to cancel
 * them.
 */
package com.calralix.ins;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in a background thread.
 * <p/>
 * Progress is reported through local broadcasts: {@link #ACTION_ERROR}, {@link #ACTION_EXPANDED}, {@link #ACTION_LOADED}, {@link #ACTION_NOT_LOADED} & {@link #ACTION_SAVED},
 * with relevant data in the extras.
 */

public class Audio515070_PlaylistManager extends android.app.IntentService
{
	/**
	 * Request actions are private, so code outside this class can't name them directly;
	 * createLoadIntent builds the load request.
	 */
	private static final String ACTION_CANCEL = "com.calralix.ins.Audio515070.PlaylistManager.action.CANCEL", ACTION_EXPAND = "com.calralix.ins.Audio515070.PlaylistManager.action.EXPAND",
					ACTION_LOAD = "com.calralix.ins.Audio515070.PlaylistManager.action.LOAD", ACTION_SAVE = "com.calralix.ins.Audio515070.PlaylistManager.action.SAVE";

	/**
	 * A generic {@code Broadcast} indicating that an error has occurred.
	 */
	public static final String ACTION_ERROR = "com.calralix.ins.Audio515070.PlaylistManager.broadcast.ERROR",
					/**
					 * {@link #ACTION_EXPAND} has successfully finished.
					 */
					ACTION_EXPANDED = "com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_EXPANDED", ACTION_LOADED = "com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_LOADED",
					ACTION_SAVED = "com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_SAVED", ACTION_NOT_LOADED = "com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					EXTRA_DESCRIPTIONS_RES_ID = "com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					/**
					 * The filename of the file to load/save.
					 */
					EXTRA_FILENAME = "com.calralix.ins.PlaylistManager.extra.FILENAME", EXTRA_MAX_AGE_MILLISECS = "com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS",
					/**
					 * The resource id of the string array of files used by {@link #ACTION_EXPAND}.
					 */
					EXTRA_FILES_RES_ID = "com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", EXTRA_PLAYLIST_ID = "com.calralix.ins.PlaylistManager.extra.PLAYLIST_ID",
					EXTRA_STATUS = "com.calralix.ins.PlaylistManager.extra.STATUS", EXTRA_TITLES_RES_ID = "com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID",
					/**
					 * Flag; whether to save the playlist after expanding.
					 */
					EXTRA_SAVE_AFTER_EXPANDING = "com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", EXTRA_TRACK_TYPES_RES_ID = "com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives a single service instance: load and expand set it, expand reads it as
	 * the base to extend, save writes it to file, and other classes read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate; results and errors alike go through it, so they reach only receivers
	 * registered inside this app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads them on the worker thread; cancelled is never reset, so later load or
	 * expand requests on the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the PlaylistFile of the most recent load or save; savePlaylist replaces it, so a
	 * cancel reaches only the latest file operation.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status set; broadcasts take EXTRA_STATUS from it, while the
	 * static helpers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Audio515070_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio515070_PlaylistManager");
	}
	static Playlist getCurrentPlaylist()
	{
		return Audio515070_PlaylistManager.currentPlaylist;
	}
	/**
	 * Reads the status last persisted by setStatus from any instance, or UNKNOWN if none was
	 * stored; a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.calralix.ins.Audio515070.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio515070_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * These checks go through getStatus, so they reflect the persisted status, which keeps its
	 * last value, e.g. EXPANDING, until a later setStatus call replaces it.
	 */
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		boolean expanding = false;
		if(Audio515070_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
	{
		boolean busy = false;
		PlaylistStatus status = Audio515070_PlaylistManager.getStatus(context);
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			busy = true;
		return busy;
	}
	static boolean isSavingOrExpanding(android.content.ContextWrapper context)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = Audio515070_PlaylistManager.getStatus(context);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			savingOrExpanding = true;
		return savingOrExpanding;
	}
	/**
	 * Get the prefix of the actions and broadcasts of this service.
	 *
	 * @return the action prefix for this service.
	 */
	public static String getActionPrefix()
	{
		// The EXTRA_ keys use a different prefix and do not start with this value.
		return "com.calralix.ins.Audio515070.PlaylistManager.";
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// The loader is flagged cancelled only when status isn't SAVING, so an ongoing load is
		// flagged while an ongoing save is not.
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
		{
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before IntentService queues the intent, so a
		// cancel takes effect at once instead of waiting behind the request being handled.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Audio515070_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(this.loader != null)
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				// The cancel intent still goes to super and is queued, but onHandleIntent has no
				// branch for it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			String filename = null, playlistId = null;
			Intent broadcast = null;
			Playlist playlist = null;
			Resources resources = null;
			int files = 0, titles = 0, descriptions = 0, types = 0;
			if(Audio515070_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first so isLoadingOrExpanding reports busy while the file
				// is read.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio515070_PlaylistManager.EXTRA_FILENAME);
				// A missing extra defaults to 24 hours, 86,400,000 ms; createLoadIntent passes 0,
				// which loadPlaylist treats as never stale.
				final long maxAgeMillisecs = intent.getLongExtra(Audio515070_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				// A null or empty filename fails before any loader is created, ending with
				// ERROR_LOADING and an error broadcast.
				if((filename == null) || ("".equals(filename)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel that arrived during
					// loading wins even if a playlist came back; the expander test covers a
					// builder left cancelled by an earlier expand on this instance.
					if((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							broadcast = new Intent();
							broadcast.setAction(Audio515070_PlaylistManager.ACTION_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new one.
							Audio515070_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// With no playlist and no cancel, the status left by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING, goes in EXTRA_STATUS so receivers can
						// tell why.
						broadcast = new Intent();
						broadcast.setAction(Audio515070_PlaylistManager.ACTION_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if(Audio515070_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by the last load or expand; with none, it
				// ends with ERROR_EXPANDING and an error broadcast carrying no filename or id.
				final Playlist current = Audio515070_PlaylistManager.getCurrentPlaylist();
				if(current != null)
				{
					playlistId = current.id;
					// The four extras are array resource ids, defaulting to 0, whose arrays are
					// passed in this order to addTracks.
					files = intent.getIntExtra(Audio515070_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titles = intent.getIntExtra(Audio515070_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptions = intent.getIntExtra(Audio515070_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					types = intent.getIntExtra(Audio515070_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio515070_PlaylistManager.EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename that isn't empty; a null
					// filename passes this test and then ends in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && (intent.getBooleanExtra(Audio515070_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));
					// Checked only before building starts; a cancel during the build shows up
					// through expander.isCancelled below.
					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					}
					else if(((resources = this.getResources()) != null) && ((this.expander = new Playlist.PlaylistBuilder(current.id, current.name)) != null))
					{
						final String[] fileArray = resources.getStringArray(files);
						final String[] titleArray = resources.getStringArray(titles);
						final String[] descriptionArray = resources.getStringArray(descriptions);
						final String[] typeArray = resources.getStringArray(types);
						this.expander.description = current.description;
						this.expander.source = current.source;
						this.expander.title = current.title;
						this.expander.category = current.category;
						playlist = this.expander.addTracks(fileArray, titleArray, descriptionArray, typeArray).build();
					}
					if((this.expander != null) && (this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, ahead of replacing the current one.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
						{
							broadcast = new Intent();
							broadcast.setAction(Audio515070_PlaylistManager.ACTION_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio515070_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
						// first, then SAVED or an error, as status moves through SAVING to SAVED
						// or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(Audio515070_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				playlist = Audio515070_PlaylistManager.getCurrentPlaylist();
				filename = intent.getStringExtra(Audio515070_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
		}
	}
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename)
	{
		Intent intent = new Intent(Audio515070_PlaylistManager.ACTION_LOAD, null, context, Audio515070_PlaylistManager.class);
		intent.putExtra(Audio515070_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio515070_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Attempts to load and return a playlist from a file.
	 *
	 * @param filename
	 * 				file to load.
	 * @param max_age_millisecs
	 * 				how many milliseconds after which the file/playlist is considered 'stale'; 0 or less = never 'stale'.
	 * @return the playlist if 'fresh', otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if(this.loader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from when the load
				// began.
				final long loadTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if((this.loader.isCancelled()) || (this.loader.hasFailed()))
					playlist = null;
				else
				{
					// Example: loadTime 100,000,000 and lastModified 90,000,000 give 10,000,000
					// ms, within an 86,400,000 max, so fresh; an age of 90,000,000 gives STALE, as
					// does any negative age from a timestamp ahead of the clock.
					final long age_millisecs = loadTime - this.loader.lastModified;
					if((max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > max_age_millisecs)))
					{
						/* Treat as expired. */
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh file becomes a Playlist and is passed to AudioService; a
						// stale one leaves the result null with status STALE.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException loadingError)
			{
				loadingError.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/** Attempts to save a playlist to file; success is then broadcast.
	 *
	 * @param playlist
	 * 				playlist to be saved
	 * @param filename
	 * 				the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty arguments and an IOException all fall through to ERROR_SAVING and an error
		// broadcast below; only success returns early.
		if((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets cancel and onDestroy act on this save rather than on an
			// earlier load.
			this.loader = new Playlist.PlaylistFile(playlist);
			if(this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio515070_PlaylistManager.ACTION_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch(IOException savingError)
				{
					savingError.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	/**
	 * Sets a new status and stores it in the shared preferences.
	 *
	 * @param status
	 * 				{@link PlaylistStatus} to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so the static isLoadingOrExpanding/getStatus helpers can read it from any
		// context, even with no service running.
		SharedPreferences prefs = this.getSharedPreferences("com.calralix.ins.Audio515070.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * EXTRA_STATUS comes from the field, so callers set the failure status before calling;
	 * filename and playlist id are attached only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio515070_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null)
			broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(Audio515070_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
