package com.mellavia.adexeandnaumusic;

/**
 * The tags read from a track's file; a tag the file lacks is null.
 */
public final class TrackTags
{
    public String artist;
    public String album;
    public String year;
}
