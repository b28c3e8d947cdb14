/*
 * Runs playlist loading, expanding and saving on a background worker, reports each outcome by
 * local broadcast and stores the progress in shared preferences. Callers start the service with a
 * LOAD, EXPAND or SAVE intent. LOAD reads a file into the static current playlist, EXPAND rebuilds
 * that playlist with tracks from string-array resources and may save it, and SAVE writes it to a
 * file. Every status change goes through setStatus, which also stores it so the static readStatus
 * helpers can query it from other components. A CANCEL intent acts at once in onStartCommand, and
 * the worker checks for it after each long step.
 */
package com.calralix.ins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calralix.ins.Playlist.PlaylistBuilder;
import com.calralix.ins.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio567591_PlaylistManager extends IntentService {
	
	/**
	 * The action constants share the prefix from getActionPrefix, while extras use the different
	 * prefix from getExtraDataPrefix. Static methods are used so the names can be computed in
	 * field initializers.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = getExtraDataPrefix() + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraDataPrefix() + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = getExtraDataPrefix() + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = getExtraDataPrefix() + "STATUS";
	private static final String EXTRA_FILES_RES_ID = getExtraDataPrefix() + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = getExtraDataPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraDataPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraDataPrefix() + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraDataPrefix() + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the preferences file that holds the last status under the key "STATUS"; setStatus
	 * writes it and readStatus reads it.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.calralix.ins.Audio567591.PlaylistManager";
	
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread, and each side must see the other's latest
     * value.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    
    /**
     * Holds the most recent file operation and is replaced by each loadPlaylist or savePlaylist
     * call; cancellation sets its state directly.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder builder;
    
    public Audio567591_PlaylistManager() {
    	super("Audio567591_PlaylistManager");
    	
    	status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Static, so the playlist outlives a single service instance: LOAD and EXPAND set it, EXPAND
     * and SAVE read it, and other classes in the package reach it through the accessors.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Broadcasts go through the local manager, so they reach only receivers registered in this
    	// app's process.
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so a save keeps running during
    	// shutdown; a load or other active file operation is marked CANCELLED, and a pending or
    	// running builder is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isLoading() || loader.isSaving())) loader.state = PlaylistFile.State.CANCELLED;
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
    	// Cancel is handled here rather than in onHandleIntent because the worker is busy with the
    	// earlier intent and would reach a queued cancel only after that work ended. The flag
    	// stays true for the rest of this instance, so later LOAD or EXPAND intents also end as
    	// cancelled.
    	if (startIntent != null && ACTION_CANCEL.equals(startIntent.getAction())) {
    		cancelled = true;
    		if (loader != null) loader.state = PlaylistFile.State.CANCELLED;
        	if (builder != null) builder.cancel();
        	stopSelf();
    	}
    	
		// The cancel intent is still queued through super, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(startIntent, flags, startId);
	}
	
    @Override
	protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		final String intentAction = intent.getAction();
    		
        	if (ACTION_LOAD.equals(intentAction)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
    			// createLoadIntent sends 0 instead, which turns the age check off.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
    			        		
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                    return;
        		} 
        		
        		// loadPlaylist blocks until the file is read. A cancel arriving meanwhile is
        		// caught by the checks below through the flag or the loader and builder states,
        		// and it overrides whatever status loading set.
        		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	
            	// If playlist loading or expanding was cancelled ...
        		if (cancelled || 
        			(loader != null && (loader.isCancelled())) || 
        			(builder != null && (builder.isCancelled()))) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
                    return;
        		}
        		
        		// A null result covers missing, stale and failed files. The broadcast carries the
        		// status that loadPlaylist set, such as NOT_FOUND or STALE, so receivers can tell
        		// these cases apart.
        		if (playlist == null) {
        			final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        	broadcaster.sendBroadcast(broadcastIntent);
    	        	
        			return;
        		} else {
    				// If we loaded an existing playlist then broadcast it
    				if (playlist != null) {
    					final Intent broadcastIntent = new Intent();
    		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			        
    			        // Set the class reference
    			        setCurrentPlaylist(playlist);
    			            	        
    			        // Put the filename as well as the playlist ID
    		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    	        
    		        	// Broadcast the intent
    		        	broadcaster.sendBroadcast(broadcastIntent);
    				}
    				return;
        		}
        	} else if (ACTION_EXPAND.equals(intentAction)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			final Playlist expandedPlaylist;
    			
    			// Expanding works on the playlist left by an earlier LOAD or EXPAND. If there is
    			// none, the outer else reports ERROR_EXPANDING with no filename or id.
    			final Playlist inputPlaylist = currentPlaylist;
    			
    			// If we got a valid playlist, expand it
    			if (inputPlaylist != null) {
    				// The output playlist ID is the same as the input playlist ID
    				final String playlistId = inputPlaylist.id;
    				
    				// Missing resource ids default to 0, and getStringArray throws
    				// Resources.NotFoundException for 0, so callers must supply all four.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs a non-empty filename and the flag set. A null filename passes
            		// this test, and savePlaylist then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = !"".equals(filename) && 
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
            		// If the user cancelled playlist expanding ...
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, inputPlaylist.id);
            			expandedPlaylist = null;
            			return;
            		}
            		else if (inputPlaylist != null) {
            			// The new builder keeps the input playlist's id and name. It is stored in
            			// the field so a cancel from the main thread can reach it while tracks are
            			// added.
            			final Resources resources = getResources();
            			if (resources != null) {
            				// Get builder instance for the input playlist attributes
            				builder = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                    		
                    		// Build output playlist, using builder instance
                    		if (builder != null) {
                    			// Read resources
                    			final String[] files = resources.getStringArray(filesResId);
                    			final String[] titles = resources.getStringArray(titlesResId);
                    			final String[] descs = resources.getStringArray(descsResId);
                    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    			
                    			// Write non-identification-related attributes from input playlist
                    			builder.description = inputPlaylist.description;
                    			// Copying these fields carries the descriptive data of the input
                    			// playlist over to the expanded one.
                    			builder.source = inputPlaylist.source;
                    			builder.category = inputPlaylist.category;
                    			builder.title = inputPlaylist.title;
                    			
                    			// Add tracks from files, titles, descriptions, and track types
                    			expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
                    		}
                    		else expandedPlaylist = null;
            			}
            			else expandedPlaylist = null;
            		}
            		else expandedPlaylist = null;
            		
            		// If playlist expanding was cancelled ...
            		if ((builder != null) && (builder.isCancelled())) {
            			// A cancel that arrives during addTracks or build is seen only here, after
            			// the builder returns.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
                        return;
            		}
            		
                	// On success the playlist goes to AudioService first, then becomes the current
                	// playlist and is broadcast by id, and is saved last if that was requested.
                	if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// Passes the expanded playlist.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                		
        				// If an expanded (output) playlist was returned by the builder, broadcast it
        				if (expandedPlaylist != null) {
        					final Intent broadcastIntent = new Intent();
        		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			        
        			        // Set the class reference
        					setCurrentPlaylist(expandedPlaylist);
        			        
        			        // Put the playlist ID
        			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        	    	        
        			        // Broadcast the intent
        		        	broadcaster.sendBroadcast(broadcastIntent);
        				}
                		
                		// If required, save the expanded (output) playlist after expanding
                		if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                	} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
                        return;
            		}
    			} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
            	}
        	} else if (ACTION_SAVE.equals(intentAction)) {
    			setStatus(PlaylistStatus.SAVING);
    			
            	// Saves whatever playlist the last LOAD or EXPAND stored; savePlaylist turns a
            	// null playlist or a missing filename into ERROR_SAVING.
            	final Playlist playlist = currentPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			        		
    			savePlaylist(playlist, filename);
            	
            	return;
        	} else if (ACTION_CANCEL.equals(intentAction)) {
            	// Cancellation is handled in onStartCommand()
        	}
    	}
    }
	
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		// The loader is stored in the field before loading so onStartCommand and onDestroy can
		// mark it cancelled while load runs.
		loader = new PlaylistFile();
		
		Playlist playlist = null;
		
		// If we got a file loader, proceed with loading the playlist
		if (loader != null) {
			try {
				// The time is taken before load, so the file's age is measured from the start of
				// the request.
				final long timestamp = System.currentTimeMillis();
				
				// Load playlist from file if the file exists
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		    	// Unless loading was cancelled or failed, see if the playlist is fresh enough
		    	if (!loader.isCancelled() && !loader.hasFailed()) {
		    		// With the one-day default, a file modified 25 hours earlier gives fileAge
		    		// 90,000,000 > 86,400,000, so the status becomes STALE and null is returned. A
		    		// negative age, from a modification time later than now, also counts as stale,
		    		// and a maximum age of 0 skips the test.
		    		final long fileAge = timestamp - loader.lastModified;
		    		if (maxAgeInMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeInMillisecs)) {
			    		setStatus(PlaylistStatus.STALE);
		    		}
		    		else {
		    			// Only a fresh file is turned into a playlist, marked FRESH and handed to
		    			// AudioService; every other path returns null.
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    	}
			} catch (final FileNotFoundException e) {
				// A missing file sends no error broadcast here; the caller turns the null result
				// into PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (final IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	} 
		} 
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename and an exception while writing all fall
		// through to ERROR_SAVING and an error broadcast; only a completed save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Create a new file loader to save the playlist to a file
        	loader = new PlaylistFile(playlist);
        	if (loader != null) {
        		try {
            		loader.save(this, filename);
            		
            		// Reached only if save returned without throwing.
            		setStatus(PlaylistStatus.SAVED);
            		
            		final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        	broadcaster.sendBroadcast(broadcastIntent);
    	        	
    	        	return;
            	} catch (FileNotFoundException e) {
            		e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
    			} 
        	} 
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    	
    	return;
	}
	
	/**
	 * Updates the field and stores the name with commit, which writes synchronously, so readStatus
	 * called from another component sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	final SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string goes to valueOf, so it
	 * must be a PlaylistStatus constant name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) { 
		final SharedPreferences sharedPreferences = 
				context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
			if (sharedPreferences.contains("STATUS")) 
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
			return status;
		}
		
		return PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Reads the stored status rather than the instance field, so callers need only a context, not
	 * a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an intent for starting this service. The maximum age is set to 0, so a saved playlist
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio567591_PlaylistManager.class);
    	
		// And tell the service which file we want to load
		loadIntent.putExtra(Audio567591_PlaylistManager.EXTRA_FILENAME, filename);
	
		// And also that we don't want an existing playlist to be returned if it was loaded 
		// more than X millisecs ago (specify 0 for no maximum age)
    	loadIntent.putExtra(Audio567591_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return loadIntent;
	}
	
	/**
	 * The status extra is the value set just before the call, so receivers learn which step
	 * failed; the filename and id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Public so receivers can build the broadcast action names with the same prefix.
	 */
	public static String getActionPrefix() {
		return "com.calralix.ins.Audio567591.PlaylistManager.";
	}
	
	private static String getExtraDataPrefix() {
		return "com.calralix.ins.PlaylistManager.extra.";
	}
	
}
