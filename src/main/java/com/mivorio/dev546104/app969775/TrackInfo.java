package com.mivorio.dev546104.app969775;

/**
 * The tags of one media file; a missing tag is "".
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "");

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String comment;

    public TrackInfo(String title, String artist, String album, String year, String comment) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.comment = comment;
    }

    /** Always the same instance, so callers may compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
