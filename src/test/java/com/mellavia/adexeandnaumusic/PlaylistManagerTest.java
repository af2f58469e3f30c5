/*
 * Runs one shared scenario against two playlist manager services that use the same broadcast names
 * but different extra keys and status helpers. scenario() registers a local receiver for five
 * result actions under the manager's prefix and records each one as its action suffix plus an
 * optional STATUS extra. run() starts the service and drains it through AndroidHost, returning the
 * recorded list as text. The scenario goes through failing save and load, expanding from resource
 * arrays and saving, playing an expanded track on SoundboardService, fresh and stale loads, and a
 * cancel. type, prefix and extra are set at the start of each test and read by intent() and the
 * receiver.
 */
package com.mellavia.adexeandnaumusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both the services and the file written with openFileOutput use this application context, so
     * a LOAD of "bad" reads the file the test wrote.
     */
    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    /**
     * The service class that intent() addresses; it must be set before scenario() runs.
     */
    private Class<? extends Service> type;
    /**
     * prefix is the manager's action prefix; extra is the common start of its extra keys, taken
     * from its filename key.
     */
    private String prefix, extra;

    @Test
    public void firstManagerLoadsExpandsSavesAndCancels() throws Exception {
        type = Audioplayer_1578371519_790957ee14_PlaylistManager.class;
        scenario(Audioplayer_1578371519_790957ee14_PlaylistManager.getActionPrefix(), Audioplayer_1578371519_790957ee14_PlaylistManager.FILENAME,
                Audioplayer_1578371519_790957ee14_PlaylistManager::setCurrentPlaylist, Audioplayer_1578371519_790957ee14_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1578371519_790957ee14_PlaylistManager::readStatus);
        // The preferences are named after the prefix without its last character; for this manager
        // a stored EXPANDING status also counts as loading and as saving.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1578371519_790957ee14_PlaylistManager.isExpanding(app) && Audioplayer_1578371519_790957ee14_PlaylistManager.isLoading(app)
                && Audioplayer_1578371519_790957ee14_PlaylistManager.isSaving(app));
    }

    @Test
    public void secondManagerLoadsExpandsSavesAndCancels() throws Exception {
        type = Audioplayer_1578328203_551165ce2a_PlaylistManager.class;
        scenario(Audioplayer_1578328203_551165ce2a_PlaylistManager.getActionPrefix(), Audioplayer_1578328203_551165ce2a_PlaylistManager.PARAM_FILENAME,
                Audioplayer_1578328203_551165ce2a_PlaylistManager::setCurrentPlaylist, Audioplayer_1578328203_551165ce2a_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1578328203_551165ce2a_PlaylistManager::readStatus);
        // After the scenario, which ends in a cancelled load, none of the three checks holds for
        // this manager.
        assertFalse(Audioplayer_1578328203_551165ce2a_PlaylistManager.isExpanding(app) || Audioplayer_1578328203_551165ce2a_PlaylistManager.isLoadingOrExpanding(app)
                || Audioplayer_1578328203_551165ce2a_PlaylistManager.isSavingOrExpanding(app));
        // For this manager SAVING satisfies isSavingOrExpanding, yet isExpanding still stays
        // false.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audioplayer_1578328203_551165ce2a_PlaylistManager.isSavingOrExpanding(app) && !Audioplayer_1578328203_551165ce2a_PlaylistManager.isExpanding(app));
    }

    private void scenario(String prefix, String filenameExtra, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                          Function<ContextWrapper, PlaylistStatus> readStatus) throws Exception {
        this.prefix = prefix;
        // Removing "FILENAME" from the manager's filename key leaves the prefix shared by its
        // other keys, such as STATUS and MAX_AGE_MILLISECS.
        extra = filenameExtra.replace("FILENAME", "");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Five actions are registered, so a result with any other action would be missed by
            // got and show up as a failed comparison.
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extra + "STATUS");
                // The offset prefix.length() + 10 skips the prefix and the 10 characters of
                // "broadcast.". So "<prefix>broadcast.ERROR" with STATUS ERROR_SAVING is recorded
                // as "ERROR:ERROR_SAVING".
                got.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);

        // With no current playlist, SAVE fails; an empty filename fails with a plain ERROR; a
        // missing file "p" gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        setCurrent.accept(null);
        assertEquals("[ERROR:ERROR_SAVING]", run(intent("SAVE", "p")));
        assertEquals("[ERROR:ERROR_LOADING]", run(intent("LOAD", "")));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(intent("LOAD", "p")));
        // Mode 0 is MODE_PRIVATE; a file with content that is not a playlist fails as
        // PLAYLIST_NOT_LOADED:ERROR_LOADING, not as NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(intent("LOAD", "bad")));

        // The playlist starts with id, title and author only; EXPAND fills its tracks from the
        // four parallel resource arrays, and SAVE_AFTER_EXPANDING adds the PLAYLIST_SAVED
        // broadcast that follows.
        Playlist.Builder builder = new Playlist.Builder("id", "Title");
        builder.author = "Author";
        setCurrent.accept(builder.build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(intent("EXPAND", "p").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files).putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)));
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        // the audio service names a sound by the expanded playlist's track title
        Uri first = Uri.parse(app.getResources().getStringArray(R.array.playlist_files)[0]);
        // Registers 9000 ms of fake media for the first file so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, first), new ShadowMediaPlayer.MediaInfo(9000, 0));
        Service sound = AndroidHost.deliver(new Intent("com.mellavia.adexeandnaumusic.soundboard.action.PLAY", first, app, SoundboardService.class));
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0] + " (Playing)",
                shadowOf(sound).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // STOP carries no data URI and is expected to end the service through stopSelf.
        assertTrue(shadowOf(AndroidHost.deliver(new Intent("com.mellavia.adexeandnaumusic.soundboard.action.STOP", null, app, SoundboardService.class))).isStoppedBySelf());

        // Clearing the current playlist makes LOAD read the file saved above; a 60000 ms maximum
        // age accepts it as fresh.
        setCurrent.accept(null);
        assertEquals("[PLAYLIST_LOADED]", run(intent("LOAD", "p").putExtra(extra + "MAX_AGE_MILLISECS", 60000L)));
        Playlist loaded = current.get();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // Joining the fields into one string shows all mismatches at once. The track count must
        // equal the titles array length, and the last track's title must match the last entry.
        assertEquals("id Title Author " + titles.length + " " + titles[titles.length - 1],
                loaded.id + " " + loaded.title + " " + loaded.author + " " + loaded.tracks.size() + " " + loaded.tracks.get(titles.length - 1).title);
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age of the next LOAD,
        // which must then report STALE.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(intent("LOAD", "p").putExtra(extra + "MAX_AGE_MILLISECS", 1L)));

        // This controller's instance is handed to AndroidHost and receives CANCEL directly. The
        // following LOAD must then report CANCELLED_LOADING and leave the same Playlist object as
        // current.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        AndroidHost.adopt(controller);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        assertEquals("[ERROR:CANCELLED_LOADING]", run(intent("LOAD", "p")));
        assertSame(loaded, current.get());
    }

    private Intent intent(String action, String filename) {
        // The intent is explicit to type, and the filename extra is always put, even when it is
        // null, as for CANCEL.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(extra + "FILENAME", filename);
    }

    /**
     * got is cleared first, so the result lists only the broadcasts recorded for this intent, in
     * order, such as "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
     */
    private String run(Intent intent) {
        got.clear();
        app.startService(intent);
        AndroidHost.runStartedServices();
        return got.toString();
    }
}
