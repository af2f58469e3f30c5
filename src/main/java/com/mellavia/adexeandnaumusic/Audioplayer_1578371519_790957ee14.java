package com.mellavia.adexeandnaumusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher: lists the tracks of the app's playlist, which its playlist
 * manager loads from the saved file or, when there is none yet, expands from the playlist arrays and
 * saves; a selected track's info is shown in a dialog.
 */
public class Audioplayer_1578371519_790957ee14 extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> list, final View view, final int position, final long id)
            {
                requestTrackInfo(tracks.get(position));
            }
        });

        if (Audioplayer_1578371519_790957ee14_PlaylistManager.getCurrentPlaylist() == null)
        {
            // The playlist without tracks, which the manager's expansion fills from the arrays.
            final Playlist.Builder builder = new Playlist.Builder(getString(R.string.playlist_id), getString(R.string.playlist_title));
            builder.description = getString(R.string.playlist_description);
            builder.category = getString(R.string.playlist_category);
            builder.author = getString(R.string.playlist_author);
            builder.coverImage = getString(R.string.playlist_cover_image);
            Audioplayer_1578371519_790957ee14_PlaylistManager.setCurrentPlaylist(builder.build());
        }

        // The manager's broadcasts carry the default category.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1578371519_790957ee14_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audioplayer_1578371519_790957ee14_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audioplayer_1578371519_790957ee14_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1578371519_790957ee14_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if (id == 3)
        {
            final ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.track_info_loading));
            return loadingDialog;
        }
        // Without info ready (e.g. dialogs restored after a restart) there is nothing to show.
        if (id == 2 && trackInfoReady)
        {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(getString(R.string.track_info_text, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoLocation))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Asks the manager to expand the current playlist with the app's playlist arrays and to save it
     * to the playlist file.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(Audioplayer_1578371519_790957ee14_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1578371519_790957ee14_PlaylistManager.class);
        intent.putExtra(Audioplayer_1578371519_790957ee14_PlaylistManager.FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1578371519_790957ee14_PlaylistManager.TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1578371519_790957ee14_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1578371519_790957ee14_PlaylistManager.TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1578371519_790957ee14_PlaylistManager.FILENAME, getString(R.string.playlist_filename));
        intent.putExtra(Audioplayer_1578371519_790957ee14_PlaylistManager.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks()
    {
        tracks = Audioplayer_1578371519_790957ee14_PlaylistManager.getCurrentPlaylist().tracks;
        final List<String> titles = new ArrayList<String>();
        for (final AudioItem track : tracks)
        {
            titles.add(track.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Shows the loading dialog and loads the item's details off the UI thread; the listener goes on
     * from them, and a load that fails ends in the error runnable.
     */
    void requestTrackInfo(final AudioItem item)
    {
        showDialog(3);
        final TrackInfoLoader loader = new TrackInfoLoader(this, item, new TrackInfoListener(this, item));
        new Thread()
        {
            @Override
            public void run()
            {
                if (!loader.load())
                {
                    runOnUiThread(new TrackInfoErrorRunnable(Audioplayer_1578371519_790957ee14.this));
                }
            }
        }.start();
    }

    /**
     * Runs on the loader's thread: where the track's format carries tags, reads them there and hands
     * them to the UI thread; else shows the info without tags. A failed read ends in the error
     * runnable.
     */
    static void readTrackTags(final Audioplayer_1578371519_790957ee14 activity, final AudioItem item, final TrackDetails trackInfo)
    {
        if (!trackInfo.hasTags)
        {
            activity.runOnUiThread(new ShowTrackInfoRunnable(activity, item));
            return;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final TrackTags tags = new TrackTags();
        try
        {
            retriever.setDataSource(activity, trackInfo.source);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        catch (final RuntimeException exception)
        {
            activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
            return;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (final IOException exception)
            {
                // The tags are read; nothing is lost when freeing the retriever fails.
            }
        }
        final boolean none = tags.artist == null && tags.album == null && tags.year == null;
        final TrackTagsCallback callback = new TrackInfoResultCallback(activity, item);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onTagsRead(none ? null : tags);
            }
        });
    }

    /**
     * Opens an update of the track info: nothing is ready and no error stands.
     */
    static void resetTrackInfo(final Audioplayer_1578371519_790957ee14 activity)
    {
        activity.trackInfoReady = false;
        activity.trackInfoError = null;
    }

    /**
     * Closes an update of the track info: a tag the file lacks shows blank.
     */
    static void blankMissingTags(final Audioplayer_1578371519_790957ee14 activity)
    {
        activity.trackInfoArtist = blankIfNull(activity.trackInfoArtist);
        activity.trackInfoAlbum = blankIfNull(activity.trackInfoAlbum);
        activity.trackInfoYear = blankIfNull(activity.trackInfoYear);
    }

    /**
     * Drops the info dialog last shown, so the next showDialog(2) builds it with the new values.
     */
    static void removeTrackInfoDialog(final Audioplayer_1578371519_790957ee14 activity)
    {
        activity.removeDialog(2);
    }

    private static String blankIfNull(final String tag)
    {
        return tag == null ? "" : tag;
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"))
            {
                expandPlaylist();
            }
            else
            {
                showTracks();
            }
        }
    };
    private ListView trackList;
    private List<AudioItem> tracks;
    // the info of the track last asked for, set by the track info runnables and callback
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoLocation;
    String trackInfoError;
    boolean trackInfoReady;
}
