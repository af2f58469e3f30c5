package com.mellavia.adexeandnaumusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one sound at a time with a {@link MediaPlayer} in a foreground service. The sound is the
 * data Uri of the play intent: an app resource (android.resource://...), an asset
 * (file:///android_asset/...), a file or an http(s) URL. Subclasses supply the intent actions and
 * the audio focus handling; their onPrepared() starts playback with setPlayState(PlayState.Playing).
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final String ASSET_PATH = "/android_asset/";
    /**
     * The playlist last loaded or expanded by a playlist manager; the titles of its tracks name
     * the sounds played from their locations.
     */
    private static volatile Playlist playlist;

    enum PlayState {Stopped, Preparing, Playing, Paused}

    enum FocusState {FOCUSED, NO_FOCUS}

    PlayState playState = PlayState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    PlaybackControls controls;
    FocusListener focusListener;
    private MediaPlayer player;
    private Uri source;
    private String notificationText;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    abstract int getSourceType();

    abstract int getAltSourceType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest createAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    /**
     * Called with the sound's Uri and start position once its data source is set, before it is
     * prepared.
     */
    protected abstract void prepareSource(String path, long offset);

    protected abstract void onTrackStarted();

    protected abstract void onTrackPaused();

    protected abstract void onTrackStopped();

    protected abstract void onTrackCompleted();

    /**
     * Called with the URL of a URL intent before it is played.
     */
    protected abstract void loadUrl(String url);

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(mp -> skip());
        controls = new PlaybackControls(player);
        // the channel of the foreground notification, which must exist before it is shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releaseAudioFocus();
        player.release();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Plays the intent's sound. The sound already playing (or preparing) goes on from where it is,
     * a paused one resumes; any other is prepared from its start and played once prepared.
     */
    void startPlayback(Intent intent) {
        requestAudioFocus();
        Uri uri = intent.getData();
        if (playState != PlayState.Stopped && uri.equals(source)) {
            if (playState == PlayState.Paused) {
                resume();
            }
            return;
        }
        source = uri;
        player.reset();
        player.setAudioAttributes(getAudioAttributes());
        try {
            if (uri.getPath() != null && uri.getPath().startsWith(ASSET_PATH)) {
                AssetFileDescriptor asset = getAssets().openFd(uri.getPath().substring(ASSET_PATH.length()));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(this, uri);
            }
            prepareSource(uri.toString(), 0);
            playState = PlayState.Preparing;
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    void playUrl(Intent intent) {
        loadUrl(intent.getDataString());
        startPlayback(intent);
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * Pauses a playing sound. Releasing the focus also keeps a later focus gain from resuming it.
     */
    void pause(boolean releaseFocus) {
        if (playState == PlayState.Playing) {
            setPlayState(PlayState.Paused);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            refreshNotification();
        }
        if (releaseFocus) {
            releaseAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (playState == PlayState.Playing) {
            pause(true);
        }
    }

    /**
     * Stops playback, gives up the focus and the notification, and stops the service.
     */
    void stop() {
        setPlayState(PlayState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Ends the current sound as if it had played to its end.
     */
    void skip() {
        if (playState != PlayState.Stopped) {
            stop();
            onTrackCompleted();
        }
    }

    void rewind() {
        if ((playState == PlayState.Playing || playState == PlayState.Paused) && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
            controls.seekTo(0);
        }
    }

    /**
     * Moves the player to the state: Playing starts it, Paused pauses it, Stopped resets it.
     */
    void setPlayState(PlayState state) {
        playState = state;
        if (state == PlayState.Playing) {
            player.start();
            onTrackStarted();
        } else if (state == PlayState.Paused) {
            player.pause();
            onTrackPaused();
        } else if (state == PlayState.Stopped) {
            player.reset();
            source = null;
            onTrackStopped();
        }
    }

    private void resume() {
        setPlayState(PlayState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    /**
     * The title of the current playlist's track at the sound's location, or else the last segment
     * of its Uri.
     */
    String getTitle() {
        Playlist current = playlist;
        if (current != null) {
            for (AudioItem track : current.tracks) {
                if (source.toString().equals(track.location)) {
                    return track.title;
                }
            }
        }
        return source.getLastPathSegment();
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text in the foreground notification, with pause and stop actions.
     */
    void refreshNotification() {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), serviceIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.audio_action_stop), serviceIntent(getStopAction()))
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Seeks the player; seeking needs a known duration, which a live stream lacks.
     */
    static class PlaybackControls {
        enum Capability {SEEK_TO}

        private final MediaPlayer player;

        PlaybackControls(MediaPlayer player) {
            this.player = player;
        }

        boolean supports(Capability capability) {
            return capability == Capability.SEEK_TO && player.getDuration() > 0;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /**
     * Asks the AudioManager for the focus and follows its changes: a loss pauses, a transient loss
     * or duck pauses until the gain resumes.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusLegacy(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusLegacy() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (playState == PlayState.Paused) {
                    resume();
                }
            } else {
                // A transient loss keeps the focus request, so its gain arrives later.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NO_FOCUS;
                }
                pause(false);
            }
        }
    }
}
