package com.mivorio.dev546104.app969775;

/**
 * A live stream's status, in the field order of the server's status line:
 * current, status, peak, max, unique, bitrate, song title.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The current song; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no metadata" instance; callers compare it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
