/*
 * An Android screen that lists audio tracks and drives two bound services: a playback service that
 * plays the tracks and a cache service that tracks downloads. The control bar (seek bar, time
 * labels, play, pause, previous, next, shuffle and repeat) follows the playback service through
 * local broadcasts and direct calls. A playlist that is not expandable is built at once from
 * resource arrays. An expandable one is loaded or expanded by a separate playlist manager service,
 * whose results come back as PLAYLIST_* broadcasts and replace the playlist field. onStart binds
 * both services and registers three local receivers, and onStop undoes all of it. Shuffle and
 * repeat modes persist in a named preferences file and are applied to both the screen's playlist
 * and the service's. Long-pressing a row offers ringtone, notification or alarm sounds behind
 * permission prompts, sharing and a track info dialog filled by background lookup tasks.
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
 * Acts as the click listener for the control bar buttons and as the adapter's row tap and
 * long-press menu listener, so all user input on this screen arrives through this one object.
 */
public class Audio515067 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Background color taken from the toolbar swatch and applied to the control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarBackground;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track placeholder to decide whether incoming now-playing text or a stop may overwrite
     * what is shown.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects, and cleared again in onDestroy; onStop unbinds
     * but keeps the reference. Binding is asynchronous, so nearly every method checks this for
     * null before using it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Where it is still null, the download and delete actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache sync runs at a time: startCacheSync creates a task only while this is
     * null, and onStop cancels it and clears the field so the next start can run a fresh pass.
     */
    private CacheSyncTask syncTask;

    private boolean cacheBound;

    /**
     * -1 is the "not read yet" value; onCreate replaces it with the app accent color, which is
     * then passed to AppInfo.getAppName when building share text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu shows the progress once the menu is built, and the flag survives
     * recreation through instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist can be
     * expanded, and otherwise the item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager must expand. It selects the
     * manager-driven load, save and expand path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * When true, setupListAdapter and the service connection start track 0 once both the playlist
     * and the service are present, and then clear it. onCreate resets it on every creation.
     */
    private boolean resumeAfterLoad;
    /**
     * The playlist shown in the list. It can be swapped for the service's own instance when both
     * are the same playlist, or replaced by the manager's result after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused so that quick shuffle or repeat taps replace the message on screen
     * instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * serviceBound becomes true only when the connection callback fires. serviceBinding marks a
     * bindService call that was issued but has not connected yet. onStart uses both to avoid a
     * second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches that decide which long-press menu entries are offered and acted on; the ringtone
     * entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility to apply on the blinker's next tick; the runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on that thread.
     * This is used to touch dialogs from lookup callbacks.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra, with -1 meaning none. It is
     * consumed once by setupListAdapter or the service connection, whichever finds both playlist
     * and service ready first.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Until the time view has been looked up, a tick changes nothing, and blinkVisible
            // keeps its value, so the first real tick shows the view.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Track Info
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text for the track info dialog's sections. They are written by
     * showTrackInfo, read by onPrepareDialog, and saved and restored so the dialog's content
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up. It is parcelled into
     * saved state under GettingTrackInfo, and its presence makes onCreate ask for a playlist load
     * with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The lookup in flight. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and set back to null by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml: a stream whose uri equals this value
     * skips the lookup and shows empty stats. Declared volatile, so a write on one thread is seen
     * by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills the
     * dialog only while this is set, and onSaveInstanceState records the scroll offset only while
     * it is set.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2. It is kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    // ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        return Audio515067.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both colors start equal and are replaced by applyToolbarColor. Playback controls are tinted
     * with activeColor, while shuffle and repeat use inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515067_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body, so the superclass's version of this callback does not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the control bar stub is inflated before the buttons are looked up,
        // saved state is restored before the playlist path is chosen, and the playlist path may
        // depend on restored flags.
        super.onCreate(savedInstanceState);

        // Register the broadcast receiver to handle incoming broadcasts from the Audio service
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515067_activity_title);

        // Load the controls that will show the state of the player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout. setInflatedId(NO_ID) lets the inflated layout
        // keep its own root id, and if inflation returns nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them. The other
        // buttons only need their click listener, and every button routes its tap to onClick.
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // recyclerView is used later without null checks by playTrack and several list refreshes.
        // setHasFixedSize tells it that row changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Checked against -1 so that a color set before onCreate is not overwritten.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when a track info lookup was pending at save time. Its only use below is
        // choosing the max age for the playlist load.
        boolean showTrackInfoDialog = false;
        // Each key restored here is written by onSaveInstanceState. Missing strings come back null
        // and missing booleans come back false, which matches a fresh start.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also sets statusText again, so later
            // placeholder checks see the restored text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any extras in the intent. If a track has been requested, it is played
        // once the service and the playlist are available
        Intent intent = getIntent();
        // autoPlayTrack stays -1 unless the launching intent asks for a track.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeAfterLoad = false;
        // There are three cases. If the manager is idle and the playlist is expandable, the stored
        // playlist is requested, using 0 instead of 86400000L as the max age when track info is
        // showing or pending. If the manager is idle and the playlist is not expandable, the
        // playlist is built here. If the manager is busy, the code waits for its broadcast.
        if (!Audio515067_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio515067_track_types, R.array.Audio515067_track_files));
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo || showTrackInfoDialog) ? 0L : 86400000L));
            } else {
                // A resource-only playlist is built synchronously from the four arrays, with modes
                // taken from preferences, so the adapter can be attached at once without waiting
                // for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio515067/playlist_954202_834511_515067";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio515067_track_files,
                        R.array.Audio515067_track_titles,
                        R.array.Audio515067_track_descriptions,
                        R.array.Audio515067_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupListAdapter();
            }
        } else {
            // While the manager is loading or expanding, a fresh start recomputes expandability,
            // and a recreated one keeps the flags restored above. An expansion already under way
            // shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = 
                        (Playlist.isExpandable(this, R.array.Audio515067_track_types, R.array.Audio515067_track_files));
                needRefreshAction = playlistExpandable; 
            }
            if (Audio515067_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Use volume control buttons to adjust the music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * -1 means "use the toolbar theme's primary color". Any other value is used directly. Because
     * opaque white is also the int -1, a white swatch is read the same way as the sentinel. If the
     * theme attribute is missing, activeColor keeps its previous value.
     */
    private void applyToolbarColor(int swatchBackground) {
        if (swatchBackground == -1) {
            int currentResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (currentResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentResId));
            }
        } else {
            activeColor = swatchBackground;
        }
        // inactiveColor defaults to the active color, and only a toolbar theme can derive a
        // separate secondary color from it. For example, a swatch color c gives activeColor = c
        // and inactiveColor = getSecondaryColor(theme, c).
        inactiveColor = activeColor;
        int currentResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (currentResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentResId), activeColor);
        }
        // Transport buttons and time labels get the active tint. Shuffle and repeat get the
        // inactive tint here, and updateShuffleIcon and updateRepeatIcon retint them once a mode
        // is known.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 leaves the control bar untouched. The title text color is always
        // passed on, so the control tints follow the swatch's text color.
        if (backgroundColor != -1) {
            toolbarBackground = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarBackground);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    private static String getEventName() {
        // Returns "audio_event", since lowercasing "Audio" gives "audio".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onStart() {
        // The player type is re-read from preferences on each start. Bind and receiver
        // registration run again here because onStop released them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The guard stops a second bind when onStart repeats before a pending connection arrives.
        // The cache service is bound in the same step, so onStop unbinds both under the same
        // condition.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calralix.ins.audio.action.START",
                    null, Audio515067.this, AudioService.class);
            intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calralix.ins.Audio515067.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistFilter);
            }
        }
        // Drawn with whatever service reference is held: after a restart the old reference is
        // still set, and with none the controls show the idle state until the connection callback
        // redraws them.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return to this screen. An expanded result in
        // the manager is expanded again, and a saved one is reloaded with the same max age that
        // onCreate uses.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio515067_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Persists the list scroll position and the playlist's player state and index whenever the
        // screen leaves the foreground, and clears configChanging.
        super.onPause();

        savePosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Runs in this order: save the playlist, stop the sync task, unbind both services,
        // unregister receivers, drop cached views. The save is skipped while the manager is
        // already saving or expanding.
        super.onStop();

        if (playlistExpandable && !Audio515067_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling and clearing lets startCacheSync create a new task after the next bind. A
        // cancelled task stops its loop at the next item and skips its UI refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending is unbound too. serviceBinding is reset here so the next onStart
        // binds again. The cache connection, bound with it in onStart, goes with it.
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

        // Unregistering and nulling each receiver lets onStart register a new one.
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

        // Remove references to UI elements
        titleView = null;
        // With the field null, a pending progressUpdater run finds no seek bar and does not post
        // itself again.
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running lookup so its callback does not act on a destroyed screen. The
        // service reference is dropped here, not in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag set here is cleared in onPause; the call itself is passed through unchanged.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match those read back in onCreate. The pending item is written only when present,
        // and the dialog scroll offset is read from the live view only while the track info dialog
        // is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager receives the four resource array ids and the file name, and SAVE_AFTER_EXPANDING
     * is true, so the expanded list is stored without a separate save. Its current playlist is
     * first set to an empty one carrying this screen's id, modes and owner class. The result
     * arrives as PLAYLIST_EXPANDED, or as an ERROR with status ERROR_EXPANDING, and either one
     * hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.calralix.ins.Audio515067.PlaylistManager.action.EXPAND",
                null, 
                getApplicationContext(), 
                Audio515067_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio515067/playlist_954202_834511_515067";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio515067_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio515067_track_files);
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio515067_track_titles);
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio515067_track_descriptions);
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515067_track_types);
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.FILENAME",
                "Audio515067_playlist.json");
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The first call creates the adapter with this activity as context, row click listener and
     * context menu listener. Later calls only swap in the new playlist, so the adapter object
     * persists across loads.
     */
    private void setupListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, 
                    this, 
                    this,
                    playlist, 
                    R.layout.audio_list_row_audio515067)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the per-activity preferences file, where savePosition writes
        // listIndex. A first visit scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the playlist and the service. A requested track plays only when the
        // service is stopped, or paused on a different playlist. The request is consumed either
        // way, so it cannot replay later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumeAfterLoad) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to play, the method returns without touching resumeAfterLoad.
                return;
            }
            resumeAfterLoad = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter.ItemClickListener 
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the list, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.ItemClickListener 
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int newTrack) {
        // The selected index is set on the screen's playlist before anything else, so the row
        // highlight moves even if no service is bound yet. Nothing is played when the adapter has
        // no item at that position or the service is null.
        if (playlist != null) {
            playlist.setCurrentIndex(newTrack);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(newTrack) : null;

        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist, told to start from 0 without auto-play, and
                // then sent its play action with the chosen TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio515067.this, audioService.getClass());
                intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", newTrack);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi fetch it again and take
                // the service's now-playing text as the new title.
                titleView = null;

                // When not bound, the same play intent is bound so the connection callback redraws
                // the controls; otherwise they are redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Preferences win, and an absent value reads as OFF. Enum.valueOf never returns null but
     * throws for a stored name that is not a constant, so the fallbacks below run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, unlike getPreferences, which is per-activity. The modes stored
        // here are therefore shared with any screen that opens the same name, while the list
        // position is kept per activity.
        return getSharedPreferences("com.calralix.ins.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
     * empty list or one tall row, and that case is stored as 0. commit writes synchronously before
     * onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save the first completely visible item in the RecyclerView
            int positionToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionToSave == -1) {
                positionToSave = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionToSave);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes a toolbar action, or is removed when sharing is off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so showRefreshItem can expand it. A progress request that
        // arrived before the menu existed is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the submenu entry for the current mode. Without
        // it, the radio state would show whatever was tapped last, even after a shuffle or repeat
        // change from the control bar.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int resid = 0;
                // default sits before OFF with no break, so any unlisted mode falls through to
                // checking the off entry.
                switch (getRepeatMode()) {
                    default:
                    case OFF:        resid = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:  resid = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resid = R.id.repeat_mode_all;    break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(resid);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The stop action goes to the service even when this playlist is not the one playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio515067.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved before the manager rebuilds the playlist, so
            // setupListAdapter can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Text comes from the first source available: the service's now-playing text plus the
            // current item's url, then the screen's current row, then the app name. For example,
            // now-playing "Song A" with uri u gives listening_to("Song A") + " " + u. Without a
            // title, the space is omitted and the url alone is used.
            case R.id.share:
                String subject = "";
                String url = "";
                String message = null;
                if (audioService != null && audioService.hasTrack()) {
                    // Get the currently selected track's title and create an ACTION_SEND intent 
                    // to share the title and a link to the track's source
                    subject = audioService.getNowPlayingText();
                    if ((subject != null) && (subject.length() > 0) && !subject.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, subject);
                    } else {
                        subject = "";
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        url = item.uri;
                        if (subject.length() > 0) {
                            url = " " + url;
                        }
                    }

                    message = subject + url;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the title of the selected track and create an ACTION_SEND intent 
                    // to share the title and a link to the track's source
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message == null || message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            // Only shows a toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    // Menu
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and the service holds this same playlist. Control bar
        // updates and service broadcasts are gated on this.
        return audioService != null && playlist != null && 
                playlist.isSameAs(audioService.getPlaylist());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Context Menu (long press on list item)
    //
    // Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and its group id names the action.
        // onContextItemSelected reads both back. The track info entry and the item title appear
        // only when the row has an item, and the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Returns true for every group listed here, even when a guard inside skips the action.
        // Unknown groups, and items whose id is -1, go to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
            default: return
                    super.onContextItemSelected(menuItem);

            // For the sound groups, write-settings access is checked first. Without it, the system
            // settings screen is opened, and onActivityResult resumes with the storage permission
            // step.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;

            // The message is built from the long-pressed row, not from the current track, and
            // falls back to the app name when the row gives no text.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message == null || message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

            // Storing the item and showing dialog 3 is all that happens here. onPrepareDialog for
            // dialog 3 starts the matching lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds, so long-pressing another row cannot stop unrelated playback.
            case 16: // pause
                if ((audioService != null) && (playlist != null) && 
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio515067.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop
                if ((audioService != null) && (playlist != null) && 
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio515067.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Deletes through the bound cache service when it is available, and otherwise sends a
            // DELETE intent carrying the track uri.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent deleteDownloadIntent = new Intent(
                                    "com.calralix.ins.AudioCache.action.DELETE", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            deleteDownloadIntent.putExtra(
                                    "com.calralix.ins.extra.FROM_URI", item.uri);
                            startService(deleteDownloadIntent);
                        }
                    }
                }
                break;

            // The row being played is rewound in the service, and its stored progress is set to 0.
            // Any other row only has its stored progress reset, which needs the cache service. The
            // list is redrawn only if something changed.
            case 18: // reset progress
                if ((audioService != null) && (playlist != null)) {
                    boolean mustUpdateUI = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                        }
                        mustUpdateUI = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        mustUpdateUI = true;
                    }
                    if (mustUpdateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Live streams and items that are not downloadable are skipped. The play intent
            // carries the track index, player type 0, playlist id, manager action prefix, title
            // and a PendingIntent for loading the saved playlist file. It is then wrapped in a
            // PendingIntent handed to the download as its autoplay action.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistToUse = playlist;
                        String autoplayTitle = item.title;
                        Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", 
                                null, this, AudioService.class);
                        playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                        if (playlistToUse != null) {
                            playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", playlistToUse.id);
                        }
                        playIntent.putExtra(
                                "com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio515067_PlaylistManager.getActionPrefix());
                        if ((autoplayTitle != null) && !autoplayTitle.isEmpty()) {
                            playIntent.putExtra("com.calralix.ins.extra.TITLE", autoplayTitle);
                        }

                        Intent loadIntent = Audio515067_PlaylistManager.createLoadIntent(
                                this,
                                "Audio515067_playlist.json");

                        // Each PendingIntent gets its own code from RequestCodes.next. With flags
                        // 0, a PendingIntent that matches an earlier one keeps the earlier extras,
                        // so a different code keeps these extras in use.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.calralix.ins.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", pendingPlayIntent);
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

            // Queues a download without playing it, through the bound service or an intent with
            // AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.calralix.ins.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: // cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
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
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The type and row are stored before any prompt, because the permission result carries only a
     * request code. The type (1, 2 or 3) doubles as that code, matching the cases in
     * onRequestPermissionsResult.
     */
    private void requestStorageAndSetSound(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code. Cancel, the negative button and
                // any other button clear the pending request, so a later result cannot act on a
                // stale row.
                android.content.DialogInterface.OnClickListener grantPermission =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio515067.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                android.content.DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request), grantPermission, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        Audio515067.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        type);
            }
            // The pending fields stay set until the permission result or a dialog cancel clears
            // them.
            return;
        }
        // With storage already granted, the sound is set at once and the pending request is
        // cleared. For example, type 2 on row 5 calls setTrackAsSound(5, TYPE_NOTIFICATION).
        switch (type) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default: break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 in either field means no request is waiting. onActivityResult resumes only when both are
     * set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Both buttons share one click listener, which tells them apart by the which value. Tapping
     * outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message, 
            android.content.DialogInterface.OnClickListener clickListener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio515067.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, which occurs when the request is interrupted, or a denial sets
     * nothing. For example, code 1 granted after a long-press on row 4 calls setTrackAsSound(4,
     * TYPE_RINGTONE). The pending fields are cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks whether to open the system page where this app may be allowed to modify settings.
     * Result code 50 brings control back to onActivityResult, and declining clears the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        android.content.DialogInterface.OnClickListener grantPermissionClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calralix.ins"));
                                startActivityForResult(intent, 50);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
        android.content.DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), grantPermissionClickListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists only from API 23. Earlier versions grant this at install
     * time, so the check returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Track Info
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        // Called with the lookup result, possibly off the main thread. The task and pending item
        // are cleared at once, and the dialog work is posted to the main thread handler.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next track info
                    // request creates it again and runs onPrepareDialog with a new pending item.
                    removeDialog(3);
                    // Stats count only when they are not the shared empty instance, which is
                    // compared by reference. A song title is appended after a blank line, giving
                    // "Station" + newline + newline + "Song". Otherwise the item title stands
                    // alone.
                    if ((info != null) && (info != StreamStats.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title 
                                    + newline + newline 
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = 
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + 
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + 
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    // The scroll offset is reset to 0 so a new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }});
        }
    }

    /**
     * A null uri never counts as new, so a live stream without a uri shows empty stats without a
     * lookup.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are created once per id and then reused, with onPrepareDialog run on every
     * show. Id 2 is the track info alert and id 3 is the progress dialog. removeDialog forces a
     * fresh creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog stops the lookup and drops the pending item, so a
                // late result cannot open the info dialog. This happens only while a task is
                // recorded.
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections shows its heading, divider and text when its value is
        // non-empty, and hides all three when it is empty.
        if (id == 2/*DIALOG_TRACK_INFO*/) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title and description
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // The scroll is posted so it runs after layout, when the content
                            // height is known. Scrolling earlier would be limited by a view that
                            // has not been measured yet.
                            scrollView.post(new Runnable(){
                                @Override 
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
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
        } else if (id == 3/*DIALOG_WAITING_FOR_TRACK_INFO*/) {
            // A live stream with a new uri gets a stream metadata lookup. A live stream whose uri
            // matches lastBadHtml shows empty stats at once. An asset gets AssetInfoTask, and
            // anything else gets StreamInfoTask on its uri. Every started task is recorded so it
            // can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        IcyLookupTask icyLookupTask = new IcyLookupTask(new Audio515067_ResultListener(this, item), new Audio515067_ErrorRunnable(this));
                        trackInfoTask = icyLookupTask;
                        icyLookupTask.execute(new String[] {
                                item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener infoCallback = new Audio515067_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset items live under the playlist folder. A null or empty folder, or a
                        // playlist not loaded yet, means the asset root.
                        if ((folder != null) && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException for a missing asset and for one stored
                        // compressed. In that case no task runs, and the item's own info is posted
                        // for display.
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                                afd
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio515067_ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTrackInfoTask = new StreamInfoTask(infoCallback);
                trackInfoTask = streamTrackInfoTask;
                streamTrackInfoTask.execute(new String[] {
                        item.uri
                });
                return;
            }
            // With no pending item, as after a restore without one, the progress dialog is
            // removed. The removal is posted because this code runs inside showDialog for the same
            // id.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3/*DIALOG_WAITING_FOR_TRACK_INFO*/);
                    }
                });
            }
        }
    }
    // Track Info
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns without a useful result code, so permission is checked again
        // directly. When granted, the stored sound request continues to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action)) { 
            } else if ("com.calralix.ins.SetRingtoneService.ERROR".equals(action)) { 
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * devices with no cellular radio, turns the ringtone option off.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and phone service when the type is ringtone. Each failure shows its own toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, 
                                        getSoundTypeLabel(soundType)), 
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            getSoundTypeLabel(soundType)), 
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen have labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundLabel = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return soundLabel;
    }

    /**
     * The parentheses list album, artist and year in that order, keeping only the non-empty ones.
     * For example, title "T" with album "A" and year "1999" gives "T (A, 1999)", then " " + uri
     * when the item has a url. Without a title, the uri is used whenever it is non-empty, whether
     * or not hasUrl is true.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }                     
                    message += ")";
                } else {
                    message = title;
                }
                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        // A track with neither title nor uri gives an empty string, so callers fall back to the
        // app name. Callers never receive a null string.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    // Hands the given playlist to the audio service, carrying over the current track
    // and playback state from the playlist the service already holds
    private void adoptPlaylist(Playlist merged) {
        // When the service's playlist matches the screen's playlist, only the player state is
        // copied. When it differs and is not the same as merged, the service keeps its playlist
        // and this method returns. When it is the same, the current index carries over if it still
        // points at the playing item; otherwise the playing item is found in merged by identity,
        // then by uri.
        if (audioService != null && merged != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(merged)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || 
                        !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = merged.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = merged.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, from a missing item or an unmatched uri, leaves merged's own
                    // current index as it was.
                    if (merged.isValidIndex(currentIndex)) {
                        merged.setCurrentIndex(currentIndex);
                    }
                }
                merged.playerState = audioService.getState();
            }
            audioService.setPlaylist(merged);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded results replace the screen's
     * playlist, while errors only hide the refresh progress for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist, before it is replaced: the service
                // follows the new list only if it had none or was playing the old one.
                boolean mustAdoptService = (audioService != null) && 
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The only data to be transferred is the repeat and shuffle mode. Preserve them first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static current playlist, not through
                // the intent. A null result leaves the screen unchanged.
                Playlist newPlaylist = Audio515067_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    setupListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager, which also sets it as
                    // the manager's current playlist.
                    savePlaylist();

                    if (mustAdoptService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null && isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                // Playback is paused, so blink the track time display.
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
                // No stored playlist was loaded, so build a new one by expanding it.
                expandPlaylist();
            } else if ("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { 
                // Same steps as a load, except there is no save, because expansion was started
                // with SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no playlist
                // arrived.
                boolean mustAdoptService = (audioService != null) && 
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The only data to be transferred is the repeat and shuffle mode. Preserve them first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio515067_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    setupListAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (mustAdoptService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.calralix.ins.Audio515067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { 
            } else if ("com.calralix.ins.Audio515067.PlaylistManager.broadcast.ERROR".equals(action)) { 
                // The status is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING has a visible effect.
                String statusText = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Play hands the screen's playlist to the service and plays its current index, or 0 when there
     * is no playlist. Previous and next go to the service only while this playlist is the one
     * playing. Otherwise they just move the highlight in the screen's playlist and redraw the
     * rows.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio515067.this, audioService.getClass());
                    intent.putExtra("com.calralix.ins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio515067.this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio515067.this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio515067.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // If not playing, move highlight to previous item.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio515067.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // If not playing, move highlight to next item.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle button flips between the two modes, and its toast names the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step.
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
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, the request is
     * parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; show the progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the parked request too, so a menu built later does not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops the field. The full display is
     * shown only while the service holds this playlist; otherwise every control is reset to the
     * idle state with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Seek bar units are those of getDuration and getCurrentPosition, and the same
                // values are formatted for the time labels. A position or duration of -1 shows
                // "0:00".
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached or the current text is
                // empty or the placeholder. This keeps an error message shown by the broadcast
                // receiver.
                if ((titleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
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

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // The progress updater is started only while audio is playing; it then keeps
                // posting itself every 1000 ms.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls also reach this listener with fromUser false,
                    // so only drags seek. Seeking happens only in this playlist, but the time
                    // label follows the thumb either way.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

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

    /**
     * Refreshes the bar and current time label, then posts itself again after 1000 ms while
     * playing. It stops when the service is gone, is no longer playing, or when the seek bar field
     * was cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio515067.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * False without a bound cache service or for a null or empty name; otherwise checks for the
     * file at the path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A background pass that brings the cache records in line with the files on disk and the
     * service's playback state. The caller must set activity before execute. The loop checks
     * isCancelled before each item so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio515067 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean needToRefreshUI = false;

            // Check that all of the cached items still exist and update the cache status of
            // every track in the playlist.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Downloaded files count only while caching is enabled. Queued rows are sent for
                // download only while auto-download is on.
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the current
                    // track. isCurrentTrack only has an effect together with playingThisPlaylist,
                    // so no row here is marked as current.
                    AudioItem currentTrackItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If the track was downloaded and the download is no longer available, 
                                // reset its status so it must be re-downloaded to be available.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needToRefreshUI = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needToRefreshUI = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                if (downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // If the track is playing or streaming but not the current track of
                                    // this playlist, set it to stopped.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needToRefreshUI = true;
                                    }
                                }
                            }
                            // The current row's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needToRefreshUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needToRefreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the download state of each track is checked.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If the track was downloaded and the download is no longer available, 
                                // reset its status so it must be re-downloaded to be available.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needToRefreshUI = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needToRefreshUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return new Boolean(needToRefreshUI);
        }

        @Override
        protected final void onPostExecute(Boolean needToRefreshUI) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && needToRefreshUI && (activity.recyclerView != null)) {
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

    private void loadPlaylist(long maxAge) {
        // Ask the playlist manager to load the stored playlist. If it can't, the
        // PLAYLIST_NOT_LOADED broadcast is received and the playlist is expanded instead.
        Intent intent = new Intent(
                "com.calralix.ins.Audio515067.PlaylistManager.action.LOAD", 
                null,
                this,
                Audio515067_PlaylistManager.class);
        // The same file name is used by expand, save and the download-and-play load intent. The
        // max age is passed as given and is interpreted by the manager.
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.FILENAME",
                "Audio515067_playlist.json");
        intent.putExtra(
                "com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Ask the playlist manager to save the playlist. If this fails, an error broadcast will be received.
        Intent intent = new Intent("com.calralix.ins.Audio515067.PlaylistManager.action.SAVE", 
                null, this, Audio515067_PlaylistManager.class);
        intent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515067_playlist.json");
        // The manager reads the playlist from its static current slot, so it must be set before
        // the service starts; the intent carries only the file name.
        Audio515067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Update the visibility of the play and pause buttons.
     * 
     * @param isPlaying if playing, the play button will be hidden and the pause button shown. 
     *                  if paused or stopped, the play button will be shown and the pause button hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing this playlist, so playback of
        // another list leaves the play button showing. Both buttons are looked up on first use and
        // cached.
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());

        ImageButton button = (playButton != null) ? playButton : (playButton = (ImageButton) findViewById(R.id.play));
        if (button != null) {
            if (showPauseButton) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = (pauseButton != null) ? pauseButton : (pauseButton = (ImageButton) findViewById(R.id.pause));
        if (button != null) {
            if (showPauseButton) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. Every other mode resets the
     * drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The screen's playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when there is no screen playlist or isSameOrder reports a different order
     * from it. The mode is then saved under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.isSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share a drawable and differ only by tint, while ONE_TRACK uses its own
     * repeat-one image.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(Audio515067.this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Update the repeat mode preferences and display a toast message
     *
     * @param repeatMode one of - Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, or 
     *                            Playlist.RepeatMode.ALL_TRACKS
     * @param message if not null or blank, the message will be shown briefly to the user.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated before the screen's playlist, then the icon and the REPEAT_MODE
        // preference, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The single toast is created on first use; later messages replace its text and show it again.
     */
    private void showToast(String statusMessage) {
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio515067.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Receives the playback service through its binder's serviceReference. If that yields null,
     * audioService stays null and the checks below skip every service step.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        // Playback is paused, so blink the track time display.
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is given this screen's playlist. When both
                // are the same playlist, the screen adopts the service's instance, and the adapter
                // is pointed at it so rows and service share one object.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    // If there is no playlist in the audio service object or it is empty, then associate
                    // the playlist with the service and set the first track as the current track.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // This handles auto-play when the service connects after the playlist exists.
                // setupListAdapter handles the opposite order, with the same guard, so it never
                // interrupts playback the user chose.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumeAfterLoad = false;
                } else if (resumeAfterLoad) {
                    playTrack(0);
                    resumeAfterLoad = false;
                }
            }
            // Icons reflect the stored modes once a service is available. The cache sync starts
            // here if the cache service connected first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** Once both services are bound, the rows' download state is checked against the cache. */
    private void startCacheSync() {
        // Both connection callbacks call this, so whichever service connects second starts the
        // pass. A task left over from before onStop blocks a second run.
        if ((audioService != null) && (audioCacheService != null) && (syncTask == null)) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike the playback connection, this code calls the cache service right away,
            // selecting audio_cache.dat and merging this screen's Audio515067_cache.dat into it
            // before the sync starts.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromCache("Audio515067_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback started from
     * another playlist does not drive these controls.
     */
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
                // The state name is parsed with valueOf, which throws for a null or unknown name.
                // The rows are redrawn after every handled state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once, clears any blink and sets the time
                    // to "0:00" before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Pause shows the play button and starts blinking the current time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, the title is blanked unless the placeholder is already shown.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action)) { 
                // Position updates are dropped while the seek bar is not cached, as between onStop
                // and the next updatePlaybackUi.
                if (seekBar != null) { 
                    int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { 
                // Empty text shows the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Text arriving after playback stopped keeps the status already shown, such
                    // as an error message, unless the placeholder is shown.
                    if ((audioService != null) && 
                        (audioService.getState() == AudioService.PlaybackState.Stopped) && 
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = statusText;
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.calralix.ins.broadcast.TRACK_CHANGED".equals(action)) { 
            } else if ("com.calralix.ins.broadcast.ERROR".equals(action)) { 
                // An error message replaces the title. statusText keeps it, so the now-playing
                // branch above can hold it after a stop.
                String errorText = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Looked up on first use and cached; the text is not set when the view is absent from the
     * layout.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved in instance
     * state and checked against the placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stopping also makes the time label visible, so a blink stopped during its hidden phase does
     * not leave the time hidden.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
