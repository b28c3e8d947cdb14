/*
 * Runs a screen that lists one playlist and drives playback of it through a bound AudioService,
 * while a bound AudioCacheService tracks each track's download state. onCreate either builds the
 * playlist from resource arrays or asks Audio551889_PlaylistManager to load or expand it. In the
 * second case the manager's broadcasts, handled by PlaylistManagerReceiver, replace `playlist`,
 * merge it into the service and refresh the adapter. onStart binds both services and registers
 * three local receivers, and onStop undoes each of those steps, so the two methods must stay
 * paired. isPlayingThisPlaylist decides whether a control acts on the service or only on the local
 * list. Sound-setting requests survive permission dialogs and the system settings screen through
 * pendingSoundType and pendingItemIndex.
 */
package com.calralix.ins;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as the click listener for the player buttons, the row click listener and the row
 * context-menu listener that PlaylistAdapter calls back. That is why the adapter is built with
 * `this` passed three times.
 */
public class Audio551889 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of the screen. isParentReachable asks it whether a parent screen
	 * registered under the key "material" can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551889_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * The body is empty and there is no super call, so none of the parent class's handling of this
     * hint runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * -1 means not yet set. onCreate fills it once from AppInfo.getAccentColor, and the share code
     * later passes it to AppInfo.getAppName to build the fallback share text.
     */
    int themeIndex = -1;
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Kind of sound waiting on a permission step: 1 is ringtone, 2 is notification and 3 is alarm,
	 * the same numbers as the context-menu groups and the permission request codes. -1 means
	 * nothing is pending.
	 */
	private int pendingSoundType = -1;
	/**
	 * Playlist index of the track waiting for a permission step. It is set and cleared together
	 * with pendingSoundType, and -1 means none.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the text
	 * of the one already on screen.
	 */
	private Toast toast = null;
	private int tintColor;
    /**
     * Colour for active controls. applyThemeColors replaces it with the toolbar theme's primary
     * colour or with the swatch accent, and updateShuffleIcon and updateRepeatIcon use it for
     * enabled modes.
     */
    private int accentColor = 0xDFFFFFFF; // near-white, default

	/**
	 * Colour for the shuffle and repeat indicators when their mode is off. It is derived from
	 * accentColor in applyThemeColors.
	 */
	private int mutedColor = 0xDFFFFFFF; // near-white, default

	/**
	 * Set from the binder in onServiceConnected. onDestroy clears it, while onServiceDisconnected
	 * leaves it in place and resets only serviceBound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop. Together with serviceBound it stops onStart
	 * from binding a second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share action is pinned to the toolbar. When false, onCreateOptionsMenu
	 * removes it from the menu.
	 */
	private boolean shareInMenu = true;


	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the RecyclerView. It is replaced by manager broadcasts, and by the
	 * service's own instance when onServiceConnected finds the two are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * When set, refreshAdapter or onServiceConnected starts track 0 once both the list and the
	 * service exist. Each of them clears it after using it.
	 */
	private boolean playFirstOnLoad;

	/**
	 * Last text sent through setTitleText. It is saved across recreation and compared with
	 * R.string.no_track to tell a custom message, such as an error, from the idle title.
	 */
	private String statusText;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Lookup callbacks post dialog work through it
	 * so the dialogs are touched only on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * At most one sync runs at a time. startCacheSync creates one only while this is null, and
	 * onStop cancels it and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

    private int lastDisplayRotation = -1;
	
    private int autoPlayTrackIndex = -1; // index in current playlist to start playing

	/**
	 * The fields from here to trackInfoScrollY hold the track info dialog's contents.
	 * onSaveInstanceState writes them and onCreate reads them back, so dialog 2 can be refilled
	 * after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Compared with a live stream's URI by differsFromLastHtml. When the two are equal, dialog 3
	 * skips the network stats lookup. It is volatile so that a write from another thread is seen
	 * here.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState read its
	 * child views.
	 */
	private View trackInfoView;

	/**
	 * Track whose info lookup is in progress. Non-null means the progress dialog 3 is active, and
	 * it is saved as "GettingTrackInfo" so onCreate can detect the pending lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, if any. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the playlist comes through the manager. It then controls the refresh action,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed.
	 * onCreateOptionsMenu acts on it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Set when the activity is being kept across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheApi cacheApi;

	/**
	 * These views are looked up lazily and cached. onStop and playTrackAt clear titleView, and
	 * onStop clears seekBar, so both are found again on their next use.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sets up the views and restores saved dialog and menu state, then either builds the playlist
	 * directly or leaves it to the manager. Nothing is bound here; the services connect in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio551889_activity_title);

		// The player controls sit in a ViewStub that is swapped for R.layout.music_controls. NO_ID
		// leaves the inflated root with the id from that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// stub didn't work; make it invisible
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility. The other buttons only need the click listener, since onClick routes by view
		// id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		
		// find the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on how many rows it holds, so a change in
		// the list does not trigger a full relayout.
		recyclerView.setHasFixedSize(true);

		// attach a layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppInfo.getAccentColor(this);
		}

		// check if we have a saved state
		boolean trackInfoPending;
		// After recreation, a lookup counts as pending if dialog 2 was showing or if a saved
		// "GettingTrackInfo" item exists. This decides the playlist's maximum age below.
		if (savedInstanceState != null) {
			// first check if we have a saved track info dialog
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTitleText both stores the restored text in statusText again and shows it in the
			// title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			// These three flags restore the refresh-action state so that the rebuilt menu shows
			// the same action and progress.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// see if activity was started directly or from notification
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play. The index is consumed by whichever of refreshAdapter or
			// onServiceConnected first finds both a playlist and a bound service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstOnLoad = false;
		// Unless the manager is already loading or expanding (its broadcast then brings the list),
		// the list is either loaded through the manager (expandable) or built synchronously from
		// the resource arrays.
		boolean managerBusy = Audio551889_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551889_track_types, R.array.Audio551889_track_files);
			if (playlistExpandable) {
				// need to offer a refresh action
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 gives 86,400,000 ms. That fits in an int and is then widened
				// to the long parameter.
				long maxAge = 1000 * 60 * 60 * 24; // one day
				if (showingTrackInfo || trackInfoPending) {
					// don't refresh at this time
					maxAge = 0;
				}
				// The LOAD request runs asynchronously. `playlist` stays null until a
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast brings the list back.
				requestPlaylistLoad(maxAge);
			}
			else {
				// Uses the same id, load mode and mode sources as expandPlaylist, so a built list
				// and an expanded list describe the same playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio551889/playlist_954202_834511_551889";
				builder.fromResources(this, R.array.Audio551889_track_files, R.array.Audio551889_track_titles, R.array.Audio551889_track_descriptions, R.array.Audio551889_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// `playlist` is still null here, so getShuffleMode and getRepeatMode answer from
				// the saved preferences or their defaults.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The activity class name is the playlist's owner, the screen its notification opens.
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				// For a new instance audioService is still null at this point, so any auto-play
				// waits for onServiceConnected.
				refreshAdapter();
			}
		}
		else {
			// Without saved state the two flags were never restored, so they are computed from the
			// resource arrays instead.
			if (savedInstanceState == null) {
				// this activity was not retained
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio551889_track_types, R.array.Audio551889_track_files);
			}
			
			// If the menu does not exist yet, showRefreshMenu only sets startProgressWhenReady,
			// and onCreateOptionsMenu shows the progress later.
			if (Audio551889_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys pressed on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// display the ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// save the last active rotation
			lastDisplayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme instead of from a
		// swatch colour.
		applyThemeColors(-1);
	}

	/**
	 * Colours the player controls. An argument of -1 means "derive from the toolbar theme", so
	 * opaque white (also int -1) cannot be passed as an explicit colour. If the theme attribute is
	 * missing, accentColor keeps its previous value, which starts as 0xDFFFFFFF.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			// use color passed from themed toolbar
			accentColor = color;
		}

		// mutedColor starts equal to the accent, so without a toolbar theme the indicators are
		// coloured the same as the active controls.
		mutedColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			mutedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// update playback buttons
		ImageView playButton = (ImageView)findViewById(R.id.play);
		// These locals shadow the fields of the same names, so looking the views up here does not
		// change the cached playButton, pauseButton, titleView, currentTimeView or totalTimeView.
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// track title
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor); // use same color as indicators
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor); // use same color as indicators
		}

		// prev and next songs
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// indicators
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		// Both indicators start out muted. updateShuffleIcon and updateRepeatIcon then recolour
		// them according to the current mode.
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor); // use same color as indicators
		}
		
	}


	/**
	 * Called with the toolbar swatch. color -1 leaves the control panel background unchanged. The
	 * accentColor parameter shadows the field and is passed on to applyThemeColors, which stores
	 * it.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			// save tint color
			tintColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(tintColor);
			}
		}

		applyThemeColors(accentColor);
	}
	/**
	 * Always returns "audio_event", since toLowerCase on "Audio" gives "audio".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Binds both services with one guard, so the cache service is bound exactly when the audio
	 * service is, and registers the receivers. Each receiver is registered only while its field is
	 * null, which pairs with onStop unregistering it and clearing the field.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// see what player type we should use
		this.playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and PLAYER_TYPE 0. With BIND_AUTO_CREATE the
		// service is created if it is not already running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.calralix.ins.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register audio service receiver
		if (audioServiceReceiver == null) {
			// Local broadcasts from the audio service. Every action is handled by
			// AudioServiceReceiver, which ignores them while the service plays some other
			// playlist.
			IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register set ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register playlist receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calralix.ins.Audio551889.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before a connection exists this shows the idle state. onServiceConnected calls it again
		// once the service is known.
		refreshPlaybackUi();
	
	}

	/**
	 * Runs only when the activity comes back from being stopped, and only for a manager-driven
	 * playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	
		if (playlistExpandable) {
			// update the ad
			AdManager.refresh();
	
			// handle playlists
			PlaylistStatus status = Audio551889_PlaylistManager.readStatus(this);
			// EXPANDED triggers a fresh expansion from the resources, and SAVED reloads the saved
			// file with a one-day age limit. Any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				// handle expanded status here instead of in receiver registered in onStart
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24; // 24 hours
				requestPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and player state on every pause, so refreshAdapter can scroll
		// back after the list is rebuilt.
		savePlaybackPosition();
		
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        // (re)load the ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes what onStart set up and saves an expandable playlist. Receivers are unregistered and
	 * their fields cleared, so the next onStart registers fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// No save is requested while the manager is already saving or expanding, so two manager
		// jobs on the same file are not queued at once.
		if (playlistExpandable && !Audio551889_PlaylistManager.isSavingOrExpanding(this)) {
			// save the expanded playlist now that the app is going into the background
			savePlaylist();
		}

		// if we started the sync task
		if (cacheSyncTask != null) {
			// stop the background task
			cacheSyncTask.cancel(true);
			// Clearing the field lets startCacheSync start a new sync after the next bind.
			cacheSyncTask = null;
		}

		// A bind still pending is unbound too, and both flags are reset so that the next onStart
		// binds again. The cache service was bound with the audio service, so it goes with it.
		boolean bindRequested = serviceBound || serviceBinding;
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (bindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart.
		// refreshPlaybackUi also treats a null titleView as permission to overwrite the title.
		titleView = null;
		seekBar = null;
		
		// Also clears startProgressWhenReady, so a restarted screen does not show a stale refresh
		// spinner.
		hideRefreshMenu();
	}

	/**
	 * Cancels a running lookup before destruction so it cannot post a dialog to this destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		// was there a trackInfoTask running?
		if (trackInfoTask != null) {
			// cancel it now
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// delete any local stuff
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a lookup is running. Its presence is what onCreate uses to set
		// trackInfoPending.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// The scroll offset is read from the live dialog view at save time. If that view is
			// gone, no offset is written and onCreate falls back to 0.
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Registers an empty playlist with the manager under the same id, then asks it to fill that
	 * list from the four resource arrays and save it to Audio551889_playlist.json. The result
	 * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calralix.ins.Audio551889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551889_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio551889/playlist_954202_834511_551889";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// The manager is given the playlist object before the intent is started, so the EXPAND job
		// can find it.
		Audio551889_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551889_track_files);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551889_track_titles);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551889_track_descriptions);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551889_track_types);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio551889_playlist.json");
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The application context is used for the intent, so the request is not tied to this
		// activity instance.
		startService(intent);

		// show the refresh menu action
		showRefreshMenu();
	}

	/**
	 * Builds the adapter on the first call and only swaps its playlist on later calls. It then
	 * scrolls to the saved row and may start a pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// create the adapter to hold the list items and connect it to the ui
		else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551889));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			// change the playlist the adapter points to
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the last saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" comes from the activity-private preferences written by
			// savePlaybackPosition; an unset value scrolls to the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// start any pending auto-play
		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or paused on a different playlist,
			// so playback the user chose is never interrupted. For example, index 3 while the
			// service is paused on this playlist plays nothing, but the index is still reset to
			// -1.
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without an auto-play index and without playFirstOnLoad nothing is started, and
				// the method returns early.
				if (!playFirstOnLoad) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(0);
				}
			}
			playFirstOnLoad = false;
		}
	}

	/**
	 * Row tap handler. Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// start playback
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local current index first, then sends the service a play intent for that index.
	 * With no bound service only the local index changes. If the connection was lost, it binds
	 * again with the same intent and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrackAt(int index) {
		PlaylistAdapter adapter;
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter rather than from `playlist`, so an index the adapter
		// cannot resolve starts nothing.
		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		// check if we got an item to play
		if (item != null && audioService != null) {
			// make sure service knows about our playlist
			audioService.setPlaylist(playlist);
			// startIndex 0 and auto-play off are set before each play intent. The TRACK_INDEX
			// extra then selects the track.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// set the starting track
			intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", index);

			// start the service in the background
			startService(intent);

			// Clearing the cached title view makes the next setTitleText look it up again.
			titleView = null;

			// re-bind to the now-started audio service so we can see its state
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes. It is separate from
	 * getPreferences, which holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.calralix.ins.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Pushes the new repeat mode to the service, the local playlist, the icon and the preferences,
	 * in that order. An empty or null toastText shows no message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// set repeat in service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// set repeat in app's playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode sees the new value on the very
				// next call.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reshuffles the local list when shuffling, then updates the service's list. The service's
	 * list is reshuffled only when isSameOrder reports that its order differs from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// set shuffle mode in app's playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle(); // re-shuffle playlist
			}
		}

		Playlist serviceplaylist = null;
		if (audioService != null) {
			serviceplaylist = audioService.getPlaylist();
		}

		// set shuffle mode in service's playlist
		if (serviceplaylist != null) {
			serviceplaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same = playlist != null && serviceplaylist.isSameOrder(playlist);
				if (!same) {
					// need to reshuffle service's playlist too
					serviceplaylist.shuffle();
				}
			}
		}

		// set shuffle in menu item and store in prefs
		updateShuffleIcon(shuffleMode);

		// The mode is stored by enum name under "PLAYLIST_MODE". getShuffleMode reads it back with
		// valueOf, so renaming an enum constant breaks the stored value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins. A missing key gives OFF, because OFF's name is the default
	 * string.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// check pref first, for user's saved state
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(str);
		}

		// use playlist setting when we don't have a pref
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				// check service's playlist
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					// just initialize to the off state
					result = Playlist.RepeatMode.OFF;
				}
			}
		}

		return result;
	}
	
	/**
	 * Same lookup as getRepeatMode: "PLAYLIST_MODE" in getPrefs, with SEQUENTIAL's name as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// check pref first, for user's saved state
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(str);
		}

		// use playlist setting when we don't have a pref
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				// check service's playlist
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					// just initialize to the off state
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	/**
	 * Does nothing before the layout manager exists. The position and playlist state go to the
	 * activity-private preferences.
	 */
	private void savePlaybackPosition() {
		// save last view position to shared prefs
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or not yet laid-out list reports NO_POSITION (-1), which is stored as 0.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// Player state and current index are written only when a playlist exists,
						// next to the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Pins or removes the share action and keeps or removes the refresh action. A refresh
	 * requested before the menu existed is shown here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// check if we should display share action directly on the action bar
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// use action bar instead of menu
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// remove the share item from the main menu
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so showRefreshMenu and hideRefreshMenu can expand or collapse
		// its action view later.
		if (needRefreshAction) {
			// find the menu item so we can show the progress indicator on it
			refreshMenuItem = menu.findItem(R.id.refresh);

			// show the refreshing progress indicator    
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			// don't show the refresh action in overflow or action bar
			menu.removeItem(R.id.refresh);
		}
		
		// let the parent do its thing
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		
		return result;
	}

	/**
	 * Checks the submenu entry that matches the current modes each time the menu opens. Any
	 * shuffle mode other than SEQUENTIAL counts as on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkedShuffleItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK leaves "off" checked.
				switch (repeatMode) {
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem checkedRepeatItem = repeatSubMenu.findItem(resId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}


		// then let the parent do any defaults required
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share, stop and refresh are marked handled here. The shuffle cases leave handled false, so
	 * the parent class also sees those items. The repeat cases are handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemid = item.getItemId();
		switch (itemid) {
			case R.id.share:
				String msg = "";

				// get the title of the now-playing track from the service
				if (audioService != null && audioService.hasTrack()) {
					// The share text prefers the service's now-playing text, unless it is the "no
					// track" placeholder. For example, "Song A" on a remote item gives the
					// listening_to text for "Song A", then a space, then the item's URI.
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						// build the now playing text string
						msg = getString(R.string.listening_to, nowPlayingText);
					}
					// append track uri if the track is remote
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildTrackLabel(playlist.getCurrentItem());
				}
				
				// if we don't have a track to choose from, just use the app name as a last resort
				if (msg.length() == 0) {
					// With neither a service track nor a current local track, the share text names
					// the app instead.
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				}

				// issue standard Android Intent to share the data
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sharingIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saving first records the scroll position, so refreshAdapter returns to it once the
			// expanded list arrives.
			case R.id.refresh:
				// save the current index before the playlist is reloaded
				savePlaybackPosition();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * False while either side is missing. Otherwise isSameAs compares the local list with the
	 * service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		// check if the service is loaded with the same playlist as the UI
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the row index as its item id and a
	 * group id that onContextItemSelected maps to an action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info. It is added only when the row resolves to an item,
				// whose title also becomes the menu header.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// the group id selects the action, the item id carries the track index
			if (ringtoneEnabled && hasTelephony()) {
				// The ringtone entry also needs telephony. hasTelephony counts a missing
				// TelephonyManager as present.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // group 1
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // group 2
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // group 3
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share); // group 4
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the track index. An item id of -1 goes to
	 * the parent class, and unknown groups fall to the default case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroup = item.getGroupId();
		switch (itemGroup) {
			case 1:
				if (ringtoneEnabled) {
					// The sound groups first need the system write-settings permission, then
					// storage permission. Each step passes on the same group number and index.
					if (canWriteSettings()) {
						requestSoundPermission(1, itemIndex);
					}
					else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, itemIndex);
					}
					else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, itemIndex);
					}
					else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;

			// Shares the label built for that row. An empty label falls back to the app-name text.
			case 4:
				if (shareEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemIndex);
						if (item1 != null) {
							String msg = buildTrackLabel(item1);
							// if we don't have a track to choose from, just use the app name as a last resort
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
							}
							// issue standard Android Intent to share the data
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							// let user know we encountered an error
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// let user know we encountered an error
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						// launch the sharing activity
						startActivity(sharingIntent);
					}
				}
				break;

			case 6:
				// show the track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						trackItem.source.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog for
						// dialog 3 starts the lookup from pendingTrackItem.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;

			// Downloads the track and then plays it. A PLAY PendingIntent carrying the index, the
			// playlist id, the manager prefix, the title and a PendingIntent to reload the
			// playlist is handed to the cache service, which fires it once the download finishes.
			case 11:
				// cache download with playback afterwards
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemIndex);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
						// Two separate RequestCodes.next() values keep the play and load
						// PendingIntents distinct. PendingIntents with equal intents and the same
						// request code would otherwise be shared.
						int requestCode = RequestCodes.next();

						Playlist svcPlaylist = playlist;
						String title = item1.title;
						Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);

						if (svcPlaylist != null) {
							playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", svcPlaylist.id);
						}
						playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio551889_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false) {
							playIntent.putExtra("com.calralix.ins.extra.TITLE", title);
						}

						Intent loadIntent = Audio551889_PlaylistManager.createLoadIntent(this, "Audio551889_playlist.json");
						playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true and the play
							// PendingIntent attached.
							if (cacheService != null) {
								// play the item after loading
								cacheService.downloadFile(item1.uri, false, true, pendingIntent);
							}
							else {
								Intent svcIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.calralix.ins.extra.FROM_URI", item1.uri);
								// play the item after loading
								svcIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
								svcIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(svcIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							// let user know we encountered an error
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues a download without playing afterwards. Live streams and items that cannot be
			// downloaded are skipped.
			case 12:
				// cache download requested
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemIndex);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(item1.uri);
						}
						else {
							Intent svcIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.calralix.ins.extra.FROM_URI", item1.uri);
							// don't play after this item is loaded
							svcIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
							startService(svcIntent);
						}
					}
				}
				break;

			// Cancelling a download needs a bound cache service; without one, nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(itemIndex);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;

			case 14:
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this row is the service's current track in this
			// playlist, so a menu opened on another row cannot stop the active track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18: // restart playback
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// On the active track it seeks to 0 and resets the stored progress. On any
					// other row only the cache service's stored progress is reset. Either way the
					// rows are then redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// seek the active stream back to the beginning
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly through a bound cache service or through a DELETE
			// intent.
			case 19:
				// cache delete was requested
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemIndex);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item1.uri);
						}
						else {
							Intent svcIntent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.calralix.ins.extra.FROM_URI", item1.uri);
							startService(svcIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every recognised group reports the item as consumed, even when its action did nothing.
		return true;
	}

	/**
	 * Records the request before any asynchronous permission step, because the dialogs and
	 * onRequestPermissionsResult find it only through the fields. The sound type (1, 2 or 3)
	 * doubles as the permission request code.
	 */
	private void requestSoundPermission(int typeAllowed, int itemIndex) {
		pendingSoundType = typeAllowed;
		pendingItemIndex = itemIndex;

		// check for runtime permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				final String body = getString(R.string.file_save_permission_request);
				showConfirmDialog(body, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// The request code is pendingSoundType, so onRequestPermissionsResult
							// can tell which sound type the grant belongs to.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio551889.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								// we will continue working through dialogs when OnRequestPermissionsResult is called
								break;
							default:
								// user clicked cancel
								pendingSoundType = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// user canceled dialog
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeAllowed);
				// we will continue working through dialogs when OnRequestPermissionsResult is called
			}
		} else {
			// Permission has already been granted
			switch (typeAllowed) {
				// With storage access already granted, the sound is set immediately and the
				// pending request is cleared.
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The OK and Cancel buttons share one listener that tells them apart by `which`. The cancel
	 * listener covers dismissal by back or by an outside tap.
	 */
	private final void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the sound types used by requestSoundPermission. An empty
	 * grantResults, as after an interrupted request, sets nothing. The pending fields are cleared
	 * afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: // write files for ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // write files for notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // write files for alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// reset pending state
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Opens the system page where the user lets this package change system settings. Request code
	 * 50 brings control back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int typeAllowed, int itemIndex) {
		pendingSoundType = typeAllowed;
		pendingItemIndex = itemIndex;

		final String body = getString(R.string.write_settings_permission_request);

		showConfirmDialog(body, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// if positive, launch the intent to visit the manage app settings page
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the settings page for this app's own package
						// name.
						Uri uri = Uri.parse("package:com.calralix.ins");
						intent.setData(uri);
						startActivityForResult(intent, 50);

						// we will continue working through dialogs when OnActivityResult is called
						break;
					default:
						// user clicked cancel
						pendingSoundType = -1;
						pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				// user canceled dialog
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Before API 23 there is no runtime check, so the permission is taken as given.
	 */
	private boolean canWriteSettings() {
		boolean result = true; // assume true for older OS (pre-Marshmallow)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called back by the lookup listeners. It clears the task and pending item, then on the main
	 * thread removes the progress dialog, fills the info fields, resets the scroll and opens
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null URI gives false, and so does a URI equal to lastBadHtml; only a different non-null
	 * URI gives true.
	 */
	private boolean differsFromLastHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 is the "getting track info" progress
	 * dialog. Each is created once and then filled in onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Closing dialog 2 by OK or by cancelling clears showingTrackInfo, so it
						// is not restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling dialog 3 stops a running lookup, forgets the item and removes
						// the dialog. With no task running the dialog is dismissed and nothing
						// else happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For dialog 2 it fills the views from the trackInfo fields. For dialog 3 it starts the lookup
	 * that matches the pending item. Because managed dialogs are shown again after recreation, a
	 * restored dialog 3 restarts the lookup for the saved item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each section is shown only when its value is non-empty. Stream lookups set
				// artist, album and year to "", so those sections hide.
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// The saved scroll offset is applied after layout, by posting to the scroll view,
				// and only when a description is shown.
				if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
					// restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams get listener statistics instead of file metadata.
				if (trackItem.source.isLiveStream()) {
					// Stream stats are fetched only when the URI differs from lastBadHtml. Otherwise
					// the dialog is filled from empty stats without a network call.
					if (differsFromLastHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						IcyLookupTask statsTask = new IcyLookupTask(new Audio551889_ResultListener(this, trackItem), new Audio551889_ErrorRunnable(this));
						trackInfoTask = statsTask;
						statsTask.execute(new String[]{trackItem.uri});
						return;
					}
					// An equal or null URI skips the lookup, and the dialog is filled from empty
					// statistics.
					showTrackInfo(trackItem, StreamStats.empty());
					return;
				}
				pendingTrackItem = trackItem;
				TrackInfoListener metadataListener = new Audio551889_TrackInfoListener(this, trackItem);
				// Assets are opened from the APK, with the playlist folder as a prefix when one is
				// set. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3", while an
				// empty folder leaves the uri unchanged.
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String uri = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the task and item are dropped and only
						// the details already in the playlist item are shown.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							// show the basic info known from the playlist
							uiHandler.post(new Audio551889_ShowInfoRunnable(this, trackItem));
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is read by StreamInfoTask
				// from its URI.
				StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending item there is nothing to look up. The removal is posted so the
			// dialog is not removed while it is still being prepared.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	// shows heading, line and text of a track info section when the value is not empty;
	// returns true when the value was shown in an existing text view
	private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
		// Returns true only when the value is non-empty and the text view exists. onPrepareDialog
		// uses this result to restore the description scroll.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
				return true;
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		return false;
	}

	/**
	 * Request code 50 is the return from the write-settings page. If the permission is now
	 * granted, the pending sound moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingItemIndex != -1) {
					requestSoundPermission(pendingSoundType, pendingItemIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when the device reports a phone type, and also when no TelephonyManager is available.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones. The first failing check shows its toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types that setAsSound receives and throws for any
	 * other value.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, then appends the
	 * URI for remote items and wraps the result in listening_to. For example, title "T", no
	 * artist, album "B" and year "1999" give "T (B, 1999)".
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// A remote item gets a space and its URI after the title text.
				label = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title, the URI stands in as the label. If both are empty the label is
				// "", and "" is returned so the caller falls back to the app name.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		// An empty label comes back as "", which callers treat as the signal to fall back to the
		// app name.
		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * Each tick flips the current time view between visible and invisible. blinkTimerShow starts
	 * the timer and stopBlinking stops it, making the text visible again.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connection it refreshes the UI and starts blinking if paused. It then reconciles
	 * playlists: the activity adopts the service's instance when isSameAs matches, or hands the
	 * service its own list when the service has none. Finally it runs any pending auto-play,
	 * updates the mode icons and starts the cache sync.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the running AudioService, which is stored for
			// direct method calls.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// refresh the ui in case the service was playing before ui was loaded
			refreshPlaybackUi();
			
			// if the main service is paused and same playlist, show the ui in blinking mode
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkTimerShow();
			}

			if (playlist != null && audioService != null) {
				// get the playlist from the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// check if we have one
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the playlists match, the activity takes over the service's instance, so
					// both work on the same object and its index and mode changes are shared.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// service doesn't have a playlist; give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrackIndex >= 0) {
					// tell the service to play the selected item, with the guard refreshAdapter
					// uses, so playback the user chose is not interrupted
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						// Uses the same guard as refreshAdapter, so a track playing from another
						// playlist is replaced only while that playback is paused.
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					// tell the service to play the first item
					playTrackAt(0);
					// playFirstOnLoad starts track 0 with no guard and is then cleared.
					playFirstOnLoad = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// Whichever connection completes second actually starts the sync, because
			// startCacheSync needs both services.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The main cache file is selected before any per-screen cache file is merged into it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// select the main file
			cacheService.selectFile("audio_cache.dat");
			// check if we have a cache file to merge
			cacheService.mergeFromCache("Audio551889_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The connection clears cacheApi rather than cacheService.
			cacheApi = null;
		}
	};

	/** Once both services are bound, the rows' download state is checked against the cache. */
	private void startCacheSync() {
		// Runs only with both services bound and no sync already in progress.
		if (audioService != null && cacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * A background pass that matches each row's cache record with the files on disk and with what
	 * the service is playing. It reads the activity's fields from a worker thread and returns
	 * whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio551889 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// A null playlist or cache service skips every check, and the task returns false.
			Playlist localPlaylist = activity.playlist;
			boolean viewShouldRefresh = false;
			if (localPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean usingServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() stands in for
					// its current item, so isSameAs matches no row.
					AudioItem serviceCurrentItem = usingServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isServiceCurrentItem = item.isSameAs(serviceCurrentItem);
							if (activity.cacheService.isTracked(key)) {
								// load the item's per-file metadata
								CacheItem cacheItem = activity.cacheService.getItem(key);
								// A record marked downloaded loses the mark when caching is
								// disabled or its file is missing.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isFileCached(cacheItem.fileName))) {
										// hasFile is set but there's no file
										activity.cacheService.setDownloaded(key, false);
										viewShouldRefresh = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED status without the downloaded mark is repaired
									// both ways: the mark is set if the file exists, otherwise the
									// status drops to NONE.
									if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
										// fix the header flag
										activity.cacheService.setDownloaded(key, true);
									} else {
										// DOWNLOADED state but there's no actual file
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									viewShouldRefresh = true;
								}

								// then see if we need to issue a queued download
								CacheItem.CacheState state = cacheItem.status;
								// QUEUED records start downloading only with auto-download on, and
								// only for downloadable items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!usingServicePlaylist || !isServiceCurrentItem)) {
									// mark it as stopped instead
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									// A PLAYING or STREAMING record that the service is not
									// actually playing is set to STOPPED.
									viewShouldRefresh = true;
								}
							}
							// check if the item matches the service's current item
							if (usingServicePlaylist && isServiceCurrentItem) {
								// The service's current row gets STREAMING or PLAYING while
								// playing, and PAUSED while paused. When stopped, the row is
								// skipped and its status is left as it was.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								}
								viewShouldRefresh = true;
							}
						}
					}
				} else {
					// Without an audio service only the downloaded mark and the DOWNLOADED status
					// are reconciled with the files.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isTracked(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(key, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								viewShouldRefresh = true;
							}
						}
					}
				}
			}

			// check if we should refresh the view at the end of the task
			return new Boolean(viewShouldRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. The rows are redrawn only if the task was not cancelled and
		 * some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean viewShouldBeRefreshed = ((Boolean) result).booleanValue();
			if (isCancelled() == false && viewShouldBeRefreshed && activity.recyclerView != null) {
				// since what the views are displaying have changed, tell the view to refresh itself
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the player panel from the audio service's local broadcasts. isPlayingThisPlaylist is
	 * false when no service is bound, so events are then dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore events unless the service plays this activity's playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.calralix.ins.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.calralix.ins.extra.STATE");
				intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState name; an unknown name
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service's title and the pause button, stops blinking and
					// resets the position to 0.
					case Preparing:
						// show the now-playing title from the service
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						// reset the progress bar to zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title only when it holds a custom message, so the "no
						// track" text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// clear any status text
							setTitleText("");
						}
						break;

					// refreshPlaybackUi restarts the once-per-second progress updates if the
					// service reports playing.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// blink the current time text
						blinkTimerShow();
						break;

					default:
						break;
				}
				// update any list item indicators after a state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so their play indicators follow the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action)) {
				// Position events are applied only when the seek bar is cached, which after onStop
				// happens again on the next refreshPlaybackUi.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows "no track". While stopped, a custom message in
				// statusText is kept instead of the new text.
				if (newTitle != null && newTitle.length() != 0) {
					// keep a custom message (e.g. error) while stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newTitle = statusText;
					}
				} else {
					newTitle = getString(R.string.no_track);
				}

				setTitleText(newTitle);
			} else if (!"com.calralix.ins.broadcast.TRACK_CHANGED".equals(action)
					&& "com.calralix.ins.broadcast.ERROR".equals(action)) {
				// show the specified error message in the player ui
				String message = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
				// Only ERROR reaches this branch; TRACK_CHANGED matches no branch and changes
				// nothing here.
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// neither result is shown in the ui
			if (!"com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calralix.ins.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces `playlist` and is merged
	 * into the service. "Not loaded" triggers an expansion from the resources. An error status may
	 * stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check if we were or still are playing this playlist
				boolean wasPlaying = false;
				if (audioService != null) {
					// wasPlaying is true when the service has no playlist or the same one. It can
					// be true only with a bound service, so the later audioService calls have a
					// service to act on.
					wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}

				// The modes are read before `playlist` is replaced, so a choice the user made
				// while the load ran is kept on the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshedPlaylist = Audio551889_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode; // preserve any change the user made before we got this refresh
					playlist.shuffleMode = shuffleMode;

					// merge it with the service's playlist
					mergePlaylistFromManager(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save the merged/expanded playlist for later use
					savePlaylist();

					if (wasPlaying) {
						// set the merged playlist as active for the main service too
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// A loaded list is saved back through the manager, then the panel is refreshed
					// and blinks if the service is paused on it.
					refreshPlaybackUi();

					// if the main service is paused and same playlist, show the ui in blinking mode
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkTimerShow();
					}
				}
			} else if ("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// check if we were or still are playing this playlist
				boolean wasPlaying = false;
				// Same steps as PLAYLIST_LOADED, except there is no save, because expandPlaylist
				// already asked the manager to save after expanding.
				if (audioService != null) {
					wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshedPlaylist = Audio551889_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode; // preserve any change before we got this refresh
					playlist.shuffleMode = shuffleMode;

					// merge it with the service's playlist
					mergePlaylistFromManager(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlaying) {
						// set the merged playlist as active for the main service too
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop the refresh progress indicator
				hideRefreshMenu();
			} else if (!"com.calralix.ins.Audio551889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calralix.ins.Audio551889.PlaylistManager.broadcast.ERROR".equals(action)) {
				// we got an error back from the playlist manager
				String status = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING stops the refresh spinner. Saving and loading errors return
				// without any UI change.
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							// stop the refresh progress indicator
							hideRefreshMenu();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a refreshed list to the service. If the service's list no longer matches but is the
	 * same playlist, the refreshed list's current index is moved to the item the service is
	 * playing. For example, with index 4 while that item now sits at 2, indexOf finds 2.
	 */
	private void mergePlaylistFromManager(Playlist refreshedPlaylist) {
		if (audioService != null && refreshedPlaylist != null) {
			// A service without a playlist gets the refreshed list directly, without any index or
			// state matching.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// Callers pass `playlist` itself, so this compares the service's list with the
				// refreshed list.
				if (!servicePlaylist.matches(playlist)) {
					// only continue when this is the playlist the service is currently playing
					if (!servicePlaylist.isSameAs(refreshedPlaylist)) {
						return;
					}

					// check if the service's current index still points at the service's current item
					int currentItemIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted while it still points at the service's
					// current item. Otherwise the item is searched for in the refreshed list,
					// first as an item and then by URI.
					if (currentItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
						// look up the service's current item in the refreshed playlist
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							currentItemIndex = refreshedPlaylist.indexOf(serviceCurrentItem);
							if (currentItemIndex == -1) {
								currentItemIndex = refreshedPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						} else {
							currentItemIndex = -1;
						}
					}

					// An index that was not found (-1) leaves the refreshed list's current index
					// unchanged.
					if (refreshedPlaylist.isValidIndex(currentItemIndex)) {
						refreshedPlaylist.setCurrentIndex(currentItemIndex);
					}
				}

				// take over the service's current player state
				refreshedPlaylist.playerState = audioService.getState();
			}

			// now copy the new playlist into the service
			audioService.setPlaylist(refreshedPlaylist);
			// The service now holds the refreshed list, starting from index 0.
			audioService.startIndex = 0;
		}
	}

	/**
	 * The pause button is shown only while the service plays this playlist, so playback from
	 * another screen shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// hide the play button, show the pause button when playing
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only recolours the button and keeps its current image. The other modes reset the
	 * image and mute it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// update the image button inside the main controls panel
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}

		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one image. OFF and ALL_TRACKS use the plain repeat image,
	 * in muted and accent colours respectively.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// update the image button inside the main controls panel
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton == null) {
			return;
		}

		switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Null or empty messages are ignored. Otherwise the single cached toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message) {
		if (message == null) {
			return;
		} else if (message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and later
	 * checks still see the message.
	 */
	private void setTitleText(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Updates the seek bar and time from the service, then schedules itself again 1000 ms later
	 * while the service reports playing. It stops once playback stops or the seek bar is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position, and the time text shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void stopBlinking() {
		// Works only on a cached time view. Before that view is cached the timer is left running.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void blinkTimerShow() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False without a cache service or for a null or empty name. Otherwise the cache service turns
	 * the name into a file path, which is then checked on disk.
	 */
	private boolean isFileCached(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Fills the dialog fields for a stream. Non-null statistics other than the StreamStats.empty()
	 * reference add the current song under the title and five lines of listener data. Artist,
	 * album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, StreamStats stats) {
		if (stats != null && stats != StreamStats.empty()) {
			String newline = System.getProperty("line.separator");
			// The song title appears below the track title after one blank line, using the system
			// line separator.
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The lines are the online or offline status (any non-zero streamStatus counts as
			// online), current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners),
					Integer.valueOf(stats.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Redraws the player panel from the service. When the service is not on this playlist, or not
	 * bound, everything returns to the idle "no track" state. The seek bar is looked up fresh each
	 * time, and without one nothing is changed.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The seek bar's range is the track duration, so progress values and seekTo
				// positions share the same units.
				seekBar.setMax(audioService.getDuration());

				// only update the title when we have no prior message
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// The title is overwritten only when no custom message is showing or the title
					// view was just cleared.
					setTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int dur = audioService.getDuration();
				if (dur != -1) {
					setTotalTimeText(TimeFormatter.format(dur));
				} else {
					setTotalTimeText("0:00");
				}

				// start the progress timer if we're playing when the service binds
				if (audioService.isPlaying()) {
					// Starts the once-per-second progressUpdater chain when the service is already
					// playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// set a seek change listener on the seekbar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek the service, and only while it plays this
					// playlist; the time text follows the drag either way.
					if (fromUser && audioService != null) {
						// seek the main service
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						// also move the time text to match
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// if the service isn't playing a song, move the seek control back to the far left
			seekBar.setEnabled(false);
			// The rows are redrawn too, so no row keeps a playing indicator.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file. maxAgeMs is passed unchanged in the
	 * MAX_AGE_MILLISECS extra, and the result arrives as a PlaylistManagerReceiver broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMs) {
		Intent playlistIntent = new Intent("com.calralix.ins.Audio551889.PlaylistManager.action.LOAD", null, this, Audio551889_PlaylistManager.class);
		playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio551889_playlist.json");
		playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(playlistIntent);
	}

	/**
	 * The manager saves whatever playlist it holds as current, so this activity's list is
	 * registered before the SAVE intent starts.
	 */
	private void savePlaylist() {
		// save the playlist to its storage file
		Intent playlistIntent = new Intent("com.calralix.ins.Audio551889.PlaylistManager.action.SAVE", null, this, Audio551889_PlaylistManager.class);
		playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio551889_playlist.json");
		Audio551889_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void showRefreshMenu() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady.
		if (refreshMenuItem != null) {
			// show the progress indicator for the refresh action on the action bar
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// show the indicator once the menu exists
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			// turn off the progress indicator for the refresh action on the action bar
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Player buttons: play sends the current index (0 without a playlist), pause and stop go to
	 * the service, and prev and next act on the service or only on the local list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				// Without a bound service, play does nothing.
				if (audioService != null) {
					// make sure service knows about our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);

					// start the service in the background
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vid == R.id.pause) {
				// pause the current track
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (vid == R.id.stop) {
				// stop the current track
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (vid == R.id.prev) {
				// skip to the previous item in the playlist
				if (isPlayingThisPlaylist()) {
					// service playlist is same as view playlist
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					// move within the local playlist
					if (playlist != null) {
						// When the service plays another list, prev and next move only the local
						// current index and redraw the rows; no audio starts.
						playlist.previous();

						// refresh the adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// service playlist is same as view playlist
					// skip to the next item in the playlist
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					// move within the local playlist
					if (playlist != null) {
						// advance using the manual (user-driven) method
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// refresh the adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.indicator_shuffle) {
				// toggle shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as shuffle and switches back to
				// SEQUENTIAL.
				switch (shuffleMode) {
					case SEQUENTIAL: {
						// use shuffle next time
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					}

					default: {
						// use sequential next time
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
					}
				}
			} else if (vid == R.id.indicator_repeat) {
				// toggle repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						// use repeat current next time
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						// use repeat all next time
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						// use repeat off next time
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

}
