package com.drarevio.svip;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum Type { AUTOMATIC }

    enum AdvanceMode { MANUAL }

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

    Playlist(PlaylistLoader loader, Context context) {
        // placeholder
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isSameAs(Playlist other) {
        return false; // placeholder
    }

    void shuffle() {
        // placeholder
    }

    static void validate() {
        // placeholder
    }

    int getCurrentIndex() {
        return -1; // placeholder
    }

    void setCurrentIndex(int index) {
        // placeholder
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

    void previous() {
        // placeholder
    }

    void next(AdvanceMode mode) {
        // placeholder
    }

    static boolean isExpandable(Context context) {
        return false; // placeholder
    }

    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES }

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
            // placeholder
        }

        PlaylistExpander(String id, String name) {
            // placeholder
        }

        Playlist build() {
            return null; // placeholder
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // placeholder
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this; // placeholder
        }

        void cancel() {
            // placeholder
        }

        boolean isCancelled() {
            return false; // placeholder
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
