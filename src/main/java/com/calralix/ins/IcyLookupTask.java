package com.calralix.ins;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's statistics: its Shoutcast v1 status page
 * {@code <scheme>://<host>:<port>/7.html}, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * and the stream's own ICY headers (icy-br, icy-name, and StreamTitle from the first metadata
 * block). The listener gets the result, or the stream's uri with an error code:
 * -1 the uri or the page is unreadable (not a status page), -2 an I/O error (worth trying again),
 * -3 the server answered the page with an HTTP error. Screens remember the uri for -1 and -3,
 * and show their failure runnable for any error.
 */
public class IcyLookupTask extends TrackInfoTask<String> {
    private static final int OK = 0;
    static final int NOT_STATUS_PAGE = -1;
    private static final int IO_ERROR = -2;
    static final int HTTP_ERROR = -3;
    /**
     * Caps how much of the status page is kept. The real body is only a short comma list.
     */
    private static final int MAX_PAGE_BYTES = 16384;
    /**
     * DOTALL lets the body span lines. The lazy group stops at the first </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The lazy group ends at the first "';", so a title that contains "';" is cut short there.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    public interface ResultListener {
        void onResult(StreamStats trackInfo);

        void onError(String uri, int code);
    }

    private final ResultListener listener;
    private final Runnable failure;

    /** {@code failure}, when given, runs after the listener has heard of an error. */
    public IcyLookupTask(ResultListener listener, Runnable failure) {
        this.listener = listener;
        this.failure = failure;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        final String uri = uris[0];
        final StreamStats info = new StreamStats();
        int code;
        try {
            URL stream = new URL(uri);
            code = readStatusPage(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"), info);
            if (code == OK) {
                // Headers are read only after a valid status page. Otherwise the page's error code
                // is the result.
                readIcyHeaders(stream, info);
            }
        } catch (MalformedURLException e) {
            // An address that doesn't parse is reported like a page that isn't a status page.
            code = NOT_STATUS_PAGE;
        } catch (IOException e) {
            code = IO_ERROR;
        }
        final int result = code;
        // All network work happens here. The listener and failure are called only when the
        // returned Runnable runs.
        return new Runnable() {
            @Override
            public void run() {
                if (result == OK) {
                    listener.onResult(info);
                } else {
                    listener.onError(uri, result);
                    if (failure != null) {
                        failure.run();
                    }
                }
            }
        };
    }

    private static int readStatusPage(URL page, StreamStats info) throws IOException {
        HttpURLConnection connection = open(page);
        // Shoutcast v1 answers a browser with the page and anything else with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return HTTP_ERROR;
            }
            Matcher body = BODY.matcher(readAtMost(connection.getInputStream(), MAX_PAGE_BYTES));
            // The limit of 7 keeps commas inside the song title. For example
            // "1,1,5,100,3,128,Artist, Song" gives "Artist, Song" as field 6.
            String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
            // A missing body or fewer than seven fields gives -1, as does any non-numeric field
            // below.
            if (fields.length < 7) {
                return NOT_STATUS_PAGE;
            }
            try {
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.streamStatus = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
            } catch (NumberFormatException e) {
                return NOT_STATUS_PAGE;
            }
            // Decodes entities in the title, e.g. "&amp;" becomes "&".
            info.songTitle = Html.fromHtml(fields[6]).toString().trim();
            return OK;
        } finally {
            connection.disconnect();
        }
    }

    /** Adds what the stream itself tells; the status page's answer stands if this fails. */
    private static void readIcyHeaders(URL stream, StreamStats info) {
        try {
            HttpURLConnection connection = open(stream);
            // Asks the server to interleave metadata with the audio and to announce the interval
            // in icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                String bitrate = connection.getHeaderField("icy-br");
                // icy-br fills the bitrate only when the page gave 0. The first of a list counts:
                // "128,64" gives 128.
                if (info.bitrate == 0 && bitrate != null) {
                    info.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
                }
                String metaint = connection.getHeaderField("icy-metaint");
                String title = metaint == null ? null
                        : readStreamTitle(connection.getInputStream(), Integer.parseInt(metaint.trim()));
                String name = connection.getHeaderField("icy-name");
                // A title from the stream replaces the page's title. icy-name is used only when
                // neither gave a title.
                if (title != null && title.length() > 0) {
                    info.songTitle = title;
                } else if (info.songTitle.length() == 0 && name != null) {
                    info.songTitle = name;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            // the status page's answer stands
        }
    }

    /** StreamTitle from the metadata block that follows the first metaint audio bytes, or null. */
    private static String readStreamTitle(InputStream in, int metaint) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Skips the first metaint audio bytes. The next byte is the metadata length in 16-byte
        // units: 2 means 32 bytes, 0 means none and yields null.
        data.readFully(new byte[metaint]);
        byte[] metadata = new byte[data.readUnsignedByte() * 16];
        data.readFully(metadata);
        Matcher title = STREAM_TITLE.matcher(new String(metadata, "UTF-8"));
        return title.find() ? title.group(1).trim() : null;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 10 s for connect and 10 s per read, so a silent server can't hold the task open
        // indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private static String readAtMost(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The limit is checked before each read, so up to limit - 1 + 4096 bytes may be kept
        // (20479 for 16384).
        while (out.size() < limit && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
