package com.mellavia.adexeandnaumusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes
 * DOWNLOADED and saved at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the
 * one read from the file), and the file is written. Answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mellavia.adexeandnaumusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, so every start goes foreground, on the channel that
     * AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = AudioCacheLoader.readCacheFile(this, filename);
            }
            cacheMap.setPath(key, intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.PATH"));
            cacheMap.setSaved(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, filename, cacheMap);
            result = "SAVED";
        }
        catch (IOException e) {
            // also a cache file that is neither in memory nor on disk any more
            e.printStackTrace();
        }
        AudioCacheSaver.answer(this, "com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast." + result, intent);
    }
}
