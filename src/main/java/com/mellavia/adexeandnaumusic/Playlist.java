package com.mellavia.adexeandnaumusic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks with its metadata. Built with {@link Builder}, stored and read back with
 * {@link FileHandler}.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String category;
    public final String author;
    public final String coverImage;
    public final List<AudioItem> tracks;

    private Playlist(String id, String title, String description, String category, String author, String coverImage, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.author = author;
        this.coverImage = coverImage;
        this.tracks = tracks;
    }

    /**
     * Collects the metadata and tracks of a playlist. cancel() may be called from another thread;
     * it stops a running addTracks() and makes build() return null.
     */
    public static class Builder {
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        public String description;
        public String category;
        public String author;
        public String coverImage;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per index of the side-by-side arrays.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            started = false;
            return this;
        }

        public Playlist build() {
            running = true;
            Playlist playlist = cancelled ? null : new Playlist(id, title, description, category, author, coverImage, new ArrayList<>(tracks));
            running = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True while addTracks() runs.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * True while build() runs.
         */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Writes a playlist to an app private file and reads it back. The file holds the write time,
     * the metadata and the tracks, written with {@link DataOutputStream}; a null string is stored
     * as a false flag. Setting state to CANCELLED from another thread stops a running read.
     */
    public static class FileHandler {
        public enum State {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        public volatile State state = State.IDLE;
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException                   when it can't be read or parsed
         */
        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                String id = readString(in);
                String title = readString(in);
                String description = readString(in);
                String category = readString(in);
                String author = readString(in);
                String coverImage = readString(in);
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < count && state != State.CANCELLED; i++) {
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = new Playlist(id, title, description, category, author, coverImage, tracks);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /**
         * The playlist last read, or the one given to the constructor.
         */
        public Playlist toPlaylist(@SuppressWarnings("unused") Context context) {
            return playlist;
        }

        /**
         * Stores the playlist with the current time, replacing the file.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.category);
                writeString(out, playlist.author);
                writeString(out, playlist.coverImage);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.location);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }
}
