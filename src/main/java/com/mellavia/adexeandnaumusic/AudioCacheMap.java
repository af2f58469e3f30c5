package com.mellavia.adexeandnaumusic;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items keyed by their source URI, least recently used first. Adding an item past the
 * size pushes out the least recently used one, and its saved file is deleted. The service's
 * thread and the workers' threads share maps, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface AudioCacheMapListener {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * Placeholder for "no map": it holds nothing, since its size is 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheStatusListener statusListener;
    public AudioCacheMapListener mapListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, AudioCacheMapListener mapListener) {
        this.mapListener = mapListener;
        // access order: every get moves the item to the end, so the eldest is the least recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                File file = new File(item.path);
                // Only a saved file is deleted, and a file that is already gone is not reported.
                if (item.saved && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.mapListener != null) {
                        AudioCacheMap.this.mapListener.onFileDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the URI's item, adding a new READY one named after the URI's last segment.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(fromUri).getLastPathSegment();
            item.name = (name != null ? name : fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Held and its file saved.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null && item.saved);
    }

    /**
     * The item itself, or CacheItem.empty() for a URI not held.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized String getName(String fromUri) {
        return getItem(fromUri).name;
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
        obtain(fromUri).status = status;
        notifyStatus(fromUri, status);
    }

    public synchronized void setSaved(String fromUri, boolean saved) {
        obtain(fromUri).saved = saved;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void updateStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = obtain(fromUri);
        item.progress = progress;
        item.status = status;
        notifyStatus(fromUri, status);
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Adds the other map's items, which replace items of the same URI and count as the most
     * recently used.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> otherItems;
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Downloads go to the shared music directory.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A new file name in the directory, with the extension of the URI's last segment:
     * "http://host/song.mp3" gives ".../Music/&lt;random uuid&gt;.mp3".
     */
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = (name != null ? name.lastIndexOf('.') : -1);
        String extension = (dot >= 0 ? name.substring(dot) : "");
        return new File(getDirectory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
    }

    /**
     * Writes the number of items, then each item, least recently used first, so read restores
     * the order. The stream is not closed.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.name);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.saved);
        }
        out.flush();
    }

    /**
     * Adds the items that write put in the stream, without telling the status listener.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.path = in.readUTF();
            item.name = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.saved = in.readBoolean();
            items.put(fromUri, item);
        }
    }
}
