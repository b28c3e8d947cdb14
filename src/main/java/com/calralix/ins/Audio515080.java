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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The ninth audio screen: its tracks (a feed expanded into its episodes) in a list, played through
 * the bound AudioService, with downloads through the bound AudioCacheService, and its playlist
 * loaded, expanded and saved by Audio515080_PlaylistManager.
 */
public class Audio515080 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static final String PLAYLIST_FILE = "Audio515080_playlist.json";
    private static final String PLAYLIST_ID = "Audio515080/playlist_954202_834511_515080";
    private static final String MANAGER_EXTRA = "com.calralix.ins.PlaylistManager.extra.";
    private static final String EXTRA = "com.calralix.ins.extra.";
    private static final String BROADCAST = "com.calralix.ins.broadcast.";
    private static final long ONE_DAY_MILLIS = 86400000L;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private CacheSyncTask syncTask;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast statusToast;
    private int accentColor = -1;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private final Handler uiHandler = new Handler();
    private boolean blinkVisible;

    // Toggles the current time display on and off while playback is paused
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Track Info: dialog 2 shows it, dialog 3 waits for the lookup
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515080_activity_title);

        // Load the controls that will show the state of the player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the id from the stub's layout, so later lookups of
            // R.id.music_controls still find the control bar.
            stub.setInflatedId(ViewStub.NO_ID);
            stub.inflate();
        }
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        accentColor = AppInfo.getAccentColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was still running is restarted by the waiting dialog, which Android
            // shows again and whose preparation starts a new lookup.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the playlist manager is already loading or expanding, no second request is
        // started. The result arrives through the PLAYLIST_* broadcasts registered in onStart.
        if (!Audio515080_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515080_track_types, R.array.Audio515080_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored copy younger than a day is used, unless track info is showing or was
                // being fetched: then the list is reloaded from any stored copy.
                loadPlaylist((showingTrackInfo || pendingItem != null) ? 0L : ONE_DAY_MILLIS);
            } else {
                playlist = newPlaylistBuilder().fromResources(this,
                        R.array.Audio515080_track_files,
                        R.array.Audio515080_track_titles,
                        R.array.Audio515080_track_descriptions,
                        R.array.Audio515080_track_types).build();
                setupListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515080_track_types, R.array.Audio515080_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515080_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Use volume control buttons to adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** The playlist's identity, owner and modes; its tracks come from the arrays or the manager. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Playlists are compared by this id when the service decides what to adopt.
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 leaves the control bar colour unchanged.
        if (backgroundColor != -1) {
            View controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(backgroundColor);
            }
        }
        // -1 means no swatch colour, so the colours are taken from the toolbar theme.
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (titleTextColor != -1) {
            activeColor = titleTextColor;
        } else if (themeRes != 0) {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
        }
        // Shuffle and repeat use the inactive colour while they are off.
        inactiveColor = (themeRes != 0)
                ? ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), activeColor)
                : activeColor;
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceBinding is cleared only in onStop, which also unbinds a bind still pending, so a
        // bind in progress is not started twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calralix.ins.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
            filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST + "POSITION_CHANGED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            String prefix = Audio515080_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Shows the idle state until onServiceConnected refreshes the controls again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the screen picks up work the playlist manager finished while it was
        // stopped.
        if (playlistExpandable) {
            PlaylistStatus playlistStatus = Audio515080_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // writes the file itself.
        if (playlistExpandable && !Audio515080_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still pending is unbound too, and the cache connection bound with it goes with it.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup stops its callback from touching dialogs of a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // The playlist manager

    private void loadPlaylist(long maxAge) {
        // If no stored playlist can be loaded, PLAYLIST_NOT_LOADED arrives and the playlist is
        // expanded instead.
        Intent intent = new Intent(Audio515080_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, this, Audio515080_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(Audio515080_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), Audio515080_PlaylistManager.class);
        // The manager expands the playlist in this static slot, so it is set before the start.
        Audio515080_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio515080_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio515080_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515080_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515080_track_types);
        // The expanded playlist is written to the file that loadPlaylist reads.
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress on the refresh item, or defers it until the menu exists.
        showRefreshItem();
    }

    private void savePlaylist() {
        // If this fails, an error broadcast is received.
        Intent intent = new Intent(Audio515080_PlaylistManager.getActionPrefix() + "action.SAVE",
                null, this, Audio515080_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        Audio515080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio515080_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                takeManagerPlaylist(true);
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No stored playlist was loaded, so build a new one by expanding it.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                takeManagerPlaylist(false);
                // The refresh progress stops once expansion has finished.
                hideRefreshItem();
            } else if ((prefix + "ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshItem();
                }
            }
        }
    }

    /** Shows the playlist the manager loaded or expanded, keeping this screen's repeat and shuffle. */
    private void takeManagerPlaylist(boolean loaded) {
        // Computed before the playlist is replaced: the service is compared with the list that
        // was on screen.
        boolean mustAdoptService = (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio515080_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        adoptPlaylist(playlist);
        setupListAdapter();
        updateShuffleIcon(shuffleMode);
        updateRepeatIcon(repeatMode);
        if (loaded) {
            // Saved again at once, so the stored copy has the modes applied above.
            savePlaylist();
        }
        if (mustAdoptService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
        if (loaded) {
            updatePlaybackUi();
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
        }
    }

    // Hands the given playlist to the audio service, carrying over the current track and playback
    // state from the playlist the service already holds
    private void adoptPlaylist(Playlist merged) {
        if (audioService == null || merged == null) {
            return;
        }
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.prepare();
            if (!audioPlaylist.matches(playlist)) {
                // A service playing another playlist is left untouched.
                if (!audioPlaylist.isSameAs(merged)) {
                    return;
                }
                // The service's index is trusted only if it still points at the item it plays;
                // else the item is looked up by identity, then by uri.
                int currentIndex = audioPlaylist.getCurrentIndex();
                if (currentIndex == -1
                        || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (item != null) {
                        currentIndex = merged.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = merged.indexOfUri(item.uri);
                        }
                    }
                }
                if (merged.isValidIndex(currentIndex)) {
                    merged.setCurrentIndex(currentIndex);
                }
            }
            merged.playerState = audioService.getState();
        }
        audioService.setPlaylist(merged);
        audioService.startIndex = 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // The list

    private void setupListAdapter() {
        // The adapter is created once; later playlists replace its data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515080));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void savePosition() {
        // The first completely visible row is kept; -1 (none) keeps the top.
        int position = Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition());
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", position).commit();
    }

    private void refreshList() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void playTrack(int newTrack) {
        if (playlist == null || audioService == null || playlist.getItem(newTrack) == null) {
            return;
        }
        playlist.setCurrentIndex(newTrack);
        // The service is given the playlist and told not to start it itself; the chosen track
        // goes in the intent.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA + "TRACK_INDEX", newTrack);
        startService(intent);

        // Clearing the view makes updatePlaybackUi show the new track's title.
        titleView = null;
        // If the connection dropped, binding again with the play intent brings the controls back
        // in step once it reconnects.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Shuffle and repeat, kept in the preferences all audio screens share

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.calralix.ins.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The key "PLAYLIST_MODE" holds the shuffle mode.
        return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = shuffleMode;
                // The service copy is reshuffled only when it is not the list reshuffled above.
                if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !p.isSameOrder(playlist))) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        getAudioPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        getAudioPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        shuffleIcon.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        repeatIcon.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
                PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One toast is reused, so fast toggling replaces the message instead of queueing.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(message);
            statusToast.show();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // The controls

    @Override
    public void onClick(View button) {
        int buttonId = button.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev || buttonId == R.id.next) {
            boolean next = buttonId == R.id.next;
            if (isPlayingThisPlaylist()) {
                startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // If not playing, the highlight moves.
                if (next) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                refreshList();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's title replaces the shown one only when none or the "no track"
                // placeholder is up, so error text stays visible.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means unknown, shown as zero.
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
            // The list is redrawn to clear the now-playing markers.
            refreshList();
        }
    }

    // Moves the seek bar and the time each second while playing
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            SeekBar bar = seekBar;
            if (audioService != null && bar != null) {
                int position = audioService.getCurrentPosition();
                bar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    bar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Pause is shown only while this screen's playlist plays, play otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // Kept apart from the view, so it can be saved with the instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        titleView.setText(title);
    }

    private void stopBlink() {
        // Stopping the blink always leaves the time visible.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Stopped:
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is blanked, but the "no track" placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                refreshList();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Text arriving after playback stopped keeps the status shown, e.g. an error.
                    nowPlaying = statusText;
                }
                setTrackTitle(nowPlaying);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String errorText = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed shows its progress now.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        SubMenu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        switch (getRepeatMode()) {
            case OFF:
                repeatMenu.findItem(R.id.repeat_mode_off).setChecked(true);
                break;
            case ONE_TRACK:
                repeatMenu.findItem(R.id.repeat_mode_single).setChecked(true);
                break;
            case ALL_TRACKS:
                repeatMenu.findItem(R.id.repeat_mode_all).setChecked(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Shuffle selections also go on to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist, repeat selections go to the superclass.
                if (playlist != null) {
                    int id = menuItem.getItemId();
                    setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                            : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                            : Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                return true;
            case R.id.share:
                String message = null;
                if (audioService != null && audioService.hasTrack()) {
                    // The playing track's title and a link to its source
                    String subject = audioService.getNowPlayingText();
                    if ((subject != null) && (subject.length() > 0) && !subject.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, subject);
                    } else {
                        subject = "";
                    }
                    String url = "";
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        url = (subject.length() > 0 ? " " : "") + item.uri;
                    }
                    message = subject + url;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                share(message);
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; the progress shows once it is.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Sends the text, or with none the app's name, to the user's choice of app. */
    private void share(String message) {
        if (message == null || message.length() == 0) {
            message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
    }

    /**
     * The shared text. Example: title "Song", album "A", no artist, year "1999", uri "u" gives
     * "Song (A, 1999) u" inside the listening_to string. With no title, only the uri is used; with
     * neither, the text is empty and share falls back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                StringBuilder tags = new StringBuilder();
                for (String tag : new String[] {item.album, item.artist, item.year}) {
                    if ((tag != null) && (tag.length() > 0)) {
                        tags.append(tags.length() > 0 ? ", " : "").append(tag);
                    }
                }
                message = tags.length() > 0 ? title + " (" + tags + ")" : title;
                if (item.hasUrl()) {
                    message += " " + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                message = item.uri;
            }
        }
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Context Menu (long press on a row); item ids carry the row, group ids the action:
    // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info; the adapter adds 11-19

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        // Items without a row, or whose row is gone, go to the superclass.
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        boolean thisTrackPlays = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        switch (menuItem.getGroupId()) {
            case 1: // ringtone
            case 2: // notification sound
            case 3: // alarm sound
                if (canWriteSettings()) {
                    requestStorageAndSetSound(menuItem.getGroupId(), position);
                } else {
                    requestWriteSettingsAndSet(menuItem.getGroupId(), position);
                }
                break;
            case 4: // share
                share(buildNowPlayingText(item));
                break;
            case 6: // track info
                pendingItem = item;
                // Preparing the waiting dialog starts the lookup for pendingItem.
                showDialog(3);
                break;
            case 11: // download and play
                if (item.isDownloadable() && !item.source.isLiveStream()) {
                    downloadAndPlay(item, position);
                }
                break;
            case 12: // download
                if (item.isDownloadable() && !item.source.isLiveStream() && audioCacheService != null) {
                    audioCacheService.requestDownload(item.uri);
                }
                break;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14: // play
            case 15: // stream
                playTrack(position);
                break;
            case 16: // pause
            case 17: // stop
                if (thisTrackPlays) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    String action = menuItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;
            case 18: // reset progress
                // A track this screen plays is rewound in the player too.
                if (thisTrackPlays) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    refreshList();
                }
                break;
            case 19: // delete download
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(item.uri);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /** Downloads the track, then plays it from this playlist, which the service can reload from its file. */
    private void downloadAndPlay(AudioItem item, int position) {
        if (audioCacheService == null) {
            return;
        }
        Intent playIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio515080_PlaylistManager.getActionPrefix());
        if ((item.title != null) && !item.title.isEmpty()) {
            playIntent.putExtra(EXTRA + "TITLE", item.title);
        }
        Intent loadIntent = Audio515080_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // Fresh request codes keep each PendingIntent from replacing another with its old extras.
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, RequestCodes.next(), playIntent, PendingIntent.FLAG_IMMUTABLE);
        audioCacheService.downloadFile(item.uri, false, true, pendingPlayIntent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Ringtone, notification and alarm sound. The codes 1, 2 and 3 are the context menu groups and
    // the permission request codes.

    private static int soundType(int code) {
        switch (code) {
            case 1:
                return RingtoneManager.TYPE_RINGTONE;
            case 2:
                return RingtoneManager.TYPE_NOTIFICATION;
            default:
                return RingtoneManager.TYPE_ALARM;
        }
    }

    private void requestStorageAndSetSound(int code, int position) {
        // Stored first, so the permission result, the rationale dialog and the write-settings
        // screen know what to do once they return.
        pendingRequestCode = code;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio515080.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        } else {
                            clearPendingSound();
                        }
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
            return;
        }
        setTrackAsSound(position, soundType(code));
        clearPendingSound();
    }

    private void clearPendingSound() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingSound();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode >= 1 && requestCode <= 3) {
            // One permission is asked for; an empty result means the request was interrupted.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, soundType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        clearPendingSound();
    }

    private void requestWriteSettingsAndSet(int code, int position) {
        pendingRequestCode = code;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calralix.ins"));
                    // onActivityResult goes on once write-settings access has been granted.
                    startActivityForResult(intent, 50);
                } else {
                    clearPendingSound();
                }
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so access is checked again.
        if (requestCode == 50) {
            if (canWriteSettings() && (pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
            } else {
                clearPendingSound();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Without a telephony service the device is treated as a phone.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
    }

    /** The name of a RingtoneManager sound type, inside the "unable to set" messages. */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                return getString(R.string.alarm_sound);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Track Info

    /** The lookup is over: nothing is left to cancel. */
    void dismissFetchingState() {
        trackInfoTask = null;
    }

    /** The lookup's item is shown: nothing is left to restart after a recreation. */
    void clearPendingItem() {
        pendingItem = null;
    }

    /** New track info is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Shows a live stream's statistics; called from the lookup, the UI work is posted. */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        dismissFetchingState();
        clearPendingItem();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // The empty info is compared by reference: a stream already marked bad.
                if ((info != null) && (info != StreamStats.empty())) {
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = (info.getSongTitle().length() > 0)
                            ? item.title + newline + newline + info.getSongTitle() : item.title;
                    trackInfoShoutcast =
                            getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** True when the uri is not the last one whose lookup failed, so a failed stream is not asked again. */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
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
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Applied after layout: scrolling before then would be clamped to zero.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            startTrackInfoLookup(pendingItem);
        }
    }

    /** Shows a field's heading, line and text, or hides all three when it is empty; true if shown. */
    private boolean showTrackInfoSection(int heading, int line, int text, String value) {
        boolean shown = (value != null) && (value.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setVisibility(visibility);
        if (shown) {
            textView.setText(value);
        }
        return shown;
    }

    /**
     * Live streams get their statistics, other tracks their tags: an asset's from the file, any
     * other's from its uri. The helpers show the result, or the failure toast.
     */
    private void startTrackInfoLookup(final AudioItem item) {
        if (item == null) {
            // Nothing to look up, for example after a cancel: the waiting dialog goes.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
            return;
        }
        if (item.source.isLiveStream()) {
            // A stream whose lookup already failed shows its basic info at once.
            if (isNewBadHtml(item.uri)) {
                IcyLookupTask icyLookupTask = new IcyLookupTask(new Audio515080_ResultListener(this, item), new Audio515080_ErrorRunnable(this));
                trackInfoTask = icyLookupTask;
                icyLookupTask.execute(item.uri);
            } else {
                showTrackInfo(item, StreamStats.empty());
            }
            return;
        }
        TrackInfoListener infoCallback = new Audio515080_TrackInfoListener(this, item);
        if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
            trackInfoTask = assetInfoTask;
            try {
                // Assets live under the playlist folder; an empty folder is the asset root, as is a
                // playlist not loaded yet (restored dialog).
                String folder = (playlist != null) ? playlist.folder : null;
                String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                assetInfoTask.execute(getAssets().openFd(filename));
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                uiHandler.post(new Audio515080_ShowInfoRunnable(this, item));
            }
            return;
        }
        StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
        trackInfoTask = streamInfoTask;
        streamInfoTask.execute(item.uri);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // The services

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Playback is paused, so the track time blinks.
                blinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    // The service takes this screen's list without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // The service's instance is shown, so the current track matches playback.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(audioPlaylist);
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own records are merged in.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromCache("Audio515080_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /** Once both services are bound, the rows' download state is checked against the cache. */
    private void startCacheSync() {
        if ((audioService != null) && (audioCacheService != null) && (syncTask == null)) {
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }
    }

    private boolean cachedFileExists(String fileName) {
        return fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks, off the main thread, the cache records of the playlist's tracks against the files on
     * disk and the current playback, and redraws the list if any changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object... unused) {
            boolean needToRefreshUI = false;
            AudioService player = audioService;
            AudioCacheService cache = audioCacheService;
            Playlist list = playlist;
            if (list == null || player == null || cache == null) {
                return false;
            }
            boolean keepFiles = CachePreferences.isCacheEnabled();
            boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
            boolean playingThisPlaylist = list.isSameAs(player.getPlaylist());
            AudioItem currentTrackItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
            // The loop stops early once the task is cancelled, for example in onStop.
            for (int index = 0; index < list.size() && !isCancelled(); index++) {
                AudioItem item = list.getItem(index);
                String uri = item.uri;
                boolean isCurrentTrack = item.isSameAs(currentTrackItem);
                if (cache.isTracked(uri)) {
                    CacheItem cacheItem = cache.getItem(uri);
                    // A download is kept only while files are kept and it still exists.
                    if (cacheItem.downloaded) {
                        if (!(keepFiles && cachedFileExists(cacheItem.fileName))) {
                            cache.setDownloaded(uri, false);
                            needToRefreshUI = true;
                        }
                    } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                        if (keepFiles && cachedFileExists(cacheItem.fileName)) {
                            cache.setDownloaded(uri, true);
                        } else {
                            cache.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        needToRefreshUI = true;
                    }
                    CacheItem.CacheState status = cacheItem.status;
                    if (downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                            cache.requestDownload(uri);
                        }
                    } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                        // A track marked playing that is not this playlist's current one has stopped.
                        if (!playingThisPlaylist || !isCurrentTrack) {
                            cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                            needToRefreshUI = true;
                        }
                    }
                }
                // The current track's status follows the player.
                if (playingThisPlaylist && isCurrentTrack) {
                    if (player.isPlaying()) {
                        cache.setStatus(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        needToRefreshUI = true;
                    } else if (player.isPaused()) {
                        cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                        needToRefreshUI = true;
                    }
                }
            }
            return needToRefreshUI;
        }

        @Override
        protected void onPostExecute(Boolean needToRefreshUI) {
            if (!isCancelled() && needToRefreshUI) {
                refreshList();
            }
        }
    }
}
