/*
 * When track info cannot be fetched, removes dialog 3 from the activity and shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.mellavia.adexeandnaumusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audioplayer_1578371519_790957ee14 activity)
    {
        parent = activity;
    }

    @Override
    public final void run()
    {
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578371519_790957ee14 parent;
}
