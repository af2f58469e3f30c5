/*
 * Owns the in-memory audio cache map of the open cache file and drives the background services
 * that download audio and save, load and update cache files. Requests arrive as onStartCommand
 * actions or as direct calls. Each is handed by intent to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater, whose local broadcasts come back to four inner receivers.
 * These update the map, send an AudioCache broadcast and keep the bookkeeping fields in step. A
 * static registry holds maps by cache file name. A counter keeps one foreground notification up
 * while downloads run, and dirtiness compares the last change time with the start of the last
 * confirmed save.
 */
package com.mellavia.adexeandnaumusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods are reached through the binder from onBind and, for some, through
 * onStartCommand actions. onStartCommand and the LocalBroadcastManager receivers both run on the
 * main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates, either
     * directly or through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Counts foreground notification starts not yet matched by a finished, cancelled or failed
     * download. Each end handler lowers it and clamps it at 0, and on reaching 0 saves if dirty
     * and leaves the foreground state. Example: two startDownload calls raise it to 2. The first
     * DOWNLOADED lowers it to 1 and the notification stays; the second lowers it to 0 and
     * stopForeground(true) removes the notification.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for the initial foreground notification
     * and for every progress update, so text set for one download stays until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs handed to the downloader and not yet finished. The set is created on first add and set
     * back to null whenever its last entry is removed, so every reader checks for null first, as
     * isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file the current map belongs to. It is empty until setCurrentFile runs,
     * and it is stamped on each download request so receivers can tell downloads for this file
     * from ones started under another.
     */
    private String currentFileName = "";
    /**
     * Names of the files a saver or loader is working on, used to drop repeat requests and to
     * ignore broadcasts about other files. Only pendingLoadFileName starts as ""; the other two
     * stay null until onCreate sets them to "", which means nothing is running.
     */
    private String savingFileName, loadingFileName, pendingLoadFileName = "";
    /**
     * Wall-clock milliseconds compared by isDirty. saveStartTime is noted when a save is launched
     * and is copied into lastSaveTime only when that save is confirmed.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy. The null checks in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used for every receiver registration and every broadcast this service sends, so all of these
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static registry from cache file name to map, shared by every instance of this service and by
     * any code that only receives a filename. putCacheMap creates it lazily as a
     * ConcurrentHashMap, so it is null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional extra listener. cacheListener forwards each status change to it after broadcasting;
     * while it is null, only the broadcast goes out.
     */
    private AudioCacheStatusListener statusListener;

    /**
     * Static, so the value can be read without an instance. onCreate and switchCache call it when
     * they build a fresh map.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is built for each bind, constructed with this service as its
        // argument.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration below needs it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). There, this channel must
        // exist before startForegroundNotification posts to it. Creating a channel again with an
        // existing id does not reset the settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one getNotificationBuilder gives its builder.
            // IMPORTANCE_LOW posts without sound.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The download notification is hidden on the lock screen and shows no badge, light or
            // vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null currentCache or the AudioCacheMap.EMPTY value, so the rest of the
        // service works on a map it can change.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
        }
        // The field initializer sets only the map listener, so the status listener is attached
        // here. Without it, status changes would neither move lastChangeTime nor be broadcast.
        currentCache.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            // The start, progress, finish, cancel and error broadcasts of FileDownloader all go to
            // one receiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.ERROR");
            // A filter matches only when it lists every category the intent carries. Listing
            // CATEGORY_DEFAULT lets it accept broadcasts that carry that category, as the ones
            // this service sends do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Turns the initial null into "", the state meaning no save is running, so the first
            // save request is not dropped.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound. onRebind is not overridden, so the base implementation runs.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first because they use currentCache without a null check. No
        // broadcast can then reach them after currentCache is cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs before currentCache is cleared, because saveIfChanged hands
        // currentCache to the saver. It writes only if a change came after the last confirmed
        // save.
        saveIfChanged();
        // Listeners are detached so a map still held in the static registry no longer calls back
        // into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.mapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by exact string. An action not listed falls through to the return
        // with nothing done.
        String action = intent.getAction();
        if (action.equals("com.mellavia.adexeandnaumusic.AudioCache.action.START")) {
            // nothing to do, the service only has to run
        }
        else if (action.equals("com.mellavia.adexeandnaumusic.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME extra falls back to the open cache file. If no file is
            // open either, the name stays null or empty and startSaver ignores it.
            String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only while isDirty() holds. Without it, the
            // save always starts, subject to startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) saveCache(filename);
        }
        else if (action.equals("com.mellavia.adexeandnaumusic.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving. loadCache ignores a name that is still null or empty,
            // and a name that is already loading.
            String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }
        else if (action.equals("com.mellavia.adexeandnaumusic.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mellavia.adexeandnaumusic.AudioCache.action.DOWNLOAD")) {
            // Missing booleans default to false and a missing AUTOPLAY_INTENT becomes null. The
            // result of startDownload is not used here.
            String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mellavia.adexeandnaumusic.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each call raises activeDownloads by one. startForeground with the same id replaces the
     * notification already shown, so several downloads share one notification while the counter
     * tracks how many are still open.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to the current map as its status listener. Each status change stamps
     * lastChangeTime, which is what makes isDirty true. It then goes out as a STATUS_CHANGE
     * broadcast carrying the enum name and the URI.
     */
    private AudioCacheStatusListener cacheListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Turns each deletion result reported by the map into either a DELETED broadcast or an ERROR
     * broadcast whose unable_to_delete_file message names the path.
     */
    private AudioCacheMap.AudioCacheMapListener cacheMapListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after cacheMapListener because instance field initializers run in text order.
     * Placed above it, this map would be built with a null listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);

    /**
     * An empty or null filename is ignored. A null map removes the entry instead of storing it,
     * which also keeps nulls out of ConcurrentHashMap, since it rejects null keys and values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when no map is
     * registered under that name. switchCache treats null as not in memory and starts a load from
     * disk.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Records in private SharedPreferences, under "notfound_" plus the filename, that a cache file
     * is missing or already merged. requestMergeAndDelete reads that flag and skips such files.
     * apply() writes in the background: reads in this process see the flag at once, and it reaches
     * disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null URI and whenever the set has been released to null.
     */
    final boolean isPending(String fromUri) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (fromUri != null) {
                result = pendingDownloads.contains(fromUri);
            }
        }
        return result;
    }

    /**
     * A second request for the file already being saved is dropped until the saver reports back
     * and clears savingFileName. The intent carries only the filename; the map is put into the
     * static registry under that name just before. saveStartTime, not the finish time, later
     * becomes lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                // On Android 8.0 and later, startForegroundService lets the saver start while the
                // app is in the background. The saver must then call startForeground itself within
                // a few seconds.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * A repeat request for the file already loading is dropped. The loader reports back through
     * AudioCacheLoaderReceiver, which applies the result and clears loadingFileName when that load
     * ends.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // Once this file is loading, a matching pendingLoadFileName is cleared, so the
                // saver receiver does not start the same load again.
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * The status travels as its enum name, so receivers can rebuild it with
     * CacheItem.CacheStatus.valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.STATUS", status.name());
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk. No downloader
     * runs in that case.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike. The FILENAME extra says which file was
     * affected.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE
     * extra, so receivers must expect either form.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded or merged map is in place, carrying the name of the file that was read.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache is dirty when a status changed, or a load or merge finished, after the start of
     * the last save the saver confirmed. lastSaveTime moves only on the saver's SAVED broadcast, to
     * the time that save started, so changes made while it ran stay dirty. A cancelled or failed
     * save therefore leaves the cache dirty, and the next saveIfChanged tries again. Both times
     * start at 0, so a fresh service stays clean until something changes.
     */
    private boolean isDirty() {
        // Example: a save starts at time 1000 and a status change stamps 1005 while it runs. SAVED
        // then sets lastSaveTime to 1000, and 1005 > 1000 keeps the cache dirty.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false when there is no network, no cache, or an empty URI.
     * The foreground notification is started only together with the downloader.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // A pending URI returns true at once without touching the map, so a second request while
        // the first still runs starts nothing.
        if (!isPending(fromUri)) {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                boolean fileExists = false;
                // overwrite skips this check, so a cached entry is downloaded again. A cached
                // entry whose file has vanished from disk also falls through to a new download.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    String path = currentCache.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        fileExists = true;
                        // The item is marked READY and announced as ALREADY_IN_CACHE.
                        // activeDownloads and the notification stay untouched because nothing is
                        // started.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        result = true;
                    }
                }
                if (!fileExists) {
                    // Without a network, the status stays as it was and false is returned. Nothing
                    // is queued for later.
                    if (NetworkUtil.isAvailable()) {
                        // QUEUED is set before the downloader starts, so cancelDownload can cancel
                        // this URI before the downloader reports DOWNLOADING.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        File dir = new File(currentCache.getDirectory());
                        // The cache directory is created with any missing parents before a path is
                        // generated inside it.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // The generated path is stored on the item and read back, so the
                        // downloader is told exactly the path the map now holds.
                        String path = currentCache.generatePath(fromUri);
                        currentCache.setPath(fromUri, path);
                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH", currentCache.getPath(fromUri));
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY", autoplay);
                        // Stamping the current cache file name lets FileDownloaderReceiver tell,
                        // when the result arrives, whether the map that asked for the download is
                        // still open.
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // Always false here. The overwrite argument only decides whether the cache
                        // check above runs.
                        downloadIntent.putExtra("com.mellavia.adexeandnaumusic.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mellavia.adexeandnaumusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // The shared builder's text is reset to "", so a file name left from an
                        // earlier progress update is not shown. The foreground notification goes
                        // up and activeDownloads rises before the downloader starts. Every
                        // DOWNLOADED, CANCELLED or ERROR for a pending URI lowers it again.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        startForegroundNotification(notification);
                        AudioCacheService.this.startService(downloadIntent);
                        // The URI becomes pending only after the start request, and true is
                        // returned whether or not the download later succeeds.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                    else {
                        result = false;
                    }
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Only QUEUED and DOWNLOADING items are cancelled; for any other state nothing is sent. The
     * downloader answers with a CANCELLED broadcast, and FileDownloaderReceiver then updates the
     * status and releases the foreground counter.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // The CANCEL intent carries the URI, a timestamp and the current cache file name,
                // the same keys the download request used.
                Intent cancelIntent = new Intent("com.mellavia.adexeandnaumusic.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mellavia.adexeandnaumusic.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mellavia.adexeandnaumusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                AudioCacheService.this.startService(cancelIntent);
            }
        }
    }

    /**
     * True means only that the URI was cached. The deletion runs in FileDeleteTask, and its
     * outcome arrives later as a DELETED or an ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && currentCache.isCached(fromUri)) {
            result = true;
            final String path = currentCache.getPath(fromUri);
            // With a null or empty path, true is still returned but nothing changes.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                // On success the item is reset to unsaved and READY before DELETED
                                // is broadcast with the old path.
                                currentCache.setSaved(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] {path});
                }
                else {
                    // A file already missing from disk is treated as deleted: the same reset
                    // happens, but no DELETED broadcast is sent.
                    currentCache.setSaved(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
        }
        return result;
    }

    public final boolean queueDownload(String fromUri) {
        // Plain queue request with no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    public final void setCurrentFile(String filename) {
        // filename must not be null, since its length is read first. An empty name does nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // Reopening the file that is already current does nothing.
                    return;
                }
                // With no file open yet, the map built so far stays in use through switchCache's
                // useExisting path, so items added before any file was chosen are kept.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Before leaving a file, its map is registered under the old name and a save is
                // started, so switching back later finds it in memory through getCacheMap.
                putCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // A different file starts from a fresh map while it loads, unless its map is still in
            // the registry. This is also the path taken when currentCache is null.
            switchCache(filename, false);
        }
    }

    /**
     * When no map for the file is in memory, a new empty map becomes current at once, or with
     * useExisting the current map stays, and the file is loaded in the background. The LOADED
     * broadcast later calls this method again with useExisting set, which merges the current map
     * into the loaded one. currentFileName is assigned last, after the map is in place.
     */
    private void switchCache(String filename, boolean useExisting) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            if (!useExisting || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
            }
            currentCache.statusListener = cacheListener;
            putCacheMap(filename, currentCache);
            loadCache(filename);
        }
        else {
            // A registered map may have lost its listeners when an earlier service instance was
            // destroyed, so both are set again before it becomes current.
            cache.mapListener = cacheMapListener;
            cache.statusListener = cacheListener;
            if (useExisting && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * The item accessors below delegate to the current map. When currentCache is null, as after
     * onDestroy, they return false, "" or CacheItem.empty() without calling into the map.
     */
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(fromUri);
        }
        return result;
    }

    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(fromUri);
        }
        return result;
    }

    public final String getItemPath(String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(fromUri);
        }
        return result;
    }

    public final String getItemName(String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getName(fromUri);
        }
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(fromUri);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemSaved(String fromUri, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(fromUri, saved);
        }
    }

    /**
     * Sets progress and status in one map call, while setItemStatus and setItemProgress change one
     * value each.
     */
    public final void updateItemStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.updateStatus(fromUri, progress, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void requestMergeAndDelete(String filename) {
        // filename must not be null. Files flagged by markNotFound are skipped, so a merged or
        // missing file is requested only once, and the open file is never merged into itself. The
        // merge happens in AudioCacheLoaderReceiver when LOADED arrives.
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                fileNotFound = pref.getBoolean("notfound_" + filename, false);
            }
            if (!fileNotFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mellavia.adexeandnaumusic.extra.FILENAME", filename);
                    intent.putExtra("com.mellavia.adexeandnaumusic.extra.MERGE_AND_DELETE", true);
                    // Unlike loadCache, this does not record loadingFileName. Merge loads are
                    // therefore not deduplicated and do not block a normal load of the same file.
                    startService(intent);
                }
            }
        }
    }

    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. setOnlyAlertOnce keeps progress updates from alerting again, and
        // setOngoing keeps the user from swiping the notification away. The channel id matches the
        // one created in onCreate.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        // The set is recreated on demand because the end handlers drop it to null once it is
        // empty. ArraySet keeps one entry per URI, so adding a URI already present changes
        // nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Applies FileDownloader results to the current map. A broadcast is handled when its stamped
     * cache file is the open one, or when the current map holds the URI anyway. Other results are
     * ignored, except DOWNLOADED, which is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.AUDIO_CACHE_FILENAME");
            // whether the download was started for the cache file that is open now
            boolean currentFile = (filename != null && filename.equals(currentFileName));
            // Once the map shows DOWNLOADING, the event is sent on as an AudioCache DOWNLOADING
            // broadcast with the URI and target path.
            if ("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // currentCache is used here without a null check. It stays non-null while this
                    // receiver is registered, because onDestroy unregisters before clearing it.
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Re-adding keeps the URI pending even if the set was released in between.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This starts a new if chain instead of an else-if. Each action string matches at most
            // one value, so only one branch runs.
            if ("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH");
                        // The item is marked saved and DOWNLOADED in the map before any broadcast
                        // is sent or autoplay fires.
                        currentCache.setSaved(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY", false);
                        // Autoplay fires the caller's PendingIntent. A cancelled PendingIntent is
                        // ignored, and the rest of the bookkeeping still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }
                        // wasPending is read before the URI leaves the set, since isPending would
                        // be false afterwards. A broadcast stamped with the open file counts as
                        // pending even if this service never queued it, so it too lowers
                        // activeDownloads.
                        boolean wasPending = currentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the URI was pending. Only the
                        // counter and the foreground state depend on wasPending.
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            // The clamp keeps the counter from going negative when more end
                            // broadcasts arrive than downloads started. The save runs before
                            // stopForeground, so a finished batch is written at once.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file belongs to a map that is not the
                    // current one. The updater gets all original extras plus KEY and PATH. Its
                    // SAVED, CANCELLED or ERROR broadcast comes back to AudioCacheUpdaterReceiver,
                    // which does the autoplay and the pending bookkeeping. When the current map
                    // also holds the URI, the branch above has done all of this already.
                    else if (!currentFile) {
                        String toPath = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH");
                        // the download belongs to another cache file, let the updater record it there
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mellavia.adexeandnaumusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mellavia.adexeandnaumusic.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mellavia.adexeandnaumusic.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mellavia.adexeandnaumusic.extra.PATH", toPath);
                            // Started as a foreground service so it can run while the app is in
                            // the background. activeDownloads is not raised for it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // Missing byte counts default to 0. The longs are cast to int because the
                        // progress call takes int maximum and current values.
                        long progressBytes = intent.getLongExtra("com.mellavia.adexeandnaumusic.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mellavia.adexeandnaumusic.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.TO_PATH");
                        String message = "";
                        if (toPath != null) {
                            // Only the last path segment is shown, for example "song.mp3" for
                            // "/x/y/song.mp3". A backslash is looked for only when there is no
                            // forward slash, and a path with neither is shown whole.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                message = toPath.substring(separatorIndex + 1);
                            }
                            else {
                                message = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(message)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Posting with the foreground notification's id updates that same
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // No CANCELLED broadcast is sent from here; the status in the map records
                        // the outcome.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Same release as for DOWNLOADED: the URI leaves the pending set, the
                        // counter drops, and at 0 the cache is saved if dirty and the service
                        // leaves the foreground.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A downloader message is passed on with the URI. Without one, the generic
                        // ERROR with an empty FILE goes out.
                        String errorMessage = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only broadcasts for the file in savingFileName, so results of an earlier save of
     * another file are ignored. Every outcome clears savingFileName, which lets the next save of
     * the same file start, and then starts any load named in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mellavia.adexeandnaumusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mellavia.adexeandnaumusic.extra.FILENAME", filename);
                    // Sent on as an AudioCache SAVED broadcast, so listeners in the app need to
                    // watch only AudioCache actions.
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears the pending name itself when it starts that load. The
                        // assignment after it covers the case where loadCache skipped the request
                        // because the same file was already loading.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results. A LOADED with MERGE_AND_DELETE, from
     * requestMergeAndDelete, folds the current map into the other file's map and removes that
     * file. A plain LOADED installs the map of the open file. The other outcomes report errors or
     * cancellation.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                // When no map is registered for that file, nothing is merged and
                                // no LOADED is broadcast.
                                AudioCacheMap otherCache = AudioCacheService.getCacheMap(filename);
                                if (otherCache != null) {
                                    otherCache.mapListener = cacheMapListener;
                                    otherCache.statusListener = cacheListener;
                                    if (otherCache != currentCache && currentCache != null) {
                                        // The current map's entries go into the other file's map.
                                        // That map then replaces currentCache and is registered
                                        // under the open file's name, so the open file keeps its
                                        // name while holding both sets of items.
                                        otherCache.merge(currentCache);
                                    }
                                    currentCache = otherCache;
                                    AudioCacheService.putCacheMap(currentFileName, currentCache);
                                    // the merged cache file is no longer needed
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean successful) {
                                                // the result is not needed
                                            }
                                        }).execute(new String[]{path});
                                    }
                                    // The file is flagged even before the delete finishes, so
                                    // requestMergeAndDelete never asks for it again. Its registry
                                    // entry is dropped so getCacheMap no longer finds it.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes the merged map dirty, so the next
                            // saveIfChanged writes it under the open file's name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // With useExisting set, whatever the current map gained during the load is
                        // merged into the loaded map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // The loaded map counts as changed, so the next saveIfChanged writes it
                        // back. loadingFileName is cleared last, which allows a new load of this
                        // file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                // For a merge request, a missing file is flagged so it is not requested again, and
                // no error goes out. For a normal load, the error is reported only when it matches
                // the load in progress.
                if (intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.FILENAME");
                // Errors on merge loads are dropped without flagging the file, so a later
                // requestMergeAndDelete may try it again.
                if (!intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads in cache files that are not
     * open. The URI arrives in KEY and the path in PATH. No status in the current map changes
     * here; only autoplay, the DOWNLOADED broadcast and the pending and foreground bookkeeping
     * run.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellavia.adexeandnaumusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }
                    // The pending check decides only whether the counter is lowered; DOWNLOADED is
                    // broadcast in both branches.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error are not sent on as broadcasts. They only release the URI and
                // the foreground counter when the URI was pending.
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mellavia.adexeandnaumusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellavia.adexeandnaumusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a save of the open file only while isDirty() holds. With no file open, startSaver
     * ignores the empty name.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves the current map unconditionally under the given name, which may differ from
     * currentFileName. startSaver registers the map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

}
