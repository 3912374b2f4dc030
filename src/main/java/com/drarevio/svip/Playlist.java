package com.drarevio.svip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum Type { AUTOMATIC }

    /**
     * MANUAL is a user's previous or next, AUTOMATIC the end of a track.
     */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String name;
    String sourcePath;
    String ownerClassName;
    String assetFolder;
    String title;
    String author;
    String description;
    String version;
    Type type;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    Playlist(PlaylistLoader loader, Context context) {
        // placeholder
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * The same playlist, perhaps in another version: its id names its source.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random play order over all items.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < size(); n++) {
            shuffleOrder.add(n);
        }
        Collections.shuffle(shuffleOrder);
    }

    static void validate() {
        // placeholder
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    boolean previous() {
        return move(-1);
    }

    /**
     * MANUAL wraps after the last track. AUTOMATIC follows the repeat mode: ONE_TRACK stays on the
     * current track, ALL_TRACKS wraps, and OFF ends after the last track, returning false.
     */
    boolean next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            if (repeatMode != RepeatMode.ALL_TRACKS && getPlayPosition(currentIndex) == size() - 1) {
                return false;
            }
        }
        return move(1);
    }

    /**
     * Play order is the shuffle order while shuffling, else the list order. With no current track,
     * next starts at the first and previous at the last.
     */
    private boolean move(int step) {
        int size = size();
        if (size == 0) {
            return false;
        }
        int position = getPlayPosition(currentIndex);
        if (position < 0) {
            position = step > 0 ? -1 : 0;
        }
        position = (position + step + size) % size;
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int getPlayPosition(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Expansion goes through the playlist manager and may reach the tracks' addresses, so it is
     * chosen only while the device is online. Offline the playlist is built from the arrays at once.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, EXPANDED, CANCELLED }

        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        String path;
        Type type;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        volatile ExpanderState state = ExpanderState.PENDING;
        String title;
        String author;
        String description;
        String version;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The id is the playlist's path, which is also its asset folder.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.sourcePath = path != null ? path : playlist.id;
            playlist.assetFolder = playlist.sourcePath;
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.items.addAll(items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * The four arrays are parallel: a track's file or address, title, description and type.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int n = 0; n < files.length; n++) {
                items.add(createItem(files, titles, descriptions, types, n));
            }
        }

        /**
         * Same as setTracks, on the manager's worker thread: a cancel stops it between tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            items.clear();
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                items.add(createItem(files, titles, descriptions, types, n));
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        private static AudioItem createItem(String[] files, String[] titles, String[] descriptions, String[] types, int n) {
            AudioItem item = new AudioItem();
            item.uri = files[n];
            item.title = titles[n];
            item.description = descriptions[n];
            item.type = AudioItem.Type.valueOf(types[n]);
            return item;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED }

        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            // placeholder
        }

        void load(Context context, String filename) throws IOException {
            // placeholder
        }

        void save(Context context, String filename) throws IOException {
            // placeholder
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
