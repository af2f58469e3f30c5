package com.mellavia.adexeandnaumusic;

/**
 * Hears, on the UI thread, the tags read from a track: null when the track has none.
 */
interface TrackTagsCallback
{
    void onTagsRead(TrackTags trackInfo);
}
