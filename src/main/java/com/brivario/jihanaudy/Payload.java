package com.brivario.jihanaudy;

/**
 * What TrackLoader found to play for a track: its cached file's path or its URL.
 */
public class Payload {
    public final String source;

    public Payload(String source) {
        this.source = source;
    }
}
