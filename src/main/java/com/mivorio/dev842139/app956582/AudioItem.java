/*
 * Carries one track between playlists, screens and the service as a Parcelable. The constructor
 * sets only the four playlist fields; album, artist and year start null and are filled later from
 * metadata. Location checks use uri alone: matches compares it with equals, and isRemote checks
 * its scheme prefix.
 */
package com.mivorio.dev842139.app956582;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description, location (uri: an asset path or an http URL)
 * and the kind of source (type), plus the tags read from its metadata.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the screens' track_types arrays by its word. PLAYLIST (.m3u
     * or .pls) and FEED (podcast RSS) entries are expanded into their tracks by the playlist
     * manager.
     */
    public enum TrackType {
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist"), FEED("podcast");

        private final String word;

        TrackType(final String word) {
            this.word = word;
        }

        /** The type of a track_types word; an unknown word is a bundled asset. */
        static TrackType fromWord(final String word) {
            for (final TrackType type : values()) {
                // The match is trimmed and case-insensitive: " Stream " gives STREAM and "podcast"
                // gives FEED, while "feed" or null fall through to ASSET.
                if (type.word.equalsIgnoreCase(word != null ? word.trim() : "")) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * Must be non-null when the item is parcelled, since writeToParcel writes type.name().
     */
    public TrackType type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(final String title, final String description, final String uri, final TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for "no track". */
    public static AudioItem empty() {
        // Two empty items match each other, because both uris are "".
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a web address (shown with the title and shared). */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that can be downloaded to the offline cache. */
    public boolean isDownloadable() {
        // Only the FILE type qualifies, so a remote stream is never downloadable.
        return type == TrackType.FILE && isRemote();
    }

    /** The same track: the same location. */
    public boolean matches(final AudioItem other) {
        // A null uri on this side never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    protected AudioItem(final Parcel in) {
        // Fields are read in the order writeToParcel writes them; changing one order without the
        // other shifts every field.
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        // valueOf throws when the name is no TrackType.
        type = TrackType.valueOf(in.readString());
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
