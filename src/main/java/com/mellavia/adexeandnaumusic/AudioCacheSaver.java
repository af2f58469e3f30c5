package com.mellavia.adexeandnaumusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app's private file of that
 * name, on a worker thread, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, so every start goes foreground, on the channel that
     * AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a cache worker in the foreground, on the channel that AudioCacheService
     * created.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Answers a cache worker's request with a local broadcast that carries back all its extras.
     */
    static void answer(Context context, String action, Intent request) {
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }

    /**
     * Writes the map to the app's private file, replacing it.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cacheMap.write(out);
        }
        finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                writeCacheFile(this, filename, cacheMap);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(this, "com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast." + result, intent);
    }
}
