package com.mivorio.dev546104.app969775;

/**
 * How the screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
