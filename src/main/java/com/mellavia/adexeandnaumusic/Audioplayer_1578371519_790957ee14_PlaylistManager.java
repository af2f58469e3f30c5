/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a volatile field and also commits it to shared preferences, so the static
 * readStatus, isLoading, isSaving and isExpanding can query it from any ContextWrapper. A
 * successful load or expansion replaces the static currentPlaylist, which later EXPAND and SAVE
 * requests read, so those need a prior load or a setCurrentPlaylist call. CANCEL is handled in
 * onStartCommand on the main thread: it sets flags that the worker checks after loading and around
 * expansion.
 */
package com.mellavia.adexeandnaumusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1578371519_790957ee14_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are SHARED_PREFS_UID plus "." plus this suffix plus a name, e.g.
     * "...PlaylistManager.broadcast.PLAYLIST_SAVED"; they all begin with getActionPrefix().
     */
    private static final String BROADCAST_SUFFIX = "broadcast.";
    // intent actions
    private static final String ACTION_CANCEL = "com.example.adexeandnaumusic.Audioplayer_1578371519_790957ee14.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.example.adexeandnaumusic.Audioplayer_1578371519_790957ee14.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.example.adexeandnaumusic.Audioplayer_1578371519_790957ee14.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.adexeandnaumusic.Audioplayer_1578371519_790957ee14.PlaylistManager.action.SAVE";
    private static final String SHARED_PREFS_UID = "com.example.adexeandnaumusic.Audioplayer_1578371519_790957ee14.PlaylistManager";
    private static final String PLAYLIST_LOADED_ACTION = SHARED_PREFS_UID + "." + BROADCAST_SUFFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = SHARED_PREFS_UID + "." + BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = SHARED_PREFS_UID + "." + BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = SHARED_PREFS_UID + "." + BROADCAST_SUFFIX + "PLAYLIST_SAVED";
    private static final String ERROR_ACTION = SHARED_PREFS_UID + "." + BROADCAST_SUFFIX + "ERROR";
    // key of the persisted status in the shared preferences
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance; written by a successful load, a successful
     * expansion and setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write to these
     * while the worker thread uses them.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    // intent extras
    static final String FILENAME = "com.example.adexeandnaumusic.PlaylistManager.extra.FILENAME";
    static final String FILES_RES_ID = "com.example.adexeandnaumusic.PlaylistManager.extra.FILES_RES_ID";
    static final String MAX_AGE_MILLISECS = "com.example.adexeandnaumusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID = "com.example.adexeandnaumusic.PlaylistManager.extra.PLAYLIST_ID";
    static final String SAVE_AFTER_EXPANDING = "com.example.adexeandnaumusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String STATUS = "com.example.adexeandnaumusic.PlaylistManager.extra.STATUS";
    static final String TITLES_RES_ID = "com.example.adexeandnaumusic.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.example.adexeandnaumusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.example.adexeandnaumusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Broadcasts copy this field into their STATUS extra, so it must be set before broadcastError
     * is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1578371519_790957ee14_PlaylistManager() {
        super(Audioplayer_1578371519_790957ee14_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent, so only this service class receives it.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578371519_790957ee14_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
        // 0; an intent without this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws. A cancelled read without
     * an exception leaves the status as it was (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist matchingPlaylist = null;

        // Stored in the field rather than a local, so that a CANCEL or onDestroy can mark this
        // read as cancelled.
        loader = new Playlist.FileHandler();
        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the age.
            final long now = System.currentTimeMillis();

            loader.read(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: maxAge 86,400,000 and a file timestamp 90,000,000 ms before now give
                // age > maxAge, so the status is STALE and null is returned; a timestamp in the
                // future gives a negative age and is stale as well.
                final long age = now - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    matchingPlaylist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent broadcasts the result. This still
                    // happens even if a cancel arrives afterward and the request ends up reported
                    // as cancelled.
                    AudioService.onPlaylistLoaded(matchingPlaylist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return matchingPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(Audioplayer_1578371519_790957ee14_PlaylistManager.SHARED_PREFS_UID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                final String persistedStatus = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(persistedStatus);
            }
        }

        return readStatus;
    }

    /**
     * Matches the start of every ACTION_* constant and of every broadcast action built from
     * SHARED_PREFS_UID.
     */
    public static String getActionPrefix() {
        return "com.example.adexeandnaumusic.Audioplayer_1578371519_790957ee14.PlaylistManager.";
    }

    /**
     * Plain static write with no locking; a running expansion is not affected, because it copies
     * the field into a local first.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without writing anything. SAVING is set again here because the expand path calls this
     * directly.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in loader so onDestroy can see it, but onDestroy skips cancelling while the status
        // is SAVING, so a write runs to the end.
        loader = new Playlist.FileHandler(playlist);

        try {
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting, so a broadcast sent right after carries the new status.
     * commit() writes synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void persistStatus(final String statusKey, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_UID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * filename and playlistId are added only when non-null, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the other isX helpers, this reads the persisted status rather than the instance field,
     * so it works without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus storedStatus = readStatus(context);

        // EXPANDING counts as loading here and also as saving in isSaving.
        return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus storedStatus = readStatus(context);

        return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Savings are not aborted; running loadings and expansions are cancelled
        if (status != PlaylistStatus.SAVING) {
            // Cancellation is done by setting the handler's state directly; a handler that is no
            // longer reading or writing is left alone.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            // A null intent is ignored without touching the status.
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // 1 * 24 * 60 * 60 * 1000 = 86,400,000 fits in an int and is widened to long; this
            // applies only when the extra is absent.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist newPlaylist = loadPlaylist(filename, maxAge);

                // A cancel from any source wins over the result: the new playlist is dropped and
                // currentPlaylist keeps its old value, even if the load itself succeeded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (newPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, non-cancelled load.
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(FILENAME, filename);
                        loadedIntent.putExtra(PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // grab the playlist to expand
            final Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            String[] files = null;
            String[] titles = null;
            String[] trackTypes = null;
            String[] descriptions = null;
            int filesResId;
            int descriptionsResId;
            int trackTypesResId;
            int titlesResId;
            String filename;
            boolean saveAfter;

            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
                filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(FILENAME);
                // An empty filename turns off saving. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this request started skips the resource lookup
                // entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies the source's id, title and metadata, then adds tracks
                        // from four parallel string arrays taken from resources.
                        expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;
                        expander.author = sourcePlaylist.author;
                        expander.coverImage = sourcePlaylist.coverImage;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A request cancelled before it began was reported above.
                if (status != PlaylistStatus.CANCELLED_EXPANDING && (cancelled || expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (!cancelled) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is swapped to the expanded playlist before the
                        // broadcast, so receivers reading getCurrentPlaylist see the new one.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Without a loaded playlist there is nothing to expand, so the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING in
            // savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL acts at once
     * instead of waiting behind the request being worked on. The intent is still passed to super
     * and later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels a running expansion and
                // any read that is not part of a save.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
