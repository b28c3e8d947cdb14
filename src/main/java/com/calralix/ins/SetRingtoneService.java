/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the track, its
 * asset folder and the sound type from the intent extras, copies the audio into the MediaStore,
 * and sets the copy as the default for that type. Any IOException or RuntimeException on the way
 * becomes an ERROR broadcast instead of a RINGTONE_SET broadcast. The input is taken from the
 * asset, else the cached download, else the network.
 */
package com.calralix.ins;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import org.json.JSONException;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its file (an asset
 * under the playlist's folder, the cache's downloaded copy, or the file at its URL) into the
 * public Ringtones, Notifications or Alarms folder through the MediaStore, and makes the copy the
 * default. Tells the screen with the local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action starts with this prefix, so senders and receivers must use
     * the same string.
     */
    private static final String PREFIX = "com.calralix.ins.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null".
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Receivers' intent filters must accept this category for the broadcast to match them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The copy's MediaStore uri. Before Android 10 the copy is a plain file the MediaStore points at. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        InputStream in = open(item, folder);
        try {
            // Notification and alarm each pick their own folder; any other type goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last path segment; for example "shows/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag for the chosen type is true, so the sound is listed for that use
            // alone.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            File file = null;
            // From Android 10 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH,
            // and the bytes go through the content resolver. Before that, the file is written
            // directly in the public folder and registered by its DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The MediaStore row is created before any bytes are written.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Writes through the file on older versions and through the resolver's stream from
            // Android 10.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is relative to the folder; a null or empty folder means the assets
            // root.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        File downloaded = downloadedFile(item.uri);
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        // Used only when the track is neither an asset nor downloaded; connect and read each time
        // out after 10 seconds.
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection.getInputStream();
    }

    /** The cache's downloaded copy of the track (in the cache file the screens select), or null. */
    private File downloadedFile(String uri) {
        try {
            AudioCacheMap map = AudioCacheMap.read(this, "audio_cache.dat");
            File file = new File(map.getPath(uri));
            // Uses the cached copy only when caching is on, the map lists the uri and the file
            // exists. Any read or parse error returns null, so the track is then fetched from its
            // URL.
            return CachePreferences.isCacheEnabled() && map.isCached(uri) && file.isFile() ? file : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
