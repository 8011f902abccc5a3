package com.talmebex.music.smratdev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, play modes and a shuffle order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * Why the next track is asked for: a user action, or the end of the current track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Shared by every shuffle; created by prepare.
     */
    private static Random random;

    public String id, name, title, description, coverArt, folder, ownerClassName;
    public int sortOrder;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.Source sourceType;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        try {
            read(loader.json);
        } catch (JSONException e) {
            // load() has already read the same object successfully.
            throw new IllegalStateException(e);
        }
    }

    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    static boolean isExpandable(Context c) {
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return (index == currentIndex) && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves one step back in play order, wrapping to the last. Returns the new index, -1 if empty.
     */
    public int previous() {
        int index = step(-1, true);
        if (index != -1) {
            currentIndex = index;
        }
        return index;
    }

    /**
     * Moves to the next track in play order as the repeat mode says for a finished track; a manual
     * step always wraps. Returns the new index, or -1 (current index unchanged) when there is none.
     */
    public int next(AdvanceReason reason) {
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return currentIndex;
        }
        int index = step(1, (reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS));
        if (index != -1) {
            currentIndex = index;
        }
        return index;
    }

    /**
     * The index delta steps away from the current one, following shuffleOrder when shuffling.
     * Past either end it wraps round, or gives -1 when wrap is false.
     */
    private int step(int delta, boolean wrap) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        int pos = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        if ((pos < 0) || (pos >= n)) {
            if (!wrap) {
                return -1;
            }
            pos = (pos < 0) ? n - 1 : 0;
        }
        return shuffled ? shuffleOrder.get(pos) : pos;
    }

    /**
     * Makes a new random shuffleOrder holding every index once.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && Objects.equals(id, other.id);
    }

    /**
     * Replaces the tracks and gives them a fresh shuffle order.
     */
    private void setItems(List<AudioItem> tracks) {
        items = new ArrayList<>(tracks);
        shuffle();
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]));
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title).put("description", description)
                .put("coverArt", coverArt).put("folder", folder).put("ownerClassName", ownerClassName)
                .put("sortOrder", sortOrder).put("updateMode", nameOf(updateMode)).put("shuffleMode", nameOf(shuffleMode))
                .put("repeatMode", nameOf(repeatMode)).put("sourceType", nameOf(sourceType))
                .put("playerState", nameOf(playerState)).put("currentIndex", currentIndex)
                .put("shuffleOrder", new JSONArray(shuffleOrder)).put("items", tracks);
    }

    private void read(JSONObject o) throws JSONException {
        id = o.optString("id", null);
        name = o.optString("name", null);
        title = o.optString("title", null);
        description = o.optString("description", null);
        coverArt = o.optString("coverArt", null);
        folder = o.optString("folder", null);
        ownerClassName = o.optString("ownerClassName", null);
        sortOrder = o.optInt("sortOrder");
        updateMode = readEnum(o, "updateMode", UpdateMode.class, null);
        shuffleMode = readEnum(o, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
        repeatMode = readEnum(o, "repeatMode", RepeatMode.class, RepeatMode.OFF);
        sourceType = readEnum(o, "sourceType", Builder.Source.class, null);
        playerState = readEnum(o, "playerState", AudioService.PlaybackState.class, AudioService.PlaybackState.Stopped);
        currentIndex = o.optInt("currentIndex", -1);
        JSONArray tracks = o.getJSONArray("items");
        items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        JSONArray order = o.getJSONArray("shuffleOrder");
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < order.length(); i++) {
            shuffleOrder.add(order.getInt(i));
        }
    }

    private static String nameOf(Enum<?> e) {
        return (e != null) ? e.name() : null;
    }

    /**
     * The constant named under key, or fallback when the key is absent; an unknown name throws.
     */
    private static <E extends Enum<E>> E readEnum(JSONObject o, String key, Class<E> type, E fallback) throws JSONException {
        return o.has(key) ? Enum.valueOf(type, o.getString(key)) : fallback;
    }

    /**
     * Builds a playlist from the screen's constants and, optionally, the resource track arrays.
     */
    public static class Builder {

        public enum Source { RESOURCES, FILE }

        public String path;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
        }

        /**
         * id and folder are the path, name its last segment; without tracks the playlist is empty.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.name = path.substring(path.lastIndexOf('/') + 1);
            p.sourceType = source;
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.setItems(tracks);
            return p;
        }
    }

    /**
     * Saves a playlist as JSON text, or reads one back for Playlist(PlaylistLoader, Context).
     */
    public static class PlaylistLoader {

        public enum LoadState { READY, LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.READY;
        public long savedTime;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Reads fileName from the app's files dir. FileNotFoundException when it is missing,
         * IOException when it can't be read or isn't a playlist.
         */
        public void load(Context c, String fileName) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = c.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                new Playlist().read(o);
                savedTime = o.getLong("savedTime");
                json = o;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that came in while reading stays in force.
            if (state == LoadState.LOADING) {
                state = LoadState.COMPLETED;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Writes the playlist and the time now as UTF-8 JSON text.
         */
        public void write(DataOutputStream out) throws IOException {
            savedTime = System.currentTimeMillis();
            try {
                out.write(playlist.toJson().put("savedTime", savedTime).toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource track arrays; cancel() stops a running expand.
     */
    public static class PlaylistExpander {

        public enum ExpandState { READY, RUNNING, COMPLETED, CANCELLED }

        public volatile ExpandState state = ExpandState.READY;
        public String title, coverArt, description;
        public int sortOrder;

        private final String id, name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            if (!isCancelled()) {
                state = ExpandState.COMPLETED;
            }
            return this;
        }

        /**
         * The playlist keeps the given id and name; its folder is the id.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.folder = id;
            p.name = name;
            p.title = title;
            p.coverArt = coverArt;
            p.description = description;
            p.sortOrder = sortOrder;
            p.sourceType = Builder.Source.RESOURCES;
            p.setItems(tracks);
            return p;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
