/*
 * Runs a playlist screen that shows tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService records which tracks are downloaded. onStart binds
 * both services and registers three local broadcast receivers; onStop saves the playlist, cancels
 * the cache sync and undoes every binding and registration, so the two callbacks must stay paired.
 * An expandable playlist is loaded or expanded by Audio567591_PlaylistManager, which replies
 * through PlaylistManagerReceiver; the reply swaps the playlist field and hands the new list to
 * the service. Player state, position and title changes come back through AudioServiceReceiver,
 * and long-press menu actions set sounds after permission checks, share text, show track info
 * dialogs and manage cached files.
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

@SuppressWarnings("ALL")
public class Audio567591 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calralix.ins.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calralix.ins.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the manager's reply. A loaded or expanded playlist replaces the playlist
         * field but keeps the repeat and shuffle modes read from preferences. A not-loaded reply
         * starts an expansion, and an expansion error hides the refresh progress. Save replies and
         * save or load errors change nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If the service is playing the same playlist, keep playing
                boolean playing = true;
                // Computed against the old playlist field, before the swap below replaces it. It
                // is false when no service is bound or the service holds a different playlist; a
                // service with a null playlist still counts as playing, so it receives the new
                // list.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playing = false;
                }

                // Read before the swap because both getters can fall back to the current
                // playlist's modes. The new playlist then takes these values, so modes saved in
                // the file do not override the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static slot. A null result leaves the
                // screen on its old playlist and skips every update below.
                Playlist loadedPlaylist = Audio567591_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs after the field already points at the new playlist,
                    // so its matches(playlist) check compares the service playlist with this new
                    // one.
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through the manager's SAVE
                    // action, together with the modes just applied.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused service blinks the time display, so the blinking stopped by
                    // updateControls is started again.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported that no saved playlist was loaded, so the resource arrays
                // are expanded instead; the result is handled in the PLAYLIST_EXPANDED branch, or
                // as an ERROR with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded branch, with two differences: no save is started,
                // because expandPlaylist already asks the manager to save after expanding, and
                // updateControls is not called.
                boolean playing = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio567591_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh progress ends once the
                // expansion has replied.
                hideRefreshItem();
            } else if ("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.calralix.ins.Audio567591.PlaylistManager.broadcast.ERROR".equals(action)) {

                // A missing status extra ends handling. A status name that is not a PlaylistStatus
                // makes valueOf throw IllegalArgumentException.
                String value = intent.getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS");
                if (value == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(value);

                // Only an expansion error has a visible effect, hiding the refresh progress;
                // saving and loading errors are ignored here.
                switch (status) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the bound service plays this screen's playlist, so the
         * controls keep their idle state while another playlist plays. STATE_CHANGED sets buttons,
         * seek bar and blink by the new PlaybackState; POSITION_CHANGED moves the seek bar;
         * NOW_PLAYING_TEXT_CHANGED and ERROR set the title; TRACK_CHANGED does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calralix.ins.broadcast.STATE_CHANGED".equals(action)) {

                String value = intent.getStringExtra("com.calralix.ins.extra.STATE");
                intent.getIntExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the service's title and the pause button right away, and
                    // restarts the seek bar and time at zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it is null or already shows the no-track
                    // text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused keeps the play button visible and starts blinking the time text;
                    // every other state calls stopBlink, so the blink lasts only while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // recyclerView is set in onCreate, before onStart registers this receiver, so it
                // is not null here. Rows are redrawn after each state change so they reflect the
                // new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.calralix.ins.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar's maximum, which updateControls
                // sets from getDuration. A missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.calralix.ins.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.calralix.ins.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, non-empty
                // text keeps the status shown (e.g. an error), unless the title shows no-track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = statusText;
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.calralix.ins.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.calralix.ins.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    // Member variables

    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567591_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE. A null TelephonyManager counts as
     * telephony present, so the ringtone item is then offered.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gate the long-press items, their handlers and the share action; all start true and nothing
     * in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True only when a service is bound and its playlist isSameAs this screen's. Receivers,
     * updateControls and the prev and next buttons use it to decide whether the service's state
     * belongs on this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null) {
            return false;
        }

        return (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * serviceBinding marks a bind requested but not yet connected. Together with serviceBound it
     * keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * Flipped by each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created during activity construction on the main thread, so its posts run on the main
     * looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is used once, by whichever
     * of onServiceConnected or bindPlaylistAdapter first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean configChanging;

    volatile String lastBadHtml;
    private boolean playlistExpandable;

    /**
     * Replaced by applyColorTheme. primaryTint marks active controls and indicators, secondaryTint
     * inactive indicators.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    private int toolbarColor;


    /**
     * Dispatches on the clicked view's id. Play hands this playlist to the service and starts it
     * at the playlist's current index; pause and stop only send intents; prev and next go through
     * the service only while it plays this playlist, otherwise they just move the local current
     * index; the two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View button) {

        if (button == null) {
            return;
        }

        int id = button.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play replaces the service's playlist with this one before starting, even when
                // the service was on another playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is asked for track index 0.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(prevIntent);
            } else {
                // Without this playlist playing, prev only moves the playlist's current index and
                // redraws the rows; play later starts from that index.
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
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(nextIntent);
            } else {
                // Same as prev: without this playlist playing, next moves the current index as a
                // MANUAL advance, and nothing plays.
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
            // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that names the
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * On connect, keeps the service reference, refreshes the controls and the paused blink, then
     * reconciles playlists: an empty service playlist receives this one, and an equal one replaces
     * the local object so screen, adapter and service share it. A different non-empty playlist is
     * left in the service. Any pending auto-play runs next, then the indicators are redrawn and a
     * cache sync is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below allow for the reference giving null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Right after binding, the controls are set from the service's state, and a paused
            // service on this playlist gets the blinking time.
            updateControls();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // Set the service to the local playlist if it's empty
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Update the local variable only if it's the same playlist
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the service's object so the rows and the
                            // service read the same playlist.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Pending auto-play is consumed once. An explicit track index wins over the
                    // plain pending flag, which plays track 0. As in bindPlaylistAdapter, the
                    // requested track plays only if the service is stopped or paused on another
                    // playlist.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // startCacheSync does nothing until the cache service has connected too, so whichever
            // of the two connections arrives second starts the sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /** Once both services are bound, the rows' download state is checked against the cache. */
    private void startCacheSync() {
        // syncTask is not cleared when the task ends, only in onStop, so at most one sync runs per
        // start even though both connections call this.
        if ((audioService != null) && (audioCacheService != null) && (syncTask == null)) {
            syncTask = new CacheSyncTask();
            // The task reads this activity's fields from its background thread through this
            // reference.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected and this screen's own cache file merged into it before
            // the sync, so the sync reads the merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromCache("Audio567591_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // The cache interface is dropped along with the cache binding.
            cacheApi = null;
        }
    };




    /**
     * Builds the share text for one item. An example: title "Song", artist "A", no album, year
     * "1999" with a URL gives "Song (A, 1999) <url>". With no title, only the URL is used. The text is
     * wrapped in the listening_to string; with neither title nor URL, or a null item, the result
     * is empty, so callers fall back to the app name.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    listeningText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Only the fields present go into the parentheses, comma separated: artist and
                // year without album give "Song (A, 1999)", and album alone gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    listeningText = title + " (";
                    if (haveArtist) {
                        listeningText += artist;
                        if (haveAlbum) {
                            listeningText += ", " + album;
                            if (haveYear) {
                                listeningText += ", " + year;
                            }
                        } else if (haveYear) {
                            listeningText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        listeningText += album;
                        if (haveYear) {
                            listeningText += ", " + year;
                        }
                    } else if (haveYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                } else {
                    listeningText = title;
                }

                // The URL is appended after one space, only for an item whose hasUrl is true; a
                // title-less item already holds its URI from the branch above.
                if (item.hasUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }

            }
        }

        // listening_to is a format string taking the built text as its one argument.
        return (listeningText.length() > 0) ? getString(R.string.listening_to, listeningText) : "";
    }


    /**
     * Builds the long-press menu for one row. The group id of each item names the action (1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and the item id carries the row
     * position, which onContextItemSelected reads back. An invalid position adds no items at all;
     * a null item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // The ringtone item also needs a phone radio; notification and alarm sounds do
                    // not.
                    if (this.hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    /**
     * Hold the pending set-as action across the permission dialog and the system settings screen;
     * -1 in either means nothing is pending. The group ids 1 to 3 double as permission request
     * codes.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the row position as the item
     * id. onCreateItemContextMenu adds only groups 1 to 4 and 6; groups 11 to 19 are handled when
     * an item with that group id arrives. An item id of -1 or an unknown group goes to the
     * superclass, and handled groups return true even when a check makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:		// Set As Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs the write-settings grant first and storage permission
                    // second. Without the first, a dialog leads to the system settings screen, and
                    // onActivityResult resumes the request on return.
                    if (this.canWriteSettings()) {
                        this.requestPermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:		// Set As Notification
                if (notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:		// Set As Alarm
                if (alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:		// Share
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(itemId);
                        if (sharedItem != null) {
                            // An item with neither title nor URL yields empty text here.
                            String listeningToText = this.getListeningText(sharedItem);

                            // getListeningText yields nothing for an item with neither title nor
                            // URL, and the app name is shared instead.
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
            case 6:		// Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // The item waits in pendingItem; showDialog(3) shows a progress dialog
                        // whose onPrepareDialog starts the lookup for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:     // Cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent built here takes its own request code from
                        // RequestCodes.next, one for the play intent and one for the load intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // This play intent is not sent now: it is wrapped in a PendingIntent and
                        // given to the download request as its auto-play intent. It carries the
                        // track index, player type 0, the playlist id, the manager prefix, the
                        // title when present, and a PendingIntent that loads the saved playlist
                        // file.
                        Intent autoPlayIntent = new Intent("com.calralix.ins.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.calralix.ins.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.calralix.ins.extra.PLAYLIST_MANAGER_PREFIX", Audio567591_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.calralix.ins.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio567591_PlaylistManager.createLoadIntent(this, "Audio567591_playlist.json");
                        autoPlayIntent.putExtra("com.calralix.ins.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent, and startService creates
                            // the service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:     // Cache only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Cache only: same two routes as above, with auto-play off and no play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.calralix.ins.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calralix.ins.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:     // Cancel download

                if (playlist != null) {
                    // Cancelling needs the bound service; unlike download and delete there is no
                    // intent route, so nothing happens while unbound.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;
            // Play from Start and Play Now act the same here: both play the row through playTrack.
            case 14:     // Play from Start
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:     // Play Now
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:     // Pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause acts only when the row is the current track of the playlist the
                    // service is playing; other rows are ignored. Stop below follows the same
                    // rule.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;
            case 17:     // Stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            case 18:     // Jump to Start
                // Jump to Start: on the playing row the service seeks to 0 and the cached position
                // is reset; on another row only the cached position is reset. The rows are redrawn
                // only when something changed, so without a cache service a non-playing row
                // changes nothing.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentTrack = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        currentTrack = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            currentTrack = true;
                        }
                    }
                    if (currentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent asks
                        // the service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.calralix.ins.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calralix.ins.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending action, then runs it at once when storage writing is granted. Otherwise
     * it asks for the permission, first showing a rationale dialog when the system says one should
     * be shown. The answer reaches onRequestPermissionsResult with request code 1 to 3, and
     * declining or cancelling the rationale clears the pending action.
     */
    private void requestPermissionThenSet(final int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;

        // On API levels before 23 a declared permission reports granted here, so older devices go
        // straight to setting the sound.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which still holds
                                        // the value stored above while the dialog is open.
                                        ActivityCompat.requestPermissions(Audio567591.this
                                                , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                , permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this
                        , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , requestCode);
            }
        } else {
            // Group ids map to RingtoneManager types; any other code only clears the pending state
            // below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message
            , final DialogInterface.OnClickListener onClickListener
            , final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 are the group ids passed on by requestPermissionThenSet; the item index comes
     * from the field because the callback does not carry it. A denial or an empty result, as for
     * an interrupted request, only clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including ones handed to the superclass.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * On confirm, opens the system screen that grants this package write-settings access, with
     * request code 50. The result code of that screen is not used; onActivityResult checks the
     * grant again instead.
     */
    private void requestWriteSettings(final int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calralix.ins"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 this access comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the grant now held, the
     * stored action resumes at the storage-permission step; without it, the pending action is
     * dropped. The superclass sees every result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    requestPermissionThenSet(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a toast and stops. A passing item goes to SetRingtoneService with the playlist
     * folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds pass on devices without telephony; only the ringtone type
        // is refused.
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item travels as a Parcelable extra, as pendingItem does in the saved instance state.
        intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calralix.ins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calralix.ins.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, ringtone or notification; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Text for the track info dialog (id 2), set by showTrackInfo, saved in onSaveInstanceState
     * and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the dialog's content, saved with the instance state and reapplied when
     * onPrepareDialog shows a description.
     */
    int trackInfoScrollY;

    /**
     * True while dialog 2 should show its content; its OK button and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Item whose info is being fetched while dialog 3 shows. It is saved as GettingTrackInfo, so
     * after a restart onCreate marks track info as restoring.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Dialog 2 shows the collected track info in an inflated layout kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * lookup. removeDialog(3) is used rather than dismiss so the next showDialog builds and
     * prepares the progress dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:     // track info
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:     // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only dismisses the dialog and leaves
                        // it managed.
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
        }
        return dialog;
    }

    /**
     * Records a request for refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;


    /**
     * Expanding the refresh item's action view marks an expansion in progress; with no menu yet,
     * the request is remembered instead.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The remembered request is dropped too, so a menu created later does not show progress for an
     * expansion that has ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Runs before each show. For dialog 2 it copies the stored track info into the view, hiding
     * heading, divider and text of each empty field. For dialog 3 it starts the lookup for
     * pendingItem: live streams get a stream lookup, assets are opened from the app's assets,
     * other items are read by URI. Without a pending item the progress dialog removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // With showingTrackInfo cleared the view keeps whatever it last held.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows a placeholder text; unlike the other fields, the
                        // title row is never hidden.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View itemAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View itemAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (itemAlbumHeadingView != null) {
                            itemAlbumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (itemAlbumLineView != null) {
                            itemAlbumLineView.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemAlbumHeadingView != null) {
                            itemAlbumHeadingView.setVisibility(View.GONE);
                        }
                        if (itemAlbumLineView != null) {
                            itemAlbumLineView.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View itemYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View itemYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView releaseDate = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (itemYearHeadingView != null) {
                            itemYearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (itemYearLineView != null) {
                            itemYearLineView.setVisibility(View.VISIBLE);
                        }
                        if (releaseDate != null) {
                            releaseDate.setText(trackInfoYear);
                            releaseDate.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemYearHeadingView != null) {
                            itemYearHeadingView.setVisibility(View.GONE);
                        }
                        if (itemYearLineView != null) {
                            itemYearLineView.setVisibility(View.GONE);
                        }
                        if (releaseDate != null) {
                            releaseDate.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View itemDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View itemDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView itemDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (itemDescriptionHeadingView != null) {
                            itemDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (itemDescriptionLineView != null) {
                            itemDescriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (itemDescription != null) {
                            itemDescription.setText(trackInfoDescription);
                            itemDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; ScrollView clamps scrollTo to the content height known at that
                            // moment.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (itemDescriptionHeadingView != null) {
                            itemDescriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (itemDescriptionLineView != null) {
                            itemDescriptionLineView.setVisibility(View.GONE);
                        }
                        if (itemDescription != null) {
                            itemDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;


            case 3:

                if (pendingItem != null) {

                    final AudioItem item = pendingItem;

                    if (item.source.isLiveStream()) {

                        // Only a non-null URI other than lastBadHtml is queried; a URI equal to
                        // lastBadHtml gets empty stats at once without a lookup.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // The listener and error runnable receive this activity and the item;
                            // the task is kept in trackInfoTask so cancel and onDestroy can stop
                            // it.
                            IcyLookupTask task = new IcyLookupTask(new Audio567591_ResultListener(this, item), new Audio567591_ErrorRunnable(this));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }

                    } else {

                        pendingItem = item;

                        // The same listener serves both the asset and the URI lookup below.
                        final TrackInfoListener streamInfoListener = new Audio567591_TrackInfoListener(this, item);

                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(streamInfoListener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // A playlist not loaded yet (restored dialog) gives no folder.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;

                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio567591_ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A progress dialog shown without a pending item, for example after a restart,
                    // has nothing to wait for, so it removes itself on the next pass of the main
                    // loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Ends a lookup: clears the lookup state at once, then on the main thread replaces the
     * progress dialog with dialog 2. Stream stats other than StreamStats.empty() add the current
     * song to the title and build the status lines. Artist, album and year are always emptied
     * here, so only title, status and description can show.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // UI work has to run on the main thread

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next lookup builds a fresh progress
                    // dialog.
                    removeDialog(3);

                    if ((info != null) && (info != StreamStats.empty())) {
                        String newline = System.getProperty("line.separator");
                        // For item title "Radio" and song "X" the title becomes "Radio", a blank
                        // line, then "X"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // streamStatus 0 reads as offline and any other value as online. Five
                        // lines follow in order: status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description always comes from the item, so dialog 2 hides the
                    // description row only when the item has none.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields just set.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives false for a null URI, so a null URI is never queried; any other URI that differs from
     * lastBadHtml gives true.
     */
    private boolean isNewBadHtml(String itemUrl) {
        return ((itemUrl != null) && (!itemUrl.equals(lastBadHtml)));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * getAppName.
     */
    int accentColor = -1;

    /**
     * Inflates the control bar, wires the buttons and list, restores dialog and status state, then
     * decides where the playlist comes from. An expandable playlist is loaded from its saved file
     * through the manager; a fixed one is built here from resource arrays and bound at once. While
     * the manager is already loading or expanding, nothing new is started and its reply reaches
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio567591_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button field is looked up only when still null, and gets this activity as its click
        // listener.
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

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size means adapter changes do not change the list's own size, so they do not
        // relayout its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // Restores the track info text, the pending lookup item, the status text and the refresh
        // flags. restoringTrackInfo becomes true when the dialog was showing or a lookup was
        // pending, and then the playlist load below passes a maximum age of 0.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status goes back into the title view before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; a given index plays once the service and the playlist
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false on every create, so only an AutoPlayTrack extra requests playback.
        autoPlayPending = false;

        // A load or expansion already running in the manager is not started again; only its
        // expanding state is shown.
        if (!Audio567591_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567591_track_types, R.array.Audio567591_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms equals the 24 * 60 * 60 * 1000 that onRestart passes, one day, sent
                // as the maximum age of the saved file. While track info was showing or being
                // fetched the maximum age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built with the same id, load mode, modes and owner as the playlist
                // expandPlaylist seeds, with tracks from the resource arrays.
                builder.id = "Audio567591/playlist_954202_834511_567591";
                builder.fromResources(this, R.array.Audio567591_track_files, R.array.Audio567591_track_titles, R.array.Audio567591_track_descriptions, R.array.Audio567591_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                bindPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; after a restart the saved values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567591_track_types, R.array.Audio567591_track_files);
            }
            if (Audio567591_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume Keys: Change MUSIC Volume

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme read the primary tint from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * "Audio".toLowerCase() plus the suffix gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * A swatch of -1 means none, and then only the tints change. Otherwise the control bar takes
     * the swatch as its background before the tints are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {

        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(themeColor);
    }

    /**
     * With -1 the primary tint comes from the toolbar theme's primary color, or keeps its value
     * when no theme is set; any other value is used as given. The secondary tint starts equal to
     * the primary and is then derived from it through the theme. Buttons and time texts take the
     * primary tint, the two indicators the secondary.
     */
    private void applyColorTheme(int themeColor) {

        if (themeColor == -1) {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            primaryTint = themeColor;
        }
        secondaryTint = primaryTint;

        int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryTint);
        }
    }


    /**
     * Binds the player and cache services and registers the three receivers, each once per start;
     * onStop undoes each one. updateControls runs before the service connects, so it first shows
     * the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is stored here.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playIntent = new Intent("com.calralix.ins.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.calralix.ins.extra.PLAYER_TYPE", 0);
                // Both binds are guarded by the player flags only; onStop unbinds the cache
                // whenever the player bind was requested, which keeps the two paired.
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calralix.ins.broadcast.STATE_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.POSITION_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.TRACK_CHANGED");
            filter.addAction("com.calralix.ins.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so the receivers run on the main thread
                // and see only broadcasts sent inside this app.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calralix.ins.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calralix.ins.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calralix.ins.Audio567591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calralix.ins.Audio567591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * One Toast is reused, so a new mode message replaces the one on screen instead of queueing
     * behind it. A null or empty message shows nothing.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private Toast toast = null;

    /**
     * Coming back from the background, an expandable playlist follows the manager's last status:
     * after an expansion the resources are expanded again, after a save the file is loaded with a
     * one-day maximum age. Any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio567591_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and current track are saved on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds both services and unregisters the receivers. The cached title and seek bar
     * views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio567591_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            // Clearing the field lets the next connection start a new sync.
            syncTask = null;
        }

        // Both flags are reset, so the next onStart binds again. A bind still pending is unbound
        // too, and the cache connection bound next to it goes with it.
        boolean bindRequested = serviceBound || serviceBinding;
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (bindRequested) {
            unbindService(cacheConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Stops a running info lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is stored only while the info
     * dialog shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
     * Seeds the manager's static current playlist with one built from this screen's id and modes
     * only, then asks the manager service to fill it from the resource arrays and save it to the
     * JSON file afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.calralix.ins.Audio567591.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio567591_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio567591/playlist_954202_834511_567591";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio567591_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567591_track_files);
        playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567591_track_titles);
        playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567591_track_descriptions);
        playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567591_track_types);
        playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio567591_playlist.json");
        playlistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Audio567591.this.startService(playlistIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or hands the existing one the new playlist, then scrolls
     * back to the saved row. With a bound service, a pending auto-play track plays only if the
     * service is stopped, or paused on another playlist, so playback already under way is not
     * interrupted; the request is cleared either way.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567591));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePreferences as the first fully visible row.
            int prevPos = prefs.getInt("listIndex", 0);    // default to first row
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevPos);
            }
        }

        if (playlist != null) {

            if (audioService != null) {
                if (autoPlayTrack >= 0) {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other row plays through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current in the playlist, then plays it only if the adapter has an item there
     * and the service is bound; otherwise just the index moves. The service receives this
     * playlist, auto-play off and a play intent with the index, and when the bound flag has been
     * cleared the same intent is used to bind again.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.calralix.ins.extra.TRACK_INDEX", index);
        this.startService(playIntent);

        // With titleView null, updateControls replaces the title with the service's now playing
        // text, because its check treats a null view as stale.
        titleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Preferences decide, with SEQUENTIAL when nothing is stored. The fallbacks to the playlist,
     * then the service, then SEQUENTIAL are reached only when getPrefs gives null. A stored name
     * that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Same order as getShuffleMode: stored preference first, defaulting to OFF, then the playlist,
     * the service and OFF only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Applies the mode to the screen's and the service's playlist, then stores it and shows the
     * message. Turning shuffle on reshuffles the local playlist; the service's playlist is
     * reshuffled only when its order differs from the local one or there is no local playlist.
     * Turning it off sets only the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.isSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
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
     * Repeat goes to the service through setRepeatMode, where shuffle sets the service playlist's
     * field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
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
     * Modes live in this one named file; getPreferences, used for the list position, is a separate
     * file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.calralix.ins.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state name and current index.
     */
    private void savePreferences() {

        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int position = firstCompletelyVisibleItemPosition;
        if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * age is the maximum age in milliseconds, passed on as MAX_AGE_MILLISECS; the reply comes back
     * as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long age) {
        Intent loadPlaylistIntent = new Intent("com.calralix.ins.Audio567591.PlaylistManager.action.LOAD", null, this, Audio567591_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio567591_playlist.json");
        loadPlaylistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.calralix.ins.Audio567591.PlaylistManager.action.SAVE", null, this, Audio567591_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.calralix.ins.PlaylistManager.extra.FILENAME", "Audio567591_playlist.json");
        // The playlist reaches the manager only through this static slot, so it has to be set
        // before the SAVE intent is sent.
        Audio567591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the playlist field, which callers have already set to
                // newPlaylist. When the service playlist differs but isSameAs the new one, the
                // current track is found again: the service's current index if that item is the
                // playing one, else the playing item's index, else its URI. Example: index -1 with
                // the playing item at 2 in the new list sets index 2.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different playlist in the service is left there, and newPlaylist is
                        // not handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before the
                // handover.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a bound cache service or for a null or empty key; otherwise checks that a file
     * exists at the path the cache service gives for the key.
     */
    private boolean cachedFileExists(String cacheKey) {
        return (audioCacheService != null) && (cacheKey != null) && (cacheKey.length() > 0)
                && new File(audioCacheService.getFilePath(cacheKey)).exists();
    }

    /**
     * The pause button shows only while playing this screen's playlist; in every other case the
     * play button shows, so one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playButtonVisible = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; other modes reset the shuffle
     * drawable with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ by tint, secondary
     * for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Keeps the refresh item only for expandable playlists and remembers it for showRefreshItem; a
     * progress request made before the menu existed is replayed here. The share action is forced
     * into the toolbar with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int mode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedShuffleItem = shuffleMenu.findItem(mode);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int mode = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedRepeatItem = repeatMenu.findItem(mode);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only with a playlist. Shuffle entries act always but leave retval false,
     * so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retval = false;
        Intent intent = null;
        int id = menuItem.getItemId();
        switch (id) {


            case R.id.repeat_mode_off:                       // No Repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:                    // Repeat Single Track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:                    // Repeat All Tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.share:
                String listeningText = "";
                // Share text prefers the service's now playing text and current URL while it has a
                // track, which may belong to another playlist; otherwise the local current item is
                // described by getListeningText. Empty text falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += item.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item = playlist.getCurrentItem();
                        listeningText = getListeningText(item);
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                retval = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // bindPlaylistAdapter can scroll back to it.
                savePreferences();

                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                retval = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                retval = true;
                break;

            case R.id.shuffle_mode_off:                 // No Shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:                    // Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

        }

        return retval || super.onOptionsItemSelected(menuItem);
    }

    private TextView titleView;

    /**
     * Looks up the seek bar on each call. When the service does not play this playlist, everything
     * resets to the idle state with the no-track title. Otherwise the bar spans the track
     * duration, the title follows the service unless another status text is showing, -1 positions
     * or durations show "0:00", and a playing service starts progressUpdater.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself every second while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only user drags seek, and only while this
            // playlist plays; the time text follows any user drag while a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Polls the position every second and stops rescheduling once the service stops playing or
     * onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText mirrors the last title set even when the view is missing; the receivers and
     * updateControls compare it with the no-track text to decide whether to replace the title.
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
     * Looks the seek bar up again when onStop has dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private TextView currentTimeView;

    /**
     * Blinking stops, leaving the time visible, only when the time view has already been looked up.
     */
    private void stopBlink() {
        // Blinking stops only when the time view has been looked up, and the view is then left
        // visible.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run flips the time text between visible and invisible; before the view has been looked
     * up, runs change nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private CacheSyncTask syncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private SeekBar seekBar;

    /**
     * Brings each tracked playlist item's cache state in line with the files on disk and the cache
     * preferences, and marks the playing item, on a background thread. It reads the activity's
     * fields directly, and onStop cancels it. The boolean result tells onPostExecute whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio567591 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // Only a run that changed some state redraws the rows.
            if ((!isCancelled()) && (result)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... paramArgs) {

            Playlist playlist = activity.playlist;

            boolean playlistChanged = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {

                // Resynchronize the cache states with the files and the cache preferences

                boolean keepCachedTracks = CachePreferences.isCacheEnabled();
                boolean downloadQueuedTracks = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is compared instead of a real
                    // current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String originalUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(originalUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(originalUrl);

                                // A downloaded flag survives only with caching on and the file
                                // still present. An item marked DOWNLOADED without the flag gets
                                // the flag back when the file exists, or drops to NONE. Example:
                                // caching on, flag set, file deleted: the flag is cleared and the
                                // list is redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedTracks && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(originalUrl, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedTracks && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(originalUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(originalUrl, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Queued items are requested only when downloadable and not live.
                                // A PLAYING or STREAMING mark on an item that is not the one
                                // playing from this playlist becomes STOPPED.
                                if (downloadQueuedTracks && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.source.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(originalUrl, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING by how the service plays
                            // it, PAUSED when paused; a stopped service leaves its mark unchanged
                            // and does not set the redraw flag for it.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(originalUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(originalUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(originalUrl, CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only downloaded flags are checked, with the same
                    // rules as above; play marks are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String originalUrl = item.uri;
                            if (activity.audioCacheService.isTracked(originalUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(originalUrl);

                                if (cacheItem.downloaded) {
                                    if (keepCachedTracks && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(originalUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedTracks && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(originalUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(originalUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxes the flag for the untyped AsyncTask; onPostExecute casts it back to Boolean.
            return new Boolean(playlistChanged);
        }
    }

}
