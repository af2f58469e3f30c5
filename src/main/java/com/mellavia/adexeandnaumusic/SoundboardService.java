/*
 * Soundboard playback service built on AudioService. onStartCommand routes each soundboard action
 * string to a base-class playback method. The getXxxAction methods return the same strings. Audio
 * focus is requested and released only through focusState, using the legacy stream call before
 * Android O and a cached AudioFocusRequest on later versions. A receiver registered in onCreate
 * and unregistered in onDestroy sends a PAUSE through onStartCommand when audio output becomes
 * noisy.
 */
package com.mellavia.adexeandnaumusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily once and then reused, so abandoning focus passes the same request object that
     * was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause playback when the audio output is about to become noisy (e.g. headphones unplugged).
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to onStartCommand rather than broadcast, so it
                // goes through the same PAUSE branch as an external command.
                Intent pause = new Intent("com.mellavia.adexeandnaumusic.soundboard.action.PAUSE", null, context, AudioService.class);
                pause.putExtra("com.mellavia.adexeandnaumusic.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pause, 0, 0);
            }
        }
    };

    @Override
    final int getAltSourceType() {
        return 2;
    }

    /**
     * Each action getter returns the exact string matched in onStartCommand.
     */
    @Override
    final public String getPlayAction() {
        return "com.mellavia.adexeandnaumusic.soundboard.action.PLAY";
    }

    @Override
    final public String getPauseAction() {
        return "com.mellavia.adexeandnaumusic.soundboard.action.PAUSE";
    }

    @Override
    final public String getStopAction() {
        return "com.mellavia.adexeandnaumusic.soundboard.action.STOP";
    }

    @Override
    final public String getSkipAction() {
        return "com.mellavia.adexeandnaumusic.soundboard.action.SKIP";
    }

    @Override
    final public String getRewindAction() {
        return "com.mellavia.adexeandnaumusic.soundboard.action.REWIND";
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final void startPlayback(Intent intent) {
        // If a sound is already playing and the controls can seek, it is rewound to 0 before the
        // base class starts playback, so pressing a clip again restarts it.
        if (playState == PlayState.Playing && controls != null && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
            controls.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        if (focusRequest == null) {
            // A transient gain that allows ducking. setWillPauseWhenDucked(true) stops the system
            // from ducking automatically and sends the change to focusListener instead.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26 (O), so older devices use the stream-based
        // request. In both branches focusState flips only when the request succeeds, and an
        // already-focused service does not ask again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusListener != null) {
                if (focusListener.requestFocusLegacy(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.FOCUSED;
                }
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusListener != null) {
                if (focusListener.requestFocus(createAudioFocusRequest())) {
                    focusState = FocusState.FOCUSED;
                }
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        // Mirrors requestAudioFocus. The state returns to NO_FOCUS only if abandoning succeeds, so
        // a failed abandon leaves FOCUSED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusListener != null) {
                if (focusListener.abandonFocusLegacy()) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusListener != null) {
                if (focusListener.abandonFocus(createAudioFocusRequest())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        }
    }

    @Override
    protected final void prepareSource(String path, long offset) {
    }

    @Override
    protected final void onTrackStarted() {
    }

    @Override
    protected final void onTrackPaused() {
    }

    @Override
    protected final void onTrackStopped() {
    }

    @Override
    protected final void onTrackCompleted() {
    }

    @Override
    protected final void loadUrl(String url) {
    }

    /**
     * Called after media player was prepared for playback.
     *
     * @param mp MediaPlayer instance being prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is rebuilt, and the text is the
        // title followed by the localized "playing" string in parentheses.
        setPlayState(PlayState.Playing);

        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the strings, falls through and does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mellavia.adexeandnaumusic.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mellavia.adexeandnaumusic.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until it receives
        // another start command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context so that registration and unregistration use
            // the same context. Registration failures are swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch below absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
    }
}
