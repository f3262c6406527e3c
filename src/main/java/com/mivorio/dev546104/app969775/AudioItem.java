package com.mivorio.dev546104.app969775;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. Parcelable, so screens
 * keep it in their instance state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from: bundled asset, remote file, or live stream. */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The type named by a token of a screen's track_types array, case-insensitive. An empty
         * or unknown token gives REMOTE for a web address and ASSET for anything else.
         */
        public static TrackType parse(String token, String file) {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(token))
                    return type;
            return isWebAddress(file) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** Asset path or URL; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared empty item; callers compare it by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and streams; callers leave out the live ones. */
    public boolean isCacheable() {
        return (type == TrackType.REMOTE) || (type == TrackType.STREAM);
    }

    /** The uri is a web address, which share text can carry. */
    public boolean hasLink() {
        return isWebAddress(uri);
    }

    public boolean matches(AudioItem other) {
        return (this == other) || ((other != null) && TextUtils.equals(uri, other.uri)
            && TextUtils.equals(title, other.title) && (type == other.type));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        return (a != null) && a.matches(b);
    }

    private static boolean isWebAddress(String s) {
        return (s != null) && (s.startsWith("http://") || s.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
