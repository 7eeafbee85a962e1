/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. Each
 * step records a PlaylistStatus in the volatile status field and in a private SharedPreferences
 * file. That lets the static isLoading, isExpanding and isSaving checks read the latest state from
 * any Context without binding to the service. The playlist from the last successful load or
 * expansion is kept in a static field shared by all instances: expansion reads and replaces it,
 * and ACTION_SAVE writes it out. Cancellation arrives through onStartCommand on the main thread,
 * which marks the loader and expander cancelled so the worker can drop its result.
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

public class Audio626507_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD =
	        "com.obbevik.marshmello.Audio626507.PlaylistManager.action.LOAD";
	/**
	 * Extra for the largest accepted file age in milliseconds. A value of 0 or less turns the age
	 * check off in loadPlaylist, and a load intent without this extra gets one day in
	 * onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	        "com.obbevik.marshmello.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND = "com.obbevik.marshmello.Audio626507.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obbevik.marshmello.Audio626507.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.obbevik.marshmello.Audio626507.PlaylistManager.action.CANCEL";
	/**
	 * Name of the SharedPreferences file that holds the status under PREF_STATUS, read back by
	 * readStatus.
	 */
	private static final String PREFS_NAME =
            "com.obbevik.marshmello.Audio626507.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILE_NAME = "com.obbevik.marshmello.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.obbevik.marshmello.PlaylistManager.extra.STATUS";

	public static final String ACTION_PLAYLIST_LOADED_BROADCAST =
			"com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
			"com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILES_RES_ID = "com.obbevik.marshmello.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.obbevik.marshmello.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obbevik.marshmello.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obbevik.marshmello.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obbevik.marshmello.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST =
            "com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID =
            "com.obbevik.marshmello.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
            "com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.obbevik.marshmello.Audio626507.PlaylistManager.broadcast.ERROR";

	public Audio626507_PlaylistManager() {
		super(Audio626507_PlaylistManager.class.getSimpleName());
	}

    /**
     * Shared by every instance and by the static accessors. It is written after a successful load
     * or expansion and by setCurrentPlaylist, and it is the input of ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus. It is written on the worker thread and read in
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the job in progress, kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and not reset anywhere in this class, so it affects every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Builds an explicit intent that loads filename with a max age of 0, which disables the
	 * staleness check so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626507_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Reads fileName through a new PlaylistLoader and returns the built Playlist, or null when the
     * load was cancelled, failed, stale, missing or unreadable. The time is taken before loading
     * so the reading time doesn't count toward the file age. When the loader reports cancelled or
     * failed, no status is set here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

		if (loader != null) {
			try {
                long now = System.currentTimeMillis();
				loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.lastModified;

					// Example: maxAgeMilliSecs 86400000, now 100000000 and lastModified 10000000
					// give fileAge 90000000, which is over the limit, so the status becomes STALE
					// and null is returned. A lastModified later than now gives a negative age and
					// is also STALE.
					if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built and handed to AudioService, before the
						// caller stores and broadcasts it.
						playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

        return playlist;
	}

	/**
	 * Returns the stored status, or UNKNOWN when none was saved yet. valueOf throws
	 * IllegalArgumentException if the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
			String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            resultStatus = PlaylistStatus.valueOf(s);
		}
		return resultStatus;
	}

	/**
	 * Stores status under key in the PREFS_NAME file.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the stored status matches the field before the next step
		// starts.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name. The file name and playlist id extras are
	 * added only when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio626507_PlaylistManager.currentPlaylist;
	}

    /**
     * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist value) {
        Audio626507_PlaylistManager.currentPlaylist = value;
    }

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
	 * sees a running expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Every ACTION_ string in this class starts with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.obbevik.marshmello.Audio626507.PlaylistManager.";
	}

    /**
     * All status changes go through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREF_STATUS, value);
    }

    /**
     * Writes playlist to filename through a PlaylistLoader and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty name, or an IOException ends with ERROR_SAVING and
     * an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the ERROR_SAVING lines
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every outcome is reported through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only a pending or
		// running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Dispatches on the action, one intent at a time, on the worker thread. LOAD, EXPAND and SAVE
	 * each set a starting status, do their work, then set a final status and send a broadcast.
	 * CANCEL returns at once, because onStartCommand already acted on it before it was queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is dropped if the cancel flag is set, or if the current loader or
                    // a leftover expander reports cancelled. The status then becomes
                    // CANCELLED_LOADING, replacing whatever loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILE_NAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // A null playlist without cancellation leaves STALE, NOT_FOUND or
                            // ERROR_LOADING as the status, or LOADING when the loader reported
                            // failure. The status extra lets receivers tell these cases apart.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILE_NAME, filename);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's id, name and metadata plus four
                // string-array resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist inputPlaylist = getCurrentPlaylist(), expandedPlaylist = null;

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String inputPlaylistId = inputPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                // A null file name still reads the save flag, and savePlaylist then rejects it
                // with ERROR_SAVING. Only the empty string skips the flag.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel received during an earlier job stops this one before any work is done.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // Creator, description, annotation and artwork are copied over, so
                                // the expanded playlist keeps the input's metadata.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.creator = inputPlaylist.creator;
                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.annotation = inputPlaylist.annotation;
                                playlistExpander.artwork = inputPlaylist.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }

                // If onStartCommand cancelled the expander during expand, the result is dropped
                // and the shared playlist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
					return;
                }

				if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// The listener gets the expanded playlist, before it replaces currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Set current playlist to new one
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
					}

					// The save runs after currentPlaylist and the EXPANDED broadcast are updated,
					// so that broadcast goes out even if saving fails.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, inputPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and reports its own result. A null
            	// currentPlaylist or file name ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is how a CANCEL
	 * reaches a job already running on the worker. It sets the flag, marks the loader cancelled,
	 * cancels the expander and calls stopSelf; the intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
