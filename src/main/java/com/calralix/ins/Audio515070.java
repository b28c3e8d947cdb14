/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. A second bound service, AudioCacheService, handles
 * downloads and cached files. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded, expanded and saved by the Audio515070_PlaylistManager service, which
 * reports back through local broadcasts. onStart binds both services and registers the receivers,
 * and onStop undoes both. The audio service connection, the broadcast receivers and the menu
 * handlers all share the playlist field, which is often the same object the service holds. Row
 * context menus set ringtone, notification or alarm sounds after permission checks, share tracks,
 * manage downloads and show a track-info dialog filled by background lookup tasks.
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
 * Acts as its own click listener for the control buttons, for taps on playlist rows and for
 * building row context menus, so the adapter created in refreshList receives this activity for all
 * three roles.
 */
public class Audio515070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean restoreEnabled = true;
   /**
    * Static, so one checker serves every instance of this activity; only isParentReachable uses
    * it.
    */
   private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();
   /**
    * Background colour of the music control bar, taken from onToolbarSwatchReady when a swatch
    * other than -1 arrives.
    */
   private int swatchColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * across recreation and decides whether refreshPlaybackUi and the Stopped state may overwrite
    * the shown title.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one sync task at a time: startCacheSync starts one only while this is null. The field
    * is cleared only in onStop, so one sync runs per start cycle.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
    * and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog. It is captured on save only while the dialog is
    * showing, restored in onCreate, reset to 0 for fresh info and applied in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The six trackInfo strings are the texts shown in the info dialog; fillTrackInfo sets them and
    * the instance state bundle carries them across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being looked up while the progress dialog is shown; a restored non-null
    * value makes onPrepareDialog start the lookup again.
    */
   AudioItem pendingItem;
   /**
    * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask infoTask;
   /**
    * Compared with a live stream's URI by isNewBadHtml; when they are equal the stream lookup is
    * skipped and an empty result is shown. Saved and restored with the instance state.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the playlist manager service instead of being built
    * directly from the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is played on the next service connection or list refresh; it is
    * cleared after use.
    */
   private boolean needsSync;
   private boolean retainedConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item whose action view is expanded while a load or expand runs; null before the
    * menu is created or when the refresh action is removed.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a refresh-animation request made before refreshItem existed; onCreateOptionsMenu
    * starts the animation once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh action; set for expandable playlists and kept
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
    * while it is set.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheApi cacheApi;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not read yet; onCreate fills it from AppInfo, and share texts pass it to
    * AppInfo.getAppName.
    */
   int accentColor = -1;
   /**
    * Sound request waiting on permissions: type 1 ringtone, 2 notification, 3 alarm, with the row
    * position; -1 in both means nothing is pending. The type also serves as the storage permission
    * request code.
    */
   private int pendingType = -1;
   private int pendingPosition = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both colours start as the same translucent white until applyThemeColors derives them from the
    * toolbar theme or a swatch.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * serviceBound follows the connection callbacks, while bindRequested is set as soon as
    * bindService is called; onStart binds only when both are false.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareContextEnabled = true;
   private boolean shareOptionEnabled = true;
   /**
    * Blink phase of the current-time label: the next blinker tick shows the label when true and
    * hides it when false.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so posted work runs on the main thread; lookup callbacks use it to
    * touch dialogs.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Track index from the launch intent's AutoPlayTrack extra; -1 means no automatic start.
    */
   private int autoPlayIndex = -1;
   /**
    * Runs when the audio service binds: it syncs the UI to the service, makes the activity and the
    * service share one playlist when they describe the same list, and then handles any pending
    * automatic start.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder holds a reference to the service; if that reference is empty, audioService
         // is null and the blocks below that need the service are skipped.
         Audio515070.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio515070.this.serviceBound = true;
         // Refreshing first lets the seek bar, title and buttons reflect whatever the service is
         // already doing before any new track starts.
         Audio515070.this.refreshPlaybackUi();
         isDebugSeekBar();
         // A paused service on this screen's list makes the current-time label blink, as the
         // Paused broadcast does.
         if(Audio515070.this.audioService != null && Audio515070.this.isServicePlayingPlaylist() && Audio515070.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio515070.this.startBlink();
         }

         // Both a local playlist and the service are needed to reconcile the lists.
         if(Audio515070.this.playlist != null && Audio515070.this.audioService != null) {
            Playlist servicePlaylist = Audio515070.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the service already plays an equivalent list, the activity adopts the
               // service's instance so the current index and player state seen by the rows are the
               // service's own.
               if(Audio515070.this.playlist.isSameAs(servicePlaylist)) {
                  Audio515070.this.playlist = servicePlaylist;
                  Audio515070.this.audioService.startIndex = 0;
                  Audio515070.this.audioService.setAutoPlay(isDebugCache());
                  isDebugCache();
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio515070.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // A service with no list, or an empty one, is given the local list so play, next
               // and previous work at once.
               Audio515070.this.audioService.setPlaylist(Audio515070.this.playlist);
               Audio515070.this.audioService.startIndex = 0;
               Audio515070.this.audioService.setAutoPlay(isDebugCache());
            }

            isDebugCache();
            // An AutoPlayTrack index from the launch intent wins over needsSync and is consumed
            // once, set back to -1; as in refreshList it plays only when the service is stopped,
            // or paused on a different list, so it never interrupts the user's playback.
            if(Audio515070.this.autoPlayIndex >= 0) {
               boolean samePlaylist = Audio515070.this.playlist.isSameAs(Audio515070.this.audioService.getPlaylist());
               if(Audio515070.this.audioService.isStopped() || Audio515070.this.audioService.isPaused() && !samePlaylist) {
                  Audio515070.this.playTrack(Audio515070.this.autoPlayIndex);
               }

               Audio515070.this.autoPlayIndex = -1;
               Audio515070.this.needsSync = false;
            } else if(Audio515070.this.needsSync) {
               Audio515070.this.playTrack(0);
               Audio515070.this.needsSync = false;
            }
         }

         // Shuffle and repeat buttons are refreshed from stored preferences; startCacheSync only
         // proceeds once the cache service has connected too.
         Audio515070.this.updateModeButtons();
         Audio515070.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference, so an unbind in onStop
         // still runs while bindRequested stays set.
         Audio515070.this.serviceBound = false;
      }
   };
   /**
    * Connection to the cache service, bound in the same step as the audio service.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The cache service is given its data file and then this screen's cache file before the
         // sync starts; startCacheSync still waits for the audio service.
         Audio515070.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio515070.this.cacheServiceBound = true;
         Audio515070.this.audioCacheService.selectFile("audio_cache.dat");
         Audio515070.this.audioCacheService.mergeFromCache("Audio515070_cache.dat");
         isDebugCache();
         Audio515070.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio515070.this.cacheServiceBound = false;
         // Losing the cache service also drops the cache interface tied to it.
         Audio515070.this.cacheApi = null;
         isDebugCache();
      }
   };
   /**
    * Each tick flips the current-time label between visible and invisible. Example: blinkVisible
    * false hides the label and sets true; the next tick shows it and sets false again.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio515070.this.currentTimeView != null) {
            if(Audio515070.this.blinkVisible) {
               Audio515070.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio515070.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio515070.this.blinkVisible = !Audio515070.this.blinkVisible;
         }
      }
   });
   /**
    * Updates the seek bar and the elapsed time once per second while the service plays.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio515070.this.audioService != null) {
            if(Audio515070.this.seekBar != null) {
               int position = Audio515070.this.audioService.getCurrentPosition();
               // -1 means the service reports no position; the bar is given -1, which the seek bar
               // clamps to its minimum, and the label shows "0:00".
               if(position != -1) {
                  Audio515070.this.seekBar.setProgress(position);
                  Audio515070.this.setCurrentTime(formatTime(position));
               } else {
                  Audio515070.this.seekBar.setProgress(position);
                  Audio515070.this.setCurrentTime("0:00");
               }

               if(Audio515070.this.audioService.isPlaying()) {
                  // The loop continues only while playing; a pause or stop simply ends it, and
                  // refreshPlaybackUi starts it again.
                  Audio515070.this.seekBar.postDelayed(Audio515070.this.progressUpdater, 1000L);
               }

               // After onStop sets seekBar to null, the next tick neither updates nor reposts,
               // which ends the loop.
               return;
            }

            isDebugSeekBar();
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static checker with this activity.
      return reachabilityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Class names come from the R.array.activity_000_classes resource.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio515070_activity_title);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Inflates the control bar, wires the buttons, sets up the list, restores saved state and then
    * either builds the playlist at once or asks the playlist manager for it.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio515070_activity_title);
      // The control bar is inflated from its stub; with NO_ID the inflated root keeps the id its
      // own layout gives it, and a null inflate result hides the stub.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are looked up only when not yet cached; updatePlayPauseButtons uses the
      // same lazy lookup.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The recycler view is required: many methods call recyclerView.getAdapter() without a null
      // check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 marks the colour as not yet read, so it is fetched only once per instance.
      if(this.accentColor == -1) {
         this.accentColor = AppInfo.getAccentColor(this);
      }

      boolean showingInfo;
      // showingInfo is local and becomes true when the info dialog was open or a lookup was still
      // pending; it only shortens the playlist age passed to loadPlaylist.
      if(bundle != null) {
         showingInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingInfo;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         // A restored pending item means the progress dialog was up; onPrepareDialog restarts the
         // lookup for it.
         this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            showingInfo = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         // The restored status text is put back on the title view right away.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // These three flags restore the refresh-action state: a queued spinner, whether the
         // refresh item stays in the menu, and whether the list is expandable.
         this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         showingInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // -1 is the default when the extra is absent, which disables the automatic start.
         this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.needsSync = false;
      // The playlist is prepared here only when the manager is not already loading or expanding;
      // otherwise the result arrives later through PlaylistManagerReceiver.
      if(!Audio515070_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515070_track_types, R.array.Audio515070_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // The age limit is 86400000 ms, which is 24 hours, for a normal start; when the info
            // dialog was open or being fetched it is 0 instead.
            this.loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
         } else {
            // A list that cannot be expanded is built at once from the four resource arrays, with
            // the stored shuffle and repeat modes, and shown by refreshList.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio515070/playlist_954202_834511_515070";
            Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio515070_track_files, R.array.Audio515070_track_titles, R.array.Audio515070_track_descriptions, R.array.Audio515070_track_types);
            tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            tracksBuilder.shuffleMode = this.getShuffleMode();
            tracksBuilder.repeatMode = this.getRepeatMode();
            tracksBuilder.ownerClassName = this.getClass().getName();
            this.playlist = tracksBuilder.build();
            this.refreshList();
         }
      } else {
         // On a fresh start while the manager is busy, the expandable flags are computed again; a
         // restored instance keeps the values from its bundle.
         if(bundle == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515070_track_types, R.array.Audio515070_track_files);
         }

         // An expansion still running shows the refresh spinner, or queues it until the menu
         // exists.
         if(Audio515070_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to derive the colours from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Active colour tints play, pause, previous, next, the title and both time labels; inactive
    * colour tints the shuffle and repeat indicators. -1 means take the toolbar theme's primary
    * colour. Because -1 is also the int value of opaque white, a white colour passed in takes the
    * theme path as well.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         // Without a toolbar theme attribute, activeColor keeps its previous value.
         if(toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         this.activeColor = color;
      }

      // Inactive starts equal to active and becomes the theme's secondary colour when a toolbar
      // theme exists.
      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
      if(trackTitleView != null) {
         trackTitleView.setTextColor(this.activeColor);
      }

      TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrentView != null) {
         timeCurrentView.setTextColor(this.activeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
      if(timeTotalView != null) {
         timeTotalView.setTextColor(this.activeColor);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int controlColor) {
      if(swatch != -1) {
         this.swatchColor = swatch;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyThemeColors(controlColor);
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Reads the player type, binds both services once per start cycle, registers the three local
    * receivers and refreshes the playback UI.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playbackMode = PodcastPreferences.getPlayerType(this);
      // Both flags guard against binding twice, for example when playTrack has already started a
      // bind.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.calralix.ins.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; results arrive in
         // audioServiceConnection.
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound in the same step, so onStop unbinds it under the same
         // condition.
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are registered only when absent; onStop unregisters each one and sets it back to
      // null.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
         filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
         filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
         filter.addAction("com.calralix.ins.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.calralix.ins.Audio515070.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // The UI is refreshed even before the service connects, which shows the idle state until
      // onServiceConnected refreshes it again.
      this.refreshPlaybackUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On return to the screen an expandable list is refreshed according to the manager's status:
      // EXPANDED expands again, SAVED reloads the saved file with the 24-hour age limit, and any
      // other status does nothing.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio515070_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      this.savePlaybackState();
      this.retainedConfig = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The save is skipped while the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio515070_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      // Cancelling with interruption lets the loop in doInBackground stop at its next isCancelled
      // check; clearing the field lets the next start run a new sync.
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding in onStop pairs with the bind in onStart, also while that bind is still pending
      // or after the service disconnected; both flags are cleared so the next start binds again.
      // The cache connection was bound together with it, so it is unbound under the same
      // condition.
      boolean bindActive = this.serviceBound || this.bindRequested;
      // Unbinding only after a bind was issued avoids unbindService on a connection that was never
      // bound, which throws IllegalArgumentException.
      if(bindActive) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(bindActive) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Dropping seekBar ends the progress loop; a null titleView makes refreshPlaybackUi fetch
      // the title again.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * Cancels any running info lookup and clears the item and service references before the
    * activity is torn down.
    */
   @Override
   protected void onDestroy() {
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainedConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if(this.pendingItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is captured only while the info dialog is showing; onCreate reads it
      // with a default of 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   /**
    * Asks the playlist manager to expand the resource-defined list and then save it, handing over
    * a template playlist. Progress shows on the refresh item, and the result arrives as a
    * PLAYLIST_EXPANDED broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.calralix.ins.Audio515070.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515070_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio515070/playlist_954202_834511_515070";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      // The template carries the list id, load mode, stored modes and owner class, and is placed
      // with the manager before the service is started.
      Audio515070_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515070_track_files);
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515070_track_titles);
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515070_track_descriptions);
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515070_track_types);
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515070_playlist.json");
      // With SAVE_AFTER_EXPANDING set, the expanded list is saved by the manager, so the EXPANDED
      // branch of the receiver does not call savePlaylist.
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Attaches or updates the adapter, restores the saved scroll position and then applies a
    * pending automatic start.
    */
   private void refreshList() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         // The activity is passed three times: as context, as the row click listener and as the
         // context-menu listener.
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio515070));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // getPreferences uses the activity's own preference file, not the shared file of getPrefs;
      // savePlaybackState writes listIndex there.
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         // A launch index plays only when the service is stopped, or paused on a different list,
         // and is consumed once.
         if(this.autoPlayIndex >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayIndex);
            }

            this.autoPlayIndex = -1;
         } else {
            // With nothing pending the method returns early and the flags are left as they are.
            if(!this.needsSync) {
               return;
            }

            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // The first track starts under the same rule as the launch index, so ongoing playback
            // of this list is not interrupted.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.needsSync = false;
      }
   }

   @Override
   public final void onItemClick(int position) {
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Selects the track in the local list and, when the adapter has that row and the service
    * exists, hands the list to the service and starts playback through a started-service intent.
    */
   private void playTrack(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      // Playback starts only when the adapter returns an item for the position and the service
      // reference exists; otherwise only the local current index changes.
      if((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         // Autoplay is turned off because the index is given explicitly in the intent.
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", position);
         // Starting the service, not only binding it, keeps playback alive after onStop unbinds.
         this.startService(intent);
         // Clearing titleView makes refreshPlaybackUi replace the title with the new track's text.
         this.titleView = null;
         // While unbound, the same intent is used to bind again; onServiceConnected then does the
         // UI refresh.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.refreshPlaybackUi();
      }
   }

   /**
    * Preference file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from the activity's
    * own preferences.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.calralix.ins.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the repeat mode to the service and the local list, updates the button and stores the
    * mode; commit writes synchronously. A null or empty message shows no toast, which is how the
    * menu path stays silent.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatButton(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Applies the shuffle mode to the local list and the service's list, updates the button and
    * stores the mode name under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is shuffled only when there is no local list or isSameOrder reports
         // that its order differs from the freshly shuffled local one.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleButton(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Returns the stored repeat mode, OFF when the key is missing; valueOf throws
    * IllegalArgumentException for a stored name that is no RepeatMode constant.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      // The fallback chain runs only without preferences: the local list first, then the service,
      // then OFF.
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode constant;
         // a missing key gives SEQUENTIAL.
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      // Same fallback as getRepeatMode: the local list, then the service, then SEQUENTIAL.
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
    * manager), together with the player state and current track when a list exists.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareOptionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed starts here.
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            // SEQUENTIAL checks the off item; any other mode checks the on item.
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // OFF and any unlisted mode leave the off item checked.
            int itemId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         // This item always shows the no-current-track toast.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // The scroll position is saved before the list is expanded again.
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         // Repeat items need a local list; without one they fall through to the base class.
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share:
         String text = "";
         // With a track in the service, the share text is the listening_to string around the
         // now-playing text, unless that is the no-track placeholder, followed by a space and the
         // item's URI when it has one.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.hasUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeItem(this.playlist.getCurrentItem());
         }

         // An empty text falls back to listening_to with the app name.
         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   private boolean isServicePlayingPlaylist() {
      // True only when both exist and the service holds an equivalent list; many UI updates use it
      // to ignore playback of other lists.
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only when ringtones are enabled and isPhone reports
         // telephony.
         if(this.ringtoneEnabled && this.isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareContextEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            switch(groupId) {
            case 1:
               if(this.ringtoneEnabled) {
                  // Sound groups first need the system write-settings permission;
                  // requestSoundPermission then checks storage permission, and
                  // requestWriteSettingsPermission leads back there through onActivityResult.
                  if(this.canWriteSettings()) {
                     this.requestSoundPermission(1, itemId);
                     break;
                  }

                  this.requestWriteSettingsPermission(1, itemId);
               }
               break;
            case 2:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestSoundPermission(2, itemId);
                     break;
                  }

                  this.requestWriteSettingsPermission(2, itemId);
               }
               break;
            case 3:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestSoundPermission(3, itemId);
                     break;
                  }

                  this.requestWriteSettingsPermission(3, itemId);
               }
               break;
            case 4:
               if(this.shareContextEnabled) {
                  // The share text for a row comes from describeItem, with the same app-name
                  // fallback as the share option.
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        String text = this.describeItem(selected);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            default:
               switch(groupId) {
               // Downloads a non-live, downloadable track and passes a PendingIntent that plays
               // it, carrying the track index, player type, playlist id, manager prefix, title and
               // a PendingIntent that reloads the saved playlist.
               case 11:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play and load intents are not treated as the same PendingIntent by the
                        // system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio515070_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.calralix.ins.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio515070_PlaylistManager.createLoadIntent(this, "Audio515070_playlist.json");
                        playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null) {
                           // A bound cache service takes the request directly; otherwise a
                           // DOWNLOAD intent with the same URI and play intent starts the service.
                           if(this.audioCacheService != null) {
                              this.audioCacheService.downloadFile(selected.uri, false, true, service);
                           } else {
                              Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", selected.uri);
                              downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", service);
                              this.startService(downloadIntent);
                           }

                           getEventName();
                           this.getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;
               // Queues a download without playing, under the same downloadable and non-live
               // checks.
               case 12:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.requestDownload(selected.uri);
                        } else {
                           Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", selected.uri);
                           downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
                           this.startService(downloadIntent);
                        }
                     }
                  }
                  break;
               case 13:
                  // Cancelling needs a bound cache service; there is no intent fallback here.
                  if(this.playlist != null && this.audioCacheService != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                     }
                  }
                  break;
               case 14:
                  // Groups 14 and 15 both play the row through playTrack.
                  this.playTrack(itemId);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                  break;
               case 15:
                  this.playTrack(itemId);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                  break;
               case 16:
                  // Pause is sent only when the row is the current track of the service's own
                  // list; group 17 applies the same rule to stop.
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 18:
                  // Rewinds the row: the current track of the service seeks to 0 and its stored
                  // progress resets, while any other row only has its stored progress reset, which
                  // needs the cache service. Rows are redrawn only if something changed.
                  if(this.audioService != null && this.playlist != null) {
                     if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                           this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                     } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                     }

                     if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               case 19:
                  // Deletes the cached file directly through the bound service, or through a
                  // DELETE intent otherwise.
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.deleteFile(selected.uri);
                        } else {
                           Intent deleteIntent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.calralix.ins.extra.FROM_URI", selected.uri);
                           this.startService(deleteIntent);
                        }
                     }
                  }
                  break;
               // Unknown groups go to the base class.
               default:
                  return super.onContextItemSelected(item);
               }
               break;
            }
         } else if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               selected.source.isLiveStream();
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Stores the pending request, then applies the sound at once if storage permission is granted.
    * Otherwise it asks for the permission, after a rationale dialog when the system suggests one,
    * with the sound type as request code.
    */
   private void requestSoundPermission(int type, int position) {
      this.pendingType = type;
      this.pendingPosition = position;
      if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     // Declining clears the pending request so a later result cannot apply it.
                     Audio515070.this.pendingType = -1;
                     Audio515070.this.pendingPosition = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio515070.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio515070.this.pendingType);
                     return;
                  default:
                     Audio515070.this.pendingType = -1;
                     Audio515070.this.pendingPosition = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio515070.this.pendingType = -1;
                  Audio515070.this.pendingPosition = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         return;
      }

      switch(type) {
      case 1:
         this.applySound(position, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.applySound(position, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.applySound(position, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      // Cleared after applying, so a later permission result finds nothing pending.
      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument;
    * dismissing without a button goes to the cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applySound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applySound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applySound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * Stores the request and explains the need; OK opens the system write-settings screen for this
    * package with request code 50, and onActivityResult continues from there.
    */
   private void requestWriteSettingsPermission(int type, int position) {
      this.pendingType = type;
      this.pendingPosition = position;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio515070.this.pendingType = -1;
               Audio515070.this.pendingPosition = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.calralix.ins"));
               Audio515070.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio515070.this.pendingType = -1;
               Audio515070.this.pendingPosition = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio515070.this.pendingType = -1;
            Audio515070.this.pendingPosition = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      // Before API 23 writing system settings needs no runtime grant, so the check passes.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Called when a lookup finishes: task state is cleared at once, and the dialog work is posted
    * to the main thread. The fields are filled before showDialog so onPrepareDialog reads the new
    * values.
    */
   void showTrackInfo(final AudioItem item, final StreamStats info) {
      this.infoTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio515070.this.removeDialog(3);
               Audio515070.this.fillTrackInfo(item, info);
               Audio515070.this.trackInfoScrollY = 0;
               Audio515070.this.showingTrackInfo = true;
               Audio515070.this.showDialog(2);
               Audio515070.this.isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * True for a non-null value that differs from lastBadHtml; null gives false. Example:
    * lastBadHtml null and a stream URI give true, so the lookup runs.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
               // OK and cancel both clear the flag, so a recreated activity does not fill the
               // dialog again.
               Audio515070.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               Audio515070.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               // Cancelling stops only a running task; removeDialog discards the dialog so the
               // next lookup creates a fresh one.
               if(Audio515070.this.infoTask != null) {
                  Audio515070.this.infoTask.cancel(true);
                  Audio515070.this.infoTask = null;
                  Audio515070.this.pendingItem = null;
                  Audio515070.this.removeDialog(3);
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
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty or missing title shows the no-title placeholder.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section, here artist, shows its heading, divider and text when the
            // value is non-empty and hides all three with GONE otherwise; album, year, stream
            // stats and description below follow the same rule.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted so it runs after the dialog is laid out, when the
                     // content has a height to scroll within; the saved offset is restored only
                     // when a description is shown.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio515070.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         // Picks the lookup by source: live streams use IcyLookupTask, assets use AssetInfoTask on
         // a file descriptor, and other items use StreamInfoTask on the URI.
         final AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.source.isLiveStream()) {
               // A live stream whose URI matches lastBadHtml skips the network lookup and shows
               // title-only info.
               if(this.isNewBadHtml(item.uri)) {
                  this.pendingItem = item;
                  IcyLookupTask audioInfoLoader = new IcyLookupTask(new TrackInfoResultListener(this, item), new TrackInfoErrorRunnable(this));
                  this.infoTask = audioInfoLoader;
                  audioInfoLoader.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, StreamStats.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoListener fileListener = new TrackInfoReadyListener(this, item);
            if(item.isAsset()) {
               AssetInfoTask assetInfoLoader = new AssetInfoTask(fileListener);
               this.infoTask = assetInfoLoader;
               try {
                  String uri = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // Asset paths are relative to the playlist folder when one is set; with a null
                  // or empty folder, or no playlist yet (a restored dialog before the list has
                  // loaded), the URI is used as is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  // openFd needs an uncompressed asset; a compressed or missing one throws an
                  // IOException subclass, handled below.
                  assetInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  // On failure the lookup state is cleared and ClearTrackInfoRunnable is posted
                  // with the item.
                  this.infoTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new ClearTrackInfoRunnable(this, item));
                  }

                  return;
               }
            }

            StreamInfoTask streamInfoLoader = new StreamInfoTask(fileListener);
            this.infoTask = streamInfoLoader;
            streamInfoLoader.execute(new String[]{item.uri});
            return;
         }

         // With no pending item the progress dialog is removed; the removal is posted so it runs
         // after the current show finishes.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio515070.this.removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen, a granted permission moves a pending request on to
      // the storage step; a refusal drops it. The base class still receives every result.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingType != -1 && this.pendingPosition != -1) {
               this.requestSoundPermission(this.pendingType, this.pendingPosition);
            }
         } else {
            this.pendingType = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean isPhone() {
      // No TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE, as on a device without
      // telephony, gives false.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Needs mounted external storage, a list, a valid position, a non-live item and, for ringtones,
    * a phone. It then hands the item, the list folder and the type to SetRingtoneService; each
    * failed check shows its own toast instead.
    */
   private void applySound(int position, int soundType) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.source.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps the three RingtoneManager types to their display names; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      if(soundType != RingtoneManager.TYPE_ALARM) {
         switch(soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }

      return this.getString(R.string.alarm_sound);
   }

   /**
    * Builds "title (artist, album, year)", leaving out empty parts, adds a space and the URI when
    * the item has one, and wraps the result in listening_to. Example: title "Song", no artist,
    * album "LP", year "1999" gives "Song (LP, 1999)". Without a title the URI alone is used.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  String withArtist = details + artist;
                  details = hasAlbum ? withArtist + ", " + album : withArtist;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // An item with neither title nor URI gives "", so callers fall back to the app name.
      return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play hands the local list to the service and starts its current index, or 0 when
               // there is no list.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
               return;
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else {
            if(id == R.id.prev) {
               // When the service holds this list, previous and next go to the service; otherwise
               // only the local current index moves and the rows are redrawn, with no playback.
               if(this.isServicePlayingPlaylist()) {
                  this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.next) {
               if(this.isServicePlayingPlaylist()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
            if(id == R.id.indicator_shuffle) {
               if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  return;
               }

               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               return;
            }

            if(id == R.id.indicator_repeat) {
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
               // own toast.
               Playlist.RepeatMode mode = this.getRepeatMode();
               switch(mode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  return;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  return;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise the request is
    * remembered for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
         return;
      }

      this.startProgressWhenReady = true;
   }

   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Finds the seek bar again on every call. When the service plays this list it enables the bar,
    * sets its range and position from the service, starts the progress loop and installs the seek
    * listener; otherwise it resets the bar, times, title and blink to the idle state.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when no view is cached, no text was stored or the
               // stored text is the no-track placeholder, so an error message already shown stays.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  // The progress loop starts only while playing; its first tick comes after one
                  // second.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek, and only on this screen's list; the elapsed label
                  // follows the thumb in every case.
                  if(fromUser && Audio515070.this.audioService != null) {
                     if(Audio515070.this.isServicePlayingPlaylist()) {
                        Audio515070.this.audioService.seekTo(progress);
                     }

                     Audio515070.this.setCurrentTime(formatTime(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.resetBlink();
         // Rows are redrawn so their state matches the idle player.
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Asks the manager to load the saved JSON file if it is no older than the given age; the answer
    * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.calralix.ins.Audio515070.PlaylistManager.action.LOAD", null, this, Audio515070_PlaylistManager.class);
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515070_playlist.json");
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The current list is placed with the manager before the SAVE action is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.calralix.ins.Audio515070.PlaylistManager.action.SAVE", null, this, Audio515070_PlaylistManager.class);
      intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515070_playlist.json");
      Audio515070_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause shows only when playing and the service holds this list; play shows in every other
      // case, so exactly one of the two is visible.
      boolean showPause = playing && this.isServicePlayingPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * SEQUENTIAL resets the icon and tints it with the inactive colour; SHUFFLE keeps the current
    * icon and tints it with the active colour.
    */
   private void updateShuffleButton(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         case SHUFFLE:
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            return;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon, in the
    * active colour for ALL_TRACKS and the inactive one otherwise.
    */
   private void updateRepeatButton(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            return;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
            // setColorFilter replaces any earlier filter, so the view ends up tinted with
            // activeColor in SRC_IN mode.
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            return;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * One toast is created and reused, so repeated taps replace its text instead of creating a new
    * toast each time; empty messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text) {
      // The text is stored before the view lookup, so it survives a missing view and can be saved
      // and shown again later.
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   /**
    * Stops blinking and leaves the time label visible; both the timer and the label must exist.
    */
   private void resetBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * True only with a bound cache service, a non-empty name and an existing file at the path the
    * service gives for that name.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
   }

   private void fillTrackInfo(AudioItem item, StreamStats info) {
      // StreamStats.empty() is compared by identity; that instance, like null, gives a title-only
      // dialog.
      if(info != null && info != StreamStats.empty()) {
         // With real stats, a non-empty song title is appended under the item title after two line
         // breaks, and the stream block lists status, current and unique listeners, peak, maximum
         // and bitrate, one per line. A non-zero streamStatus counts as online.
         String separator = System.getProperty("line.separator");
         if(info.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         this.trackInfoShoutcast = new StringBuilder()
               .append(this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
               .toString();
      } else {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      // Artist, album and year are always empty here, so their sections stay hidden; the
      // description comes from the item.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Shares TimeFormatter's format with the other time labels.
    */
   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * Clears the bar and the elapsed label without touching the total time.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void startBlink() {
      if(this.blinker != null) {
         this.blinker.start();
      }
   }

   // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist loaded) {
      // Acts only with a service and a loaded list; a service with no list just receives the
      // loaded one.
      if(this.audioService != null && loaded != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match the local one, a loaded list that is not
            // equivalent leaves the service untouched; an equivalent one takes over the service's
            // current track.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(loaded)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service list's index is kept when it still points at the service's current
               // item; otherwise the item is looked up in the loaded list, first as an item, then
               // by URI. Example: the index says 3, but the playing item sits at position 5 of the
               // loaded list, so 5 is used.
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = loaded.indexOf(currentItem);
                     if(index == -1) {
                        index = loaded.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index not valid for the loaded list, including -1, leaves its current index
               // unchanged.
               if(loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }

            // The player state is copied so rows drawn from the loaded list match the service.
            loaded.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(loaded);
         this.audioService.startIndex = 0;
      }
   }

   /** Once both services are bound, the rows' download state is checked against the cache. */
   private void startCacheSync() {
      // Both services must be bound and no sync may be running; the activity reference is set
      // before execute because doInBackground reads through it.
      if(this.audioService != null && this.audioCacheService != null && this.cacheSyncTask == null) {
         this.cacheSyncTask = new CacheSyncTask();
         this.cacheSyncTask.activity = this;
         this.cacheSyncTask.execute();
      }
   }

   /**
    * Both indicators follow the stored modes, not the list's own fields.
    */
   private void updateModeButtons() {
      this.updateShuffleButton(this.getShuffleMode());
      this.updateRepeatButton(this.getRepeatMode());
   }

   private static boolean isDebugPlayback() {
      return true;
   }

   private static boolean isDebugSeekBar() {
      return false;
   }

   private static boolean isDebugNowPlaying() {
      return true;
   }

   private static boolean isDebugCache() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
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
   protected void onUserLeaveHint() {
   }

   /**
    * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calralix.ins.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; SAVED needs no
    * action.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean assignToService = true;
         if(loaded) {
            // Checked before the local list is replaced: the service receives the new list only
            // when it holds no list or one equivalent to the current local list.
            if(Audio515070.this.audioService == null || Audio515070.this.audioService.getPlaylist() != null && !Audio515070.this.audioService.getPlaylist().isSameAs(Audio515070.this.playlist)) {
               assignToService = false;
            }

            // Modes are read before the field is replaced, so the fallback when preferences are
            // missing still sees the previous list.
            Playlist.RepeatMode repeatMode = Audio515070.this.getRepeatMode();
            Playlist.ShuffleMode playMode = Audio515070.this.getShuffleMode();
            Playlist loadedPlaylist = Audio515070_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio515070.this.playlist = loadedPlaylist;
               Audio515070.this.playlist.repeatMode = repeatMode;
               Audio515070.this.playlist.shuffleMode = playMode;
               Audio515070.this.syncServicePlaylist(Audio515070.this.playlist);
               Audio515070.this.refreshList();
               Audio515070.this.updateModeButtons();
               // The loaded list is saved again through the manager after being shown.
               Audio515070.this.savePlaylist();
               if(assignToService) {
                  // audioService is non-null here because assignToService is false whenever it is
                  // null.
                  Audio515070.this.audioService.setPlaylist(Audio515070.this.playlist);
                  Audio515070.this.audioService.startIndex = 0;
               }

               isDebugPlayback();
               Audio515070.this.refreshPlaybackUi();
               isDebugSeekBar();
               // A service paused on this list makes the time label blink, as on connection.
               if(Audio515070.this.audioService != null && Audio515070.this.isServicePlayingPlaylist() && Audio515070.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio515070.this.startBlink();
               }

               isDebugCache();
            }

            return;
         }

         if("com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or too-old saved list triggers a full expansion.
            Audio515070.this.expandPlaylist();
            return;
         }

         if("com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio515070.this.audioService == null || Audio515070.this.audioService.getPlaylist() != null && !Audio515070.this.audioService.getPlaylist().isSameAs(Audio515070.this.playlist)) {
               assignToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio515070.this.getRepeatMode();
            Playlist.ShuffleMode playMode = Audio515070.this.getShuffleMode();
            Playlist expandedPlaylist = Audio515070_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio515070.this.playlist = expandedPlaylist;
               Audio515070.this.playlist.repeatMode = repeatMode;
               Audio515070.this.playlist.shuffleMode = playMode;
               Audio515070.this.syncServicePlaylist(Audio515070.this.playlist);
               Audio515070.this.refreshList();
               Audio515070.this.updateModeButtons();
               if(assignToService) {
                  Audio515070.this.audioService.setPlaylist(Audio515070.this.playlist);
                  Audio515070.this.audioService.startIndex = 0;
               }

               isDebugCache();
            }

            // The spinner stops after an expansion even when no list came back.
            Audio515070.this.stopRefreshAnimation();
            return;
         }

         // Only ERROR is handled here: the STATUS extra must name a PlaylistStatus constant, or
         // valueOf throws, and only ERROR_EXPANDING stops the spinner.
         if(!"com.calralix.ins.Audio515070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.calralix.ins.Audio515070.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
                  return;
               case ERROR_LOADING:
                  return;
               case ERROR_EXPANDING:
                  Audio515070.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         isDebugCache();
      }
   }

   /**
    * Updates the controls from the audio service's broadcasts; all of them are ignored while the
    * service does not hold this screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio515070.this.isServicePlayingPlaylist()) {
            return;
         }

         if("com.calralix.ins.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.calralix.ins.extra.STATE");
            intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
            // The STATE extra must be present and name a PlaybackState constant; valueOf throws
            // otherwise.
            switch(AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               // Preparing shows the new title and the pause button, stops blinking and zeroes the
               // position.
               if(Audio515070.this.audioService != null) {
                  Audio515070.this.setTrackTitle(Audio515070.this.audioService.getNowPlayingText());
               }

               Audio515070.this.updatePlayPauseButtons(true);
               Audio515070.this.resetBlink();
               if(Audio515070.this.seekBar != null) {
                  Audio515070.this.seekBar.setProgress(0);
               }

               Audio515070.this.setCurrentTime("0:00");
               break;
            case Stopped:
               // Stopped resets the bar and buttons and clears the title to an empty string,
               // unless the no-track placeholder is already shown.
               Audio515070.this.resetSeekBar();
               Audio515070.this.updatePlayPauseButtons(false);
               Audio515070.this.resetBlink();
               if(Audio515070.this.statusText != null && !Audio515070.this.statusText.equals(Audio515070.this.getString(R.string.no_track))) {
                  Audio515070.this.setTrackTitle("");
               }
               break;
            case Playing:
               isDebugPlayback();
               // Playing refreshes the whole UI, which also restarts the progress loop.
               Audio515070.this.refreshPlaybackUi();
               Audio515070.this.updatePlayPauseButtons(true);
               Audio515070.this.resetBlink();
               break;
            case Paused:
               Audio515070.this.updatePlayPauseButtons(false);
               Audio515070.this.startBlink();
               break;
            default:
               break;
            }

            // Rows are redrawn after every state change so their play indicators follow the
            // service.
            RecyclerView.Adapter adapter = Audio515070.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio515070.this.seekBar != null) {
               // The position extra defaults to 0 when absent.
               int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
               Audio515070.this.seekBar.setProgress(position);
               Audio515070.this.setCurrentTime(formatTime(position));
               return;
            }

            isDebugSeekBar();
            return;
         }

         if("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isDebugNowPlaying();
            String text = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
            // A null or empty text shows the no-track placeholder.
            if(text != null && text.length() != 0) {
               // Late now-playing text after a stop is not shown; the status already shown, such
               // as an error message, is kept.
               if(Audio515070.this.audioService != null && Audio515070.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio515070.this.statusText != null && !Audio515070.this.statusText.equals(Audio515070.this.getString(R.string.no_track))) {
                  text = Audio515070.this.statusText;
               }
            } else {
               text = Audio515070.this.getString(R.string.no_track);
            }

            Audio515070.this.setTrackTitle(text);
            return;
         }

         // ERROR shows its message in the title; TRACK_CHANGED takes no action here.
         if(!"com.calralix.ins.broadcast.TRACK_CHANGED".equals(action) && "com.calralix.ins.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio515070.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by startCacheSync before execute; doInBackground reads the playlist and both services
       * through it.
       */
      Audio515070 activity;

      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the main thread and redraws the rows only when the sync changed something and
         // was not cancelled.
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            // A downloaded file counts only when caching is enabled and the file exists on disk.
            boolean storageAvailable = CachePreferences.isCacheEnabled();
            boolean canDownload = CachePreferences.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // For a different list no item counts as current; AudioItem.empty() stands in so
               // isSameAs() needs no null check.
               AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     // For tracked URIs, a downloaded flag whose file is gone is cleared; a
                     // DOWNLOADED status without the flag either gets the flag, when the file
                     // exists, or falls back to NONE.
                     if(this.activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if(cacheItem.downloaded) {
                           if(!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.audioCacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.status;
                        // A QUEUED item is requested again when auto-download is on and the item
                        // is downloadable and not live.
                        if(canDownload && status == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.source.isLiveStream()) {
                              this.activity.audioCacheService.requestDownload(item.uri);
                           }
                        } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; any other state skips the row and leaves
                     // changed as it is.
                     if(samePlaylist && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }

                        changed = true;
                     }
                  }
               }
            } else {
               // Without the audio service only files on disk are checked; no play states are set.
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if(cacheItem.downloaded) {
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setDownloaded(uri, false);
                        } else {
                           if(cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         // The result is boxed for the raw AsyncTask and unboxed in onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
