package com.dravabex.diamondplatnumzsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order (sequential or shuffled) and a repeat mode.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track ended.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public int options;
    public String key;
    public String ownerId;
    public String label;
    /**
     * The asset folder that asset sources are relative to; the builder takes it from the key.
     */
    public String folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public List<AudioItem> items;
    /**
     * The play order in shuffle mode: a permutation of the item indexes.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 while no track is selected.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    private Playlist(PlaylistBuilder builder) {
        id = builder.id != null ? builder.id : builder.key;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        artwork = builder.artwork;
        options = builder.options;
        key = builder.key;
        ownerId = builder.ownerId;
        label = builder.label;
        folder = builder.key;
        if (builder.updateMode != null) {
            updateMode = builder.updateMode;
        }
        if (builder.shuffleMode != null) {
            shuffleMode = builder.shuffleMode;
        }
        if (builder.repeatMode != null) {
            repeatMode = builder.repeatMode;
        }
        timestamp = builder.timestamp;
        items = builder.items;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * The playlist read by file.read.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        id = p.id;
        title = p.title;
        description = p.description;
        author = p.author;
        artwork = p.artwork;
        options = p.options;
        key = p.key;
        ownerId = p.ownerId;
        label = p.label;
        folder = p.folder;
        updateMode = p.updateMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        timestamp = p.timestamp;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True for a screen that keeps its playlist in its saved file
     * {@code <screen class simple name>_playlist.json} (the player screen), whether or not the
     * file exists yet; false for any other context.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context instanceof Audio520588;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean canPlayIndex(int index) {
        return isValidIndex(index) && items.get(index) != null && items.get(index).hasSource();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemSource(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same playlist identity (the id), whatever its items or modes.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Makes a new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        checkInitialized();
        int n = size();
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Moves to the next track in play order and returns its index. A completed track repeats
     * under ONE_TRACK. At the end of the order a manual advance and ALL_TRACKS start over;
     * otherwise -1 is returned and the current index is kept. -1 also for an empty playlist.
     */
    public int advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean shuffled = isShuffled();
        int pos = shuffled ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
        int next = pos + 1;
        if (next >= n) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            next = 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(next) : next;
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, and returns its
     * index; with no current track it moves to the first. -1 for an empty playlist.
     */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = isShuffled();
        int pos = shuffled ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
        int prev = pos == -1 ? 0 : (pos == 0 ? n - 1 : pos - 1);
        currentIndex = shuffled ? shuffleOrder.get(prev) : prev;
        return currentIndex;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("options", options);
        json.put("key", key);
        json.put("ownerId", ownerId);
        json.put("label", label);
        json.put("folder", folder);
        json.put("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("timestamp", timestamp);
        json.put("currentIndex", currentIndex);
        if (items != null) {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("source", item.source);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", item.type != null ? item.type.name() : null);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("year", item.year);
                array.put(itemJson);
            }
            json.put("items", array);
        }
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    private static String getString(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = getString(json, "id");
        p.title = getString(json, "title");
        p.description = getString(json, "description");
        p.author = getString(json, "author");
        p.artwork = getString(json, "artwork");
        p.options = json.optInt("options");
        p.key = getString(json, "key");
        p.ownerId = getString(json, "ownerId");
        p.label = getString(json, "label");
        p.folder = getString(json, "folder");
        String name = getString(json, "updateMode");
        p.updateMode = name != null ? UpdateMode.valueOf(name) : null;
        name = getString(json, "shuffleMode");
        p.shuffleMode = name != null ? ShuffleMode.valueOf(name) : null;
        name = getString(json, "repeatMode");
        p.repeatMode = name != null ? RepeatMode.valueOf(name) : null;
        p.timestamp = json.optLong("timestamp");
        p.currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            p.items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.source = getString(itemJson, "source");
                itemBuilder.title = getString(itemJson, "title");
                itemBuilder.description = getString(itemJson, "description");
                String typeName = getString(itemJson, "type");
                itemBuilder.type = typeName != null ? AudioItem.Type.valueOf(typeName) : null;
                itemBuilder.album = getString(itemJson, "album");
                itemBuilder.artist = getString(itemJson, "artist");
                itemBuilder.year = getString(itemJson, "year");
                p.items.add(itemBuilder.build());
            }
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            p.shuffleOrder = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                p.shuffleOrder.add(array.getInt(i));
            }
        }
        return p;
    }

    /**
     * Builds a playlist from resource arrays. build() takes the id and the asset folder from the
     * key when no id is given.
     */
    public static class PlaylistBuilder {
        public enum BuildState {
            CREATED, PENDING, RUNNING, COMPLETE, CANCELLED
        }

        public volatile BuildState buildState = BuildState.CREATED;
        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public int options;
        public String key;
        public String ownerId;
        public String label;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public long timestamp;
        public List<AudioItem> items;

        /**
         * A builder owned by the given screen.
         */
        public PlaylistBuilder(Context owner) {
            ownerId = owner.getClass().getName();
        }

        /**
         * A builder for the playlist with this id (which is also its key).
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.key = id;
            this.title = title;
        }

        /**
         * Adds one track for each index of the four parallel arrays. A null array or a length
         * mismatch adds nothing and leaves items null; each type must be the name of an
         * AudioItem.Type constant.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (buildState == BuildState.CANCELLED) {
                return this;
            }
            buildState = BuildState.RUNNING;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (buildState == BuildState.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.source = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            buildState = BuildState.COMPLETE;
            return this;
        }

        /**
         * The playlist, or null when the build was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON together with the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileState {
            CREATED, LOADING, SAVING, COMPLETED, FAILED, CANCELLED
        }

        public volatile FileState state = FileState.CREATED;
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file from the context's files dir. Throws FileNotFoundException when it
         * is missing and IOException when it cannot be read or parsed (state FAILED); returns
         * early, state CANCELLED, when cancelled meanwhile.
         */
        public void read(Context context, String name) throws IOException {
            state = FileState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(name);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = FileState.COMPLETED;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
