package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its current index, play order and modes. Made only by a
 * PlaylistBuilder (from a screen's resource arrays) or a PlaylistLoader (from the saved file).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Built from a screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The user asked for the step. */
    public enum AdvanceReason { MANUAL }

    /** Same id, same playlist. */
    public String id;
    public String title;
    /** Storage key. */
    public String path;
    public String ownerClassName;
    public PlaylistSource source;
    /** Asset files are folder + "/" + uri, or uri alone without a folder. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from the service when a screen syncs with it; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String author;
    public String imageUrl;
    public String description;
    public String info;

    private final List<AudioItem> items;
    /** The shuffled play order, as positions; SEQUENTIAL plays in list order. */
    private int[] order;
    private int currentIndex;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when any track of the arrays is not an asset; such lists go through the manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++)
            if (AudioItem.TrackType.parse(entry(types, i), files[i]) != AudioItem.TrackType.ASSET)
                return true;
        return false;
    }

    /** Called by the screens before comparing lists; a list holds no state to sync, so nothing. */
    public static void checkConsistency() {
    }

    private static String entry(String[] array, int i) {
        return ((array != null) && (i < array.length) && (array[i] != null)) ? array[i] : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && (i == currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSame(items.get(i), item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /**
     * A new random play order. Positions do not move, and the current item stays current and
     * comes first, so the rest of the list follows it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            positions.add(i);
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++)
            order[k] = positions.get(k);
    }

    public void previous() {
        step(-1);
    }

    /** ONE_TRACK does not hold a step the user asked for, so every reason moves on. */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /** One step in play order. ALL_TRACKS wraps; the other modes stop at the ends. */
    private void step(int direction) {
        if (items.isEmpty())
            return;
        if (currentIndex == -1) {
            currentIndex = playAt(0);
            return;
        }
        int k = 0;
        while ((k < order.length) && (playAt(k) != currentIndex))
            k++;
        k += direction;
        if ((k < 0) || (k >= order.length)) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return;
            k = (k + order.length) % order.length;
        }
        currentIndex = playAt(k);
    }

    /** The position played k-th. */
    private int playAt(int k) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[k] : k;
    }

    /** The same list by id, so a reloaded copy still counts as the same list. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** This object, or the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (this == other)
            return true;
        if ((other == null) || (other.size() != size()))
            return false;
        for (int k = 0; k < items.size(); k++)
            if (!AudioItem.areSame(items.get(playAt(k)), other.items.get(other.playAt(k))))
                return false;
        return true;
    }

    /** This object, or a list with the same id, the same items and the same play order. */
    public boolean matches(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Playlist))
            return false;
        Playlist other = (Playlist) o;
        if (!isSamePlaylist(other) || !hasSameOrder(other))
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /**
     * Reads or writes one playlist file, once. The main thread cancels it through state while the
     * manager's worker runs it; load and save check state and never overwrite CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
        /** When the file read was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private boolean start() {
            for (LoadState s = state; s != LoadState.CANCELLED; s = state)
                if (STATE.compareAndSet(this, s, LoadState.RUNNING))
                    return true;
            return false;
        }

        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED)
                state = end;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException, an unreadable
         * one IOException; a cancel leaves nothing read.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start())
                return;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                }
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    list.add(item);
                }
                Playlist p = new Playlist(text(json, "id"), text(json, "title"), list);
                p.path = text(json, "path");
                p.ownerClassName = text(json, "ownerClassName");
                p.folder = text(json, "folder");
                p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
                p.author = text(json, "author");
                p.imageUrl = text(json, "imageUrl");
                p.description = text(json, "description");
                p.info = text(json, "info");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                if (order.length() != list.size())
                    throw new IOException("Play order does not fit the items in " + fileName);
                for (int k = 0; k < p.order.length; k++)
                    p.order[k] = order.getInt(k);
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        private static String text(JSONObject o, String name) throws JSONException {
            return o.isNull(name) ? null : o.getString(name);
        }

        /** The list load read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the list to the app-private file, stamped now, through a temporary file. */
        public void save(Context context, String fileName) throws IOException {
            if (!start())
                return;
            try {
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int position : p.order)
                    order.put(position);
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("id", p.id).put("title", p.title).put("path", p.path)
                    .put("ownerClassName", p.ownerClassName).put("folder", p.folder)
                    .put("source", (p.source != null) ? p.source.name() : null)
                    .put("author", p.author).put("imageUrl", p.imageUrl)
                    .put("description", p.description).put("info", p.info)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("order", order).put("items", array);
                String temporary = fileName + ".tmp";
                try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(fileName)))
                    throw new IOException("Cannot rename " + temporary + " to " + fileName);
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Makes a playlist from track arrays. Screens build theirs with the storage key as id;
     * managers keep the id and title of the list they expand. The main thread may cancel it while
     * a worker adds tracks.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        public String path;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String imageUrl;
        public String description;
        public String info;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** One track per file, the other arrays index-aligned with it; stops once cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++)
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.parse(entry(trackTypes, i), files[i])));
            running = false;
            return this;
        }

        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist((id != null) ? id : path, title, new ArrayList<>(items));
            playlist.path = path;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.info = info;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
