/*
 * Passes loaded track details, together with the item this listener was created for, to the
 * activity's readTrackTags.
 */
package com.mellavia.adexeandnaumusic;

final class TrackInfoListener implements TrackInfoLoader.Listener
{
    TrackInfoListener(Audioplayer_1578371519_790957ee14 activity, AudioItem audioItem)
    {
        parent = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final TrackDetails trackInfo)
    {
        Audioplayer_1578371519_790957ee14.readTrackTags(parent, item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int code)
    {
        // Only codes -3 and -1 store the message in trackInfoError; any other error code is
        // dropped.
        if (code == -3 || code == -1)
        {
            parent.trackInfoError = message;
        }
    }

    final AudioItem item;
    final Audioplayer_1578371519_790957ee14 parent;
}
