package com.mellavia.adexeandnaumusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map on a worker thread and stores it with
 * AudioCacheService.putCacheMap. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, readCacheFile(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast." + result, intent);
    }

    /**
     * Reads the app's private file into a new map of the default size.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        FileInputStream in = context.openFileInput(filename);
        try {
            cacheMap.read(in);
        }
        finally {
            in.close();
        }
        return cacheMap;
    }
}
