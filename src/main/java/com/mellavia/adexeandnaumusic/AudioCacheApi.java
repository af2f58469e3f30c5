/*
 * Declares the calls a client bound to the cache service makes, nearly all keyed by an item's
 * source URI: starting, queueing, cancelling and deleting downloads; asking whether an item is
 * held or cached and reading its path, name or whole CacheItem; and setting its status, saved flag
 * and progress.
 */
package com.mellavia.adexeandnaumusic;

import android.app.PendingIntent;

/**
 * The calls a client bound to AudioCacheService makes on the service it gets from ServiceBinder.
 */
public interface AudioCacheApi {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean queueDownload(String fromUri);

    void setCurrentFile(String filename);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemSaved(String fromUri, boolean saved);

    void updateItemStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemProgress(String fromUri, int progress);

    void requestMergeAndDelete(String filename);

    String getCacheDirectory();
}
