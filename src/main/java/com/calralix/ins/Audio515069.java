/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound playback service and a bound download cache service. The
 * list is either built at once from resource arrays or loaded and expanded by a separate playlist
 * manager service, whose local broadcasts hand the result back to be merged with the service's
 * list and shown. Both services and three broadcast receivers are set up in onStart and released
 * in onStop. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's list and the service's list.
 */
package com.calralix.ins;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-tap and row
 * context-menu listener, so refreshPlaylistView passes this for all three when it creates the
 * adapter.
 */
public class Audio515069 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Set true when the framework asks for a non-configuration instance, and put back to false in
	 * onPause.
	 */
	private boolean retainingConfig = false;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio515069_activity_title);
	}

	private static boolean enabled = true;

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Lower-cases the fixed type name, so the result is "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stays -1 until onCreate reads the theme's accent; the share fallback text passes it to
	 * AppInfo.getAppName.
	 */
	int accentColor = -1;						// Accent color for this theme

	/**
	 * Set inside the runnable posted by showTrackInfo and cleared by either button of dialog 2; it
	 * survives recreation through the instance state and gates the scroll-offset capture in
	 * onSaveInstanceState.
	 */
	boolean showingTrackInfo;					// Currently showing track info dialog?

	private boolean pendingPlaylistLoad;		// Play the first track once the playlist is ready?
	/**
	 * -1 means no request; the value from the launch intent is used by whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service, and both
	 * reset it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;				// Track to auto play, from the launch intent

	/**
	 * Starts as streaming and is read again from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;					// Track list
	/**
	 * Set when bindService is called and cleared only in onStop; while this or serviceBound is
	 * true, onStart does not bind again, and onStop uses the pair to decide whether there is
	 * anything to unbind.
	 */
	private boolean serviceBinding;				// Used to try to eliminate multiple bind requests

	/**
	 * Hold a sound request across the permission steps: the code is the type (1 ringtone, 2
	 * notification, 3 alarm) and the extra is the row position; both are -1 when nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and survives
	 * recreation through the instance state.
	 */
	private boolean needRefreshAction;

	private Toast toast = null;

	/**
	 * Semi-transparent white until applyColors derives them from the toolbar theme or palette
	 * swatch; primary tints the playback controls and texts, secondary the inactive shuffle and
	 * repeat indicators.
	 */
	private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
	private int controlsBackgroundColor;

	private boolean serviceBound = false;		// Audio playback service bound?
	private boolean cacheBound = false;			// Audio cache service bound?

	private AudioService audioService;			// Audio service, for playing audio
	private AudioCacheService audioCacheService;// Audio cache service, for downloading audio

	/**
	 * At most one sync task exists at a time; startCacheSync creates it and onStop cancels it and
	 * sets the field back to null.
	 */
	private CacheStateTask cacheTask;

	/**
	 * Feature switches for the row context menu; onCreateItemContextMenu adds an entry only for a
	 * true switch, and onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * When true the share item is pinned to the toolbar with its own icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareInMenu = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean startProgressWhenReady;		// Start progress spinning when action bar is ready?
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	/**
	 * Result of Playlist.isExpandable on the track type and file arrays; onCreate sets it, the
	 * instance state preserves it, and onRestart and onStop only ask the playlist manager for
	 * anything when it is true.
	 */
	private boolean playlistExpandable;		// Is the playlist expandable?

	/**
	 * Receives the playback service: keeps its reference, reconciles the service's list with the
	 * activity's, fires any pending auto-play, and starts the cache sync if the cache service is
	 * also ready.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service comes from the binder's reference holder; every later use checks
			// audioService for null before touching it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The controls are refreshed first so the seek bar, times, buttons and title match the
			// service before any track is started.
			updatePlayerState();

			// A service already paused on this activity's list makes the current time blink, the
			// same cue the Paused broadcast gives.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service without tracks takes this list, positioned at the start and with auto
				// play off, so binding alone does not start audio.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent list, its instance replaces the
					// local one so the current index and state are shared, and the adapter is
					// pointed at it; a service on some other list is left untouched.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// An explicit track from the launch intent wins over the generic "play first
				// track" request, and both flags are cleared so neither fires twice. As in
				// refreshPlaylistView, it plays only if the service is stopped, or paused on
				// another list, so it never interrupts the user's own playback.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlaylistLoad = false;
				} else if (pendingPlaylistLoad) {
					playTrack(0);				// Play first track if there is a new or loaded set.
					pendingPlaylistLoad = false;
				}
			}

			// Set the global shuffle & repeat modes
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// Called from both connections, so the sync starts as soon as the second of the two
			// services arrives, whichever it is.
			startCacheSync();
		}

		// Only the flag changes; audioService keeps its last reference until onDestroy clears it.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/** Once both services are bound, the rows' download state is checked against the cache. */
	private void startCacheSync()
	{
		// The field is not cleared when the task finishes, so one sync runs per start cycle;
		// onStop sets it back to null so the next onStart can sync again.
		if (audioService != null && audioCacheService != null && cacheTask == null)
		{
			cacheTask = new CacheStateTask();
			cacheTask.execute();
		}
	}

	/**
	 * Receives the cache service and makes two setup calls on it, selectFile and then
	 * mergeFromCache with CACHE_FILENAME, before the row sync is attempted, so the sync runs
	 * against a prepared service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFromCache(Audio515069.CACHE_FILENAME);
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropping the cache interface on disconnect stops use of a service that is gone.
			cacheApi = null;
		}
	};

	// Setup blink helper
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current-time label between visible and invisible, which makes it
		// blink while playback is paused; stopBlink halts the timer and leaves the label visible.
		public void run()
		{
			if (timeCurrentView != null)
			{
				// switch visiblitiy of label
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the label and the second shows it again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from lookup callbacks
	 * run on that thread.
	 */
	private final Handler handler = new Handler();		// Used to post track info dialog updates
	/**
	 * Moves the seek bar and current time once per second; it reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop until updatePlayerState posts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()	// Updates the progress bar and time display
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, and the text falls back to
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Schedule the next update in 1 second, but only if playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from the services and the playlist manager arrive through this manager;
		// onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		//noinspection deprecation
		setToolbarTitle(R.string.Audio515069_activity_title);

		// The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
		// from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updateButtons toggles their visibility; the
		// other buttons only need the click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The recycler is used without a null check here and in many later methods, so the layout
		// must provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		//use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		// A restored pendingItem means a track info lookup was running when the activity went
		// away.
		boolean completionPending = false;
		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Restore values
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				completionPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title goes straight to the view, so a status or error message survives
			// rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistLoad = false;

		// Is the playlist data being loaded?
		if (!Audio515069_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Get playlist expandable status
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515069_track_types,
				  R.array.Audio515069_track_files);

			// With the manager idle, an expandable list is loaded from its saved file and gets the
			// refresh action; the maximum age passed is 86,400,000 ms (24 hours), or 0 when a
			// track info dialog or an interrupted lookup is being restored. When the manager is
			// already busy, its broadcast delivers the list later.
			if (playlistExpandable)
			{
				// The expanded playlist can be refreshed
				needRefreshAction = true;

				// Try to load the playlist
				loadPlaylistFile((showingTrackInfo || completionPending) ? 0 : 86400000L);
			} else {
				// A plain list is built synchronously from the four resource arrays with the
				// stored shuffle and repeat modes; its id string is the same one expandPlaylist
				// uses.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio515069/playlist_954202_834511_515069";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio515069_track_files,
					  R.array.Audio515069_track_titles,
					  R.array.Audio515069_track_descriptions,
					  R.array.Audio515069_track_types);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();

				// Make sure the adapter knows about the playlist
				refreshPlaylistView();
			}
		} else {
			// The playlist is loading, or is being expanded
			// If this is the first time this activity is being actually displayed, then set the expandable flag if there is a file
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515069_track_types,
						R.array.Audio515069_track_files);
				// Only on first creation does the refresh action follow the expandable flag; a
				// recreated activity keeps its restored value.
				needRefreshAction = playlistExpandable;
			}

			// Is the playlist data being expanded?
			if (Audio515069_PlaylistManager.isExpanding(this))
			{
				// Show the progress spinner
				enableRefreshAction();
			}
		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, parent);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastDisplayRotation = display.getRotation();
		}

		// -1 tells applyColors to take colours from the toolbar theme until a palette swatch
		// arrives.
		applyColors(-1);
	}

	private void applyColors(int toolbarSwatchRgb)
	{
		if (toolbarSwatchRgb == -1)
		{
			// If the theme attribute is missing (0), primaryColor keeps its previous value.
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = toolbarSwatchRgb;
		}

		// Secondary starts equal to primary and is replaced only when the toolbar theme attribute
		// resolves.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}

		t = (TextView) findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		t = (TextView) findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedRgb, int toolbarSwatchRgb)
	{
		// darkMutedRgb of -1 leaves the controls background as it is; the toolbar swatch is
		// applied either way through applyColors.
		if (darkMutedRgb != -1)
		{
			controlsBackgroundColor = darkMutedRgb;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(toolbarSwatchRgb);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound only when no binding exists or is pending; BIND_AUTO_CREATE
		// creates a service that is not running. The player intent carries the START action and
		// player type 0.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// Start an audio service to play music if it is not already running
			Intent intent = new Intent("com.calralix.ins.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start cycle; onStop unregisters it and sets the
		// field to null so the next onStart registers a fresh one.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calralix.ins.Audio515069.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Make sure the playlist state is up to date
		updatePlayerState();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list depends on the manager's files: an EXPANDED status starts a
		// fresh expansion, and a SAVED status reloads the file with a 24-hour maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// If the playlist expanded while this activity was stopped then update the loaded playlist
			PlaylistStatus status = Audio515069_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Otherwise load the saved playlist in case that relevant data changed.
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position, player state and current index each time the activity leaves
		// the foreground; refreshPlaylistView reads the position back.
		savePlaybackState();

		// Not destroying yet, so turn this off
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, parent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// If the playlist is expandable and the playlist manager is not saving, then save the current playlist.
		if (playlistExpandable && !Audio515069_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// If there was a cache task executing then cancel it
		if (cacheTask != null)
		{
			// cancel(true) may interrupt the background thread; doInBackground checks isCancelled
			// before each row, and AsyncTask skips onPostExecute for a cancelled task.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending at stop is unbound as well, and both flags are reset so the next
		// onStart binds again. The cache connection, bound with it in onStart, goes with it.
		boolean bindingMade = serviceBound || serviceBinding;
		if (bindingMade)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (bindingMade)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setTrackTitle and updatePlayerState look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		// Stop the action bar progress spinner
		disableRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// If there is a getTrackInfo pending then stop it.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only while a lookup is in progress; its presence is how
		// onCreate detects an interrupted lookup.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		  // The scroll offset is captured only while the info dialog is up; otherwise no offset is
		  // written and onCreate falls back to 0.
		  if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Start up the playlist manager service
		Intent intent = new Intent("com.calralix.ins.Audio515069.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio515069_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio515069/playlist_954202_834511_515069";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist list = playlistBuilder.build();
		// The manager receives an empty list carrying the playlist id and current modes before the
		// service is started, then the EXPAND intent asks it to fill that list from the four
		// resource arrays and save it to the JSON file; the result returns to
		// PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
		Audio515069_PlaylistManager.setPlaylist(list);

		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515069_track_files);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515069_track_titles);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515069_track_descriptions);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515069_track_types);

		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515069_playlist.json");
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the action bar progress spinner
		enableRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as its three listeners; later
		// calls only swap the list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio515069));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// List has been updated, restore the scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// getPreferences is this activity's own preference file, separate from getPrefs;
		// savePlaybackState writes listIndex into it, and 0 is used when nothing was saved.
		if (settings != null)
		{
			int listIndex;

			listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If the playlist is loaded and a play request is pending then do it now
		if (playlist != null && audioService != null)
		{
			// An auto-play request only plays when the service is stopped, or paused on another
			// list, and is cleared either way; for example autoPlayTrack 2 with the service paused
			// on a different list plays row 2, while a service playing this list keeps going.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if (pendingPlaylistLoad) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||  audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			} else return;

			// Reached only when a request was pending; with none, the else branch above has
			// already returned.
			pendingPlaylistLoad = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track and starts playing it.
	 * @param position Position of the track in the playlist
	 */
	private void playTrack(int position)
	{
		// The selection is stored on the list before any check, so the row is marked even when
		// there is no service or adapter item.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Ensure we skip non-audio items
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter supplies the item; a null item or a missing service stops here without
		// starting playback.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item == null || audioService == null) {
			return;
		}

		// Make sure the audio service has the latest playlist.
		audioService.setPlaylist(this.playlist);
		// The service gets the activity's list before each play so the TRACK_INDEX below indexes
		// the order the user sees; startIndex 0 and auto play off leave the choice to the intent.
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		// Start playing selected item service.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", position);
		startService(intent);

		trackTitleView = null;	// Force it to be refound

		// Bind the service if it's not. This will cause the play intent to be processed.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			// Update the state of the UI buttons, title, time, etc
			updatePlayerState();
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.calralix.ins.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInMenu the share item is pinned to the toolbar and given the share icon;
		// otherwise it is removed.
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for an expandable list; a spinner requested before the menu
		// existed starts now, and without the item refreshMenuItem stays null so the spinner calls
		// only track the flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				enableRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Find the shuffle submenu item and check it depending on the shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Find the repeat mode submenu item and check it depending on the repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					// An unknown repeat mode falls through to the OFF entry.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Make all of the other changes
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled decides whether true is returned at once or the item also goes to the base
		// class; the shuffle entries always fall through, and the repeat entries fall through
		// without changing anything when no playlist is loaded.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Refresh saves the scroll position first, then starts a new expansion, which also
			// shows the spinner.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// The message uses the service's now-playing text and current uri when it has a track,
			// otherwise the list's current item, and falls back to the listening-to text with the
			// app name; for example now-playing "Song" with a uri gives the listening-to text for
			// "Song", a space and the uri.
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					// Now playing
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						// now playing item available
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					// Provide a default message
					message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Brings the cache service's per-track state in line with the files on disk and with what is
	 * playing, off the main thread, and reports whether anything changed so onPostExecute redraws
	 * the rows once.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean atLeastOne = false;

			// Without a playlist or a cache service the task reports no change.
			if (playlist == null || audioCacheService == null) {
				// No playlist available, or the cache service is not running
				return atLeastOne;
			}

			// The two cache preferences are read once per run.
			boolean keepDownloadedFile = CachePreferences.isCacheEnabled();
			boolean automaticDownloads = CachePreferences.isAutoDownloadEnabled();

			if (audioService != null)
			{
				// playingList tells whether the service is on this list; when it is not, an empty
				// item stands in for nowPlaying, and its match result does not matter because each
				// use of playingItem is paired with playingList.
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				AudioItem nowPlaying = playingList ? audioService.getCurrentItem() : AudioItem.empty();

				// The audio service is running.  Make sure that the currently playing
				// audio file is marked as "playing" (or streaming) and all the other
				// items are marked as not playing.
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;

					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					String fromUri = item.uri;
					boolean playingItem = item.isSameAs(nowPlaying);

					// Only uris the cache service tracks are examined here; untracked rows go
					// straight to the playing-status step.
					if (audioCacheService.isTracked(fromUri))
					{
						CacheItem cacheItem = audioCacheService.getItem(fromUri);
						// A downloaded entry keeps its flag only while caching is enabled and its
						// file still exists; otherwise the flag is cleared.
						if (cacheItem.downloaded)
						{
							boolean isCached = false;
							if (keepDownloadedFile && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								if (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									isCached = true;
								}
							}
							if (!isCached)
							{
								// The cached file is gone or no longer kept
								audioCacheService.setDownloaded(fromUri, false);
								atLeastOne = true;
							}
						} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
							// Cache item is still there, but if the setting is no longer turned
							// on, or if someone has deleted the cached audio file then we should
							// mark the item as not downloaded
							boolean isCached = false;
							if (keepDownloadedFile && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								if (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									isCached = true;
								}
							}

							if (isCached)
							{
								audioCacheService.setDownloaded(fromUri, true);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							atLeastOne = true;
						}

						// Queued entries are sent to download when automatic downloads are on, but
						// only for downloadable items that are not live streams.
						CacheItem.CacheState cacheState = cacheItem.status;
						if (automaticDownloads && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.source.isLiveStream()) {
								audioCacheService.requestDownload(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// This item is marked as currently being played (or streamed).
							if (!playingList || !playingItem) {
								// This item is not the one being played - mark it stopped
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								atLeastOne = true;
							}
						}
					}

					// The row being played gets STREAMING or PLAYING, or PAUSED when paused; a
					// stopped service leaves its status as it is.
					if (playingList && playingItem)
					{
						// Change the current file to have a status of playing.
						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
							{
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
							atLeastOne = true;
						} else if (audioService.isPaused()) {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
							atLeastOne = true;
						}
					}
				} // for each playlist item
			} else {
				// The audio service is not running.  Go through each of the playlist items
				// and make sure that their cached files still exist.
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;

					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					// Get the audio file name
					String fromUri = item.uri;

					// If this item is already on the cache list then we need to make sure the
					// audio file still exists.
					if (audioCacheService.isTracked(fromUri))
					{
						CacheItem cacheItem = audioCacheService.getItem(fromUri);
						if (cacheItem.downloaded)
						{
							boolean isCached = false;
							if (keepDownloadedFile && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								if (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									isCached = true;
								}
							}
							if (!isCached)
							{
								// The cached file is gone or no longer kept
								audioCacheService.setDownloaded(fromUri, false);
								atLeastOne = true;
							}
						} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
							// Cache item is still there, but if the setting is no longer turned
							// on, or if someone has deleted the cached audio file then we should
							// mark the item as not downloaded
							boolean isCached = false;
							if (keepDownloadedFile && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								if (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									isCached = true;
								}
							}

							if (isCached)
							{
								audioCacheService.setDownloaded(fromUri, true);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							atLeastOne = true;
						}
					}
				} // for each playlist item
			}

			return atLeastOne;
		}

		@Override
		protected void onPostExecute(Boolean atLeastOne)
		{
			// If the task was cancelled then don't update the UI thread
			if (isCancelled()) return;

			// At least one item has been changed, so update the playlist adapter
			if (atLeastOne && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Applies the mode to the service, the list and the indicator, then stores its enum name under
	 * REPEAT_MODE with a synchronous commit so getRepeatMode reads it back at once; a null or
	 * empty message skips the toast, as for menu selections.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	/**
	 * Sets the mode on the activity's list and, if present, the service's list; SHUFFLE reorders
	 * the activity's list, and reorders the service's list only when there is no activity list or
	 * the two orders differ, while SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayMessage)
	{
		Playlist serviceList;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			//noinspection ConstantConditions
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null
							? !serviceList.isSameOrder(playlist)
							: true))
			{
				// When both fields refer to one instance, as after onServiceConnected adopts the
				// service list, that list was just reordered by the first shuffle call.
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			// Stored as the enum name; Enum.valueOf throws IllegalArgumentException for a name
			// that is not a RepeatMode and never returns null, so the fallback below runs only if
			// getPrefs yields null.
			String stored = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stored);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			// Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as
			// default.
			String stored = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(stored);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the current playback state.
	 */
	private void savePlaybackState()
	{
		// Nothing is stored until the layout manager exists.
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, as for an empty list, becomes 0.
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);
					// Player state and current track are added only when a playlist is loaded; the
					// commit is synchronous.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service's list is equivalent to this one; it gates
	 * button state, seeking, broadcast handling and the routing of previous and next.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Merged into the cache service by cacheConnection right after it connects.
	 */
	private static final String CACHE_FILENAME = "Audio515069_cache.dat";
	private AudioCacheApi cacheApi;

	/**
	 * pendingTask and pendingItem are set when dialog 3 starts a lookup and cleared by
	 * showTrackInfo, by cancelling the progress dialog or on failure; onDestroy cancels a task
	 * still running.
	 */
	TrackInfoTask pendingTask;				// Track info loader started from the progress dialog
	AudioItem pendingItem;					// Allows config changes during async task
	/**
	 * Compared with a live stream's uri by isNewTrackUrl and carried across recreation; volatile
	 * makes writes visible across threads.
	 */
	volatile String lastBadHtml;

	// For storing track info dialog values across restarts
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The inflated body of dialog 2, kept for onPrepareDialog and for reading its scroll offset on
	 * save.
	 */
	private View trackInfoView;
	int trackInfoScrollY;


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds the row menu only for a valid index; each entry's group id encodes the action
		// (Menu.NONE is 0, so groups 1 to 4 and 6) and its item id is the row position, which
		// onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Add track info option
				menu.add(Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// If the menu id is -1 then let the parent process it
		int position = item.getItemId();
		// The item id carries the row position; -1 marks an item this menu did not add.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Sound entries first need the system write-settings right; with it the storage
			// permission step follows, without it the user is sent to grant it and
			// onActivityResult resumes the chain.
			case Menu.NONE + 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case Menu.NONE + 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case Menu.NONE + 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case Menu.NONE + 4:		// Share this item
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String message = buildNowPlayingText(audioItem);

							// buildNowPlayingText returns "" when the item has neither title nor
							// uri, so the app name is used instead.
							if (message.length() == 0) {
								// Provide a default message
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			case Menu.NONE + 6:		// Show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();

						// The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
						// for that id starts the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case Menu.NONE + 11:		// Download and play
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Queue up the download and start playing when it has been downloaded
						int requestCode = RequestCodes.next();

						// The download gets a PendingIntent that later starts AudioService with
						// the PLAY action, row index, playlist id, manager prefix and title, plus
						// a second PendingIntent for reloading the playlist file; separate codes
						// from RequestCodes.next keep the two PendingIntents from being treated as
						// one.
						Playlist sourcePlaylist = playlist;
						String streamTitle = audioItem.title;
						Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
						if (sourcePlaylist != null) {
							playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", sourcePlaylist.id);
						}
						playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio515069_PlaylistManager.getActionPrefix());

						if (streamTitle != null && !streamTitle.isEmpty()) {
							playIntent.putExtra("com.calralix.ins.extra.TITLE", streamTitle);
						}

						// Lets the audio service reload the playlist if it needs to
						Intent loadIntent = Audio515069_PlaylistManager.createLoadIntent(
								this, "Audio515069_playlist.json");
						playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPending != null)
						{
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
							// a newly started service.
							if (audioCacheService != null)
							{

								audioCacheService.downloadFile(audioItem.uri, false, true, playPending);
							} else {
								// Start up the audio cache service
								Intent intent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
								intent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", playPending);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case Menu.NONE + 12:		// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Queue up the download.
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(audioItem.uri);
						} else {
							// Start up the audio cache service
							Intent intent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case Menu.NONE + 13:		// Cancel download
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case Menu.NONE + 14:		// Start playing
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				break;

			case Menu.NONE + 15:		// Start streaming
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				break;

			case Menu.NONE + 16:		// Pause
				// Pause and stop act only when the service is on this list and this row is its
				// current track.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Playlists are the same and it's the current track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case Menu.NONE + 17:		// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Playlists are the same and it's the current track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case Menu.NONE + 18:			// Reset progress
			{
				// The current track is also rewound in the player; any other row only has its
				// stored progress reset, and only with a bound cache service. Rows are redrawn
				// after a change.
				boolean changed = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Playlists are the same and it's the current track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						changed = true;
					} else {
						// The audio service is not playing this track
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case Menu.NONE + 19:			// Delete content from cache folder
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion goes to the bound service or, failing that, through a DELETE
						// intent that starts it.
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Each listed group returns true, even when its feature switch or a missing object made it
		// do nothing.
		return true;
	}

	/**
	 * Records the pending request, then either runs it at once when external-storage write is
	 * granted or asks for the permission with the sound type (1, 2 or 3) as request code, so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private void requestStoragePermission(final int type, final int position)
	{
		pendingRequestCode = type;
		pendingRequestExtra = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, an explanation dialog comes first; OK
			// requests the permission, while Cancel or dismissing clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio515069.this, new String[]{
												android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestExtra = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else {
			// Permission already held: the sound is requested now and the pending values are
			// cleared.
			switch (type)
			{
				case 1:
					requestRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					requestRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					requestRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * One listener serves both buttons and switches on which; the cancel listener covers
	 * back-press or outside-touch dismissal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this)
				  .setMessage(message)
				  .setPositiveButton(android.R.string.ok, listener)
				  .setNegativeButton(android.R.string.cancel, listener)
				  .setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are this activity's sound requests and count as allowed only with a first
		// result of PERMISSION_GRANTED; an empty result, as when the request is interrupted,
		// denies.
		boolean allow = false;

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					allow = true;
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					allow = true;
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					allow = true;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The row comes from pendingRequestExtra, saved before the request was made.
		if (allow)
		{
			switch (requestCode)
			{
				case 1:
					requestRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					requestRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					requestRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
					break;
			}
		}

		// Pending values are cleared after every result, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * Explains the need, then on OK opens the system screen for changing this package's system
	 * settings with request code 50; onActivityResult picks the chain up from there.
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		pendingRequestCode = type;
		pendingRequestExtra = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.calralix.ins"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// From API 23 (M) on, writing system settings is a special permission checked through
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		// Device is running under Marshmallow - assume we have permission
		return true;
	}

	/**
	 * Ends a lookup: clears the pending task and item at once, then posts to the handler so the
	 * dialog work runs on its thread, replacing progress dialog 3 with info dialog 2 scrolled to
	 * the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStats trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Returns true for any uri except null or the one held in lastBadHtml; for example with
	 * lastBadHtml null every non-null uri counts as new.
	 */
	private boolean isNewTrackUrl(String trackUrl)
	{
		if (trackUrl == null) {
			return false;
		}

		// The URI is compared with lastBadHtml. A live stream whose URI differs from it gets a
		// fresh metadata lookup.
		if (!trackUrl.equals(lastBadHtml))
		{
			return true;
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Id 3 is the indeterminate progress dialog shown during a lookup and id 2 the track info
		// dialog; other ids go to the base class.
		switch (id)
		{
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and clears its pending
				// state.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						// Is there a task to cancel?
						if (pendingTask != null)
						{
							// Cancel the track info loader.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			case 2:
			{
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not
						// treated as open after recreation.
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Fills dialog 2 from the trackInfo fields on each show; every section after the
				// title (artist, album, year, stream, description) is shown with its heading and
				// rule only when its text is non-empty, and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv;
					View view;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty title shows the no-title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					final ScrollView sv;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The saved offset is applied in a posted runnable, after the text
								// has been laid out, so a restored dialog returns to the same
								// place.
								sv.post(new Runnable()
								{
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Each show of dialog 3 starts a lookup for pendingItem; a live stream is looked
				// up only when isNewTrackUrl reports a new uri, otherwise its info is shown
				// through a posted runnable. Without a pendingItem the dialog is removed and an
				// error toast shown.
				if (pendingItem != null)
				{
					final AudioItem audioItem = pendingItem;
					// Live streams use an Icy metadata lookup. Other items use asset or stream
					// info tasks for their tags.
					if (audioItem.source.isLiveStream())
					{
						// If this is a SHOUTcast radio stream
						if (isNewTrackUrl(audioItem.uri))
						{
							pendingItem = audioItem;
							IcyLookupTask lookupTask = new IcyLookupTask(new Audio515069_ResultListener(this, audioItem), new Audio515069_ErrorRunnable(this));
							pendingTask = lookupTask;
							lookupTask.execute(audioItem.uri);
						} else {
							// The URL is unchanged, so skip the lookup
							handler.post(new Audio515069_ShowInfoRunnable(this, audioItem));
						}
					} else {
						// This is just a regular audio resource
						pendingItem = audioItem;
						final TrackInfoListener listener = new Audio515069_TrackInfoListener(this, audioItem);

						// Assets are opened through the asset manager, with the path prefixed by
						// the playlist folder when set; for example "song.mp3" in folder "audio"
						// becomes "audio/song.mp3".
						if (audioItem.isAsset()) {
							// This is an asset, not a web resource
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;

								  try
								  {
							String assetFilename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetFilename = folder + '/' + assetFilename;
							}

									  assetTask.execute(getAssets().openFd(assetFilename));
								  } catch (IOException ex)
								  {
									  // An open failure clears the pending state and, on the
									  // handler, removes the progress dialog and shows a load
									  // error.
									  ex.printStackTrace();
									  pendingTask = null;
									  pendingItem = null;

									  if (handler != null)
									  {
										  handler.post(new Runnable()
										  {
											  @SuppressWarnings("deprecation")
											  public void run()
											  {
												  removeDialog(3);
												  Toast.makeText(Audio515069.this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
											  }
										  });
									  }
								  }
								  } else {
							// Any other item has its tags read by a stream task given the uri.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							pendingTask = streamTask;
							streamTask.execute(audioItem.uri);
								  }
					}
				} else {
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@SuppressWarnings("deprecation")
                            public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio515069.this, R.string.error_audio_item_not_selected, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 returns from the write-settings screen; if the right is now held and a sound
		// request is still pending, it moves on to the storage permission, otherwise the request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// App has permission to write settings - was it from an action menu item?
				if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
					// Yes - process it now
					requestStoragePermission(pendingRequestCode, pendingRequestExtra);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;	// Can't determine for certain, so assume it is.
		// PHONE_TYPE_NONE, as on devices without a phone radio, means no telephony.
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the ringtone service to set the track as a ringtone, notification or alarm sound.
	 * @param position Position of the track in the playlist
	 * @param type RingtoneManager sound type
	 */
	private void requestRingtone(int position, int type)
	{
		// Checks run in order: external storage mounted, playlist loaded, valid row, not a live
		// stream, and for the ringtone type a phone radio; each failure shows its own toast.
		// Success passes the item, the list folder and the type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type)
	{
		// Maps the three supported RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * Builds the "listening to" text for sharing a track.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		// A titled item gets its details in parentheses, joined by ", " in the order artist,
		// album, year; for example title "Song", artist "Band" and year "1999" give "Song (Band,
		// 1999)", and a uri, when present, follows after a space.
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the uri alone is used, if it is non-empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// With neither title nor uri the result is empty, so callers fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play pushes the activity's list to the service and asks for its current index, or 0
			// without a list; it does nothing until the service is bound.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next go to it; otherwise only the
			// list's selection moves and the rows are redrawn, and with no list a toast is shown.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
			// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a short toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.calralix.ins.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results; a loaded or expanded list replaces the activity's
	 * list and is reconciled with the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the playlist is loaded then tell the adapter to update its self
			if ("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Before the playlist was updated, determine whether the service uses this activity's list
				boolean serviceTrackMatchesActivityList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The stored modes win over whatever the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio515069_PlaylistManager.getPlaylist();

				// List is loaded
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist aligns the current index with the service and may already give
					// the list to it.
					mergePlaylist(playlist);

					refreshPlaylistView();		// Auto plays if this is the first load
					// Set the global shuffle & repeat modes
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the LOADED path writes the list back through the manager.
					savePlaylist();

					// Save the loaded playlist to the Audio Service
					if (serviceTrackMatchesActivityList)
					{
						// Given to the service only when it had no list or was on the previous
						// one, so a different list it is playing is not replaced here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Make sure the state is up to date
					updatePlayerState();

					// If the audio is paused, blink the time display.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist has not been loaded, so expand it.
				expandPlaylist();
			} else if ("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist finished expanding
				boolean serviceTrackMatchesActivityList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio515069_PlaylistManager.getPlaylist();

				// List is loaded
				if (list != null)
				{
					playlist = list;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshPlaylistView();
					// Set the global shuffle & repeat modes
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the loaded playlist to the Audio Service
					if (serviceTrackMatchesActivityList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops once the expansion result is handled, even when the manager
				// returned no list.
				disableRefreshAction();
			} else if ("com.calralix.ins.Audio515069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No UI work to be done when the playlist is saved.
			} else if ("com.calralix.ins.Audio515069.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
				if (statusText == null) {
					return;
				}

				// The status extra is an enum name; only ERROR_EXPANDING changes the UI, by
				// stopping the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status)
				{
					case ERROR_LOADING:
						// Error loading playlist
						break;
					case ERROR_SAVING:
						// Error saving playlist
						break;
					case ERROR_EXPANDING:
						// Error expanding playlist
						disableRefreshAction();
						break;
					default:
						break;
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react while the service is playing this activity's playlist
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.calralix.ins.broadcast.STATE_CHANGED".equals(action))
			{
				// Preparing and Playing show the pause button, Stopped and Paused the play button,
				// and only Paused starts the blink; the rows are redrawn after any state
				// broadcast.
				String state = intent.getStringExtra("com.calralix.ins.extra.STATE");
				intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateButtons(false);
						stopBlink();
						// On stop a shown title or error is replaced by empty text, while the
						// no_track placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerState();
						updateButtons(true);
						stopBlink();
						break;
					case Paused:
						updateButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// When playback is stopped and a status is already shown, such as an error
					// message, a late now-playing update keeps it instead of reviving the old
					// track name.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = statusText;
					}
				} else {
					// An empty or missing now-playing text shows the no_track placeholder.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.calralix.ins.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("com.calralix.ins.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	private int lastDisplayRotation = -1;

	private void enableRefreshAction()
	{
		// With the menu built, expanding the refresh item's action view shows the spinner; before
		// that the flag makes onCreateOptionsMenu start it.
		if (refreshMenuItem != null)
		{
			 MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// If the action bar is not ready then start the progress spinner when it is.
			startProgressWhenReady = true;
		}
	}


	private void disableRefreshAction()
	{
		// If the action bar is ready then stop the progress spinner
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is dropped too, so a spinner stopped before the menu exists does
		// not appear later.
		startProgressWhenReady = false;
	}

	/**
	 * Updates the player state, title, seek position and total time.
	 */
	private void updatePlayerState()
	{
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// If the service is playing this playlist then update the ui with current information
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Reset the seek information to the audio service
					seekBar.setMax(audioService.getDuration());

					// Update title and progress
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when the view has not been found yet, no
						// status is shown, or the status is the no_track placeholder, so an error
						// message already shown stays.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Get track duration
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}


					// Kick off the progress update process if it isn't already
					if (audioService.isPlaying())
					{
						// Each call made while playing posts another run of progressUpdater one
						// second later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Not playing yet
					seekBar.setProgress(0);
				}

				// User drags update the time text, and seek the service only while it plays this
				// list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updateButtons(audioService.isPlaying());
			} else {
				// Without this list in the service, everything resets to zero and no_track,
				// blinking stops and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON list, passing maxAgeMillis as the maximum age; the
	 * answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		// Start up the playlist manager service
		Intent intent = new Intent("com.calralix.ins.Audio515069.PlaylistManager.action.LOAD", null, this, Audio515069_PlaylistManager.class);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515069_playlist.json");
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the playlist to file storage.
	 */
	private void savePlaylist()
	{
		// Start up the playlist manager service
		Intent intent = new Intent("com.calralix.ins.Audio515069.PlaylistManager.action.SAVE", null, this, Audio515069_PlaylistManager.class);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515069_playlist.json");

		// Tell the manager service what playlist to save
		Audio515069_PlaylistManager.setPlaylist(playlist);
		// The list was set on the manager just before, so the SAVE action writes the current list;
		// completion arrives as PLAYLIST_SAVED.
		startService(intent);
	}

	private void updateButtons(boolean playing)
	{
		// Playing counts only for this list; exactly one of play and pause is visible when both
		// buttons exist.
		playing = playing && isPlayingPlaylist();

		// Show play button if not playing
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Show pause button if playing
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle mode indicator
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE only re-tints the current image in the primary colour; SEQUENTIAL, and any
			// other value, restores the shuffle image in the secondary colour.
			switch (mode)
			{
				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat mode indicator.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			// ONE_TRACK swaps in the repeat-one image; ALL_TRACKS and OFF use the plain repeat
			// image, told apart by primary or secondary tint.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) {
			return;
		}

		// One Toast instance is created lazily and reused, its text replaced on each call.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast == null) return;

		toast.setText(message);
		toast.show();
	}

	/**
	 * Sets the total time text view.
	 * @param text Text to display
	 */
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * Sets the current time text view.
	 * @param text Text to display
	 */
	private void setCurrentTimeText(String text)
	{
		// Looked up lazily; blinkHelper and stopBlink also use this field, so the blink only
		// affects the label once some time text has been set.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it survives
	 * recreation and decides whether later updates may overwrite the title.
	 */
	private String statusText;

	/**
	 * Sets the title text view.
	 * @param text Text to display
	 */
	private void setTrackTitle(String text)
	{
		// Recorded before the view lookup, so the text is saved and restored even if the view is
		// not there yet.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the time view blinking.
	 */
	private void stopBlink()
	{
		// Nothing happens until the current-time view has been found.
		if (blinkHelper != null && timeCurrentView != null)
		{
			blinkHelper.stop();

			// Make sure the text is not blank
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and the current time display.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void fillTrackInfo(AudioItem item, StreamStats info)
	{
		// StreamStats.empty() is treated like null, so only the item's own title and an empty stream
		// section are shown.
		if (info != null && info != StreamStats.empty()) {
			String newLine = System.getProperty("line.separator");

			// A song title from the stream is added under the item title after a blank line; for
			// example item "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// The stream section lists online status, current and unique listeners, peak, maximum
			// and bitrate on separate lines.
			trackInfoShoutcast = "" + getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Brings a loaded playlist in line with the playlist the audio service is playing, then gives it to the
	 * audio service.
	 * <p>
	 * If the service is playing a different list that matches the loaded one, the current track is located in
	 * the loaded list.
	 *
	 * @param playlist Playlist to be merged
	 */
	private void mergePlaylist(Playlist playlist)
	{
		if (audioService == null || playlist == null) {
			return;
		}

		// Get the service's playlist
		Playlist serviceList = audioService.getPlaylist();

		// Is there a service list available?
		if (serviceList != null) {
			Playlist.prepare();
			// When the service list matches the one held in the field, index alignment is skipped;
			// otherwise it must at least be the same list as the loaded one, or the service is
			// left as it is.
			if (!serviceList.matches(this.playlist)) {
				if (!serviceList.isSameAs(playlist)) {
					// This is not the service list that we expected - leave it alone.
					return;
				}

				// The service's own index is kept when it points at the item the service is
				// playing; otherwise the playing item is searched by identity, then by uri, and a
				// miss leaves the loaded list's index unchanged.
				int index = serviceList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
					// Try to locate the service's current item in the loaded playlist
					AudioItem serviceAudio = audioService.getCurrentItem();
					if (serviceAudio != null) {
						// Try to find the item itself first
						index = playlist.indexOf(serviceAudio);
						if (index == -1) {
							// Try to find the item via its URL
							index = playlist.indexOfUri(serviceAudio.uri);
						}

					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}

			// Any service list also lends its playback state to the loaded list.
			playlist.playerState = audioService.getState();
		}

		// Update the service playlist.
		audioService.setPlaylist(playlist);
		// Reached also when the service has no list, which then takes the loaded one directly;
		// startIndex is reset to 0 as at every other place the service is given a list.
		audioService.startIndex = 0;
	}
}
