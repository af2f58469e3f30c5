/*
 * Turns the tags read for one item into the activity's track-info fields and shows dialog 2. Title
 * and location come from the item, and artist, album and year come from the tags.
 */
package com.mellavia.adexeandnaumusic;

final class TrackInfoResultCallback implements TrackTagsCallback
{
    TrackInfoResultCallback(Audioplayer_1578371519_790957ee14 activity, AudioItem audioItem)
    {
        parent = activity;
        item = audioItem;
    }

    @Override
    public final void onTagsRead(final TrackTags trackInfo)
    {
        parent.removeDialog(3);
        Audioplayer_1578371519_790957ee14.resetTrackInfo(parent);
        parent.trackInfoTitle = item.title;
        // A null tags result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null)
        {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        }
        else
        {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoComment = "";
        parent.trackInfoLocation = item.location;
        Audioplayer_1578371519_790957ee14.blankMissingTags(parent);
        parent.trackInfoReady = true;
        // The previous track-info dialog is removed only after every field is set and
        // trackInfoReady is true.
        Audioplayer_1578371519_790957ee14.removeTrackInfoDialog(parent);
        parent.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1578371519_790957ee14 parent;
}
