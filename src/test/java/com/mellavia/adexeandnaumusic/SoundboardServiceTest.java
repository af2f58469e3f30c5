/*
 * Drives SoundboardService with explicit intents under the soundboard action prefix. After each
 * intent it checks the shadow player's state and raw position and the foreground notification
 * text. A create listener keeps the newest player's shadow in a field. send() registers fake media
 * for any URI, delivers the intent through AndroidHost and folds the three values into one string.
 * The tests also cover audio focus changes, the becoming-noisy broadcast, binding, and a PLAY
 * broadcast that reaches the receiver without starting the service.
 */
package com.mellavia.adexeandnaumusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mellavia.adexeandnaumusic.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every audio focus request and abandon, so the test can check both sides
     * of focus handling.
     */
    private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    /**
     * Always the most recently created player, so after a new sound starts it refers to that
     * sound's player.
     */
    private ShadowMediaPlayer player;
    private SoundboardService service;

    private String send(String action, String sound) {
        // A null sound sends a control action that acts on whatever is already loaded.
        Uri uri = sound == null ? null : Uri.parse(sound);
        if (uri != null) {
            // MediaInfo takes a 9000 ms duration and a preparation delay of 0, so prepare
            // completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(9000, 0));
        }
        service = (SoundboardService) AndroidHost.deliver(new Intent(ACTION + action, uri, app, SoundboardService.class));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The result reads, for example, "STARTED 0 a.ogg (Playing)"; it reads "none" when no
        // foreground notification was posted.
        return player.getState() + " " + player.getCurrentPositionRaw() + " " + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playsPausesRewindsSkipsAndStopsByIntents() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        assertEquals("STARTED 0 a.ogg (Playing)", send("PLAY", "android.resource://com.mellavia.adexeandnaumusic/raw/a.ogg"));
        // The listener from the first focus request is kept so the test can send focus changes by
        // hand.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        assertEquals("STARTED 0 b.ogg (Playing)", send("PLAY", "file:///data/b.ogg"));
        player.setCurrentPosition(4000);
        // Playing the same URI again restarts from 0 rather than continuing at 4000.
        assertEquals("STARTED 0 b.ogg (Playing)", send("PLAY", "file:///data/b.ogg"));
        player.setCurrentPosition(4000);
        assertEquals("STARTED 0 b.ogg (Playing)", send("REWIND", null));
        // A transient loss pauses playback; the gain that follows must not abandon focus.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PAUSED, player.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        player.setCurrentPosition(3000);
        // PAUSE_IF_PLAYING keeps the 3000 ms position, shows "(Paused)" and abandons focus.
        assertEquals("PAUSED 3000 b.ogg (Paused)", send("PAUSE_IF_PLAYING", null));
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        // PLAY_IF_PAUSED with the paused URI resumes at 3000; with a different URI (c.mp3) it
        // starts that sound from 0.
        assertEquals("STARTED 3000 b.ogg (Playing)", send("PLAY_IF_PAUSED", "file:///data/b.ogg"));
        assertEquals("PAUSED 3000 b.ogg (Paused)", send("PAUSE", null));
        assertEquals("STARTED 0 c.mp3 (Playing)", send("PLAY_IF_PAUSED", "https://localhost/c.mp3"));
        // An unrecognized action changes nothing and the current sound keeps playing.
        assertEquals("STARTED 0 c.mp3 (Playing)", send("unknown", null));
        // The noisy broadcast is handled on the main looper, so it must idle before the pause
        // shows.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAUSED, player.getState());
        assertEquals("STARTED 0 d.mp3 (Playing)", send("URL", "http://localhost/d.mp3"));
        // SKIP ends the player, leaves no foreground notification and stops the service itself.
        assertEquals("END 0 none", send("SKIP", null));
        assertTrue(shadowOf(service).isStoppedBySelf());

        assertEquals("STARTED 0 e.ogg (Playing)", send("PLAY", "file:///data/e.ogg"));
        assertEquals("END 0 none", send("STOP", null));
        // STOP abandons the very focus request that was last made.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void bindsAndIgnoresBroadcasts() {
        SoundboardService bound = Robolectric.buildService(SoundboardService.class).create().get();
        // onBind returns a ServiceBinder that hands back the same service instance.
        assertSame(bound, ((ServiceBinder<?>) bound.onBind(new Intent(app, SoundboardService.class))).getService());
        Intent play = new Intent(ACTION + "PLAY").setPackage(app.getPackageName());
        // The manifest routes the PLAY action within this package to SoundboardIntentReceiver.
        assertEquals(SoundboardIntentReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(play, 0).get(0).activityInfo.name);
        app.sendBroadcast(play);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the broadcast is handled, no service has been started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
