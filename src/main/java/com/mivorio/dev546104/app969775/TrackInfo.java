package com.mivorio.dev546104.app969775;

/**
 * The tags of one media file; a missing tag is "".
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
