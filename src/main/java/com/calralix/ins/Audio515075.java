/*
 * Runs an audio playlist screen: it obtains a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns button taps, row taps and menu choices into start intents for a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers local receivers for
 * player state, playlist-manager replies and ringtone results; onStop saves, unbinds and
 * unregisters, so broadcast-driven updates reach this screen only while it is started. Expandable
 * playlists are loaded or expanded by Audio515075_PlaylistManager in a service, and the result is
 * picked up from the manager's static slot when its broadcast arrives, then merged with what the
 * service plays. Per-track context menus set system sounds after storage and write-settings
 * permission, share, show track-info dialogs fed by background lookup tasks, and drive downloads
 * through the cache service. A CacheSyncTask reconciles cached download records with files on disk
 * once both services are connected.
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
 * Receives control-button taps through onClick, and row taps and context-menu creation from
 * PlaylistAdapter through the two listener interfaces; syncPlaylistView passes this instance to
 * the adapter for both listener roles.
 */
public class Audio515075 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists; it is saved
	 * across recreation, and refreshPlaybackUi and AudioServiceReceiver compare it with
	 * R.string.no_track to decide whether a status or error message is kept or replaced.
	 */
	private String statusText;

	/**
	 * Last swatch color from onToolbarSwatchReady that was not -1; a -1 swatch leaves this field
	 * and the controls' background untouched.
	 */
	private int toolbarSwatchColor;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
			return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio515075_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 marks "not read yet"; onCreate replaces it with AppInfo.getAccentColor, and both share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	private static boolean initialFlag = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioCacheApi cacheApi;

	private SeekBar seekBar;

	private TextView timeCurrentText;

	private TextView timeTotalText;

	private TextView trackTitleText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * value is sent as the runtime permission request code, which is how
	 * onRequestPermissionsResult knows which RingtoneManager type to apply.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Track index paired with pendingPermissionType; the two are reset to -1 together when the
	 * request flow ends by grant, denial, cancel or a completed set.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so repeated shuffle or repeat taps update the one toast
	 * instead of creating a new one per tap.
	 */
	private Toast toast = null;

	/**
	 * Tint for play, pause, previous, next and the time and title text; this starting value is
	 * used until applyColorTheme replaces it.
	 */
	private int primaryTint = 0xDFFFFFFF;

	/**
	 * Tint for inactive shuffle and repeat indicators; applyColorTheme first sets it equal to
	 * primaryTint, then to the theme's secondary color when the toolbar theme attribute resolves.
	 */
	private int secondaryTint = 0xDFFFFFFF;


	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate
	 * and saved across recreation, so a menu built after a restore matches.
	 */
	private boolean needRefreshAction;	

	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner on the new item. Cleared once the spinner starts or is hidden.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Refresh item from the last built menu, or null when no menu has been built or the item was
	 * removed because no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before the connection callback arrives, so onStart
	 * does not bind again while a connection is still in progress; onStop also uses it to unbind a
	 * bind that never connected.
	 */
	private boolean bindRequested = false;

	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;


	/**
	 * At most one sync runs at a time: startCacheSync creates a task only while this is null, and
	 * onStop cancels and clears it so the next pair of connections can start a fresh one.
	 */
	private CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * This and the next three flags decide which context-menu entries onCreateItemContextMenu adds
	 * and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Decides whether the toolbar share action becomes an always-visible icon or is removed from
	 * the menu.
	 */
	private boolean shareOptionEnabled = true;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from lookup callbacks run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Assigned in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it may
	 * still point at the last connected service.
	 */
	private AudioService audioService;

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True while the track-info dialog (id 2) is meant to be visible; its OK button and cancel
	 * clear it. onCreate uses it to pass a zero max age to the playlist load, and
	 * onSaveInstanceState saves the dialog's scroll only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared with an item's uri by isNewHtml; a live stream whose uri equals this value gets an
	 * empty StreamStats instead of a lookup task. Saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * The trackInfo strings below are filled by showTrackInfo and rendered by onPrepareDialog for
	 * dialog 2; a null or empty string hides its heading, divider and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied after layout in
	 * onPrepareDialog; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info lookup is pending while progress dialog 3 is up; onPrepareDialog reads it to
	 * start the lookup, and it is saved as a Parcelable so a recreated activity can restart that
	 * lookup.
	 */
	AudioItem gettingTrackInfoItem;

	private boolean cacheServiceBound;

	/**
	 * Whether the track resources describe a playlist the manager can expand; chooses between the
	 * manager path and building from resources, and gates the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;

	private AudioCacheService audioCacheService;

	/**
	 * Task started by onPrepareDialog(3); cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask currentTrackTask;

	/**
	 * Wires the controls, restores saved state, then picks how the playlist arrives: built at once
	 * from resources, loaded or expanded by the manager service, or awaited from a manager already
	 * at work. The theme is applied last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio515075_activity_title);

		boolean restoringTrackInfo;

		// inflate stub for music controls here to keep it rooted to activity
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With no stub, the control lookups below may return null, which each of their null checks
		// allows for.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout declares instead of assigning the stub's
			// inflated id.
			stub.setInflatedId(ViewStub.NO_ID);

			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE); // failed to inflate, hide
			}
		}


		// Play and pause are cached in fields because setPlayPauseVisibility swaps them on each
		// state change; the other buttons only need their listener.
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

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		// end inflate stub

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter content changes never change its own size, so it can
		// skip re-measuring itself when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ((accentColor == -1))
		{
			accentColor = AppInfo.getAccentColor(this);
		}



		// Reads back every key onSaveInstanceState writes; onRestoreInstanceState does not repeat
		// this.
		if (savedInstanceState != null)
		{

			// restore playback state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restoringTrackInfo ends up true when the dialog was showing or a lookup was pending,
			// and it then forces a zero max age for the saved-playlist load.
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// the status text
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText back and finds the title view on demand.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// now playing view states
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Restoring these keeps the refresh item and its spinner in the state they had before
			// recreation.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// check for intent values
		Intent intent = getIntent();
		// AutoPlayTrack defaults to -1, meaning none; a value of 0 or more is consumed once by
		// syncPlaylistView or onServiceConnected, whichever first sees both a playlist and the
		// service.
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// initialize playlist
		autoPlayPending = false;
		// When the manager is idle, this activity chooses between loading a saved expanded
		// playlist and building one from resources; when it is busy, the playlist arrives later
		// through PlaylistManagerReceiver.
		if (!Audio515075_PlaylistManager.isLoadingOrExpanding(this))
		{
			// manager is not handling playlist events, do it here
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515075_track_types, R.array.Audio515075_track_files);
			if (playlistExpandable)
			{
				// this playlist can be expanded - load the saved version first
				needRefreshAction = true;
				// Max age is 86400000 ms, 24 hours, on a normal start and 0 when the info dialog
				// is showing or being restored; the manager replies with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
				long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadSavedPlaylist(maxAgeMillisecs);
			}
			else
			{
				// get the playlist directly if it can't be expanded
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist sets the same id string, so playlists built on either path carry
				// one id.
				builder.id = "Audio515075/playlist_954202_834511_515075";
				builder = builder.fromResources(
						this, R.array.Audio515075_track_files, R.array.Audio515075_track_titles, R.array.Audio515075_track_descriptions, R.array.Audio515075_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// syncPlaylistView installs the adapter and, if the service is already connected,
				// may auto-play the track the intent asked for.
				playlist = builder.build();
				syncPlaylistView();
			}
		}
		else
		{
			// manager already loading or expanding playlist
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation both flags come from the bundle. The
				// playlist field stays null on this path until a manager broadcast supplies it.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515075_track_types, R.array.Audio515075_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expand shows the spinner; if the menu is not built yet, showRefreshItem
			// defers it through startProgressWhenReady.
			if (Audio515075_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// start the ads
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Hardware volume keys adjust the music stream while this screen is in front.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// display rotation
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				displayRotation = display.getRotation();
			}
		}

		// Color.WHITE is the value applyColorTheme reads as "use the toolbar theme's primary
		// color"; onToolbarSwatchReady may call it again with a real color.
		applyColorTheme(Color.WHITE);
	}

	/**
	 * Resolves primaryTint and secondaryTint, then colors play, pause, previous, next and the text
	 * with primaryTint and the shuffle and repeat indicators with secondaryTint.
	 * updateShuffleIndicator and updateRepeatIndicator later re-tint those two with primaryTint
	 * while their mode is active.
	 */
	private void applyColorTheme(int primaryColor)
	{
		// Example: onCreate passes Color.WHITE, so primaryTint comes from the theme behind
		// R.attr.toolbar_theme; if that attribute resolves to 0, primaryTint keeps its previous
		// value. Any other color is used as given.
		if (primaryColor == Color.WHITE)
		{
			final int attr = R.attr.toolbar_theme;
			final int resId = ThemeUtils.getAttributeResourceId(this, attr);
			if (resId != 0)
			{
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			primaryTint = primaryColor;
		}

		// secondaryTint starts equal to primaryTint and changes only when the toolbar theme
		// resolves, in which case getSecondaryColor also receives primaryTint.
		secondaryTint = primaryTint;
		{
			final int attr = R.attr.toolbar_theme;
			final int resId = ThemeUtils.getAttributeResourceId(this, attr);
			if (resId != 0)
			{
				secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryTint);
			}
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}
	}


	/**
	 * A swatch of -1 leaves the controls' background alone, but the tints are reapplied from
	 * primaryColor either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
	{
		// as a background for the music controls
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyColorTheme(primaryColor);
	}

	/**
	 * Connects to both services and registers the three local receivers; onStop undoes each step.
	 * The closing refreshPlaybackUi uses the service reference already held, which may be the one
	 * from before the last onStop, until onServiceConnected refreshes again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// get type of stream (as player type enum value)
		streamType = PodcastPreferences.getPlayerType(this);

		// start / bind music service
		if (!serviceBound && !bindRequested)
		{
			// Both services are bound under this one flag, and onStop unbinds both under the same
			// condition, keeping the pair in step.
			bindRequested = true;
			Intent startServiceIntent = new Intent("com.calralix.ins.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates each service if it is not running; a bound-only service
			// lives while bound, unless startService calls such as those in playTrack and onClick
			// also start it.
			bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register to receive broadcasts
		if (audioServiceReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent within this app's process; the
			// null check keeps one registration per start, and onStop nulls the fields again.
			IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
			filter.addAction("com.calralix.ins.broadcast.ERROR");
			// A filter holding CATEGORY_DEFAULT still matches intents that carry no category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calralix.ins.Audio515075.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls right away from the current service reference rather than waiting for
		// the connection callback.
		refreshPlaybackUi();
	}

	/**
	 * Only for expandable playlists: an EXPANDED manager status leads to expandPlaylist, SAVED to
	 * a load with an 86400000 ms (24-hour) max age; any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// check for expanded playlist each time activity is restarted
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio515075_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// expand and load latest playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillisecs = 86400000L;
				loadSavedPlaylist(maxAgeMillisecs);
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

	/**
	 * Stores the list scroll position and playback index on each pause, so syncPlaylistView can
	 * scroll back later; retainingInstance is cleared here.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Persists an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers
	 * and drops cached views, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();


		// Skipped while the manager reports saving or expanding, so this save does not run
		// alongside one already under way.
		if ((playlistExpandable) && (!Audio515075_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistFile();
		}

		// cancel(true) may interrupt the worker, and a cancelled AsyncTask does not call
		// onPostExecute, so no list redraw follows; clearing the field lets startCacheSync create
		// a new task later.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds before the receivers are removed; audioService itself stays set until onDestroy.
		// A bind still pending is unbound too, and the cache service goes with the audio service
		// it was bound with, so the next onStart binds both again.
		boolean bindMade = (serviceBound) || (bindRequested);
		if (bindMade)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (bindMade)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// unregister from receiving broadcasts
		if (audioServiceReceiver != null)
		{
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

		// don't keep references to UI components we're no longer going to use
		trackTitleText = null;
		// setTrackTitle looks the title view up again on demand and refreshPlaybackUi re-fetches
		// the seek bar; progressUpdater stops rescheduling while seekBar is null.
		seekBar = null;

		// Collapses the spinner and clears startProgressWhenReady, so a menu rebuilt later does
		// not restart it.
		hideRefreshItem();
	}

	/**
	 * Cancels a pending info lookup and drops the service reference. When state is saved, that
	 * happens before this call, so a pending item cleared here is still in the saved bundle.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTrackTask != null)
		{
			currentTrackTask.cancel(true);
			currentTrackTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks a configuration-change restart; the returned object is whatever the superclass
	 * returns.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; track-info strings are written even when null, and come
	 * back as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save playback state
		if (gettingTrackInfoItem != null)
		{
			// Written only while a lookup is pending; its presence on restore makes onCreate treat
			// the restart as restoring track info.
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is saved only while the info dialog is showing and its view exists; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			// save current scroll position
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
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

		// save ui state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Calling super still lets the framework restore view state and managed dialogs.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// already restored in onCreate
		super.onRestoreInstanceState(state);
	}

	/**
	 * Builds a playlist with the same id and stored modes, puts it in the manager's static slot,
	 * then starts the EXPAND action with the track resource ids and a file name as extras. The
	 * result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING status, both handled
	 * by PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent;

		intent = new Intent("com.calralix.ins.Audio515075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515075_PlaylistManager.class);

		// create a playlist object and hand it to the playlist manager for expanding
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio515075/playlist_954202_834511_515075";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		// PlaylistManagerReceiver later reads the result back from this same slot through
		// getCurrentPlaylist.
		Audio515075_PlaylistManager.setCurrentPlaylist(playlist);

		// No fromResources call is made on this builder; the four array resource ids travel in the
		// intent instead.
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515075_track_files);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515075_track_titles);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515075_track_descriptions);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515075_track_types);
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515075_playlist.json");

		// flag that the playlist manager should save the playlist to file when done
		intent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// expand
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
		// onStop hides it.
		showRefreshItem();

	}

	/**
	 * The list and its layout manager are set once in onCreate; syncPlaylistView returns early
	 * while recyclerView is null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// the playlist
	private Playlist playlist;

	/**
	 * Binds the current playlist to the list, restores the scroll position saved by
	 * savePlaybackState, and performs any pending auto-play. Called after the playlist is built in
	 * onCreate and after the manager delivers a loaded or expanded playlist.
	 */
	void syncPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the playlist in the same adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515075));
		}
		else
		{
			// update existing adapter with new playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// scroll recycler view position from preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row stored on pause; 0 when nothing was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play waits until both the playlist and the service exist; if either is missing, the
		// flags stay set for onServiceConnected.
		if ((playlist != null) && (audioService != null))
		{
			// auto-play the requested track if it's not already what's playing
			if (autoPlayTrack >= 0)
			{
				// Plays only when the service is stopped, or paused on another playlist. Example:
				// opened with AutoPlayTrack 2 while the service is paused on this same playlist,
				// nothing starts and autoPlayTrack still becomes -1, so the request is not
				// retried.
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
				{
					playTrack(0);
				}
			}
			// Once playlist and service are present the flag is cleared whether or not a track
			// started, so the first-track request is acted on at most once.
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (pos < 0)
		{
			return;
		}

		// play the selected track immediately
		playTrack(pos);

		// log event
		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Moves the playlist's current index first; then, if the adapter has an item at that position
	 * and the service is known, gives the playlist to the service and sends its play action with
	 * the track index. With no item or no service, only the index changes.
	 */
	private void playTrack(int trackNo)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNo);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNo) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			// playTrack and the context-menu playback actions each reset startIndex to 0 and turn
			// service auto-play off before sending their intent.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", trackNo);
			startService(intent);

			// With trackTitleText null, refreshPlaybackUi takes the service's now-playing text as
			// the title on its next pass.
			trackTitleText = null; // force title update
			// When not bound, the same play intent is used to bind and onServiceConnected
			// refreshes the UI; when bound, the UI is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A fixed file name rather than getPreferences, so the stored shuffle and repeat modes do not
	 * depend on the activity class; the list position, by contrast, lives in getPreferences.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.calralix.ins.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist, the indicator and the stored
	 * preference, then toasts repeatText. Menu selections pass null and show nothing; the repeat
	 * button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText)
	{

		// set repeat mode on service and playlist if they exist
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor selectedPreferences = preferences.edit();
			if (selectedPreferences != null)
			{
				selectedPreferences.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new name as soon as this
				// returns.
				selectedPreferences.commit();
			}
		}

		if ((repeatText != null) && (repeatText.length() > 0))
		{
			showToast(repeatText);
		}
	}

	/**
	 * Sets the mode on the local playlist and separately on the service's playlist, which may be a
	 * different object; choosing SHUFFLE reshuffles the local one each time. The choice is stored
	 * under PLAYLIST_MODE and toasted when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when isSameOrder with the local playlist
				// is false; with no local playlist it is always shuffled.
				boolean playlistsSame = (playlist != null) ? servicePlaylist.isSameOrder(playlist) : false;
				if (!playlistsSame)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor selectedPreferences = preferences.edit();
			if (selectedPreferences != null)
			{
				selectedPreferences.putString("PLAYLIST_MODE", shuffleMode.name());
				selectedPreferences.commit();
			}
		}

		if ((shuffleText != null) && (shuffleText.length() > 0))
		{
			showToast(shuffleText);
		}
	}

	/**
	 * Reads the stored REPEAT_MODE name, defaulting to OFF when absent. Enum.valueOf never returns
	 * null, so the fallbacks below run only when getAudioPreferences returns null; a stored name
	 * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String storedString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(storedString);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String storedString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(storedString);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Runs on pause and before a manual refresh. Writes the first fully visible row, or 0 when
	 * none is fully visible, plus the player state name and current index when a playlist exists;
	 * nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		// get the current position of the recycler view (what is first visible?)
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The share item becomes an always-visible icon or is removed, and the refresh item is kept
	 * only when needRefreshAction is set; keeping refreshMenuItem lets showRefreshItem and
	 * hideRefreshItem reach it later.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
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
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now that the item is available.
			if (startProgressWhenReady)
			{
				// now the menu item is created we can animate it
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
	 * modes, including changes made with the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Only SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}



		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled commands set result to consume the event. The shuffle entries leave it false, so
	 * after the mode is applied the item still goes to super; repeat entries consume only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// The scroll position is saved first, so syncPlaylistView can restore it once the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Text comes from the first source that yields any: the service's now-playing text
			// plus the current item's uri, then the local current item through buildShareText,
			// then listening_to with the app name. Example: now-playing "Song A" with a remote
			// item gives the listening_to text for "Song A", a space, then the uri appended
			// outside the formatted string.
			case R.id.share: {
				String shareString = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					// get the song name
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a song name.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
					{
						shareString = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasUrl()))
					{
						if (shareString.length() > 0)
						{
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareString = buildShareText(playlist.getCurrentItem());
				}
				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}

		if (result)
		{
			// return true to consume if we processed the command
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Gate for most playback UI: true only when the service reference and a local playlist exist
	 * and isSameAs matches the service's playlist. When false, receivers return early and the
	 * controls show an idle state.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * The group id encodes the action and the item id carries the track number, so
	 * onContextItemSelected recovers both: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Nothing is added for an index the playlist rejects.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackNo)
	{
		if ((playlist != null) && (playlist.isValidIndex(trackNo)))
		{
			AudioItem item = playlist.getItem(trackNo);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackNo, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only where hasTelephony reports a voice-capable phone
			// type.
			if ((ringtoneMenuEnabled) && (hasTelephony()))
			{
				contextMenu.add(1, trackNo, 0, R.string.audio_context_menu_ringtone);
			}
			if ((notificationMenuEnabled))
			{
				contextMenu.add(2, trackNo, 0, R.string.audio_context_menu_notification_sound);
			}
			if ((alarmMenuEnabled))
			{
				contextMenu.add(3, trackNo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ((shareMenuEnabled))
			{
				contextMenu.add(4, trackNo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// called when menu item selected
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track index; -1 goes straight to super. Each known group is handled
		// and consumed, and unknown groups are passed to super.
		int id = menuItem.getItemId();
		if ((id != -1))
		{
			Intent intent = null;

			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				default: {
					return super.onContextItemSelected(menuItem);
				}

				case 1: {  // selected ringtone
					if (ringtoneMenuEnabled)
					{
						// From API 23, setting a system sound needs the write-settings permission;
						// without it the user is sent to the settings screen first and the choice
						// resumes in onActivityResult. Earlier versions go straight to the storage
						// permission check.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (Settings.System.canWrite(this)) {
								setAsSoundWithPermission(1, id);
							} else {
								requestWriteSettingsPermission(1, id);
							}
						} else {
							setAsSoundWithPermission(1, id);
						}
					}
					break;
				}

				case 2: {  // selected notification
					if (notificationMenuEnabled)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (Settings.System.canWrite(this)) {
								setAsSoundWithPermission(2, id);
							} else {
								requestWriteSettingsPermission(2, id);
							}
						} else {
							setAsSoundWithPermission(2, id);
						}
					}
					break;
				}

				case 3: {  // selected alarm
					if (alarmMenuEnabled)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							if (Settings.System.canWrite(this))
							{
								setAsSoundWithPermission(3, id);
							}
							else
							{
								requestWriteSettingsPermission(3, id);
							}
						}
						else
						{
							setAsSoundWithPermission(3, id);
						}
					}
					break;
				}

				case 4: {  // selected share
					if ((shareMenuEnabled))
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(id);
							if (item != null)
							{
								String shareText = buildShareText(item);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");

								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				// Records the item and shows progress dialog 3; onPrepareDialog(3) then starts the
				// lookup task for it.
				case 6: {
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							selectedItem.source.isLiveStream();
							gettingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}

				// Builds a PLAY intent for AudioService carrying the playlist id rather than the
				// playlist, the manager prefix, the title, and a PendingIntent that runs the
				// manager's LOAD of the saved file; the play intent is itself wrapped in a
				// PendingIntent for the download. Items that are not downloadable, or are live
				// streams, are skipped.
				case 11: { // download and play
					if ((playlist != null))
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
							{
								// Each PendingIntent gets its own code from RequestCodes.next();
								// PendingIntents with different request codes stay distinct rather
								// than matching one another.
								int intentRequestCode = RequestCodes.next();

								Playlist selectedPlaylist = this.playlist;
								final String audioTitle = selectedItem.title;

								final Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
								if (selectedPlaylist != null)
								{
									// use playlist id instead of attempting to bundle the entire object
									playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", selectedPlaylist.id);
								}
								playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio515075_PlaylistManager.getActionPrefix());
								if ((audioTitle != null) && (!audioTitle.isEmpty()))
								{
									playIntent.putExtra("com.calralix.ins.extra.TITLE", audioTitle);
								}

								final Intent loadIntent = Audio515075_PlaylistManager.createLoadIntent(this, "Audio515075_playlist.json");
								final PendingIntent onCompleteIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", onCompleteIntent);

								final PendingIntent playPendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
								if (playPendingIntent != null)
								{

										// With the cache service bound, the download is requested
										// directly; otherwise a DOWNLOAD intent with the same uri
										// and autoplay PendingIntent starts it.
										if (audioCacheService != null)
										{
											audioCacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
										}
										else
										{
											Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", selectedItem.uri);
											downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(downloadIntent);
										}

									// log event
									getEventName();
									getActivityTitleForAnalytics();

								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}

				// Queues the file without autoplay, either through the bound cache service or by a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12: { // queued
					if ((playlist != null))
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
							{
								// add the track to the download queue
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(selectedItem.uri);
								}
								else
								{
									Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				}

				// Cancelling needs the bound cache service; this group has no intent fallback.
				case 13: { // cancel
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}

				// Groups 14 and 15 both start the track at once through playTrack.
				case 14: { // play now
					playTrack(id);

					// log event
					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case 15: {  // play next
					playTrack(id);

					// log event
					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				// Pauses only when this playlist is the service's and the chosen track is its
				// current one; any other row is ignored.
				case 16: { // pause
					if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case 17: { // stop
					if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				// Rewinds: the service's current track seeks to 0 and its cached progress is
				// zeroed; for other tracks only the cached progress is zeroed, which needs the
				// cache service. The list redraws so rows show the new progress.
				case 18: { // reset
					boolean needListUpdate = false;

					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if ((isCurrentPlaylist) && (playlist.isCurrentIndex(id)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							needListUpdate = true;
						}
						else if (audioCacheService != null)
						{
							// else just set progress to 0
							audioCacheService.setProgress(playlist.getUri(id), 0);
							needListUpdate = true;
						}

						// update list if needed
						if (needListUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached file for the row's uri through the bound cache service, or by
				// a DELETE intent when not bound.
				case 19: { // delete
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(selectedItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calralix.ins.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The pending pair is stored first so it survives a permission round trip. With storage
	 * permission granted the sound is set at once and the pair cleared; otherwise the request goes
	 * out with ringtoneType as request code, preceded by an explanation dialog when Android asks
	 * for a rationale.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int trackNo)
	{
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackNo;

		// check for permission to write out to storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingPermissionType at click time, which still holds
								// this call's type.
								ActivityCompat.requestPermissions(Audio515075.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							// Declining the explanation abandons the request and clears the
							// pending pair.
							case DialogInterface.BUTTON_NEGATIVE: // cancel
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
							}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					};
				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			// Maps menu codes 1, 2 and 3 to RingtoneManager constants; any other code sets nothing
			// but still clears the pending values.
			switch (ringtoneType)
			{
				case 1:
					setTrackAsSound(trackNo, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackNo, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackNo, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener that switches on which button was pressed; dismissing the
	 * dialog another way reaches cancelListener instead.
	 */
	private void showPermissionDialog(String permissionString, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// modal alert dialog so user agrees
		android.support.v7.app.AlertDialog.Builder dialogBuilder;
		dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionString).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from setAsSoundWithPermission; a granted result
	 * sets that sound for pendingTrackIndex. The pending pair is cleared afterwards for every
	 * request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches to resume. The pending pair stays set during that trip and is
	 * cleared on negative or cancel.
	 */
	private void requestWriteSettingsPermission(int settingsType, int trackNo)
	{
		pendingPermissionType = settingsType;
		pendingTrackIndex = trackNo;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// go to the system settings screen for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calralix.ins"));
						startActivityForResult(intent, 50); //requestcode
						break;

					case DialogInterface.BUTTON_NEGATIVE: // cancel
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
					}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			};
			showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);

	}

	/**
	 * Before API 23 there is no separate write-settings check, so access is reported as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Takes a lookup result or StreamStats.empty(); clears the pending task and item at once, then
	 * posts the dialog work to the main-thread handler, where progress dialog 3 is removed, the
	 * trackInfo strings filled and dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats info)
	{
		currentTrackTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
					@Override
					public void run() {
					String separator = System.getProperty("line.separator");

					removeDialog(3);

					// StreamStats.empty() is compared by reference, so only that shared instance
					// counts as "no metadata".
					if ((info != null) && (info != StreamStats.empty()))
					{
						// Example: item title "Radio X" with song title "Now" gives "Radio X", two
						// line separators, then "Now"; an empty song title leaves just "Radio X".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Stream section: online when streamStatus is non-zero, offline when zero,
						// then current and unique listeners, peak, max and bitrate, each joined by
						// the platform line separator.
						trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + getString(R.string.metadata_max_listeners, info.maxListeners) + separator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						// no metadata, just show title and description
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for items shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
					}
					});
		}
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; with lastBadHtml null any non-null
	 * value counts as new, and null never does.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * setTimeCurrent and setTimeTotal look their view up once and reuse it; when the view is
	 * missing, the text is dropped.
	 */
	private void setTimeCurrent(String text)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null)
		{
			timeCurrentText.setText(text);
		}

	}

	private void setTimeTotal(String text)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalText != null)
		{
			timeTotalText.setText(text);
		}

	}

	/**
	 * statusText is recorded before any view work, so the status survives even when the title view
	 * is missing or was dropped in onStop.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleText != null)
		{
			trackTitleText.setText(text);
		}
	}

	/**
	 * Managed dialogs: the framework caches what this returns per id and calls onPrepareDialog
	 * before each show, until removeDialog discards it. Id 2 is the track-info dialog, id 3 the
	 * indeterminate progress shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2: {
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder;
				// OK and cancel both clear showingTrackInfo, so saved state stops recording the
				// dialog as showing.
				dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
								}
						});
				dialog = dialogBuilder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				String messageText = getString(R.string.getting_track_info);
				progressDialog.setMessage(messageText);
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog so the next showDialog(3)
				// builds a new one; with no task running, cancel only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						if (currentTrackTask != null)
						{
							currentTrackTask.cancel(true);
							currentTrackTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
						}
					});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo strings, each optional section shown only when its
	 * string is non-empty. Preparing dialog 3 is what starts the lookup for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// A null or empty title falls back to the "no title" string; the title view
					// itself is never hidden.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// scroll to saved position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posted to the ScrollView so it runs after layout, when the content
						// height can accept the saved offset; only the description branch restores
						// scroll.
						if (scrollView != null)
						{
							final Runnable runnable = new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(runnable);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// progress dialog should only appear while getting track info for item
			final AudioItem item = gettingTrackInfoItem;
			// With no pending item, the dialog is removed on a later main-thread pass rather than
			// inside this prepare call.
			if (item != null)
			{
				// Live streams go to IcyLookupTask; other items to AssetInfoTask or
				// StreamInfoTask.
				int type = item.source.isLiveStream() ? 6 : 3;
				if (type == 6)
				{
					// The same uri is looked up again only while it differs from lastBadHtml;
					// otherwise an empty StreamStats is shown without network work.
					if (isNewHtml(item.uri))
					{
						// process metadata in background
						gettingTrackInfoItem = item;
						// currentTrackTask holds the task so a dialog cancel or onDestroy can stop
						// it.
						IcyLookupTask icyTask = new IcyLookupTask(new Audio515075_ResultListener(this, item), new Audio515075_ErrorRunnable(this));
						currentTrackTask = icyTask;
						icyTask.execute(new String[]{item.uri});
					}
					else
					{
						// skip the processing if the markup hasn't changed
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					TrackInfoListener trackTaskListener = new Audio515075_TrackInfoListener(this, item);

					// Assets are read through an AssetFileDescriptor; other uris go to
					// StreamInfoTask as strings.
					if (item.isAsset())
					{
						// lookup metadata for asset
						AssetInfoTask infoTask = new AssetInfoTask(trackTaskListener);
						currentTrackTask = infoTask;

						try
						{
							String filePath = item.uri;

							// A non-empty playlist folder is prefixed: folder "music" with uri
							// "a.mp3" opens "music/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder)))
							{
								// file uri includes folder
								filePath = folder + "/" + filePath;
							}

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, for example when stored compressed; the catch clears the
							// pending state and posts Audio515075_ShowInfoRunnable for the item.
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							infoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTrackTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio515075_ShowInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// lookup metadata for stream
						StreamInfoTask task = new StreamInfoTask(trackTaskListener);
						currentTrackTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// run on ui thread later
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}



	/**
	 * Code 50 comes from requestWriteSettingsPermission. With write access now granted and a
	 * request pending, the flow continues into the storage permission check; without write access
	 * the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * True unless the phone type is PHONE_TYPE_NONE; with no TelephonyManager available it also
	 * answers true.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isVoice = true;
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			isVoice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isVoice;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a voice-capable device; the first failure shows its toast. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType)
	{
		// external storage must be mounted
		boolean canWriteToExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (canWriteToExternal)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// a live stream can't be used as a sound
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String typeLabel = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Returns "" when the item is null or has neither title nor uri, otherwise listening_to around
	 * the song text. Example: title "Song", album "Live", no artist or year, local item gives
	 * "Song (Live)"; adding artist "Band" gives "Song (Band, Live)".
	 */
	private String buildShareText(AudioItem item)
	{
		String shareString = "";
		if (item != null)
		{
			// concatenate title, artist, album, year
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				String songText = title;
				// Parentheses appear only when at least one of artist, album and year is present;
				// the parts are joined with ", " in that order.
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					songText += " (";
					if (hasArtist)
					{
						songText += artist;
						if (hasAlbum)
						{
							songText += ", " + album;
						}
						if (hasYear)
						{
							songText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						songText += album;
						if (hasYear)
						{
							songText += ", " + year;
						}
					}
					else if (hasYear)
					{
						songText += year;
					}
					songText += ")";
				}

				// append the url for remote items
				boolean isRemoteItem = item.hasUrl();
				// Remote items get their uri after a space; local items are shared by name only.
				if (isRemoteItem)
				{
					if (songText.length() > 0)
					{
						songText += " ";
					}
					songText += item.uri;
				}

				shareString = songText;
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					shareString = item.uri;
				}
			}
		}
		return (shareString.length() > 0) ? getString(R.string.listening_to, shareString) : "";
	}

	/**
	 * Play, pause and stop go to the service as start intents. Previous and next go to the service
	 * only when this playlist is the service's; otherwise they just move the local index and
	 * redraw rows without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{


			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Sends the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
					startService(intent);

					// log event
					getEventName();
					getActivityTitleForAnalytics();

				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// force previous track
				if (isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// force next track
				if (isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view, or, when the menu does not exist yet, leaves a flag
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		// start progress rotation
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// action item not created yet because menu has not yet been shown
			// set progress visibility when menu is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a menu built later does not show a stale
	 * spinner.
	 */
	private void hideRefreshItem()
	{
		// stop progress rotation
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// service connection
	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		// Takes the service from the binder, refreshes the controls, starts blinking if paused on
		// this playlist, reconciles playlists, performs any pending auto-play, syncs the
		// indicators and tries to start the cache sync.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// update now playing ui to show what the service is playing (or not)
			refreshPlaybackUi();

			// blink the position while paused
			if ((audioService != null) && (isCurrentPlaylistActive()))
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			// set playlist or load playlist and start playing
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds this playlist, the activity adopts the
					// service's object, so later index and mode changes act on one instance both
					// sides use.
					if (playlist.isSameAs(servicePlaylist))
					{
						// use the service's copy of the playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// initialize new service with a playlist
					audioService.setPlaylist(playlist);
					// A service with no playlist, or an empty one, is given the activity's
					// playlist.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// auto-play track if requested by the intent, with the same guard as
				// syncPlaylistView, so it never interrupts playback the user chose
				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Same guard as syncPlaylistView for the intent's track; the first-track
					// request in the next branch plays track 0 without that guard.
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// show the modes on buttons
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// Called from both connection callbacks; only the later one finds both services and
			// creates the task.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Once both services are bound, the rows' download state is checked against the cache. */
	private void startCacheSync()
	{
		// Needs both services and no task already in flight.
		if ((audioService != null) && (audioCacheService != null) && (cacheSyncTask == null))
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	// cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// selectFile runs before mergeFromCache, and only then does the sync start.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFromCache("Audio515075_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};


	/**
	 * The manager replies with PLAYLIST_LOADED, handled by adopting its playlist, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadSavedPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.calralix.ins.Audio515075.PlaylistManager.action.LOAD", null, this, Audio515075_PlaylistManager.class);
		loadIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515075_playlist.json");
		loadIntent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Puts the current playlist in the manager's static slot before sending SAVE with the file
	 * name.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.calralix.ins.Audio515075.PlaylistManager.action.SAVE", null, this, Audio515075_PlaylistManager.class);
		saveIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515075_playlist.json");
		Audio515075_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is shown: pause only while playing and this playlist is the
	 * service's, play otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying)
	{
		// show pause only while this playlist is playing
		boolean showPause = ((isPlaying) && (isCurrentPlaylistActive()));
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When this playlist is the service's, the seek bar is enabled, sized to the duration and
	 * positioned, and the one-second updater is scheduled while playing; otherwise every control
	 * is reset to idle and the list redrawn. Nothing happens when the seek bar is absent.
	 */
	void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// initialize current progress
			if ((audioService != null) && (isCurrentPlaylistActive()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it has no view yet, no status, or shows the
					// no-track placeholder, so a status message already shown is kept.
					if ((trackTitleText == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service shows as progress 0 and "0:00". Example: position 65000
					// sets progress 65000 on a bar whose max is the duration, with text from
					// TimeFormatter.format(65000).
					int trackPosition = audioService.getCurrentPosition();
					if (trackPosition != -1)
					{
						seekBar.setProgress(trackPosition);
						setTimeCurrent(TimeFormatter.format(trackPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						setTimeTotal(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTimeTotal("0:00");
					}

					// The first update is delayed 1000 ms; progressUpdater then reschedules itself
					// while playing.
					if (audioService.isPlaying())
					{
						// start updater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist's track; setProgress
						// calls from the updater arrive with fromUser false and are ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistActive())
								{
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				setPlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisibility(false);

				setTimeCurrent("0:00");
				setTimeTotal("0:00");

				// set no track title
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Stops the blink and leaves the time visible; does nothing until the time view has been
	 * looked up.
	 */
	void resetBlink()
	{
		if (blinkTimer != null)
		{
			if (timeCurrentText != null)
			{
				blinkTimer.stop();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only with the cache service bound, a non-empty name, and an existing file at the path
	 * the service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName))).exists();
	}

	// align the given playlist with what the service is playing and hand it to the service
	private void mergeWithServicePlaylist(Playlist mergeFrom)
	{
		if ((audioService != null) && (mergeFrom != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Alignment runs only when the service playlist does not match the activity's
				// playlist; if it is also not the same playlist as mergeFrom, the method returns
				// without handing anything to the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(mergeFrom))
					{
						return;
					}

					// look for the service's current item in the new playlist, by item or by url
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the service's
					// current item; otherwise that item is searched in mergeFrom, first as an
					// object, then by uri. Example: index -1 with the current uri at position 6 in
					// mergeFrom sets mergeFrom's index to 6; an index mergeFrom rejects is not
					// applied.
					if ((serviceTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceTrackIndex = mergeFrom.indexOf(currentItem);
							if (serviceTrackIndex == -1)
							{
								serviceTrackIndex = mergeFrom.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					if (mergeFrom.isValidIndex(serviceTrackIndex))
					{
						mergeFrom.setCurrentIndex(serviceTrackIndex);
					}
				}

				// The service's playback state is copied whenever alignment did not return early.
				mergeFrom.playerState = audioService.getState();
			}

			// set the merged playlist on the service
			audioService.setPlaylist(mergeFrom);
			audioService.startIndex = 0;
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Each tick flips the current-time text between visible and invisible; the timer is started
	 * when paused on this playlist and stopped by resetBlink, which leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentText != null)
			{
				if (blinkVisible)
				{
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates seek bar and time every 1000 ms while the service plays; the chain ends when
	 * playback stops, the service reference is null, or seekBar is null, as after onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// check position (if moving to next track might be -1)
					int trackPosition = audioService.getCurrentPosition();
					if (trackPosition != -1)
					{
						seekBar.setProgress(trackPosition);
						setTimeCurrent(TimeFormatter.format(trackPosition));
					}
					else
					{
						seekBar.setProgress(trackPosition);
						setTimeCurrent("0:00");
					}

					// schedule next update
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * SHUFFLE only re-tints the current drawable with primaryTint; SEQUENTIAL and any other value
	 * restore the shuffle icon in secondaryTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:

					button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS end up tinted primaryTint, OFF and
	 * anything else secondaryTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * When true, track 0 is played once both the playlist and the service are available; onCreate
	 * sets it false.
	 */
	private boolean autoPlayPending;

	/**
	 * Track requested by the launching intent, -1 for none.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;

	/**
	 * Rotation read in onCreate; stays -1 when no display was available.
	 */
	private int displayRotation = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * While the service plays some other playlist, these broadcasts change nothing here. State
	 * changes update the controls and redraw rows; position, now-playing text and error broadcasts
	 * update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{


		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// don't do anything if this list isn't showing the current playlist
			if (!isCurrentPlaylistActive())
			{
				return;
			}

			if ("com.calralix.ins.broadcast.STATE_CHANGED".equals(action))
			{
				// get/set player state
				String stateString = intent.getStringExtra("com.calralix.ins.extra.STATE");
				intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws for null
				// or any other text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Stopped zeroes the position, shows play, stops the blink, and blanks a title
					// that is neither null nor the no-track placeholder.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						setPlayPauseVisibility(false);

						resetBlink();

						// clear the track title
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					// Preparing shows pause right away and zeroes the position while the track
					// loads.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisibility(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// Playing does a full refresh, which also schedules the progress updater.
					case Playing:
						refreshPlaybackUi();
						setPlayPauseVisibility(true);
						resetBlink();
						break;
					// Paused shows play and starts blinking the current time.
					case Paused:
						setPlayPauseVisibility(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

				}

				// Rows redraw after each state change so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; while the service is stopped, a
				// non-placeholder status such as an error message is kept instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// keep the status shown (such as an error message) if stopped
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = statusText;
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.calralix.ins.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.calralix.ins.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}

		}
	}



	/**
	 * Loaded and expanded playlists are taken from the manager's static slot, given the stored
	 * modes, merged with the service's playlist and shown; a missing saved playlist triggers an
	 * expand; ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous local one: true when the service has none or holds that same
				// playlist.
				boolean needsStart = ((audioService != null) && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))));

				// get the repeat / shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist cachedPlaylist = Audio515075_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null)
				{
					playlist = cachedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging can move the new playlist's current index onto the track the service
					// is playing before the list is drawn.
					mergeWithServicePlaylist(playlist);

					// sync activity with merged playlist
					syncPlaylistView();

					// show the modes on buttons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is written back to the file at once.
					savePlaylistFile();

					if (needsStart)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// update player controls
					refreshPlaybackUi();

					// blink the position while paused
					if ((audioService != null) && (isCurrentPlaylistActive())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no saved playlist exists, expand
				expandPlaylist();
			}
			else if ("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case without the save; the spinner is hidden even when
				// the manager returned no playlist.
				boolean needsStart = ((audioService != null) && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio515075_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					// update UI
					syncPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needsStart)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.calralix.ins.Audio515075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.calralix.ins.Audio515075.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						// Only an expand failure has a visible effect, stopping the spinner; load
						// and save failures change nothing here.
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with files on disk and with the service's
	 * playback, off the main thread, reading the activity's fields through activity. Any change is
	 * reported as true, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio515075 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean foundAddedOrDeletedTracks = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// With caching disabled fileExists stays false, so a tracked item marked
				// downloaded is reset. Example: downloaded true with cache off gives
				// setDownloaded(key, false) and a true result.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, AudioItem.empty() is compared in
					// place of a null item, so matchesService can be evaluated.
					AudioItem currentlyPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount); ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String key = item.uri;
						boolean matchesService = item.isSameAs(currentlyPlayingItem);
						if (activity.audioCacheService.isTracked(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							// A downloaded record whose file is gone loses its downloaded flag.
							if (cacheItem.downloaded)
							{
								// check that the downloaded file is still on disk
								boolean fileExists = false;
								if (cacheEnabled)
								{
									fileExists = activity.isCachedFilePresent(cacheItem.fileName);
								}

								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(key, false);
									foundAddedOrDeletedTracks = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED status with the flag unset is settled either way:
								// the flag is set when the file exists, otherwise the status drops
								// to NONE.
								boolean fileExists = false;
								if (cacheEnabled)
								{
									fileExists = activity.isCachedFilePresent(cacheItem.fileName);
								}

								if (fileExists)
								{
									activity.audioCacheService.setDownloaded(key, true);
								}
								else
								{
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								foundAddedOrDeletedTracks = true;
							}

							CacheItem.CacheState cacheState = cacheItem.status;
							// With auto-download on, queued downloadable non-live items are
							// requested again; playing or streaming records for tracks the service
							// is not playing become STOPPED.
							if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
							{
								// queue files for download
								if (item.isDownloadable() && !item.source.isLiveStream())
								{
									activity.audioCacheService.requestDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							{
								if ((!isCurrentPlaylist) || (!matchesService))
								{
									// items the service isn't playing are stopped
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									foundAddedOrDeletedTracks = true;
								}
							}
						}

						// The row the service plays takes STREAMING, PLAYING or PAUSED from the
						// service's state; a stopped service leaves it untouched.
						if (isCurrentPlaylist)
						{
							// update the current playing item with service state
							if (matchesService)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									foundAddedOrDeletedTracks = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									foundAddedOrDeletedTracks = true;
								}
							}
						}
					}

				}
				else
				{
					// no audio service bound, only check the files on disk
					int trackCount = activity.playlist.size();
					// Without a service, only the disk checks run; playback states are left as
					// they are.
					for (int i = 0; (i < trackCount); ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String key = item.uri;
						if (activity.audioCacheService.isTracked(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							if (cacheItem.downloaded)
							{
								boolean fileExists = false;
								if (cacheEnabled)
								{
									fileExists = activity.isCachedFilePresent(cacheItem.fileName);
								}

								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(key, false);
									foundAddedOrDeletedTracks = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = false;
								if (cacheEnabled)
								{
									fileExists = activity.isCachedFilePresent(cacheItem.fileName);
								}

								if (fileExists)
								{
									activity.audioCacheService.setDownloaded(key, true);
								}
								else
								{
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								foundAddedOrDeletedTracks = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The flag is handed to onPostExecute on the main thread.
			return new Boolean(foundAddedOrDeletedTracks);
		}

		@Override
		protected final void onPostExecute(Boolean foundAddedOrDeletedTracks)
		{
			// A cancelled task makes no UI changes.
			if (!isCancelled())
			{
				// rebind the data now we have updated files
				if ((foundAddedOrDeletedTracks) && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Both ringtone result actions are received without any on-screen change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no indicator
			}
			else if ("com.calralix.ins.SetRingtoneService.ERROR".equals(action))
			{
				// no indicator
			}
		}
	}

	/**
	 * Overridden with an empty body, so the superclass's onUserLeaveHint is not run when the user
	 * leaves this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

}
