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

import com.calralix.ins.AudioService.PlaybackState;
import com.calralix.ins.CacheItem.CacheState;
import com.calralix.ins.Playlist.ShuffleMode;
import com.calralix.ins.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control-bar clicks, list row clicks and row context menus, so one instance
 * serves as the listener for the buttons, the adapter and the menus.
 */
public class Audio515073
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * -1 marks the accent colour as not yet fetched. onCreate fills it once, and it is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Lowercasing "Audio" gives "audio", so the result is always "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Intent extra that holds the index of a track to play as soon as the service and the playlist
     * are both ready. onCreate reads it with a default of -1, which means no track is requested.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Together with pendingRequestArg, this carries a ringtone, notification or alarm request
     * through the write-settings and storage-permission steps. It holds the menu group and the
     * other holds the row position. -1 in either means no request is pending, and every exit from
     * the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet.
     * onCreateOptionsMenu reads it and shows the progress once the item is there. The value is
     * saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand. onRestart and onStop use it to decide whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the playlist and the service are both available.
     * refreshAdapter and the service connection clear it after use, and onCreate resets it.
     */
    private boolean playFirstOnReady;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced on every onStart by the value stored in the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio515073_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The layout must hold the views that onCreate looks up by id, including the
        // music_controls stub and the recycler. The recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same manager registers the receivers in onStart and unregisters them in onStop. Its
        // broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515073_activity_title);

        // Inflates the control bar in place of the stub. Setting NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout, which onToolbarSwatchReady later looks up
        // as music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields so updatePlayButtons can toggle their
        // visibility without a new lookup. Each null check lets a layout leave a button out.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter content
        // changes, which happens often here through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // AppInfo is asked for the accent colour only while the field still holds the -1 sentinel.
        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // A saved pending track means the track-info progress dialog was showing when the state
        // was saved. That dialog's lookup then needs fresh playlist data, see the age choice
        // below.
        boolean restoringTrackInfoDialog = false;
        if (savedInstanceState != null)
        {
            // Restores the track-info dialog state written by onSaveInstanceState. The keys must
            // match those used there.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) restoringTrackInfoDialog = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved status text back into the title view, which may hold an error message
            // rather than a track name.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent carries no auto-play request. refreshAdapter or the
            // service connection acts on it later.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnReady = false;

        // While the manager is already loading or expanding, its result arrives by broadcast, so
        // no second request is started here.
        if (!Audio515073_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list must be expanded is decided from the track types and files resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515073_track_types, R.array.Audio515073_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: 24 × 60 × 60 × 1000. It is passed to the manager as the
                // maximum age of the saved playlist file.
                long maxAgeMsecs = 86400000L;
                // While the track-info dialog is showing or being restored, 0 is sent as the
                // maximum age instead of one day.
                if (showingTrackInfo || restoringTrackInfoDialog) maxAgeMsecs = 0L;
                loadPlaylist(maxAgeMsecs);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds the same id string, so playlists made either way carry one
                // id.
                playlistBuilder.id = "Audio515073" + "/playlist_" + 954202 + "_" + 834511 + "_" + 515073;
                // A non-expandable playlist is built at once from four parallel resource arrays:
                // files, titles, descriptions and types.
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio515073_track_files,
                        R.array.Audio515073_track_titles,
                        R.array.Audio515073_track_descriptions,
                        R.array.Audio515073_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The stored shuffle and repeat modes are applied before build, so a new playlist
                // starts with the user's last choice.
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Attaches the new list to the recycler. The service may not be bound yet, in
                // which case auto-play waits for the connection.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start. A restored instance already has these flags from the
                // saved bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio515073_track_types, R.array.Audio515073_track_files);
            }
            // Shows the refresh progress while an expansion is in flight. If the menu does not
            // exist yet, the request is deferred.
            if (Audio515073_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Passing white makes applyToolbarColors take the colour from the toolbar theme, since
        // white acts as its use-the-theme value.
        applyToolbarColors(Color.WHITE);
    }
    /**
     * ARGB white with alpha 0xDF. Both colours hold these values until applyToolbarColors runs.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * White as swatchTint selects the theme's primary colour, falling back to the current field
     * value if the theme attribute is missing. Any other tint is used as it is. inactiveColor
     * starts equal to toolbarColor and becomes the theme's secondary colour when a toolbar theme
     * exists. Buttons and labels take toolbarColor, while shuffle and repeat take inactiveColor
     * until updateShuffleIcon or updateRepeatIcon marks them active.
     */
    private void applyToolbarColors(int swatchTint)
    {
        if (swatchTint == Color.WHITE)
        {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context themedContext;
                themedContext = ThemeUtils.getThemedContext(this, themeResId);
                toolbarColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else toolbarColor = swatchTint;
        inactiveColor = toolbarColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, toolbarColor);
        }
        ImageView playButtonImageView = findViewById(R.id.play);
        if (playButtonImageView != null) playButtonImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonImageView = findViewById(R.id.pause);
        if (pauseButtonImageView != null) pauseButtonImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(toolbarColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(toolbarColor);
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) prevImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) nextImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(toolbarColor);
    }
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchTint)
    {
        // A white primary swatch leaves the control bar background unchanged. Any other primary
        // colour is stored and painted behind the controls.
        if (swatchPrimary != Color.WHITE)
        {
            swatchColor = swatchPrimary;
            LinearLayout musicControlLayout = findViewById(R.id.music_controls);
            if (musicControlLayout != null) musicControlLayout.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(swatchTint);
    }

    /**
     * Last primary swatch colour applied to the control bar background.
     */
    private int swatchColor;

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on each start, so a preference change takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags stop a second bind while one is bound or still pending. onStop clears them
        // so the next onStart binds again.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            String serviceName = "com.calralix.ins.audio.action.START";

            Intent svcIntent = new Intent(serviceName, null, this, AudioService.class);
            svcIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
            this.bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same step as the playback service and has no guard
            // flag of its own. onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when none exists. onStop nulls each one, so
        // every start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            // The playback service reports state, now-playing text, position, track changes and
            // errors through these actions. AudioServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // The playlist manager reports load, failed load, save, expansion and error through
            // these actions. PlaylistManagerReceiver handles them.
            IntentFilter filter = new IntentFilter("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calralix.ins.Audio515073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects, audioService is null, so this shows the idle "no track"
        // state. The service connection calls it again with real data.
        updateControls();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists need rechecking when the activity comes back from stopped.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio515073_PlaylistManager.getStatus(this);
            // An EXPANDED status starts a fresh expansion, and a SAVED status reloads the saved
            // file if it is under one day old.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMsecs = 86400000L;
                loadPlaylist(maxAgeMsecs);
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
        // Stores the first fully visible row so refreshAdapter can scroll back to it the next time
        // the list is bound.
        saveListPosition();
        retainingInstance = false;

    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A delayed ad goes into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expansion already saves its result, because expandPlaylist asks for
        // SAVE_AFTER_EXPANDING, so a save is started only when the manager is idle.
        if (playlistExpandable && !Audio515073_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Nulled so startCacheSync can create a new task after the next bind.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too, and all flags are reset so the next onStart binds
        // again. The cache connection was bound with the audio one, so it goes with it.
        boolean bindMade = serviceBound || bindPending;
        if (bindMade)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (bindMade)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a new one.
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
        // These cached views are dropped, and setTrackTitle and updateControls look them up again
        // when needed.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred-progress flag, so a restarted
        // screen does not show a stale spinner.
        hideRefreshButton();
    }
    @Override
    protected void onDestroy()
    {

        // A lookup still running would post results into a finished activity, so it is cancelled
        // and the pending track cleared.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // The binding was already released in onStop. Only the reference to the service is dropped
        // here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending. On restore, its presence is how onCreate knows
        // the progress dialog was open.
        if (pendingTrack != null) outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh and expandable flags are saved so a restored instance can skip recomputing
        // them, see the manager-busy branch of onCreate.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring happens in onCreate, so this only delegates.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist with the standard id and modes as its current playlist,
     * plus the resource array ids to expand from. The manager then expands it and saves it under
     * "Audio515073" + "_playlist" + ".json", which is "Audio515073_playlist.json", the same name
     * that loadPlaylist and savePlaylist use. Completion arrives as PLAYLIST_EXPANDED, or ERROR
     * with ERROR_EXPANDING, in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.calralix.ins.Audio515073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515073_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio515073" + "/playlist_" + 954202 + "_" + 834511 + "_" + 515073;
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio515073_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515073_track_files);
        serviceIntent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515073_track_titles);
        serviceIntent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515073_track_descriptions);
        serviceIntent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515073_track_types);
        serviceIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515073" + "_playlist" + ".json");
        serviceIntent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Starts the refresh progress, or defers it until the menu exists.
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the stored row and acts on any pending auto-play request. Without a recycler
     * nothing happens.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter
                    = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio515073);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private file, separate from the named file that
        // getPrefs opens. saveListPosition writes listIndex there.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a bound service. Example: with autoPlayTrack 3 and
        // the service paused on another playlist, track 3 plays. If the service is paused on this
        // same playlist, nothing is interrupted, but autoPlayTrack still goes back to -1, so the
        // request is used once.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playFirstOnReady) return;
            else
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrackAt(0);
                }
            }

            playFirstOnReady = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION, ignores the click.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the activity's playlist, takes the item from the adapter, gives
     * the playlist to the service and starts the service with the play action and the index. The
     * index is set before the item check, so it changes even when no play request follows.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropped so the next setTrackTitle looks the view up again.
                titleView = null;

                // If the service is not bound, the play intent is also used to bind it, and the
                // connection callback refreshes the controls. Otherwise they are refreshed now.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.calralix.ins.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist, the icon and the stored
     * preference, in that order. commit writes at once, so the next getRepeatMode sees the new
     * value. A null or empty message, as the menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(newRepeatMode);
        if (playlist != null) playlist.repeatMode = newRepeatMode;
        updateRepeatIcon(newRepeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void setPlaylistMode(ShuffleMode newPlaylistMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newPlaylistMode;
            // Turning shuffle on reshuffles the activity's list every time. Turning it off only
            // changes the mode field.
            if (newPlaylistMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newPlaylistMode;
            // The service's list is shuffled only when isSameOrder reports that its order differs
            // from the activity's list, or when there is no activity list.
            if (newPlaylistMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newPlaylistMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, newPlaylistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Reads the stored name and defaults to OFF when none is stored. valueOf throws if the stored
     * name is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences p = getPrefs();
        if (p != null) repeatMode = RepeatMode.valueOf(p.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Prefers the stored preference and falls back to SEQUENTIAL. valueOf throws on a stored name
     * that is not a ShuffleMode constant.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode playlistMode = null;
        SharedPreferences p = getPrefs();
        if (p != null) playlistMode = ShuffleMode.valueOf(p.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null) playlistMode = playlist.shuffleMode;
            else if (audioService != null) playlistMode = audioService.getShuffleMode();
            else playlistMode = ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Uses the first completely visible row. NO_POSITION, for example an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences pm = getPreferences(Context.MODE_PRIVATE);
            if (pm != null)
            {
                SharedPreferences.Editor editor = pm.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playlist's player state name and current index are stored beside the
                        // scroll position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar as an action with its own icon. Otherwise the item is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item is kept only for playlists that need refreshing. Its reference lets
        // showRefreshButton and hideRefreshButton work on it, and a deferred progress request is
        // honoured now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshButton();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the stored mode. SEQUENTIAL ticks off, and any
        // other shuffle mode ticks on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sm = shuffleItem.getSubMenu();
            if (sm != null)
            {
                ShuffleMode m = getPlaylistMode();
                MenuItem mi = sm.findItem((m == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) mi.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu sm = repeatItem.getSubMenu();
            if (sm != null)
            {
                RepeatMode m = getRepeatMode();
                // Starts with the off entry, so OFF and any mode not listed tick off. ALL_TRACKS
                // ticks all and ONE_TRACK ticks single.
                int rmid = R.id.repeat_mode_off;
                switch (m)
                {
                    case ALL_TRACKS:
                        rmid = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        rmid = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem mi = sm.findItem(rmid);
                if (mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            handled = true;
            // This entry always answers with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh)
        {
            handled = true;
            // Saves the scroll position first, so the expanded list can be bound at the same
            // place.
            saveListPosition();
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Repeat entries count as handled only when a playlist exists. Without one, the item
            // goes on to the superclass.
            boolean result = playlist != null;
            if (result)
            {
                setRepeatMode(RepeatMode.OFF, null);
            }
            handled = result;
        }
        else if (id == R.id.repeat_mode_single)
        {
            boolean result = playlist != null;
            if (result)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            handled = result;
        }
        else if (id == R.id.repeat_mode_all)
        {
            boolean result = playlist != null;
            if (result)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            handled = result;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // handled stays false for both shuffle entries, so the item also reaches
            // super.onOptionsItemSelected after the mode is applied.
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop)
        {
            handled = true;
            if (audioService != null)
            {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(playIntent);
            }
        }
        else if (id == R.id.share)
        {
            handled = true;
            String shareText = "";
            // Prefers the service's now-playing text, skipping the no_track placeholder, and adds
            // the current item's URL. Example: text "Song" and URL u give listening_to("Song") + "
            // " + u.
            if (audioService != null && audioService.hasTrack())
            {
                String status = audioService.getNowPlayingText();
                if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, status);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl())
                {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            // An empty result falls back to the listening_to text built from the app's name.
            if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

        }

        // Returns true when this method handled the item. Otherwise the superclass's answer is
        // returned.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * this one. Receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_MENU_ITEM_GROUP, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry appears only on devices with telephony. setRingtone checks
                // the same thing again.
                if (ringtoneEnabled && hasTelephony())
                    menu.add(RINGTONE_MENU_ITEM_GROUP, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(NOTIFICATION_MENU_ITEM_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(ALARM_MENU_ITEM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(SHARE_MENU_ITEM_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the context-menu actions. Groups 1 to 3 also serve as permission request codes,
     * so onRequestPermissionsResult can map a result back to the ringtone type.
     */
    private static final int RINGTONE_MENU_ITEM_GROUP = 1;
    private static final int NOTIFICATION_MENU_ITEM_GROUP = 2;
    private static final int ALARM_MENU_ITEM_GROUP = 3;
    private static final int SHARE_MENU_ITEM_GROUP = 4;
    private static final int TRACK_INFO_MENU_ITEM_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP = 11;
    private static final int DOWNLOAD_MENU_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_GROUP = 13;
    private static final int PLAY_MENU_ITEM_GROUP = 14;
    private static final int STREAM_MENU_ITEM_GROUP = 15;
    private static final int PAUSE_MENU_ITEM_GROUP = 16;
    private static final int STOP_MENU_ITEM_GROUP = 17;
    private static final int RESET_PROGRESS_MENU_ITEM_GROUP = 18;
    private static final int DELETE_DOWNLOAD_MENU_ITEM_GROUP = 19;


    /**
     * Switches that decide both whether an entry is added and whether its selection is acted on.
     * All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position. An id of -1 came from another menu and goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case RINGTONE_MENU_ITEM_GROUP:
                if (ringtoneEnabled)
                {
                    // Setting a sound needs the write-settings grant first and then storage
                    // permission. Without write settings, the flow starts on the system settings
                    // page, and onActivityResult continues it.
                    if (canWriteSettings()) requestStoragePermission(RINGTONE_MENU_ITEM_GROUP, position);
                    else requestWriteSettings(RINGTONE_MENU_ITEM_GROUP, position);
                }
                break;
            case NOTIFICATION_MENU_ITEM_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings()) requestStoragePermission(NOTIFICATION_MENU_ITEM_GROUP, position);
                    else requestWriteSettings(NOTIFICATION_MENU_ITEM_GROUP, position);
                }
                break;
            case ALARM_MENU_ITEM_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings()) requestStoragePermission(ALARM_MENU_ITEM_GROUP, position);
                    else requestWriteSettings(ALARM_MENU_ITEM_GROUP, position);
                }
                break;
            case SHARE_MENU_ITEM_GROUP:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // describeTrack already wraps its text in listening_to. An empty
                            // result falls back to the app name.
                            String messageText = describeTrack(audioItem);
                            if (messageText.length() == 0)
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only downloadable items that are not live streams are handled.
            case DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                    {
                        // Separate request codes keep the play and playlist-load PendingIntents
                        // distinct, since otherwise identical intents would share one
                        // PendingIntent.
                        int requestCode = RequestCodes.next();

                        Playlist ourPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The play request names this playlist by id and manager prefix, and
                        // carries a pending intent for loading "Audio515073_playlist.json". It is
                        // wrapped as a PendingIntent and handed over with the download request.
                        Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                        if (ourPlaylist != null) playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", ourPlaylist.id);
                        playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio515073_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.calralix.ins.extra.TITLE", trackTitle);
                        Intent loadPlaylistIntent = Audio515073_PlaylistManager.createLoadIntent(this, "Audio515073_playlist.json");
                        playIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null)
                        {
                            // The bound cache service is called directly. When it is not bound,
                            // the same request goes by intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true, playIntentPending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(downloadIntent);
                            }

                            eventName();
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
            case DOWNLOAD_MENU_ITEM_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Items that are null, not downloadable or live streams are skipped without
                    // feedback.
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {}
                    else if (cacheService != null)
                    {
                        cacheService.requestDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
            case CANCEL_DOWNLOAD_MENU_ITEM_GROUP:
            {
                if (playlist != null)
                {
                    // Cancelling works only through the bound service. There is no intent fallback
                    // as there is for downloads.
                    if (cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case PLAY_MENU_ITEM_GROUP:
            {
                // Play and stream entries take the same path through playTrackAt.
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;
            case STREAM_MENU_ITEM_GROUP:
            {
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;
            case PAUSE_MENU_ITEM_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                    // isPlayable already includes isSameAs, so the row must be the current track
                    // of the playlist the service is playing.
                    boolean isPlayable = isSameAs && playlist.isCurrentIndex(position);
                    if (isSameAs && isPlayable)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            case STOP_MENU_ITEM_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayable = isSameAs && playlist.isCurrentIndex(position);
                    if (isSameAs && isPlayable)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            // For the current track, the service seeks to 0 and the stored progress is cleared.
            // For any other row, only the cache service's stored progress is cleared. The list is
            // redrawn when something changed.
            case RESET_PROGRESS_MENU_ITEM_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayable = isSameAs && playlist.isCurrentIndex(position);
                    boolean updateDisplay = false;
                    if (isSameAs && isPlayable)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
                        updateDisplay = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateDisplay = true;
                        }
                    }
                    if (updateDisplay)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case DELETE_DOWNLOAD_MENU_ITEM_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            // Without a bound cache service, the delete request goes by intent to
                            // AudioCacheService.
                            Intent deleteIntent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case TRACK_INFO_MENU_ITEM_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The result of isLiveStream is discarded. The call still fails if the item has
                        // no source.
                        audioItem.source.isLiveStream();
                        // The track is kept as pending and the progress dialog is shown.
                        // onPrepareDialog then starts the lookup for it.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Known groups return true even when a null
                // check skipped the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request and checks storage permission. If it is granted, the group is mapped to
     * a RingtoneManager type and set at once, then the request is cleared. If a rationale is due,
     * the explaining dialog comes first. Otherwise the system prompt opens with the group as its
     * request code, so onRequestPermissionsResult can tell the three sound types apart.
     */
    private void requestStoragePermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface unused, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode here still equals the type stored
                                        // above, unless the dialog was dismissed first.
                                        ActivityCompat.requestPermissions(Audio515073.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface unused)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case RINGTONE_MENU_ITEM_GROUP:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU_ITEM_GROUP:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MENU_ITEM_GROUP:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }
    /**
     * The same click listener serves both buttons and tells them apart by the button id.
     * Dismissing without a button runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The position comes from pendingRequestArg rather than from the callback. Both pending values
     * are cleared for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_MENU_ITEM_GROUP:
            {
                // An empty result array, as in an interrupted prompt, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_MENU_ITEM_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_MENU_ITEM_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the request and offers the system write-settings page for this package. The result
     * comes back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestArg = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface unused, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calralix.ins"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface unused)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    /**
     * Posts to the main-thread handler, so result listeners may call it from any thread. It
     * removes the progress dialog, fills the dialog fields and shows the info dialog, which
     * onPrepareDialog renders. Example: a track titled "News" with song title "Live" becomes
     * "News", two line separators, then "Live".
     */
    void showTrackInfo(final AudioItem track, final StreamStats info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            // Non-null stats that are not the same object as StreamStats.empty()
                            // build a status block: online when streamStatus is non-zero, then
                            // current, unique, peak and maximum listeners and bitrate, each on its
                            // own line.
                            if (info != null && info != StreamStats.empty())
                            {
                                String lineSeparator = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                                }
                                else trackInfoTitle = track.title;
                                trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always cleared here, so onPrepareDialog
                            // hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewTrackSource(track.uri);
                        }
                    }
            );
        }
    }
    /**
     * True when the URI is non-null and differs from lastBadHtml. For a live stream, a false
     * result skips the network lookup.
     */
    private boolean isNewTrackSource(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * State of the track-info dialog, kept in fields so onSaveInstanceState can store it and a
     * rotated activity can rebuild the dialog.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * volatile so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrack;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its widgets.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface unused, int id)
                            {
                                // Closing the dialog either way clears the flag, so a later save
                                // does not restore a dialog the user dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface unused)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                dialog = trackInfoProgress;
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending track,
                // so no late result opens the info dialog.
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface unused)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Runs each time a managed dialog is shown. For the info dialog, each optional section
     * (artist, album, year, stream status, description) shows its heading, divider and text only
     * when its string is non-empty, and is GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText;
                    titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved scroll offset is applied after the dialog
                                // has laid out its text.
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // For a live stream, either a network lookup starts or, for a source equal to
                // lastBadHtml, empty stats are shown at once. Other tracks are read as an app
                // asset through a file descriptor or as a URI stream. Each task reports back
                // through a listener that holds this activity and the track.
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    final boolean isLive = track.source.isLiveStream();
                    if (isLive)
                    {
                        if (isNewTrackSource(track.uri))
                        {
                            pendingTrack = track;
                            IcyLookupTask icyTask = new IcyLookupTask(new Audio515073_ResultListener(this, track), new Audio515073_ErrorRunnable(this));
                            trackInfoTask = icyTask;
                            icyTask.execute(new String[]{track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, StreamStats.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = track;
                        TrackInfoListener listener = new Audio515073_TrackInfoListener(this, track);
                        if (track.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String fileName = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it has one.
                                // An empty folder, or no playlist yet (a restored dialog before the
                                // list has loaded), means the asset root.
                                if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                                // openFd throws when the asset is missing or stored compressed in
                                // the package. The catch below then shows the info without extra
                                // details.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Audio515073_ShowInfoRunnable(this, track));
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    // With no pending track, as in a dialog restored without its track, the
                    // progress dialog is removed by a posted call rather than during preparation.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code for the write-settings page. It does not clash with the context-menu group ids
     * used as permission codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                // Once write settings is allowed, the stored request moves on to the
                // storage-permission step. A refusal clears it.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
        // counts as absent.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a valid row, a non-live item and, for ringtones, telephony.
     * Each failure shows a toast and returns. The work goes to SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type, and its result broadcasts come to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    String typeText = "";
                    boolean live = audioItem.source.isLiveStream();
                    if (live)
                    {
                        typeText = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean telephony = hasTelephony();
                    if (!telephony && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent mServiceIntent = new Intent(this, SetRingtoneService.class);
                    mServiceIntent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", audioItem);
                    mServiceIntent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    mServiceIntent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(mServiceIntent);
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
            String typeString = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }
    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    /**
     * Builds the share text "title (artist, album, year) uri", leaving out the missing parts. With
     * no title, only the uri is used. For example, title "A" with year "1999" gives "A (1999)".
     * A non-empty result is wrapped in the listening_to string. With neither title nor uri the
     * result is empty, so callers fall back to the app name.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String messageText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                            if (haveYear) title += ", " + year;
                        }
                        else if (haveYear) title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear) title += ", " + year;
                    }
                    else if (haveYear) title += year;
                    title += ")";
                }
                messageText = title;
                if (audioItem.hasUrl()) messageText += (messageText.length() > 0 ? " " : "") + audioItem.uri;
            }
            else
            {
                messageText = (audioItem.uri != null && audioItem.uri.length() > 0) ? audioItem.uri : "";
            }
        }
        if (messageText.length() > 0) messageText = getString(R.string.listening_to, messageText);
        return messageText;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // The current playlist is handed to the service on every press, so the service always
            // plays this list. The index is the playlist's current index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, it moves the track itself. Otherwise only the
            // local selection moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's stored reference and can come back null.
            // updateControls handles a null service as the idle state.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service keeps the activity's list. A service holding the same list
                // makes the activity adopt the service's object, so both sides share index and
                // state from then on.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // An explicit auto-play track from the launching intent takes priority over
                // playing the first track. Both flags are cleared so the request is used only once
                // per connection. As in refreshAdapter, the track plays only if the service is
                // stopped, or paused on another playlist, so it never interrupts the user's
                // playback.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnReady = false;
                }
                else if (playFirstOnReady)
                {
                    playTrackAt(0);
                    playFirstOnReady = false;
                }
            }

            // The icons are refreshed after the playlist has been settled. Cache sync starts only
            // if the cache service is already bound.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Once both services are bound, the rows' download state is checked against the cache. */
    private void startCacheSync()
    {
        // At most one sync task runs at a time. onStop cancels and nulls it.
        if (audioService != null && cacheService != null && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, and this activity's own cache file is
            // merged into it before syncing.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromCache("Audio515073_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private AudioCacheApi cacheApi;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Index to play once ready, or -1 for none. The play path clears it after one use.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;

    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Toggled on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                        else currentTimeView.setVisibility(View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Created during construction on the main thread, so posts from lookup callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time, and posts itself again every 1000 ms only while the
     * service reports playing. A missing seek bar or service ends the loop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private int lastRotation = -1;

    /**
     * One toast is reused, so quick repeated presses replace its text instead of queueing toasts.
     */
    private Toast toast = null;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calralix.ins.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // other lists never change this screen.
            if (!isPlayingThisPlaylist()) return;
            if ("com.calralix.ins.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.calralix.ins.extra.STATE");
                intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Playing:
                    {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                    }
                    break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingInfo = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as the no_track placeholder.
                if (nowPlayingInfo == null || nowPlayingInfo.length() == 0)
                {
                    nowPlayingInfo = getString(R.string.no_track);
                }
                else
                {
                    // A new now-playing text arriving after a stop keeps the status shown, such as
                    // an error message, rather than showing stale text.
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingInfo = statusText;
                    }
                }
                setTrackTitle(nowPlayingInfo);
            }
            else if ("com.calralix.ins.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.calralix.ins.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Computed before the playlist field is replaced, since afterwards it would
                // compare against the new object. It is also true when the service has no
                // playlist.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio515073_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // The manager's playlist replaces the current one. The stored modes are then
                    // applied, the current track is synced with the service, the list is rebound
                    // and the icons refreshed.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshButton();
            }
            else if ("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio515073_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again at once through the manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calralix.ins.Audio515073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
            else if ("com.calralix.ins.Audio515073.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on an unknown status name. Only an expansion error changes
                    // the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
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

    private void updateShuffleIcon(ShuffleMode playlistMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            // SHUFFLE keeps whatever drawable is set and tints it with the active colour. Every
            // other mode resets the drawable and uses the inactive colour.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain drawable
            // but tints it active, so only the colour separates it from OFF.
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void setTotalTime(String timeString)
    {
        // The time labels and the title view are looked up lazily and cached, so these setters
        // work after onStop has dropped the cached references.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded before the view is updated, so it is saved across rotation even
        // when no title view exists.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            // Stopping needs the current-time view. It then leaves the label visible, whichever
            // phase the blink stopped in.
            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Runs in the background and reads the activity's playlist and services directly. For each
     * playlist item tracked by the cache, a downloaded flag is cleared when caching is off or the
     * file is gone. A DOWNLOADED status without the flag becomes downloaded if the file exists and
     * NONE if it does not. The result reports whether anything changed, so onPostExecute knows to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio515073 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands in as the current item, so no row
                    // of this list is treated as current.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean ok = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!ok)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheState.DOWNLOADED)
                                    {
                                        boolean ok = cachingEnabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                        if (ok) activity.cacheService.setDownloaded(uri, true);
                                        else activity.cacheService.setStatus(uri, CacheState.NONE);
                                        updated = true;
                                    }
                                }
                                CacheState state = cacheItem.status;
                                // With auto-download enabled, queued items are requested again
                                // unless they are live or not downloadable. Otherwise a PLAYING or
                                // STREAMING status left on a row that is no longer current becomes
                                // STOPPED.
                                if (downloadEnabled && state == CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                        activity.cacheService.requestDownload(audioItem.uri);
                                }
                                else
                                {
                                    if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    {
                                        if (!isThisPlaylist || !isCurrentItem)
                                        {
                                            activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isThisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean ok = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!ok)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheState.DOWNLOADED)
                                    {
                                        boolean ok = cachingEnabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                        if (ok) activity.cacheService.setDownloaded(uri, true);
                                        else activity.cacheService.setStatus(uri, CacheState.NONE);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean updated = (Boolean) obj;
            // A cancelled task does not redraw, even if it changed cache records.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Looks up the seek bar again each time. Without a service playing this list, everything
     * resets to the idle "no track" state. Otherwise the seek bar range becomes the track
     * duration, the position and total time are filled, the progress loop starts if playing, a
     * seek listener is attached and the play and pause buttons are matched to the service.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no real text is showing, so an error message
                    // set by a broadcast is not overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))
                            ) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onStopTrackingTouch(SeekBar seeker)
                            {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seeker)
                            {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seeker, int seekPosition, boolean isUserChange)
                            {
                                // Only user drags seek, and only while the service plays this
                                // list. The time label follows the drag either way.
                                if (isUserChange)
                                {
                                    if (audioService != null)
                                    {
                                        if (isPlayingThisPlaylist()) audioService.seekTo(seekPosition);
                                        setCurrentTime(TimeFormatter.format(seekPosition));
                                    }
                                }
                            }
                        }
                );

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("com.calralix.ins.Audio515073.PlaylistManager.action.LOAD", null, this, Audio515073_PlaylistManager.class);
        loadIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515073_playlist.json");
        loadIntent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.calralix.ins.Audio515073.PlaylistManager.action.SAVE", null, this, Audio515073_PlaylistManager.class);
        saveIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio515073_playlist.json");
        // The save intent carries only the file name, so the playlist is handed to the manager as
        // its current playlist before the service starts.
        Audio515073_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Both callers pass the new playlist, which is also the playlist field. When the service's
     * list does not match it but isSameAs it, the service's current item is found in the new list:
     * first the service list's own index, if its item is still the service's current item,
     * otherwise by item and then by URI. Example: the item at index 5 in the old order sits at
     * index 7 in the new one, so 7 becomes current. The player state is copied and the new list is
     * handed to the service.
     */
    private void syncPlaylistWithService(Playlist oldPlaylist)
    {
        if (audioService != null && oldPlaylist != null)
        {
            Playlist servicesPlaylist = audioService.getPlaylist();
            if (servicesPlaylist != null)
            {
                Playlist.prepare();
                if (!servicesPlaylist.matches(playlist))
                {
                    // A service playing a different list is left untouched, and the service is not
                    // given this one.
                    if (!servicesPlaylist.isSameAs(oldPlaylist)) return;
                    int currentIndex = servicesPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicesPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null)
                        {
                            currentIndex = oldPlaylist.indexOf(serviceAudioItem);
                            if (currentIndex == -1) currentIndex = oldPlaylist.indexOfUri(serviceAudioItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (oldPlaylist.isValidIndex(currentIndex)) oldPlaylist.setCurrentIndex(currentIndex);
                }
                oldPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(oldPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayButtons(boolean playing)
    {
        // Shows pause only when the service is playing this list. Play and pause are never visible
        // together.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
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
     * The refresh menu item, or null before the menu exists or when the playlist has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Expands the refresh action view when the item exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu reads once the item is created.
     */
    private void showRefreshButton()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshButton()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without an item, so a deferred request does not show progress later.
        startProgressWhenReady = false;
    }
}
