package com.mellavia.adexeandnaumusic;

/**
 * One track of a playlist: where its file is, its title, and the description and track type that
 * the playlist arrays give it.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
