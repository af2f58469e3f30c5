package com.mellavia.adexeandnaumusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread, one intent after the other, and reports
 * through local broadcasts that carry back all extras of the request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mellavia.adexeandnaumusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mellavia.adexeandnaumusic.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.mellavia.adexeandnaumusic.extra.";

    /**
     * URIs whose downloads are to stop. A cancel marks its URI at once in onStartCommand, and the
     * worker drops the mark when it reaches the cancel in its queue, so only the downloads queued
     * or running before the cancel stop.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Without OVERWRITE an existing file is kept and taken as the download.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
                int responseCode = connection.getResponseCode();
                // "text/html; charset=utf-8" is compared as "text/html"
                String contentType = connection.getContentType();
                String mimeType = (contentType != null ? contentType.split(";")[0].trim() : "");
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                }
                else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + contentType);
                }
                else {
                    download(connection, file, fromUri, intent);
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            file.delete();
            broadcastError(intent, e.toString());
        }
    }

    /**
     * Copies the response body to the file, reporting the progress after every block. A cancel
     * of the URI stops the copy, and the partial file is removed.
     */
    private void download(HttpURLConnection connection, File file, String fromUri, Intent intent) throws IOException {
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        boolean cancelled = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (cancelledUris.contains(fromUri)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                Intent progressIntent = new Intent(BROADCAST_PREFIX + "PROGRESS");
                progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                send(progressIntent, intent);
            }
        }
        finally {
            out.close();
            in.close();
        }
        if (cancelled) {
            file.delete();
            broadcast("CANCELLED", intent);
        }
        else {
            broadcast("DOWNLOADED", intent);
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent, request);
    }

    private void broadcast(String name, Intent request) {
        send(new Intent(BROADCAST_PREFIX + name), request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
