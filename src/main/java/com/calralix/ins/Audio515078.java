/*
 * Shows one audio playlist in a list with a mini player, and keeps both in step with a bound
 * playback service and a bound cache service. The playlist is built at once from resource arrays,
 * or, when it is expandable, requested from the playlist manager service, whose answers arrive as
 * local broadcasts. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them again. Playback broadcasts and a one-second progress runnable drive
 * the seek bar, the time labels, the title and the play and pause buttons. Repeat and shuffle
 * modes are stored in shared preferences and applied to both the activity's playlist and the
 * service's playlist. List context menus, whose group id names the action and whose item id holds
 * the row position, lead to ringtone setting, sharing, cache downloads and a track info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The same instance is the click listener for each transport button found in onCreate, and the
 * adapter's row click and context menu listener, so row taps arrive in onItemClick and row menus
 * in onCreateItemContextMenu.
 */
public class Audio515078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the codes 1 to 3 that double as runtime permission request codes.
	 */
	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static final String PREFS_NAME = "com.calralix.ins.AudioActivity";
	/**
	 * setRepeatMode and setShuffleMode store the enum's name() under these keys, and getRepeatMode
	 * and getShuffleMode parse it back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	private int toolbarSwatchColor;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved with
	 * the instance state, and several handlers compare it with the no_track string before they
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created by startCacheSync and left set after the task finishes, so at most one sync runs
	 * between a start and the onStop that cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Together with the fields after it, this holds what the track info dialog shows.
	 * showTrackInfo fills them, and they go through the instance state so dialog 2 can be rebuilt
	 * with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched. The context menu sets it before showing dialog 3,
	 * onPrepareDialog reads it to start the lookup, and showTrackInfo or a cancel clears it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream uri by isDifferentHtml; when they are equal, the stream lookup
	 * is skipped and empty stats are shown.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected or updatePlaylistView, whichever first finds both a playlist
	 * and a service. onCreate resets it to false.
	 */
	private boolean resumePlaybackPending;
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * saved with the instance state.
	 */
	private boolean refreshActionPending;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it on first use.
	 */
	int accentColor = -1;
	/**
	 * Group id 1, 2 or 3 of a ringtone action waiting on a permission or on the settings screen,
	 * with the row position below. -1 in either means nothing is pending, and every outcome resets
	 * both.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints; applyToolbarColors replaces both once theme or swatch colours are known.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBound turns true on connection, while serviceBindRequested turns true as soon as
	 * bindService is called, so onStart does not bind again while a connection is still on its
	 * way. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Current phase of the blinking time label, flipped by the blink runnable on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to play, taken from the launch intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * When the service connects, its playlist and the activity's are reconciled, pending auto-play
	 * or resume requests are consumed, and the mode icons and cache sync are started.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; get() may return null, which
			// is why every later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			isLoggingEnabled();
			// The time label blinks while this playlist is the paused one, which matches
			// the broadcast handler.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// If the service already holds an equal playlist, the activity switches to the
					// service's instance so both share one current index and one state, and the
					// adapter is pointed at it. A different non-empty service playlist is left
					// alone, and the activity keeps its own.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(serviceList);
						}
					}
				} else {
					// An empty service receives this activity's playlist, starting from index 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A track index passed in the launch intent takes priority over a pending resume.
				// Both are consumed once, so a later rebind doesn't restart playback. As in
				// updatePlaylistView, auto-play never interrupts playback that is already running.
				if (autoPlayTrackIndex >= 0) {
					// Example: service stopped gives playback; service paused on another playlist
					// gives playback; service playing anything, or paused on this same playlist,
					// is left as it is.
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					resumePlaybackPending = false;
				} else if (resumePlaybackPending) {
					// A pending resume starts track 0 here without checking the service state
					// first.
					playTrack(0);
					resumePlaybackPending = false;
				}
			}
			updateModeIcons();
			// Only starts once the cache service is bound too, so whichever of the two connections
			// completes second starts the sync.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/** Once both services are bound, the rows' download state is checked against the cache. */
	private void startCacheSync() {
		// Needs both services and no earlier task in this start cycle. The task reads the
		// activity's fields from its background thread.
		if (audioService != null && cacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * On connection the cache service is given its data file and the activity's own cache file,
	 * then a cache sync is tried.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			// The data file is selected first, and entries from this activity's cache file are
			// merged into it afterwards.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFromCache("Audio515078_cache.dat");
			isCacheEnabled();
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			// The cache interface depends on the cache binding, so it is dropped along with it.
			cacheApi = null;
			isCacheEnabled();
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label. blinkVisible starts false, so the first tick after
			// startBlinking hides the label and the second shows it again; stopBlinking leaves the
			// label visible.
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
	 * Shows the service position on the seek bar and time label, then posts itself again after
	 * 1000 ms only while the service is playing. The chain ends once playback pauses or stops, or
	 * once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515078_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The controls stub is inflated before the buttons are looked up, because the buttons come
		// from the inflated layout.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515078_activity_title);
		final ViewStub stub_music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (stub_music_controls != null) {
			stub_music_controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub_music_controls.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub_music_controls.inflate();
			if (inflated == null) {
				stub_music_controls.setVisibility(View.GONE);
			}
		}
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
		ImageButton btn_prev = (ImageButton) findViewById(R.id.prev);
		if (btn_prev != null) {
			btn_prev.setOnClickListener(this);
		}
		ImageButton btn_next = (ImageButton) findViewById(R.id.next);
		if (btn_next != null) {
			btn_next.setOnClickListener(this);
		}
		ImageButton btn_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn_shuffle != null) {
			btn_shuffle.setOnClickListener(this);
		}
		ImageButton btn_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn_repeat != null) {
			btn_repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean showTrackInfo;
		// The restored keys must match the ones written in onSaveInstanceState. A restored
		// pendingTrackItem counts as showing track info, which sends a zero age limit to the
		// playlist load below.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, so auto-play happens only for an intent that names a
			// track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePlaybackPending = false;
		// When the manager service is not already loading or expanding, the playlist is either
		// requested from its saved file (expandable) or built here at once from the resource
		// arrays. While it is busy, the activity waits for its broadcast and only restores the
		// refresh item state.
		if (!Audio515078_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515078_track_types, R.array.Audio515078_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				// A saved playlist may be up to one day old, unless track info was being shown
				loadPlaylistFromFile(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The id and the modes match those used in expandPlaylist; repeat and shuffle come
				// from the stored preferences, so the last chosen modes apply at once.
				builder.id = "Audio515078/playlist_954202_834511_515078";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio515078_track_files, R.array.Audio515078_track_titles, R.array.Audio515078_track_descriptions, R.array.Audio515078_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start the expandable check is repeated here, because no saved state holds
			// refreshActionPending.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515078_track_types, R.array.Audio515078_track_files);
				refreshActionPending = playlistExpandable;
			}
			if (Audio515078_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// White means no toolbar swatch yet; applyToolbarColors then takes the active tint from
		// the theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Sets the active tint from the toolbar theme's primary colour when given white, and from the
	 * swatch colour otherwise; if the theme attribute is missing, the previous active tint stays.
	 * The inactive tint is the theme's secondary colour derived from it, or the active tint itself
	 * without that attribute. Transport buttons and labels get the active tint, and the shuffle
	 * and repeat indicators the inactive one, until the mode icon methods retint them.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == Color.WHITE) {
			int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
			}
		} else {
			activeTint = swatchColor;
		}
		inactiveTint = activeTint;
		int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), activeTint);
		}
		ImageView iv_play = (ImageView) findViewById(R.id.play);
		if (iv_play != null) {
			iv_play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView iv_pause = (ImageView) findViewById(R.id.pause);
		if (iv_pause != null) {
			iv_pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv_trackTitle = (TextView) findViewById(R.id.track_title);
		if (tv_trackTitle != null) {
			tv_trackTitle.setTextColor(activeTint);
		}
		TextView tv_currentTime = (TextView) findViewById(R.id.time_current);
		if (tv_currentTime != null) {
			tv_currentTime.setTextColor(activeTint);
		}
		ImageView iv_prev = (ImageView) findViewById(R.id.prev);
		if (iv_prev != null) {
			iv_prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView iv_next = (ImageView) findViewById(R.id.next);
		if (iv_next != null) {
			iv_next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView iv_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv_shuffle != null) {
			iv_shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView iv_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv_repeat != null) {
			iv_repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv_totalTime = (TextView) findViewById(R.id.time_total);
		if (tv_totalTime != null) {
			tv_totalTime.setTextColor(activeTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		if (swatchColor != Color.WHITE) {
			toolbarSwatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(swatchTitleColor);
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start, so a change made elsewhere takes effect when the activity comes
		// back.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together under one flag, which is how onStop can unbind them
		// together. The playback service is bound with its START action and a player type of 0.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.calralix.ins.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop clears the fields,
		// so a start without a stop in between does not register twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calralix.ins.Audio515078.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// audioService survives stop and start, since only onDestroy clears it, so this can show
		// the previous service state before the new connection arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio515078_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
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
		// Saves the scroll row and player state each time the activity loses focus, so
		// updatePlaylistView can restore the row next time.
		savePlaybackPosition();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is written back to its file unless the manager service is already saving or
		// expanding.
		if (playlistExpandable && !Audio515078_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		// Cancelled before the unbinding below; the task's loops check isCancelled and stop early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The playback service binding is released on stop, also while it is still pending, and
		// the service keeps running if it was started. The cache binding made with it goes too.
		boolean bindRequested = serviceBound || serviceBindRequested;
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these views makes the next setter look them up again, and a null seekBar ends
		// the progress runnable's chain.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback does not arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is retained across a configuration change; onPause sets it back
		// to false.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here are read back in onCreate. The scroll offset is read live from the
		// dialog only while it shows; otherwise no offset is written and onCreate falls back to 0.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Parks an empty playlist with the same id and the stored modes in the manager's current slot,
	 * then asks the manager to build it from the four resource arrays and save it to the JSON
	 * file. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner started
	 * here stays until one of them hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calralix.ins.Audio515078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515078_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio515078/playlist_954202_834511_515078";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio515078_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515078_track_files);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515078_track_titles);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515078_track_descriptions);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515078_track_types);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515078_playlist.json");
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void updatePlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515078));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackPosition, so the list reopens at the row that
			// was first fully visible.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// With no playlist or no service, both pending requests are kept for onServiceConnected to
		// consume. Otherwise the same rule as there applies: a stopped service, or one paused on
		// another playlist, starts the track, and a running one is left alone.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (resumePlaybackPending) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so there is no flag to clear.
				return;
			}
			resumePlaybackPending = false;
		}
	}

	// Handles playback broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.calralix.ins.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.calralix.ins.extra.STATE");
				intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the service's now-playing text, the pause button and a zeroed
				// position, and ends any blinking.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The title is cleared after a stop unless it already shows the no-track text; a
				// null title stays null.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes the whole control area, which also restarts the one-second
				// progress updates.
				case Playing:
					isPlaybackActive();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the playing row's marker follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while there is no seek bar, as after onStop.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
					return;
				}
				isLoggingEnabled();
				return;
			}
			if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlaying = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text is shown as the no-track message. A text that arrives
				// after a stop keeps the status shown, such as an error message.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = statusText;
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// A TRACK_CHANGED broadcast falls through with no action. An ERROR broadcast puts its
			// message in the title slot, and the NOW_PLAYING_TEXT_CHANGED handling keeps it shown
			// after a stop.
			if (!"com.calralix.ins.broadcast.TRACK_CHANGED".equals(action)
					&& "com.calralix.ins.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist row's cache record with the files on disk and with what the
	 * playback service is doing. It returns a Boolean that is true when any record changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio515078 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// When the cache preference is off, checkForFile is false, so every record marked
				// downloaded is reset to not downloaded.
				boolean checkForFile = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Whatever isSameAs returns for an empty item, the checks below also require
					// isCurrent, so no row counts as playing when the service is on another
					// playlist.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(audioUri)) {
								CacheItem ci = activity.cacheService.getItem(audioUri);
								// A record marked downloaded whose file is missing loses the mark.
								// A record with DOWNLOADED status but no mark gets the mark when
								// the file exists, and otherwise falls back to status NONE.
								if (ci.downloaded) {
									if (!(checkForFile && activity.isCachedFileAvailable(ci.fileName))) {
										activity.cacheService.setDownloaded(audioUri, false);
										playlistChanged = true;
									}
								} else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
									if (checkForFile && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setDownloaded(audioUri, true);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState state = ci.status;
								// With auto-download on, queued rows that are downloadable and not
								// live streams are requested. A row still marked PLAYING or
								// STREAMING that is not the service's current item becomes
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !itemIsCurrent)) {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The service's current row gets STREAMING, PLAYING or PAUSED from the
							// service state; a current row that is neither playing nor paused
							// keeps its status, and the continue skips marking a change.
							if (isCurrent && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
								}
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the downloaded marks are reconciled;
					// playback statuses are left as they are.
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (activity.cacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								if (cacheItem.downloaded) {
									if (checkForFile && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(audioUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (checkForFile && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(audioUri, true);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isPlaylistModified = (Boolean) result;
			if (!isCancelled() && isPlaylistModified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Receives results from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calralix.ins.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the playlist is replaced: the service is updated afterwards only
				// when it is bound and holds either no playlist or one equal to the old one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The stored modes override those read from the file, so the user's latest choice
				// wins over the saved playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio515078_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the view update, so the adapter already sees
					// the current index taken over from the service.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					// The loaded playlist, now carrying the current modes, is written back to the
					// file.
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlaybackActive();
					updatePlaybackUi();
					isLoggingEnabled();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			// When the manager reports no usable saved playlist, the playlist is rebuilt by
			// expanding it.
			if ("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Handled like PLAYLIST_LOADED but with no save here, since the expand request
				// already asked the manager to save; the spinner is hidden even when no playlist
				// came back.
				Playlist expanded = Audio515078_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheEnabled();
				}
				hideRefreshAction();
				return;
			}
			if (!"com.calralix.ins.Audio515078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calralix.ins.Audio515078.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a PlaylistStatus. Only an expand
				// error hides the spinner; load and save errors leave the screen as it is.
				String name = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Identity is decided by isSameAs, not by reference, so a reloaded copy still counts as
	 * this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands this playlist to the service first, even while the service plays another one,
		// and starts the current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svcIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
				startService(svcIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service while it plays this playlist; otherwise only the
			// local selection moves and the rows are redrawn, with no playback started.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each step with its own toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores it with
	 * commit, which writes at once. The menu passes null text, so menu changes show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Switching shuffle on reorders the local playlist. The service's playlist is reordered on its
	 * own only when there is no local playlist or isSameOrder says its order differs. Switching it
	 * off changes the mode but reorders nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private SharedPreferences getPrefs() {
		// A named file shared by every instance, unlike getPreferences, which is private to this
		// activity class and holds the list position.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode out = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for a stored name that is not a constant; OFF applies when nothing
			// has been stored yet.
			String repeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			out = Playlist.RepeatMode.valueOf(repeatMode);
		}
		// Fallback
		if (out == null) {
			if (playlist != null) {
				out = playlist.repeatMode;
			} else if (audioService != null) {
				out = audioService.getRepeatMode();
			} else {
				out = Playlist.RepeatMode.OFF;
			}
		}
		return out;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode out = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As with repeat, SEQUENTIAL applies when nothing is stored, and an unknown name makes
			// valueOf throw.
			String shuffle = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			out = Playlist.ShuffleMode.valueOf(shuffle);
		}
		// Fallback
		if (out == null) {
			if (playlist != null) {
				out = playlist.shuffleMode;
			} else if (audioService != null) {
				out = audioService.getShuffleMode();
			} else {
				out = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return out;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, for example on an
	 * empty list. The playlist's player state and current index go in the same commit.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int accurateFirstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (accurateFirstVisiblePosition == RecyclerView.NO_POSITION) {
				accurateFirstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", accurateFirstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share icon enabled, share is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareIconEnabled) {
			final MenuItem mi_share = menu.findItem(R.id.share);
			if (mi_share != null) {
				mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi_share != null) {
					mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi_share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered only for expandable playlists, and a spinner
		// requested before the menu existed is started now.
		if (refreshActionPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the checked submenu items are taken from the stored modes, not
		// from the playlist.
		MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
		if (miShuffle != null) {
			SubMenu subMenu = miShuffle.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = null;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
		if (miRepeat != null) {
			SubMenu subMenu = miRepeat.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// The scroll position is stored before expanding, so the rebuilt list can reopen at
			// the same row.
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			retval = true;
		} else if (itemId == R.id.share) {
			String shareText = "";
			// If a track is playing, share the title
			if (audioService != null && audioService.hasTrack()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, name);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			retval = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			retval = true;
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items are handled only with a playlist; shuffle items leave retval false, so
			// the base class also receives them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		return retval || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Every entry uses its group id as the action and the row position as its item id, which
		// onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only on devices
		// with a phone type), 2 notification sound, 3 alarm sound and 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (contextRingtoneEnabled && canSetRingtone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position; -1 goes to the base class.
		final int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				switch (groupId) {
				case 1:
					if (contextRingtoneEnabled) {
						// Sound actions need write-settings access first, then the storage
						// permission handled in setRingtoneWithPermission.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (contextNotificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (contextAlarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (contextShareEnabled) {
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String shareText = buildShareText(trackItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Group 11 downloads the track and hands the cache a pending PLAY intent to start
				// it afterwards; it applies only to downloadable items that are not live streams.
				case 11:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
							// Two separate request codes keep the play and load PendingIntents
							// distinct, since PendingIntents that differ only in extras would
							// otherwise match each other.
							int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String audioTitle = trackItem.title;
							Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio515078_PlaylistManager.getActionPrefix());
							if (audioTitle != null && !audioTitle.isEmpty()) {
								playIntent.putExtra("com.calralix.ins.extra.TITLE", audioTitle);
							}
							Intent loadIntent = Audio515078_PlaylistManager.createLoadIntent(this, "Audio515078_playlist.json");
							playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent carries the same uri, autoplay flag
								// and pending intent.
								if (cacheService != null) {
									cacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Group 12 queues a download without autoplay, 13 cancels one, and 14 and 15 both
				// play the row.
				case 12:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(trackItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop reach the service only for the row that is current in the
						// service's playlist; any other row is ignored.
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Restarting the current row seeks to 0 and clears its stored progress; for any
				// other row only the stored progress is cleared. Either way the rows are redrawn.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updateAdapter = false;
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							updateAdapter = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(trackItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calralix.ins.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackItem.source.isLiveStream();
					// Track info only stores the row and shows progress dialog 3; onPrepareDialog
					// starts the actual lookup.
					pendingTrackItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Remembers the request, then checks the storage permission. If granted, group 1 sets a
	 * ringtone, 2 a notification sound and 3 an alarm sound at once, and the pending state is
	 * cleared. Otherwise the request code sent to the system is the group id, so
	 * onRequestPermissionsResult can tell the three apart.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionItemPosition = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request waits for OK in the dialog; any other
			// button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio515078.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionItemPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemPosition = -1;
					}
				};
				showPermissionRationale(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setMediaAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setMediaAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setMediaAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionItemPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Codes 1 to 3 belong to the ringtone actions, and other codes go to the base class. The
		// pending state is cleared in every case, granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(permissionItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionItemPosition = -1;
	}

	/**
	 * Shows the write-settings rationale; OK opens the system page for this package, and the
	 * result comes back through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, final int position) {
		this.permissionRequestCode = permissionRequestCode;
		permissionItemPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				Intent intent;
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// ACTION_MANAGE_WRITE_SETTINGS expects a package uri naming the app whose
					// access is shown.
					intent.setData(Uri.parse("package:com.calralix.ins"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					return;
				default:
					Audio515078.this.permissionRequestCode = -1;
					permissionItemPosition = -1;
					return;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				Audio515078.this.permissionRequestCode = -1;
				permissionItemPosition = -1;
			}
		};
		showPermissionRationale(message, onClickListener, onCancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, and access granted at install is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Clears the running lookup state at once, then posts the dialog work to the main-thread
	 * handler, so callers on other threads can use it. The progress dialog is removed and dialog 2
	 * is shown with fresh text and scroll offset 0.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamStats trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// The check compares references, so only the very object returned by
					// StreamStats.empty() counts as empty.
					if (trackInfo != null && trackInfo != StreamStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							// A song title is added after a blank line: title "Radio" and song
							// "Tune" give "Radio", an empty line and "Tune". The stats lines show
							// online or offline by a non-zero streamStatus, then listener counts
							// and bitrate.
							trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are reset to empty, so their sections are hidden in
					// the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentHtml(trackItem.uri);
				}
			});
		}
	}

	private boolean isDifferentHtml(final String html) {
		// Null gives false, so a null uri is treated like the remembered one.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Closing the info dialog by OK or cancel clears showingTrackInfo, so the text is no
			// longer saved as shown.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog, but only
			// while a task is running.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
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

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the text has been laid
							// out; this happens only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// The lookup starts here, so a dialog restored after rotation restarts it from the
			// saved pendingTrackItem.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.source.isLiveStream()) {
					// A live stream is looked up unless its uri equals lastBadHtml, in which case
					// empty stats are shown at once.
					if (isDifferentHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						IcyLookupTask icyTask = new IcyLookupTask(new IcyLookupResultListener(this, trackItem), new TrackInfoErrorHandler(this));
						trackInfoTask = icyTask;
						icyTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, StreamStats.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoListener callback = new TrackInfoLoadedListener(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fname = trackItem.uri;
							// The playlist may not be loaded yet when the dialog is restored.
							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens the uri as it is.
							String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fname : fname;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, trackItem));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no pending item, the progress dialog is removed through the handler rather
				// than shown empty.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, a request that still has both values goes on to the
		// storage permission step; if access is still missing, the request is dropped.
		if (WRITE_SETTINGS_REQUEST_CODE == requestCode) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemPosition != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionItemPosition);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canSetRingtone() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager this gives true; only PHONE_TYPE_NONE rules ringtones out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
	 * phone type for ringtones. If all pass, SetRingtoneService gets the item, folder and type;
	 * otherwise the first failure's message is shown once in a toast.
	 */
	private void setMediaAsSound(final int position, final int ringtoneType) {
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		boolean showToast = !hasExternalStorage;
		String toastText = null;
		if (hasExternalStorage) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}
				if (trackItem == null) {
					toastText = getString(R.string.error_could_not_get_selected_item);
					showToast = true;
				} else {
					if (trackItem.source.isLiveStream()) {
						toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						showToast = true;
					} else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
						showToast = true;
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", trackItem);
						setRingtoneIntent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
			} else {
				toastText = getString(R.string.error_no_playlist);
				showToast = true;
			}
		} else {
			toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			showToast = true;
		}
		if (showToast) {
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other type throws.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * More examples: title T with album A only gives "T (A)", and title T with year Y only gives
	 * "T (Y)". An item without a title shares its uri alone, when that is non-empty.
	 */
	private String buildShareText(AudioItem item) {
		String name = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String bandName = item.artist;
				String albumTitle = item.album;
				String year = item.year;
				boolean hasBandName = bandName != null && bandName.length() > 0;
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title T, band B, year Y gives "T (B, Y)". The uri is appended when the
				// item has a shareable url.
				if (hasBandName || hasAlbumTitle || hasYear) {
					String title = itemTitle + " (";
					if (hasBandName) {
						title += bandName;
						if (hasAlbumTitle) {
							title += ", " + albumTitle;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbumTitle) {
							title += albumTitle;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
					itemTitle = title;
				}
				name = itemTitle;
				if (item.hasUrl()) {
					String url = item.uri;
					if (name.length() > 0) {
						name += " ";
					}
					name += url;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					name = item.uri;
				}
			}
		}
		// Nothing to share gives an empty text, so callers fall back to the app name.
		if (name.length() > 0) {
			name = getString(R.string.listening_to, name);
		}
		return name;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records
	 * progressPending so onCreateOptionsMenu can expand it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
			return;
		}
		progressPending = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void updatePlaybackUi() {
		// Looked up again on every call because onStop clears the field. Without a seek bar in the
		// layout nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service plays this playlist, the seek bar is enabled and sized to the track
			// duration. The title is taken from the service only if none is set or the no-track
			// text is shown.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// The progress chain is restarted only while playing; a paused track shows its
					// position once.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// fromUser filters out the setProgress calls from the updater and
						// broadcasts, so only drags by the user reach seekTo; drags always move
						// the label.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Any other case resets the controls to the empty, no-track state and redraws the
			// rows.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asynchronous: the manager service answers with a LOADED, NOT_LOADED or ERROR broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromFile(final long maximumAgeMillis) {
		Intent loadIntent = new Intent("com.calralix.ins.Audio515078.PlaylistManager.action.LOAD", null, this, Audio515078_PlaylistManager.class);
		loadIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515078_playlist.json");
		loadIntent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.calralix.ins.Audio515078.PlaylistManager.action.SAVE", null, this, Audio515078_PlaylistManager.class);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515078_playlist.json");
		// The SAVE intent carries only the file name; the playlist is placed in the manager's
		// current slot before the service is started. expandPlaylist uses the same slot.
		Audio515078_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service is on this playlist; exactly one of the
		// two buttons is visible. Example: service playing another playlist gives the play button.
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SHUFFLE:
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// The second color filter replaces the first, so the repeat-all icon ends up
					// in the active tint.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so quick mode changes replace the text shown instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void startBlinking() {
		// Needs the time label to have been found by setCurrentTimeText; before that no blinking
		// starts.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The label is left shown, even if the last toggle hid it.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String timeText) {
		// Looked up on first use and cached until onStop clears the cached views.
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when there is no title view, so later handlers still see the
		// last title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False for an unbound cache service or an empty name; otherwise the name is resolved
		// through the service's file path and checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(target)) {
						return;
					}
					// The service's own index is kept when it still points at the service's
					// current item; otherwise that item is searched in the target by item, then by
					// uri. Example: the playing item moved from row 4 to row 2 gives current index
					// 2.
					int position = serviceList.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = target.indexOf(item);
							if (position == -1) {
								position = target.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					if (target.isValidIndex(position)) {
						target.setCurrentIndex(position);
					}
				}
				// The service state is copied to the target, and the target is handed to the
				// service, even when the lists already matched.
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		// Icons follow the stored modes, the same source the menus use.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isPlaybackActive() {
		return true;
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when nothing can be played, so the selection moves anyway.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and a service exists;
		// auto-play is switched off for this explicit start.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", index);
			startService(svcIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// Without a binding the play intent is also used to bind, and the controls are
			// refreshed in onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(svcIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
}
