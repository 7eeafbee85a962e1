package com.obbevik.marshmello;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the play modes. Screens build it from their
 * resource arrays through PlaylistExpander; the playlist managers load, expand and save it.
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
     * An index outside the list is ignored.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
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
     * Moves the current index one back, from the first track to the last. With no current track
     * the first becomes current.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
        } else {
            currentIndex = (currentIndex == 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * Moves the current index one on, from the last track to the first.
     */
    void moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = (currentIndex + 1) % items.size();
    }

    /**
     * Reorders the tracks at random in place; the current track stays current at its new place.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        java.util.Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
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
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /**
         * Adds a track for each entry of the four arrays, as they are: nothing is fetched.
         */
        PlaylistExpander loadResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            addEntries(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        /**
         * Adds a track for each entry. The slow step of a playlist manager's EXPAND.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                addEntries(files, titles, descriptions, types);
            } finally {
                running = false;
            }
            return this;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(
                        i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        files[i],
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : null)));
            }
        }

        /**
         * The playlist of the tracks added so far, with the modes, id, name and copied fields.
         */
        Playlist build() {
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

        boolean isPending() {
            return false;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Called from the main thread; the expansion stops before its next entry.
         */
        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads a playlist from a file in the app's files folder, or writes one there.
     */
    public static class PlaylistLoader {
        enum LoadState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.IDLE;
        /**
         * Epoch milliseconds of the file that load read.
         */
        long lastModified;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String fileName) throws IOException {
            throw new FileNotFoundException(fileName);
        }

        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String fileName) throws IOException {
            throw new IOException("Saving is not supported: " + fileName);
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

        boolean isPending() {
            return false;
        }
    }
}
