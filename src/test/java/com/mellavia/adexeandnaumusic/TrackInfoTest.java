/*
 * Launches the app and asks its main screen for track info in three cases: a missing file, a first
 * track with tags registered on the shadow retriever, and a second track with none. await() sleeps
 * and idles the main looper until dialog 3 is dismissed, then reads the title and message of
 * dialog 2.
 */
package com.mellavia.adexeandnaumusic;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Selecting a track shows its info: tags read, no tags to read, or a file that is missing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Test
    public void showsTrackInfo() throws InterruptedException {
        ListView list = StartApp.launch();
        Audioplayer_1578371519_790957ee14 screen = (Audioplayer_1578371519_790957ee14) list.getContext();

        // For a path that does not exist, no info dialog appears, a toast is shown and
        // trackInfoError is set.
        screen.requestTrackInfo(new AudioItem("/missing/track.mp3", "Missing", "", "local"));
        assertNull(await(screen));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.trackInfoError);

        List<AudioItem> tracks = Audioplayer_1578371519_790957ee14_PlaylistManager.getCurrentPlaylist().tracks;
        String tagged = tracks.get(0).location;
        // The data source is built from the track's location parsed as a URI, the same key the
        // screen's retriever must look up.
        DataSource source = DataSource.toDataSource(screen, Uri.parse(tagged));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Adexe & Nau");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        // Clicking position 0 shows the first track's title, "Intro", followed by the formatted
        // text: the fourth format argument is blank here and the last is the location.
        list.performItemClick(null, 0, 0);
        assertEquals("Intro " + screen.getString(R.string.track_info_text, "Adexe & Nau", "Placeholders", "2020", "", tagged), await(screen));

        // The info dialog is built again for the next track, with its tags blank.
        list.performItemClick(null, 1, 1);
        assertEquals("Interlude " + screen.getString(R.string.track_info_text, "", "", "", "", tracks.get(1).location), await(screen));
    }

    /** Waits until the loading dialog is gone; returns the title and text of the info dialog then shown. */
    private static String await(Audioplayer_1578371519_790957ee14 screen) throws InterruptedException {
        ShadowActivity activity = shadowOf(screen);
        // Polls at most 500 times at 10 ms, about 5 seconds; sleeping lets background work go on,
        // and idling runs what it posts to the main thread.
        for (int i = 0; i < 500 && activity.getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the loading dialog is still up when the limit is reached.
        assertNull(activity.getDialogById(3));
        AlertDialog info = (AlertDialog) activity.getDialogById(2);
        // null means no info dialog was shown, as for the missing file.
        if (info == null) {
            return null;
        }
        assertTrue(info.isShowing());
        return shadowOf(info).getTitle() + " " + shadowOf(info).getMessage();
    }
}
