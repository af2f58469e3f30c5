/*
 * Fills the activity's track-info fields from the audio item alone: title and location are set and
 * every other tag is blanked. It then marks the info ready and shows dialog 2, after removing
 * dialog 3 and any earlier track-info dialog.
 */
package com.mellavia.adexeandnaumusic;

final class ShowTrackInfoRunnable implements Runnable
{
    ShowTrackInfoRunnable(Audioplayer_1578371519_790957ee14 activity, AudioItem audioItem)
    {
        parent = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        parent.removeDialog(3);
        Audioplayer_1578371519_790957ee14.resetTrackInfo(parent);
        Audioplayer_1578371519_790957ee14.removeTrackInfoDialog(parent);
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoComment = "";
        parent.trackInfoLocation = item.location;
        Audioplayer_1578371519_790957ee14.blankMissingTags(parent);
        parent.trackInfoReady = true;
        parent.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1578371519_790957ee14 parent;
}
