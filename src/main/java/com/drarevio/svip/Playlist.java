package com.drarevio.svip;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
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

    /**
     * The playlist the loader read from its file, as it was saved.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist saved = loader.playlist;
        id = saved.id;
        name = saved.name;
        sourcePath = saved.sourcePath;
        ownerClassName = saved.ownerClassName;
        assetFolder = saved.assetFolder;
        title = saved.title;
        author = saved.author;
        description = saved.description;
        version = saved.version;
        type = saved.type;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        playerState = saved.playerState;
        currentIndex = saved.currentIndex;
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

    /**
     * Called before the service's playlist is compared with the activity's. Without arguments and
     * with no static state in Playlist it has nothing to check, so it does nothing.
     */
    static void validate() {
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

    /**
     * While the mode is SHUFFLE, an order that does not fit the list (none is built with an
     * expansion) is made first.
     */
    private boolean isShuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int getPlayPosition(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Expansion goes through the playlist manager and may reach the tracks' addresses, so it is
     * chosen only while the device is online as ConnectionPolicy judges it. Offline the playlist is
     * built from the arrays at once. The screen asks before the cache service has given
     * ConnectionPolicy its context, so it is given here.
     */
    static boolean isExpandable(Context context) {
        ConnectionPolicy.context = context.getApplicationContext();
        return ConnectionPolicy.isAllowed();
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
            if (isCancelled()) {
                return this;
            }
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

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder. The manager
     * sets state to CANCELLED from the main thread; load and save then stop.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in ms.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is not there, and IOException when it cannot
         * be read or is not a saved playlist.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (FileInputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, count);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.name = getString(json, "name");
                loaded.sourcePath = getString(json, "sourcePath");
                loaded.ownerClassName = getString(json, "ownerClassName");
                loaded.assetFolder = getString(json, "assetFolder");
                loaded.title = getString(json, "title");
                loaded.author = getString(json, "author");
                loaded.description = getString(json, "description");
                loaded.version = getString(json, "version");
                loaded.type = json.isNull("type") ? null : Type.valueOf(json.getString("type"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int n = 0; n < items.length(); n++) {
                    JSONObject object = items.getJSONObject(n);
                    AudioItem item = new AudioItem();
                    item.uri = getString(object, "uri");
                    item.title = getString(object, "title");
                    item.artist = getString(object, "artist");
                    item.album = getString(object, "album");
                    item.year = getString(object, "year");
                    item.description = getString(object, "description");
                    item.type = object.isNull("type") ? null : AudioItem.Type.valueOf(object.getString("type"));
                    loaded.items.add(item);
                }
                JSONArray shuffleOrder = json.getJSONArray("shuffleOrder");
                for (int n = 0; n < shuffleOrder.length(); n++) {
                    loaded.shuffleOrder.add(shuffleOrder.getInt(n));
                }
                timestamp = json.getLong("savedAt");
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist: " + filename, e);
            } finally {
                failUnlessEnded();
            }
        }

        /**
         * Writes the playlist with the time of saving. Cancelled before writing, it writes nothing.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("sourcePath", playlist.sourcePath);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("assetFolder", playlist.assetFolder);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("type", name(playlist.type));
                json.put("shuffleMode", name(playlist.shuffleMode));
                json.put("repeatMode", name(playlist.repeatMode));
                json.put("playerState", name(playlist.playerState));
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", name(item.type)));
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving cancelled: " + filename);
                }
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                failUnlessEnded();
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A load or save that throws ends here neither DONE nor CANCELLED.
         */
        private void failUnlessEnded() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * A null value is left out of the file and read back as null.
         */
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }
    }
}
