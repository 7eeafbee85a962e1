package com.obbevik.marshmello;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and the play modes. Shuffle changes the order of
 * play, never the list's. Screens build it from their resource arrays through PlaylistExpander;
 * the playlist managers load, expand and save it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Identifies the logical list (the screen's class name); see isSamePlaylist.
     */
    public String id;
    public String name;
    /**
     * Asset folder of the asset tracks; may be null or "".
     */
    public String folder;
    public String creator;
    public String description;
    public String annotation;
    public String artwork;
    public String entries;
    public String suffix;
    public String sortOrder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The indices of all the items in the order that SHUFFLE plays them; null until shuffle makes
     * one.
     */
    private List<Integer> playOrder;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Called before a playlist is synced with the audio service. Nothing needs preparing.
     */
    static void prepare() {
    }

    /**
     * True when any entry of the types array is a playlist file, which has to be expanded on the
     * manager's worker thread before its tracks are known.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The url of the item at index, or null for an index outside the list.
     */
    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored. In SHUFFLE mode a new current track also starts a new
     * play order, so every other track plays once before the order ends.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index) && index != currentIndex) {
            currentIndex = index;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
        }
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Position of the first item that is the same track, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first item with this url, or -1.
     */
    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index one back in the order of play, from the first track to the last.
     * With no current track the first becomes current.
     */
    void previous() {
        step(-1);
    }

    /**
     * Moves the current index one on in the order of play, from the last track to the first.
     */
    void moveToNext(AdvanceReason reason) {
        step(1);
    }

    /**
     * SEQUENTIAL steps through the list, SHUFFLE through the play order.
     */
    private void step(int by) {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            currentIndex = currentIndex == -1 ? 0 : (currentIndex + by + items.size()) % items.size();
            return;
        }
        int position = playOrder().indexOf(currentIndex);
        currentIndex = playOrder.get(position == -1 ? 0 : (position + by + items.size()) % items.size());
    }

    /**
     * True when the current track is the last of the order in use: the list's in SEQUENTIAL mode,
     * the play order's in SHUFFLE mode.
     */
    boolean isLastInOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !items.isEmpty()) {
            return currentIndex == playOrder().get(items.size() - 1);
        }
        return currentIndex >= items.size() - 1;
    }

    /**
     * The play order, made when there is none yet.
     */
    private List<Integer> playOrder() {
        if (playOrder == null) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Makes a new random play order of all the tracks, starting from the current one. The list
     * keeps its order.
     */
    void shuffle() {
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        java.util.Collections.shuffle(playOrder);
        if (currentIndex != -1) {
            java.util.Collections.rotate(playOrder, -playOrder.indexOf(currentIndex));
        }
    }

    /**
     * The same logical list: the same id. False for null.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same instance, or the same list with the same tracks in the same order. False for null.
     */
    boolean isIdenticalTo(Playlist other) {
        return other == this || (isSamePlaylist(other) && hasSameTracks(other));
    }

    /**
     * The same tracks at the same positions. True for the same instance, false for null.
     */
    boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: from a screen's resource arrays at once, or on a manager's worker thread
     * by expanding the playlist files among the entries.
     */
    public static class PlaylistExpander {
        /**
         * A listed url whose path ends in one of these is a remote audio file; any other is a
         * live stream.
         */
        private static final Pattern AUDIO_FILE = Pattern.compile("(?i).*\\.(mp3|ogg|wav|m4a|aac|flac)");
        /**
         * A FileN= or TitleN= line of a PLS file.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)\\s*=\\s*(.*)");
        private static final int TIMEOUT_MS = 15000;

        public String playlistId;
        public String playlistName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public String creator;
        public String description;
        public String annotation;
        public String artwork;
        public String entries;
        public String suffix;
        public String sortOrder;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /**
         * Adds a track for each entry of the four arrays, as they are: nothing is fetched, so a
         * playlist entry stays one track of type PLAYLIST.
         */
        PlaylistExpander loadResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            addEntries(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        /**
         * Adds a track for each entry, where each playlist entry is replaced by the streams and
         * files that its M3U or PLS file lists, fetched over HTTP. The slow step of a playlist
         * manager's EXPAND, run on its worker thread; it stops before the next entry or line once
         * cancel() is called. When a playlist file can't be fetched or read (an HTTP status other
         * than 200 included), the expansion stops and build() returns null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem entry = entry(i, files, titles, descriptions, types);
                    if (entry.trackType == AudioItem.TrackType.PLAYLIST) {
                        addListedTracks(entry);
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(entry(i, files, titles, descriptions, types));
            }
        }

        /**
         * The entry at index i as the arrays give it: a missing title or description is null, a
         * missing type is FILE.
         */
        private static AudioItem entry(int i, String[] files, String[] titles, String[] descriptions,
                String[] types) {
            return new AudioItem(
                    i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null,
                    files[i],
                    AudioItem.TrackType.fromName(i < types.length ? types[i] : null));
        }

        /**
         * Fetches the entry's playlist file and adds a track for each url that it lists, in its
         * order. A file whose first line is [playlist] is read as PLS (FileN, TitleN), any other
         * as M3U (a url per line, its title on the #EXTINF line before it). Relative urls are
         * resolved against the playlist's url. A track without a listed title takes the entry's.
         */
        private void addListedTracks(AudioItem entry) throws IOException {
            URL playlistUrl = new URL(entry.url);
            HttpURLConnection connection = (HttpURLConnection) playlistUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                Map<Integer, String[]> plsEntries = null;
                String title = null;
                String line;
                for (boolean first = true; !cancelled && (line = reader.readLine()) != null; first = false) {
                    line = line.trim();
                    if (first && line.equalsIgnoreCase("[playlist]")) {
                        plsEntries = new TreeMap<Integer, String[]>();
                    } else if (plsEntries != null) {
                        Matcher pls = PLS_LINE.matcher(line);
                        if (pls.matches()) {
                            Integer number = Integer.valueOf(pls.group(2));
                            if (!plsEntries.containsKey(number)) {
                                plsEntries.put(number, new String[2]);
                            }
                            plsEntries.get(number)[pls.group(1).equalsIgnoreCase("file") ? 0 : 1] = pls.group(3);
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addTrack(entry, new URL(playlistUrl, line), title);
                        title = null;
                    }
                }
                if (plsEntries != null) {
                    for (String[] pls : plsEntries.values()) {
                        if (pls[0] != null && !cancelled) {
                            addTrack(entry, new URL(playlistUrl, pls[0]), pls[1]);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Adds one listed url: a FILE when its path ends in an audio file extension, else a
         * STREAM, with the listed title or, when that is null or blank, the entry's title.
         */
        private void addTrack(AudioItem entry, URL url, String title) {
            AudioItem.TrackType type = AUDIO_FILE.matcher(url.getPath()).matches()
                    ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM;
            items.add(new AudioItem(title != null && title.length() > 0 ? title : entry.title,
                    entry.description, url.toString(), type));
        }

        /**
         * The playlist of the tracks added so far, with the modes, id, name and copied fields;
         * null when expand failed.
         */
        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.name = playlistName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folder;
            playlist.creator = creator;
            playlist.description = description;
            playlist.annotation = annotation;
            playlist.artwork = artwork;
            playlist.entries = entries;
            playlist.suffix = suffix;
            playlist.sortOrder = sortOrder;
            return playlist;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * True until expand starts, so a cancel before it starts stops it too.
         */
        boolean isPending() {
            return !started;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Called from the main thread; the expansion stops before its next entry or line.
         */
        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads a playlist from a JSON file in the app's files folder, or writes one there. The file
     * holds the id, name, modes and copied fields, and the items with their title, description,
     * url, type, artist, album and year.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save starts. CANCELLED is set from the main thread, and stays.
         */
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /**
         * Epoch milliseconds of the file that load read.
         */
        long lastModified;
        private Playlist playlist;

        /**
         * A reader: load, then createPlaylist.
         */
        PlaylistLoader() {
            this(null);
        }

        /**
         * A writer of the given playlist: save.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the app's file fileName and notes the file's modification
         * time in lastModified. Does nothing once cancelled. Throws FileNotFoundException when the
         * file is absent, and an IOException when it can't be read or holds no playlist; the
         * state is then FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            setState(LoadState.RUNNING);
            try {
                InputStream in = context.openFileInput(fileName);
                lastModified = context.getFileStreamPath(fileName).lastModified();
                StringBuilder text = new StringBuilder();
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[4096];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                playlist = fromJson(new JSONObject(text.toString()));
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("No playlist in " + fileName, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that load read, or the writer's playlist; null before a load.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist as JSON to the app's file fileName, replacing it.
         */
        void save(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Can't write " + fileName, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Null values are left out of the file.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("creator", playlist.creator)
                    .put("description", playlist.description)
                    .put("annotation", playlist.annotation)
                    .put("artwork", playlist.artwork)
                    .put("entries", playlist.entries)
                    .put("suffix", playlist.suffix)
                    .put("sortOrder", playlist.sortOrder)
                    .put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("url", item.url)
                        .put("type", item.trackType.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return json.put("items", items);
        }

        /**
         * Throws JSONException for a missing mode or items, IllegalArgumentException for an
         * unknown mode or type name.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.optString("url", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.creator = json.optString("creator", null);
            playlist.description = json.optString("description", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.entries = json.optString("entries", null);
            playlist.suffix = json.optString("suffix", null);
            playlist.sortOrder = json.optString("sortOrder", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }

        /**
         * A cancel from the main thread is kept.
         */
        private void setState(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * Made, but neither load nor save has started.
         */
        boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
