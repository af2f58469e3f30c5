package com.mellavia.adexeandnaumusic;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Finds out what a track's file is: where its data comes from and, from its first bytes, whether
 * its format carries tags. It reads the file, so it runs off the UI thread; its listener hears on
 * that thread.
 */
final class TrackInfoLoader
{
    interface Listener
    {
        void onLoaded(TrackDetails trackInfo);

        void onError(String message, int code);
    }

    // error codes handed to the listener
    static final int FILE_NOT_FOUND = -1;
    static final int READ_FAILED = -3;

    TrackInfoLoader(Context loaderContext, AudioItem audioItem, Listener loaderListener)
    {
        context = loaderContext;
        item = audioItem;
        listener = loaderListener;
    }

    /**
     * Returns false when the track's file could not be read; the listener has then heard why.
     */
    final boolean load()
    {
        // A location without a scheme is a path on the device.
        Uri source = Uri.parse(item.location);
        if (source.getScheme() == null)
        {
            source = Uri.fromFile(new File(item.location));
        }
        final byte[] header = new byte[8];
        try
        {
            final DataInputStream stream = new DataInputStream(context.getContentResolver().openInputStream(source));
            try
            {
                stream.readFully(header);
            }
            finally
            {
                stream.close();
            }
        }
        catch (final FileNotFoundException fileNotFoundException)
        {
            listener.onError(fileNotFoundException.getMessage(), FILE_NOT_FOUND);
            return false;
        }
        catch (final IOException ioException)
        {
            listener.onError(ioException.toString(), READ_FAILED);
            return false;
        }
        listener.onLoaded(new TrackDetails(source, carriesTags(new String(header, StandardCharsets.ISO_8859_1))));
        return true;
    }

    /**
     * MP3 with ID3, FLAC, Ogg and MP4 files carry tags; WAV files and bare MPEG streams have none to
     * read.
     */
    private static boolean carriesTags(final String header)
    {
        return header.startsWith("ID3") || header.startsWith("fLaC") || header.startsWith("OggS") || header.startsWith("ftyp", 4);
    }

    private final Context context;
    private final AudioItem item;
    private final Listener listener;
}
