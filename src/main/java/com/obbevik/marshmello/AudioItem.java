package com.obbevik.marshmello;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the cache key: a path in the APK assets for an asset track,
 * otherwise the remote address of a file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in a screen's track types array.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Live streams have no end, so they can't be downloaded or set as a sound, and their info
         * comes from the stream's status page.
         */
        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps an entry of a track types array to its type, ignoring case. An unknown or null name
         * gives FILE, so a track always has a type.
         */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String url, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * The shared "no item" value. It is never the same track as any other item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote address is worth sharing; an asset path is not.
     */
    boolean hasShareableUrl() {
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    /**
     * Same url and type. False for null and for the empty item.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY
                && url != null && url.equals(other.url) && trackType == other.trackType;
    }

    /**
     * Null-safe form of isSameAs: two nulls are not the same track.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
