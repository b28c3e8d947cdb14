/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves it, reporting each outcome as a
 * local broadcast. IntentService hands requests to onHandleIntent one at a time on its worker
 * thread, while onStartCommand sees cancel requests on the main thread and cancels the active
 * loader or expander, which is why those fields are volatile. The resulting playlist sits in a
 * static field that expand reads and replaces and save writes out. Each status change is also
 * stored in shared preferences, so other components can query progress through the static helpers
 * without reaching the service instance.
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

public class Audio515067_PlaylistManager extends IntentService {

  /**
   * The action prefix also starts the broadcast names and, minus its trailing dot, names the
   * preferences file.
   */
  static private final String ACTION_PREFIX = "com.calralix.ins.Audio515067.PlaylistManager.";
  static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static private final String EXTRA_PREFIX = "com.calralix.ins.PlaylistManager.extra.";
  static private final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
  static private final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static private final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
  static private final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
  static private final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
  static private final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static private final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static private final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static private final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

  static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * The regex is anchored at the end, so only the final dot is removed.
   */
  static private final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
  static private final String STATUS_KEY = "STATUS";

  private LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives this service instance and is shared with callers in the
   * package.
   */
  static private Playlist currentPlaylist;
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  public Audio515067_PlaylistManager() {
    super("Audio515067_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // A save in progress is not marked cancelled, because status is SAVING while it runs.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      loader.state = Playlist.PlaylistFile.State.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Cancel is handled here because onHandleIntent would only receive it after the current job
   * finished; the intent is still queued by super, and onHandleIntent then ignores it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      //  Action "load".
      //
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // The default age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent passes
        // 0, which turns the age check off.
        final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);

        // A cancel can arrive while loadPlaylist blocks, so it is checked only once the load
        // returns.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The status extra gives the reason for the null result, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        if (playlist == null) {
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra(STATUS_EXTRA, status.name());
          newIntent.putExtra(FILENAME_EXTRA, filename);
          broadcaster.sendBroadcast(newIntent);
          return;
        }

        if (playlist != null) {
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before broadcasting so receivers that call getCurrentPlaylist see the new
          // playlist.
          setCurrentPlaylist(playlist);
          newIntent.putExtra(FILENAME_EXTRA, filename);
          newIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
          broadcaster.sendBroadcast(newIntent);
        }
        return;
      }

      //  Action "expand".
      //
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot, so later changes to the static field do not affect this run.
        final Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String oldPlaylistId = oldPlaylist.id;
        // The ids default to 0, which getStringArray cannot resolve, so callers must supply all
        // four.
        final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // A null filename passes this test; savePlaylist then rejects it and broadcasts
        // ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

        Playlist playlist = null;

        //  Expand the playlist.
        //

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          playlist = null;
          return;
        }
        else if (oldPlaylist == null)
          playlist = null;
        else {
          final Resources res = getResources();
          if (res == null)
            playlist = null;
          else {
            // The builder keeps the old id and name; the other fields are copied below and the
            // tracks come from the four parallel arrays.
            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
            if (expander == null)
              playlist = null;
            else {
              final String files[] = res.getStringArray(filesResId);
              final String titles[] = res.getStringArray(titlesResId);
              final String descriptions[] = res.getStringArray(descriptionsResId);
              final String trackTypes[] = res.getStringArray(trackTypesResId);
              expander.title = oldPlaylist.title;
              expander.description = oldPlaylist.description;
              expander.category = oldPlaylist.category;
              expander.source = oldPlaylist.source;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // The main thread may cancel the builder while build runs.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        }

        if (playlist == null) {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, oldPlaylistId);
        	return;
        }

        setStatus(PlaylistStatus.EXPANDED);

        // The service receives the expanded playlist, before it becomes the current one.
        AudioService.onPlaylistExpanded(playlist);

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
        else {
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          newIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
          broadcaster.sendBroadcast(newIntent);

          // Runs in the same worker call, so status goes EXPANDED, SAVING, then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        return;
      }

      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is current, savePlaylist reports ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(playlist, filename);
        return;
      }

      if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Returns the file's playlist only when the load succeeded and the file is fresh enough;
   * otherwise it returns null and the status holds the reason.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // Taken before the load, so age is measured from when the request began.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (!loader.isCancelled() && !loader.isSaving() && !loader.hasFailed()) {
          final long age = now - loader.lastModified;
          // With maxAge 86,400,000, a file written 2 hours earlier has age 7,200,000 and is FRESH,
          // one written 25 hours earlier is STALE, and a negative age from a future timestamp is
          // STALE unless maxAge is 0 or less.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent makes it current.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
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
   * Replaces loader with a saving file, so a cancel request targets the save; empty or null
   * arguments and IOException all end in ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(newIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it for the status extra.
    this.status = status;
    final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        // commit writes synchronously, so the stored status changes before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
   * text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
      status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio515067_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    // A maximum age of 0 accepts the file whatever its age.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * The status extra carries the reason; filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null)
      intent.putExtra(FILENAME_EXTRA, filename);
    if (playlistId != null)
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static public String getActionPrefix() { return ACTION_PREFIX; }
}
