package com.calralix.ins;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset path, a file URL, a live stream or a podcast feed. */
public class AudioItem implements Parcelable {

    /** The track's kind, from the `_track_types` array: audio, live or podcast. */
    public enum Source {
        AUDIO, LIVE, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The kind named by a `_track_types` value; anything else is plain audio. */
        public static Source fromType(String type) {
            if ("live".equals(type)) {
                return LIVE;
            }
            if ("podcast".equals(type)) {
                return PODCAST;
            }
            return AUDIO;
        }
    }

    /**
     * Shared by every caller of empty(). Its public fields must be left as they are.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null source becomes AUDIO, so writeToParcel has a source name for any item built here.
        this.source = source != null ? source : Source.AUDIO;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A remote uri worth sharing. */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file: neither a live stream nor an asset (nor a feed that is not yet expanded). */
    public boolean isDownloadable() {
        return source == Source.AUDIO && hasUrl();
    }

    /** Shipped in assets under the playlist's folder: a path without a scheme. */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains("://");
    }

    /**
     * Compares uri, title and source only; description and the fetched fields are ignored. Two
     * null strings count as equal.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and an item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel exactly: uri, title, description, source, then
        // album, artist and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
