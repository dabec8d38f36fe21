/*
 * Keeps an ordered list of tracks with a current position and shuffle and repeat modes, and moves
 * through it with next and previous. PlaylistExpander builds a playlist from parallel arrays of
 * track data, on a thread that another thread may cancel. PlaylistFile turns a playlist into JSON,
 * writes it, reads it back and checks it, and new Playlist(file, context) rebuilds it. Every
 * index, including currentIndex, counts in the shown order, so moving to another order must move
 * currentIndex with it, as shuffle() does.
 */
package com.sylarel.lasersounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, in order, with the shuffled order, the current track and the
 * shuffle and repeat modes. getItem and the current index follow the order the list shows: the
 * shuffled one while shuffle is on and a shuffled order exists, else the items' own order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for another track. AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Who built the playlist (the screen's simple class name) and where its tracks come from. */
    public String id;
    /**
     * Kept only to be saved and restored with the playlist; nothing here reads it.
     */
    public String source;
    public String playlistId;
    public String name;
    public String description;
    /** The assets folder that asset tracks are in; null or "" for the assets' root. */
    public String folder;
    public String ownerClass;
    /** When the playlist was first built from its tracks. */
    public long timestamp;
    public String[] trackTypeIds;
    public ExpandMode expandMode;
    public ShuffleMode initialShuffleMode;
    public RepeatMode initialRepeatMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Never null after construction or readInto, but size() still guards against null.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Null until shuffle() or a loaded file fills it. Its size must equal items' size for it to be
     * used.
     */
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. Its value counts in the shown order, not in items.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /** Rebuilds the playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        file.readInto(this);
    }

    /** True when the context's own playlist file, which it saves under its simple class name, exists. */
    public static boolean hasSavedPlaylist(Context context) {
        // Uses the context's simple class name, the same name PlaylistExpander(Context) uses as
        // id, so each screen has its own file.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Playlists share no state among themselves, so there is nothing to reset. */
    public static void resetState() {
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    private List<AudioItem> shownItems() {
        // The size check falls back to items when the shuffled list is out of date, for example
        // after items was replaced, and no index ever runs past the list.
        return ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffledItems != null)
                && (shuffledItems.size() == size())) ? shuffledItems : items;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /** The track at that place of the shown order, or null. */
    public AudioItem getItem(int index) {
        // isValidIndex bounds the index by items' size, and shownItems only returns a list of that
        // same size.
        return isValidIndex(index) ? shownItems().get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentTrack(int index) {
        // Rejects -1 even when currentIndex is -1, so "no current track" never matches a row.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new shuffled order of all the items; the current track stays current. */
    public void shuffle() {
        // Takes the current track before the order changes, while currentIndex still points into
        // the old order.
        AudioItem current = getCurrentItem();
        shuffledItems = new ArrayList<AudioItem>(items);
        Collections.shuffle(shuffledItems);
        if (current != null) {
            // Finds the same track in the new order. For example, with current track B at index 1,
            // if the shuffle gives [C, A, B], currentIndex becomes 2. This needs shuffleMode
            // SHUFFLE to look up the new list; otherwise it looks up items.
            currentIndex = shownItems().indexOf(current);
        }
    }

    /**
     * Moves to the track after the current one and returns its index, or returns -1 and stays
     * where it is when there is none. A track that ends is played again in ONE_TRACK mode; after
     * the last track ALL_TRACKS goes back to the first.
     */
    public int next(AdvanceType advanceType) {
        int index;
        // An empty list has no next track, whatever the mode.
        if (size() == 0) {
            return -1;
        } else if (currentIndex < 0) {
            index = 0;
        } else if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            index = currentIndex;
        } else if (currentIndex + 1 < size()) {
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return -1;
        }
        // Only reached when a track was found, so a -1 result never changes currentIndex.
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the track before the current one and returns its index, or returns -1 and stays
     * where it is when there is none; before the first track ALL_TRACKS goes to the last.
     */
    public int previous() {
        int index;
        if (size() == 0) {
            return -1;
        } else if (currentIndex < 0) {
            index = 0;
        } else if (currentIndex > 0) {
            index = currentIndex - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = size() - 1;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** True when the other is the same playlist with the same tracks, whatever object holds it. */
    public boolean isSameAs(Playlist other) {
        if (other == this) return true;
        // Compares ids with null-safe equality, so two playlists without ids can match. It
        // compares sizes first so the loop can index both lists.
        if ((other == null) || !ObjectUtils.equal(playlistId, other.playlistId) || (size() != other.size())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares items in their own order, not the shuffled order, so two copies of one
            // playlist shuffled differently are still the same.
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the four track arrays: one item per file, with the title,
     * description and type of the same row.
     */
    public static class PlaylistExpander {

        public enum ExpandState { NONE, FROM_RESOURCES, EXPANDING, DONE, CANCELLED }

        /** Read by the manager on its own thread, and set by cancel() from the main thread. */
        public volatile ExpandState state = ExpandState.NONE;
        public String id;
        public String source;
        public String playlistId;
        public String name;
        public String ownerClass;
        public long timestamp;
        public String[] trackTypeIds;
        public ExpandMode expandMode;
        public ShuffleMode initialShuffleMode;
        public RepeatMode initialRepeatMode;
        /**
         * Start as empty arrays, so build() with no tracks set gives an empty playlist instead of
         * failing.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /** An expander for the screen's own playlist, whose tracks are in the app's resources. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getSimpleName(), context.getPackageName());
        }

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public PlaylistExpander setTrackSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Does the same as setResources; both return the expander so calls can be chained.
            return setResources(files, titles, descriptions, types);
        }

        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Stores the caller's arrays themselves, and build() reads them later, so changes made
            // to them before then show up in the playlist. types also becomes the playlist's
            // trackTypeIds.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            // Only sets the flag; build() checks it before each item and at the end and then
            // returns null.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The playlist of the given tracks, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) return null;
            state = ExpandState.EXPANDING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.ownerClass = ownerClass;
            // A timestamp of 0 means the playlist was never built before, so it gets the time of
            // this build.
            playlist.timestamp = (timestamp != 0) ? timestamp : System.currentTimeMillis();
            playlist.trackTypeIds = types;
            playlist.expandMode = expandMode;
            playlist.initialShuffleMode = initialShuffleMode;
            playlist.initialRepeatMode = initialRepeatMode;
            // The initial modes replace the defaults SEQUENTIAL and OFF only when they are given.
            if (initialShuffleMode != null) playlist.shuffleMode = initialShuffleMode;
            if (initialRepeatMode != null) playlist.repeatMode = initialRepeatMode;
            // files sets the number of tracks. Shorter titles or descriptions arrays give "" for
            // the missing rows.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return null;
                // AudioSourceType.valueOf throws IllegalArgumentException on a name that is not
                // one of its constants, including the "" that row() gives past the end of types.
                // So types needs a valid entry for every file.
                playlist.items.add(new AudioItem(files[i], row(titles, i), row(descriptions, i),
                        AudioSourceType.valueOf(row(types, i))));
            }
            // Shuffles only after all items are added, because shuffle() copies items as they
            // stand.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            // Checks once more after the last item, so a cancel made during the shuffle still
            // returns null instead of marking the playlist DONE.
            if (isCancelled()) return null;
            state = ExpandState.DONE;
            return playlist;
        }

        private static String row(String[] array, int i) {
            // Bounds only the upper end, because callers pass i from 0 upwards.
            return (i < array.length) ? array[i] : "";
        }
    }

    /**
     * A playlist as a JSON file: write() stores it with its save time, load() reads it back, and
     * new Playlist(file, context) rebuilds it.
     */
    public static class PlaylistFile {

        public enum FileState { NONE, READING, READ, WRITING, WRITTEN, CANCELLED, INVALID }

        /** Set to CANCELLED from the main thread while a read runs on the manager's thread. */
        public volatile FileState state = FileState.NONE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * The whole playlist as JSON. It is null until the constructor or load() fills it, and
         * after a failed load.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = toJson(playlist);
            } catch (JSONException e) {
                // Leaves json null, so a later write() fails with an IOException instead of
                // writing nothing.
                state = FileState.INVALID;
            }
        }

        /** True while a read or write is under way, or when one was cancelled before it ended. */
        public boolean isBusy() {
            // CANCELLED counts as busy too, so a file whose read was cancelled is treated like one
            // still in progress.
            return (state == FileState.READING) || (state == FileState.WRITING) || (state == FileState.CANCELLED);
        }

        /** Writes the playlist as JSON, stamped with the time of writing. */
        public void write(DataOutputStream out) throws IOException {
            if (json == null) throw new IOException("no playlist to write");
            lastModified = System.currentTimeMillis();
            try {
                // Stores the save time inside the JSON, because load() requires "lastModified" and
                // treats a file without it as INVALID.
                json.put("lastModified", lastModified);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Writes UTF-8 bytes and does not close or flush the stream; the caller owns it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Reads the file from the context's files. A missing file throws FileNotFoundException; a
         * file that holds no playlist ends INVALID; a cancel during the read ends CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before opening, so a cancel that arrives during the read is seen by the loop.
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checks for a cancel after each chunk of up to 8192 bytes. It returns with
                    // state still CANCELLED and json unchanged, and the finally block still closes
                    // the stream.
                    if (state == FileState.CANCELLED) return;
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                Playlist check = new Playlist();
                // readInto reads the json field, so the field must hold the new object before the
                // check. Playlist check is thrown away and only proves the file rebuilds.
                json = loaded;
                readInto(check);
                // getLong throws JSONException when the key is missing, which makes the file
                // INVALID even though the playlist itself parsed.
                lastModified = loaded.getLong("lastModified");
            } catch (JSONException | IllegalArgumentException e) {
                json = null;
                // A cancel made while parsing wins over INVALID and READ, so the caller sees what
                // it asked for.
                if (state != FileState.CANCELLED) state = FileState.INVALID;
                return;
            }
            if (state != FileState.CANCELLED) state = FileState.READ;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // Saves currentIndex and the modes as they stand, so a reload resumes at the same
            // track in the same order.
            o.put("id", p.id).put("source", p.source).put("playlistId", p.playlistId)
                    .put("name", p.name).put("description", p.description).put("folder", p.folder)
                    .put("ownerClass", p.ownerClass).put("timestamp", p.timestamp)
                    .put("currentIndex", p.currentIndex)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
            if (p.expandMode != null) o.put("expandMode", p.expandMode.name());
            if (p.initialShuffleMode != null) o.put("initialShuffleMode", p.initialShuffleMode.name());
            if (p.initialRepeatMode != null) o.put("initialRepeatMode", p.initialRepeatMode.name());
            // Only non-null enums are written, so a key that is missing on reading means null.
            if (p.playerState != null) o.put("playerState", p.playerState.name());
            if (p.trackTypeIds != null) o.put("trackTypeIds", new JSONArray(p.trackTypeIds));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("source", item.source.name()));
            }
            o.put("items", items);
            if (p.shuffledItems != null) {
                JSONArray order = new JSONArray();
                // Stores each shuffled track as its position in items; readInto turns these
                // positions back into the same objects.
                for (AudioItem item : p.shuffledItems) order.put(p.items.indexOf(item));
                o.put("shuffledItems", order);
            }
            return o;
        }

        void readInto(Playlist p) {
            try {
                JSONObject o = json;
                // Optional strings fall back to null, so fields that were null when written come
                // back as null.
                p.id = o.optString("id", null);
                p.source = o.optString("source", null);
                p.playlistId = o.optString("playlistId", null);
                p.name = o.optString("name", null);
                p.description = o.optString("description", null);
                p.folder = o.optString("folder", null);
                p.ownerClass = o.optString("ownerClass", null);
                p.timestamp = o.optLong("timestamp");
                // shuffleMode and repeatMode are required: a missing key throws JSONException, and
                // an unknown name throws IllegalArgumentException.
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                if (o.has("expandMode")) p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
                if (o.has("initialShuffleMode")) p.initialShuffleMode = ShuffleMode.valueOf(o.getString("initialShuffleMode"));
                if (o.has("initialRepeatMode")) p.initialRepeatMode = RepeatMode.valueOf(o.getString("initialRepeatMode"));
                if (o.has("playerState")) p.playerState = AudioService.PlayerState.valueOf(o.getString("playerState"));
                JSONArray types = o.optJSONArray("trackTypeIds");
                if (types != null) {
                    p.trackTypeIds = new String[types.length()];
                    for (int i = 0; i < types.length(); i++) p.trackTypeIds[i] = types.getString(i);
                }
                JSONArray items = o.getJSONArray("items");
                // Replaces the list instead of adding to it, so reading into a playlist that
                // already has items does not mix old and new.
                p.items = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    // Each item needs a url and a source that names an AudioSourceType constant;
                    // title, description, artist, album and year may be missing.
                    AudioItem item = new AudioItem(it.getString("url"), it.optString("title", null),
                            it.optString("description", null), AudioSourceType.valueOf(it.getString("source")));
                    item.artist = it.optString("artist", null);
                    item.album = it.optString("album", null);
                    item.year = it.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = o.optJSONArray("shuffledItems");
                if (order != null) {
                    p.shuffledItems = new ArrayList<AudioItem>();
                    // A stored position outside items, such as -1, throws
                    // IndexOutOfBoundsException, which becomes "not a playlist" below.
                    for (int i = 0; i < order.length(); i++) p.shuffledItems.add(p.items.get(order.getInt(i)));
                }
                // Read last, and -1 when absent, so a file without a current track starts with
                // none.
                p.currentIndex = o.optInt("currentIndex", -1);
            } catch (JSONException | IndexOutOfBoundsException e) {
                // Turns every bad-content error into one unchecked type, which load() catches and
                // turns into INVALID.
                throw new IllegalArgumentException("not a playlist", e);
            }
        }
    }
}
