/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, announcing results by local broadcast and persisting a PlaylistStatus in shared
 * preferences so other components can query it through the static helpers. onHandleIntent
 * dispatches on the action. LOAD reads a file through PlaylistLoader and applies an age limit,
 * EXPAND fills the static currentPlaylist from four string-array resources through
 * PlaylistExpander and may save the result, and SAVE writes currentPlaylist. Cancellation arrives
 * on the main thread in onStartCommand, which sets volatile flags that the worker checks after
 * each long step.
 */
package com.obbevik.marshmello;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626509_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names and returned by getPrefix; unlike the preferences
     * file name it ends with a dot.
     */
    private static final String PREFIX = "com.obbevik.marshmello.Audio626509.PlaylistManager.";

    // extras use a prefix without the "Audio626509" part
    private static final String EXTRA_PREFIX = "com.obbevik.marshmello.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers learn which failure
     * occurred.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * When absent, LOAD falls back to one day; createLoadIntent puts 0, which turns the age check
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    /**
     * Created in onCreate because it needs a Context; broadcasts sent through it reach only
     * receivers in this process.
     */
    private LocalBroadcastManager localBroadcastManager;


    private static final String SPN_PLAYLIST_MANAGER = "com.obbevik.marshmello.Audio626509.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both references are assigned on the worker thread and cancelled from the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by ACTION_CANCEL, and nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty, and so the static accessors can reach it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio626509_PlaylistManager() {
        super("Audio626509_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio626509_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist reuses the loader field for
        // writing and marking it cancelled would affect the save in progress.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the job currently running.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            Playlist playlist = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // LOAD
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails before any loader is created; a null name is left out
                // of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else
                    playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so cancellation wins even if a playlist was read; an
                // expander cancelled during an earlier EXPAND also counts here.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist; status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(sendIntent);
                    }
                } else {
                    // "not loaded" broadcasts
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(EXTRA_STATUS, status.name());
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(sendIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change which
                // playlist this request expands.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Missing extras default to 0, which is never a valid resource id, so
                    // getStringArray would throw; callers must supply all four ids.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as present here, so saving may still be requested,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean hasFilename = !"".equals(filename);
                    final boolean saveAfterExpanding = hasFilename
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies folder, entries, suffix and sortOrder from the
                            // current playlist; the four resource arrays supply the new track
                            // data.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(trackTypesId);
                                expander.folder = playlistToExpand.folder;
                                expander.entries = playlistToExpand.entries;
                                expander.suffix = playlistToExpand.suffix;
                                expander.sortOrder = playlistToExpand.sortOrder;
                                // Runs synchronously on the worker thread; onStartCommand can
                                // interrupt it only through expander.cancel().
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // As with LOAD, cancellation detected after the work outweighs any result
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and currentPlaylist
                        // is then replaced by the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // broadcast
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(sendIntent);
                        }
                        // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, with a
                        // broadcast of its own after the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // SAVE.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // helper methods

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before reading, so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.load(Audio626509_PlaylistManager.this, filename);
                // A cancelled or failed load returns null and leaves status untouched.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAge > 0) {
                        // A negative age means lastModified lies in the future. Example: maxAge
                        // 86,400,000 ms and a file modified 90,000,000 ms before now gives STALE
                        // and a null playlist.
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.createPlaylist(Audio626509_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, which is why onDestroy skips the loader while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio626509_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // helpers
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts from this instance; the persisted copy serves the static
        // queries of other components.
        this.status = status;
        putStatus(SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    private void putStatus(final String spKey, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                SPN_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(spKey, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status current at the time of the call, so callers set status before
        // broadcasting.
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) sendIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    // static methods

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when nothing has been stored yet; valueOf would throw IllegalArgumentException
        // on a stored name that matches no constant.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                SPN_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SP_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(SP_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as busy for both loading and saving.
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    // intent creation
    static Intent createLoadIntent(final Context context, final String filename) {
        // Max age 0 disables the staleness check, so an existing file loads however old it is.
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audio626509_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the prefix of actions and broadcasts only; extras are named with EXTRA_PREFIX.
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
