package com.brivario.jihanaudy;

/**
 * One track of a playlist; path is its URL. duration (milliseconds) is 0 until the track has been
 * prepared for playing or its tags have been read.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;
    public long duration;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
