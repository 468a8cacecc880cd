package com.mivorio.dev180329.app414528;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: its title, description and address (uri), with the kind of source it
 * plays from. The uri is a file name under the playlist's asset folder for an asset track, and a
 * URL otherwise; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry that R.array.&lt;Screen&gt;_track_types names, by these names. */
    public enum TrackType {
        /** A file shipped in the app's assets under the playlist's folder. */
        ASSET,
        /** A file on a web server, streamed or downloaded to the cache. */
        REMOTE,
        /** A live (SHOUTcast-style) stream with no end. */
        LIVE_STREAM,
        /** A podcast feed that the PlaylistManager expands into REMOTE tracks. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A REMOTE item with a null uri. isSameTrack excludes it by identity, since it would otherwise
     * match any other REMOTE item with a null uri.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /** A placeholder that is the same track as no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Whether the track has an address worth showing to others (anything not in the app). */
    public boolean isRemote() {
        // LIVE_STREAM and FEED items count as remote whenever they have a uri.
        return trackType != TrackType.ASSET && !TextUtils.isEmpty(uri);
    }

    /** Whether the track is a file that can be downloaded to the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE && !TextUtils.isEmpty(uri);
    }

    /** The same track: the same address and kind. The empty placeholder matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && TextUtils.equals(uri, other.uri) && trackType == other.trackType;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        // trackType must not be null here. The fields are written in the order createFromParcel
        // reads them.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // trackType comes last in the parcel, so it is set after the other fields. valueOf
            // throws for a name that is not a TrackType.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
