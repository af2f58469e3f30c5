/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus both in the status field
 * and in private SharedPreferences. That lets the static isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding checks answer from any component without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read. A cancel intent is handled as soon as it arrives in onStartCommand, which sets a flag and
 * cancels the active file handler and builder; the queued work then checks those before reporting.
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

public class Audioplayer_1578328203_551165ce2a_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mellavia.adexeandnaumusic.Audioplayer_1578328203_551165ce2a.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";
    static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PARAM_FILENAME = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.FILENAME";
    static final String PARAM_PLAYLIST_ID = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.PLAYLIST_ID";
    static final String PARAM_FILES_RES_ID = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.FILES_RES_ID";
    static final String PARAM_TITLES_RES_ID = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.TITLES_RES_ID";
    static final String PARAM_DESCRIPTIONS_RES_ID = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PARAM_TRACK_TYPES_RES_ID = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PARAM_SAVE_AFTER_EXPANDING = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PARAM_MAX_AGE_MILLISECS = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PARAM_STATUS = "com.mellavia.adexeandnaumusic.PlaylistManager.extra.STATUS";
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before it is
     * widened to long. It is used only when a load intent has no max-age extra, and
     * buildLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * In-memory copy of the last status passed to setStatus. onDestroy and the broadcasts read it,
     * while the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * The file handler for the current read or write and the builder for the current expansion.
     * They are assigned on the worker thread by onHandleIntent and read on the main thread by
     * onStartCommand and onDestroy, and volatile makes each new assignment visible there.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;

    /**
     * Set by a cancel intent and kept for the rest of this instance's life, so any load or expand
     * handled afterwards by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any single service instance. It is set after a fresh load, after a
     * successful expansion, or through setCurrentPlaylist, and it is read by expand and save
     * requests.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1578328203_551165ce2a_PlaylistManager()
    {
        super("Audioplayer_1578328203_551165ce2a_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN while nothing has been persisted yet. The preferences file name must match
     * the one used in persistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            "com.mellavia.adexeandnaumusic.Audioplayer_1578328203_551165ce2a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            PlaylistStatus status =
                PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            if (status != null)
                result = status;
        }
        return result;
    }


    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; leaving the extra out
     * would apply the one-day default instead.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1578328203_551165ce2a_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every result goes out through this local broadcaster, so only receivers in this app's
        // process get it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, and only a read or write outside SAVING is
        // cancelled. A started or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isReading() || loader.isWriting()))
            {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it. That lets a cancel reach the handler and builder while an earlier request
            // is still running on the worker thread.
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();

                // The cancel intent is still passed to super below, so it is queued too and later
                // reaches onHandleIntent as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is persisted before the read starts, so isLoadingOrExpanding is true for
                // as long as the read runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // An empty or missing filename is rejected before any file access. The error
                    // broadcast carries a filename extra only when the filename is non-null.
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                    // A cancel may arrive while loadPlaylist runs. Any of the three cancel signals
                    // turns the outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            playlistLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            playlistLoadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                        else
                        {
                            // No playlist and no cancellation: the status extra then gives the
                            // reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(PARAM_STATUS, this.status.name());
                            playlistNotLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = Audioplayer_1578328203_551165ce2a_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent. The four string
                    // arrays are handed together to addTracks.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A save is requested only when the flag is set and the filename is not empty.
                    // A null filename still passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    Playlist expansion = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        // If resources are unavailable, expansion stays null and the request ends
                        // as ERROR_EXPANDING.
                        if (resources != null)
                        {
                            // The builder starts from the current playlist's id and title, and the
                            // lines below copy its description, category, author and cover image
                            // onto the expansion.
                            this.expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.author = currentPlaylist.author;
                            expander.coverImage = currentPlaylist.coverImage;
                            expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A request cancelled before it began was reported above.
                    if (!cancelled && !(this.expander != null && this.expander.isCancelled()))
                    {
                        if (expansion != null)
                        {
                            // EXPANDED is persisted and AudioService is notified before the
                            // broadcast goes out and before currentPlaylist is replaced, so
                            // receivers that query readStatus already see EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expansion);

                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audioplayer_1578328203_551165ce2a_PlaylistManager.setCurrentPlaylist(expansion);

                            playlistExpandedIntent.putExtra(PARAM_PLAYLIST_ID, expansion.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                            if (saveAfterExpanding)
                            {
                                // Saving comes after the broadcast, so the status moves on from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expansion, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Reached when the builder was cancelled while building, or when the flag
                        // was set after the first check. A request already reported as
                        // CANCELLED_EXPANDING is not reported a second time.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // SAVING is set here even when savePlaylist then rejects a null playlist or
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audioplayer_1578328203_551165ce2a_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
            {
                // noop here -- see onStartCommand
            }
        }
    }

    /**
     * Writes through a new FileHandler kept in loader, where a cancel intent can reach it, while
     * onDestroy leaves it running during SAVING. A rejected argument and a write IOException both
     * end in a single ERROR_SAVING report that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean broadcastErrorFlag = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.FileHandler(playlist);
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                broadcastErrorFlag = true;
            }
        }
        else
            broadcastErrorFlag = true;

        if (broadcastErrorFlag)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the read is neither cancelled nor failed and the file is
     * fresh enough; otherwise it returns null and leaves the reason in status. A cancelled read
     * that did not fail changes no status here, and onHandleIntent replaces LOADING afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
    {
        Playlist result = null;

        loader = new Playlist.FileHandler();
        try
        {
            // The time is taken before the read, so the read's own duration is not counted in the
            // age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                // Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                // before now is STALE and null is returned. A timestamp later than now gives a
                // negative age, which is also STALE unless the maximum is 0 or less.
                long age = now - loader.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisec <= 0 || age >= 0 && age <= maxAgeMillisec)
                {
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for fresh playlists, and a stale file is not
                    // converted at all.
                    AudioService.onPlaylistLoaded(result);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException notFound)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.mellavia.adexeandnaumusic.Audioplayer_1578328203_551165ce2a.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this already
                // sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status name. Filename and playlist id are
        // added only when they are known.
        errorIntent.putExtra(PARAM_STATUS, this.status.name());
        if (filename != null)
            errorIntent.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(Audioplayer_1578328203_551165ce2a_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
