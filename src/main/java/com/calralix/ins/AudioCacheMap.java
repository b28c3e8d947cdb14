package com.calralix.ins;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items of one cache file, keyed by source URI. The map is edited on the main thread
 * and written by the saver's worker thread, so its entries are kept in a concurrent map.
 */
public class AudioCacheMap {

    /** A shared empty map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    MapListener mapListener;
    AudioCacheApi.StatusListener statusListener;

    /**
     * A null key throws here, so the setters need a non-null key. The lookups guard against null
     * themselves.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The item of {@code key}, made when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return isTracked(key) && items.get(key).downloaded;
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        // An unknown or null key gets the shared empty item, never null, so callers need no null
        // check.
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).status;
    }

    /** Tracks {@code key} if it is new, and tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        item(key).status = state;
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setPath(String key, String path) {
        CacheItem item = item(key);
        item.filePath = path;
        // fileName is the last part of the path, e.g. "/c/audio/song.mp3" gives "song.mp3". A null
        // path throws here.
        item.fileName = new File(path).getName();
    }

    /**
     * The path of a tracked key; else {@code s} itself if it is an absolute path, else {@code s}
     * as a file name in the cache folder.
     */
    public String getPath(String s) {
        // A tracked key returns its stored path as is, even when that path is null.
        if (isTracked(s)) return items.get(s).filePath;
        if (s == null || s.length() == 0) return "";
        return (new File(s).isAbsolute() ? s : new File(getDirectory(), s).getPath());
    }

    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** A path in the cache folder, named after the URI's last segment, used by no file or item. */
    public String makePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_"));
        File file = new File(getDirectory(), name);
        // The first free name wins: song.mp3, then 1_song.mp3, 2_song.mp3 and so on. A path held
        // by a tracked item counts as taken even if no file exists yet.
        for (int i = 1; file.exists() || usesPath(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) return true;
        }
        return false;
    }

    /** Copies the entries of {@code other} into this map; those of {@code other} win. */
    public void mergeFrom(AudioCacheMap other) {
        // The maps then share the same CacheItem objects, so a change made through one map shows
        // in the other.
        items.putAll(other.items);
    }

    /** Writes the map to the app's file {@code name} as JSON. */
    void write(Context context, String name) throws IOException, JSONException {
        // The JSON is built in full before the file is opened. A JSONException while building
        // leaves the old file untouched. fileName is not stored; read rebuilds it from the path.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("path", item.filePath)
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the whole file rather than appending.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map written by {@link #write}, with no listeners. */
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // Any damaged entry throws, so a bad file yields no map at all rather than a partial one.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.status = CacheItem.CacheState.valueOf(o.getString("status"));
            item.downloaded = o.getBoolean("downloaded");
            item.progress = o.getInt("progress");
            // setPath comes last because it also rebuilds fileName from the stored path.
            map.setPath(key, o.getString("path"));
        }
        return map;
    }
}
