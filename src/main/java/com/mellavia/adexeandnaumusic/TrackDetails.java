package com.mellavia.adexeandnaumusic;

import android.net.Uri;

/**
 * What TrackInfoLoader found out about a track: where its data is read from and whether its
 * format carries tags.
 */
final class TrackDetails
{
    TrackDetails(Uri trackSource, boolean formatHasTags)
    {
        source = trackSource;
        hasTags = formatHasTags;
    }

    final Uri source;
    final boolean hasTags;
}
