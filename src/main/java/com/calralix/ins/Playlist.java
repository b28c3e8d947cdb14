/*
 * Keeps an ordered list of audio tracks with a current index, and steps through it in play order
 * under the repeat and shuffle modes. Play order is list order unless SHUFFLE is on and a full
 * shuffled order exists; at and positionOf translate between play-order positions and list
 * indexes, and previous, advance and isSameOrder all go through them. PlaylistBuilder gathers
 * tracks from four parallel string arrays (file, title, description, type), and can fetch each
 * podcast feed over HTTP and splice its episodes in; build then copies its settings and tracks
 * into a new Playlist. PlaylistFile writes a playlist to a JSON file in app-private storage and
 * reads it back, including the current index and the shuffled order. It keeps a volatile state
 * field that other threads can poll.
 */
package com.calralix.ins;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list with its current track, repeat and shuffle modes. The play order is the
 * list order, or a shuffled order of the indexes in SHUFFLE mode.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; END_OF_TRACK: the track played to its end. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Identity of the list for isSameAs, and kept when the list is written to and read from the
     * file.
     */
    public String id;
    public String name;
    /** Asset folder of the asset tracks; "" is the assets root. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The service's state when the screen last handed this list over. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The screen class the service's notification opens. */
    public String ownerClassName;
    public String source;
    public String title;
    public String description;
    public String category;

    /**
     * List order; every "index" in this class is a position in this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes. It is used as the play order only in SHUFFLE mode, and only
     * while its size equals the size of items; otherwise play order falls back to list order.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex stores any value, so readers check it with
     * isValidIndex.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside the package gets a Playlist from PlaylistBuilder.build or
     * PlaylistFile.
     */
    Playlist() {
    }

    /** True if the tracks include a podcast feed to expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Pairs the two arrays by index and stops at the shorter one; for example, three types and
        // two files check only the first two types.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a service's playlist is compared with a new one; nothing to get ready. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The same playlist: same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id, so two lists without an id never
        // count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list object (the service already holds exactly this list). */
    public boolean matches(Object other) {
        // Reference identity, not equals: a list with equal content that was built or loaded
        // separately does not match.
        return other == this;
    }

    /** The same tracks in the same play order. */
    public boolean isSameOrder(Playlist other) {
        // Compares track by track in each list's own play order, so two lists with the same tracks
        // but different shuffled orders are not the same order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.areSame(items.get(at(position)), other.items.get(other.at(position)))) {
                return false;
            }
        }
        return true;
    }

    /** A new shuffled play order that starts with the current track. */
    public void shuffle() {
        // Takes every index except the current one, shuffles those, then puts the current one
        // first, so play-order position 0 is the playing track. Example: with 4 tracks and current
        // 2 the result might be [2, 0, 3, 1]. With no valid current track, all indexes are
        // shuffled.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    public void setCurrentIndex(int index) {
        // No range check. An out-of-range value acts as "no current track": getCurrentItem returns
        // null, and previous or advance restart at play-order position 0.
        currentIndex = index;
    }

    /** -1 = none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 and for any index past the end.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even though currentIndex holds -1 when there is no track.
        return index == currentIndex && isValidIndex(index);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first matching track in list order, or -1 if none matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Back one track in play order; at the start it stays, or wraps unless repeat is OFF. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            // With no valid current track, goes to the first track in play order rather than to
            // the last.
            currentIndex = at(0);
        } else {
            int position = positionOf(currentIndex) - 1;
            if (position < 0) {
                // Stepping back from play-order position 0: OFF stays on the first track, and any
                // other repeat mode wraps to the last. Example: 5 tracks with ALL_TRACKS go from
                // position 0 to position 4.
                position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
            }
            currentIndex = at(position);
        }
    }

    /**
     * On one track in play order. ONE_TRACK repeats a track that ended but lets MANUAL move on;
     * past the end ALL_TRACKS and ONE_TRACK wrap, OFF leaves no current track (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            currentIndex = at(0);
        } else if (repeatMode != RepeatMode.ONE_TRACK || reason == AdvanceReason.MANUAL) {
            int position = positionOf(currentIndex) + 1;
            if (position < items.size()) {
                currentIndex = at(position);
            } else {
                // Past the last position, OFF ends with -1 and the other modes wrap to play-order
                // position 0. Example: with 3 tracks at position 2, OFF gives -1, while
                // ALL_TRACKS, or a MANUAL advance in ONE_TRACK, gives at(0).
                currentIndex = repeatMode == RepeatMode.OFF ? -1 : at(0);
            }
        }
    }

    /** The index at a play-order position. */
    private int at(int position) {
        // When the shuffled order is stale (its size differs from the item count), this falls back
        // to list order, so at(p) == p.
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size() ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // The inverse of at. In shuffle mode it is a linear search, and it returns -1 if the index
        // is not in the order.
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size() ? order.indexOf(index) : index;
    }

    /**
     * Builds a playlist: a screen's builder `(Context)` fills it from the resource arrays; a
     * PlaylistManager's expander `(id, name)` fills it with addTracks, which reads each podcast
     * feed and puts its episodes in the feed's place. addTracks blocks: call it off the main thread.
     */
    public static class PlaylistBuilder {
        /**
         * These fields mirror the Playlist fields of the same names, and build copies them across.
         */
        public String id;
        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String source;
        public String title;
        public String description;
        public String category;

        /**
         * Tracks collect here across calls; each call to fromResources or addTracks appends to
         * them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so another thread can watch progress and ask for a cancel while
         * addTracks blocks.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The tracks of the four arrays as they are (a feed stays one track). */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            // Passes expand = false, so a feed entry stays as a single track and nothing goes over
            // the network.
            Resources res = context.getResources();
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types), false);
            return this;
        }

        /** The tracks with each feed expanded into its episodes; a feed that can't be read is left out. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The finally block clears running and marks done even if add throws, so isPending and
            // isRunning are both false afterwards.
            running = true;
            try {
                add(files, titles, descriptions, types, true);
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // cancelled is checked before each entry, so a cancel takes effect at the next entry;
            // tracks already added are kept. The files array sets the count, and shorter titles or
            // descriptions give "" while shorter types give a null type to fromType.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source kind = AudioItem.Source.fromType(i < types.length ? types[i] : null);
                if (expand && kind == AudioItem.Source.PODCAST) {
                    try {
                        // The feed's episodes take the feed's place in the list, in feed order.
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A feed that can't be read is left out; the other tracks stay.
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", kind));
                }
            }
        }

        /** The feed's episodes: each <item> with an <enclosure> becomes an audio track. */
        private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10 seconds. A timeout is an IOException, which
            // add catches, and the feed is then left out.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 becomes an IOException, so the feed is dropped.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the charset from the stream itself.
                parser.setInput(connection.getInputStream(), null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events, and the "item".equals(tag) form of the
                    // checks handles that.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // All fields are reset at each item start, so an item without a title does
                        // not inherit the previous item's title.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        // nextText moves past the closing tag, and the loop's next() carries on
                        // from there.
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url is skipped. Example: an item with title
                        // "A", no description and an enclosure becomes an AUDIO track with
                        // description "".
                        if (enclosure != null) {
                            episodes.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                    itemDescription != null ? itemDescription : "", AudioItem.Source.AUDIO));
                        }
                    }
                }
            } finally {
                // Disconnects whether parsing succeeded or threw.
                connection.disconnect();
            }
            return episodes;
        }

        public boolean isPending() {
            // True only before addTracks starts and before any cancel.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Makes a new list from a snapshot of the collected tracks; tracks added to the builder
         * later do not affect it. currentIndex stays -1, folder stays "" and playerState stays
         * Stopped.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // With currentIndex still -1, every index is shuffled.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files dir. */
    public static class PlaylistFile {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because load and save write it while other threads read it through the is...
         * and hasFailed checks.
         */
        public volatile State state = State.IDLE;
        /** The file's time in ms, once loaded. */
        public long lastModified;
        /**
         * Set by the constructor, or by a load that was not cancelled.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                File file = context.getFileStreamPath(filename);
                // A missing file throws FileNotFoundException, which the IOException branch below
                // catches, so state also ends as FAILED.
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    // Reads the whole file into memory before parsing.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // A missing required key throws JSONException, which ends as FAILED wrapped in an
                // IOException.
                Playlist read = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // If another thread set state to CANCELLED during the read, the parsed list is
                // dropped and state stays CANCELLED.
                if (state != State.CANCELLED) {
                    playlist = read;
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The playlist that was read (or is to be saved). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any existing file. If close fails after SAVED was set, the
            // IOException branch still changes state to FAILED.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * currentIndex and order are stored so that a reloaded list resumes on the same track with
         * the same shuffled order.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value leaves the key out, and fromJson's optString(...,
            // null) reads it back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("currentIndex", playlist.currentIndex);
            json.put("order", new JSONArray(playlist.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject row = new JSONObject();
                row.put("uri", item.uri);
                row.put("title", item.title);
                row.put("description", item.description);
                row.put("source", item.source.name());
                row.put("album", item.album);
                row.put("artist", item.artist);
                row.put("year", item.year);
                items.put(row);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Requires repeatMode, shuffleMode, playerState, items, order, currentIndex and each
         * item's source. Other keys are optional, default to null, and folder defaults to "".
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", "");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.source = json.optString("source", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.getJSONObject(i);
                AudioItem item = new AudioItem(row.optString("uri", null), row.optString("title", null),
                        row.optString("description", null), AudioItem.Source.valueOf(row.getString("source")));
                item.album = row.optString("album", null);
                item.artist = row.optString("artist", null);
                item.year = row.optString("year", null);
                playlist.items.add(item);
            }
            // The order is restored as stored; if its length does not match the items, at ignores
            // it.
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
