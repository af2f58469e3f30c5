package com.mellavia.adexeandnaumusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ListView list = launch();
        // A new start (a new process) loads the saved playlist instead of expanding it again.
        Audioplayer_1578371519_790957ee14_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(list.getCount(), launch().getCount());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1578371519_790957ee14_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    static ListView launch() {
        ListView list = Robolectric.buildActivity(Audioplayer_1578371519_790957ee14.class).setup().get().findViewById(R.id.track_list);
        AndroidHost.runStartedServices();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
        assertTrue(list.getCount() > 0);
        return list;
    }
}
