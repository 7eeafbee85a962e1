/*
 * Shows a list of audio tracks and drives playback of them through a bound AudioService, with
 * download state kept in a bound AudioCacheService. The playlist comes in one of two ways. In the
 * first, onCreate asks Audio626286_PlaylistManager to load or expand it, and the result comes back
 * as a local broadcast handled by PlaylistManagerReceiver. In the second, it is built at once from
 * resource arrays. In both cases refreshList pushes it into the RecyclerView adapter. onStart
 * binds both services and registers the receivers, and onStop undoes each step so the next onStart
 * starts clean. Playback changes arrive through AudioServiceReceiver broadcasts and
 * updatePlaybackUi. The ringtone flows carry one request across permission dialogs and the
 * settings screen in pendingTrackIndex and permissionRequestCode.
 */
package com.obbevik.marshmello;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the row and context-menu
 * listener of the adapter, which is why refreshList passes this three times when it creates the
 * AudioListAdapter.
 */
public class Audio626286 extends AndromoActivity
                     implements View.OnClickListener,
                                AudioListAdapter.OnRowClickListener,
                                AudioListAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved. onCreate fills it through AppInfo, and both share paths use it to
     * build the fallback "listening to" text with the app name.
     */
    int appNameResId = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED branches compare it with R.string.no_track to decide whether to
     * blank the title, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Tint for the play, pause, prev and next buttons and the time and title text, and the "on"
     * colour of the shuffle and repeat indicators. applyThemeColors replaces this starting value.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * "Off" colour of the shuffle and repeat indicators. applyThemeColors derives it from the
     * toolbar theme, or sets it equal to primaryColor when the theme can't be resolved.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background of the music_controls bar, set only when onToolbarSwatchReady gets a swatch other
     * than -1.
     */
    private int swatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu runs, and also when the refresh action is removed.
     * startRefreshAnimation then can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need Audio626286_PlaylistManager to expand them. It decides
     * between loading and building directly in onCreate, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
     * the animation when it sees this, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu item. It is set when the playlist
     * is expandable and kept across recreation.
     */
    private boolean needRefreshAction;

    private boolean retaining;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat changes replaces the
     * shown text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread. Track-info callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, by refreshList or by onServiceConnected, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, position 0 is played under the same rules as autoPlayTrack. Both autoplay paths
     * clear it after their first attempt.
     */
    private boolean autoPlayFirst;
    /**
     * These flags gate the context-menu entries and the share action, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * List position whose ringtone, notification or alarm request is waiting on a permission step.
     * -1 means none, and every path through the permission and settings flow resets it.
     */
    private int pendingTrackIndex = -1;
    /**
     * One of the PERMISSION_REQUEST_* codes for the waiting request, or -1. It travels with
     * pendingTrackIndex and is reset together with it.
     */
    private int permissionRequestCode = -1;

    /**
     * Most recent CacheSyncTask. Each startCacheSync call replaces it, and onStop cancels the
     * current one.
     */
    private CacheSyncTask syncTask;
    /**
     * True while the track-info dialog is up. The dialog's OK button and cancel clear it, and it
     * is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState captures it, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * These strings feed the track-info dialog. onPrepareDialog hides each section whose string is
     * null or empty.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Item whose track-info lookup is in progress, or null. It is saved as a parcelable, so a
     * recreated activity can tell in onCreate that a lookup was running.
     */
    AudioItem trackInfoItem;
    private PendingRequest pendingRequest;
    /**
     * Running track-info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it when results arrive.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * isNewHtml treats a live-stream URL equal to this as one not to fetch a status page for, so
     * DIALOG_GET_TRACK_INFO shows basic info instead. It is volatile so that a write from another
     * thread is seen by the main thread, and it is saved and restored with instance state.
     */
    volatile String lastBadHtml;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * On connect this points the cache service at audio_cache.dat, passes Audio626286_cache.dat to
     * mergeAndDelete, then calls startCacheSync. That call only runs a sync if the audio service
     * is bound as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes through the LocalBinder's serviceRef, so the binding only
            // works with a service in this process that returns that binder type.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio626286_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and pendingRequest are reset. audioCacheService keeps its reference,
            // so code that tests it for null still sees the old object.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    // Track whether an audio service is bound
    private boolean serviceBound = false;
    // Track whether a bind was requested (but not completed)
    private boolean bindRequested = false;

    private int displayRotation = -1;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO is the
     * progress dialog whose preparation starts the lookup. DIALOG_TRACK_INFO displays the results.
     */
    static final int
        DIALOG_TRACK_INFO = 2,
        DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes passed to requestPermissions. The same values tell saveAsSoundWithPermission
     * and onRequestPermissionsResult which RingtoneManager type to set.
     */
    private static final int
        PERMISSION_REQUEST_SET_RINGTONE = 1,
        PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2,
        PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Milliseconds between progressUpdater runs while audio plays, so the seek bar and time label
     * update once per second.
     */
    private static final int SEEK_INTERVAL = 1000;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must stay the
     * same on both sides, or the value comes back as null, false or 0.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Flipped on each blink tick, so consecutive ticks alternately show and hide the current-time
     * label while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick first applies the current blinkVisible and then flips it. Starting from false, the
     * label goes invisible, visible, invisible, and so on. Ticks are ignored until currentTimeView
     * has been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks whether the parent of this activity is reachable.
     */
    private static AndromoActivity.ActivityChecker reachabilityChecker = new ActivityChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" argument.
        return reachabilityChecker.isReachable(this, "material");
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. Read-only, removed and shared states all return false, and
        // setRingtone then refuses with a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Used to hide and refuse the ringtone option on devices without a phone radio. A null
     * TelephonyManager is treated as having telephony, so the option is not hidden when the
     * service is unavailable.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneService == null) {
            return true;
        }

        return phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label for the refusal toasts. Any other value throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so true is
        // returned. From 23 on, Settings.System.canWrite reports the user's choice.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Checks run in this order, and each failure shows a toast and returns. They are: external
     * storage not mounted, no playlist, an invalid position, a live stream, and a ringtone while
     * hasTelephony() is false. Only then is SetRingtoneService started with the item, the
     * playlist's audio folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this, getString(R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG
            ).show();
            return;
        } else if (playlist == null) {
            Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG
            ).show();
            return;
        }

        // isValidIndex guards the lookup, so a position of -1 left by a cleared pendingTrackIndex
        // ends in the "could not get item" toast rather than an exception.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(
                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
            ).show();
            return;
        } else if (item.trackType.isLiveStream()) {
            Toast.makeText(
                this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
            return;
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The extra keys must match what SetRingtoneService reads. The folder lets the service
        // resolve item paths relative to the playlist's audio folder.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.obbevik.marshmello.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.obbevik.marshmello.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.obbevik.marshmello.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * The default of SEQUENTIAL applies when the key is missing, so with preferences present this
     * never returns null. It returns null only when getPrefs does, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode setting = null;
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            setting = Playlist.ShuffleMode.valueOf(s);
        }
        return setting;
    }

    /**
     * Same pattern as getSavedShuffleMode: REPEAT_MODE defaults to OFF, and the result is null
     * only when there are no preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode setting = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            setting = Playlist.RepeatMode.valueOf(s);
        }
        return setting;
    }

    private void restoreListPosition() {
        // getPreferences is the activity-private file, separate from the shared file of getPrefs.
        // It holds only listIndex, playerState and currentTrack, which saveListPosition writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Many UI decisions rest on this check: a bound service, a loaded playlist, and the
        // service playing a playlist that isSamePlaylist accepts. If any is missing, the controls
        // act on the local playlist only or stay idle.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back for an empty list or when no row is fully visible, and it is
            // stored as 0. For example, a list scrolled so that row 7 is the first complete row
            // stores listIndex 7.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Plays the row at position. It marks the row current, hands the whole playlist to the service
     * and sends a play intent with TRACK_INDEX. Nothing happens until both an adapter item and a
     * service reference exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = adapter.getItem(position);
        }
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoplay off stop the service from choosing its own start track.
            // The track index in the intent decides instead.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
            );
            playIntent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;

            // If the connection has dropped, the same intent is used to bind again.
            // onServiceConnected then refreshes the UI, which is why this path returns before
            // updatePlaybackUi.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Returns the analytics event name of this activity type.
     */
    private static String getEventName() {
        // "Audio" lowercased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the current playlist. The first call creates the adapter, and later calls swap the
     * playlist into the existing one. The saved scroll position is restored and any pending
     * autoplay is tried.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio626286
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        final AudioService service;
        if (playlist != null && (service = audioService) != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(service.getPlaylist());
                // Autoplay runs only if the service is stopped, or paused on a different playlist,
                // so an existing session of this playlist is not interrupted. With autoPlayTrack =
                // 3 and the service paused on this playlist, nothing plays and autoPlayTrack still
                // drops to -1.
                if (service.isStopped() || (service.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }

            // autoPlayFirst is cleared once a playlist and a service are both present, whether or
            // not it played anything.
            autoPlayFirst = false;
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, the UI syncs first, so the seek bar, title and buttons reflect whatever
            // the service is already doing.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist starts the blinking time label at once, matching
            // what the Paused broadcast does.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist accepts replaces the local one,
                // so the index and state shown match what is playing. An empty or missing service
                // playlist takes the local one. A different, non-empty one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, autoplay here does not check whether the service is stopped
                // or paused, so a pending track plays as soon as the bind completes with a
                // playlist loaded.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // This is one of the two calls that can start the first cache sync, depending on which
            // service connects last.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy, so
            // checks that compare it with null still pass.
            serviceBound = false;
        }
    };

    /**
     * Runs a CacheSyncTask once both services are bound; passes queue one after another.
     */
    private void startCacheSync() {
        // Both ServiceConnections call this, so whichever connects second actually starts the
        // sync. Each STATE_CHANGED broadcast calls it again, and every call builds a fresh task
        // and overwrites syncTask.
        if (serviceBound && cacheServiceBound) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. setShuffleMode and
        // setRepeatMode write them, and the getSaved* methods read them.
        return getSharedPreferences("com.obbevik.marshmello.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist, the service and OFF are tried in that order only
     * when getSavedRepeatMode returns null, which happens only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * An argument of -1 means "use the toolbar theme's text colour". If the theme reference can't
     * be resolved, primaryColor keeps its earlier value. The secondary colour is then derived from
     * the theme, with primary as input, or falls back to primary.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeColors(this, resId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int resId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemeColors(this, resId), primaryColor);
        }

        // Primary goes to the transport buttons and time and title text. Secondary goes only to
        // the shuffle and repeat indicators, which the update*Indicator methods re-tint later by
        // mode.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows a confirmation dialog with the given message and listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons get okListener, which tells them apart by the which argument. Dismissing by
        // back or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then asks the user to allow writing system settings. OK opens
     * the system screen for this package, and its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which retries through saveAsSoundWithPermission. Cancel or dismiss
     * clears the pending request.
     */
    private void requestWriteSettingsWithDialog(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen takes the target app as a package: URI.
                                intent.setData(Uri.parse("package:com.obbevik.marshmello"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist. Otherwise play
        // shows, so when both buttons exist exactly one of them is visible.
        boolean setPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the result of a track-info lookup. The task and item are cleared at once, and the
     * dialog work is posted to the handler's thread. The title gets two line separators and the
     * stream title when metadata carries one. The status block lists online state, listeners and
     * bitrate. Artist, album and year are blanked, and the scroll resets to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastDesc = "";
                    // Metadata is compared by reference with TrackMetadata.empty(), and that
                    // object counts as having no stream data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = metadata.getStreamTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String status = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        );
                        shoutcastDesc = status + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastDesc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the trackInfo* fields into the
                    // dialog views, so the fields must be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml. While lastBadHtml is null, every non-null
     * URL returns true.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Background pass that reconciles cache entries for the shown playlist with files on disk and
     * with what the audio service is doing. It returns whether it changed any entry. onPostExecute
     * then redraws the list, unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626286 activity;

        /**
         * Entry point on a background thread.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean playingCurrent = false;
            // The playlist is read from the activity on the background thread. Each loop re-reads
            // activity.playlist rather than using p.
            final Playlist p = activity.playlist;
            boolean changed = false;
            if (p != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.keepCachedFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only when the service plays this playlist is its current item compared with
                    // each row. Otherwise AudioItem.empty() is the comparison target.
                    AudioItem currentItem = playingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked per item, so the cancel from onStop stops the loop
                    // between items.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Without keepCache every file counts as missing. A pinned
                                    // entry with a missing file is marked not downloaded, and the
                                    // pinned flag is left alone.
                                    boolean exists = (keepCache &&
                                                      activity.audioCacheService != null &&
                                                      cacheItem.fileName != null &&
                                                      cacheItem.fileName.length() > 0 &&
                                                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists is marked downloaded
                                    // again. One whose file is gone drops to NONE. Both outcomes
                                    // set changed, so the list is redrawn.
                                    boolean exists = (keepCache &&
                                                      activity.audioCacheService != null &&
                                                      cacheItem.fileName != null &&
                                                      cacheItem.fileName.length() > 0 &&
                                                      (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }

                                // The state comes from the CacheItem fetched above. QUEUED items
                                // download only with auto-download on and only if downloadable and
                                // not live. PLAYING or STREAMING rows that are not the service's
                                // current track become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }

                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the entry unchanged.
                            if (playingCurrent && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no audio service bound, only the file checks run. Playing-state entries
                    // are not touched.
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = (keepCache &&
                                                      activity.audioCacheService != null &&
                                                      cacheItem.fileName != null &&
                                                      cacheItem.fileName.length() > 0 &&
                                                      (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (keepCache &&
                                                      activity.audioCacheService != null &&
                                                      cacheItem.fileName != null &&
                                                      cacheItem.fileName.length() > 0 &&
                                                      (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }
                            }
                        }

                        i++;
                    }
                }
            }

            // The boolean is autoboxed here, and onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Listens for audio broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the audio service. All of them are ignored unless the service
         * plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obbevik.marshmello.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obbevik.marshmello.extra.STATE");
                intent.getIntExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the now-playing text and the pause button, and resets the
                    // seek bar and time while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: resets the seek position and buttons. The title is blanked unless
                    // it already shows no_track, which stays put.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlaybackUi sets the duration and posts progressUpdater, so
                    // the seek bar starts moving again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;
                    // Paused: shows the play button and starts the blinking time label, which
                    // stays until the next Preparing, Stopped or Playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn and the cache states are synced
                // again, so the playing, paused and stopped markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.obbevik.marshmello.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updatePlaybackUi runs, and position updates
                // are dropped in that window.
                if (seekBar == null) {
                    return;
                }
                int currentPosition = intent.getIntExtra("com.obbevik.marshmello.extra.SEEK_POSITION", 0);
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else if ("com.obbevik.marshmello.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                text = intent.getStringExtra("com.obbevik.marshmello.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track. For example, stopped with the
                // title "Song" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.obbevik.marshmello.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obbevik.marshmello.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obbevik.marshmello.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view can't be found, so the text still gets saved
        // and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the off colour. SHUFFLE keeps the current icon and uses
     * primaryColor. The default branch covers any other mode the same way as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * indicator, saves PLAYLIST_MODE and toasts any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameTracks(playlist) is false. When both hold the same tracks, it is not shuffled
            // a second time here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the off colour. ONE_TRACK uses the repeat-one icon in
     * primaryColor. ALL_TRACKS ends with the plain icon in primaryColor, since the SRC_IN filter
     * at the end of the switch is applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local playlist by field. The
     * indicator, the REPEAT_MODE preference and any non-empty toast follow, in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Receives notifications from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void stopBlinkTimer() {
        // The timer is stopped only when the label exists. Making the label visible afterwards
        // keeps it from staying hidden when a blink was cut off mid-cycle.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view is looked up lazily and cached until something clears it. Text set while the layout
     * has no such view is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime. The cached label is also what the blink timer toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped. Otherwise the one Toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Advances the seek bar and time label. It reposts itself every SEEK_INTERVAL while the
     * service plays, so the chain ends on pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            } else if (seekBar == null) {
                return;
            }

            final int pos = audioService.getPosition();
            // A position of -1 means the service has none yet, and the label then shows "0:00"
            // instead of a formatted time.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Posting through seekBar runs on the UI thread. Once onStop nulls the field, the
                // next run returns early and the chain ends.
                seekBar.postDelayed(this, SEEK_INTERVAL);
            }
        }
    };

    /**
     * Asks for the storage permission if needed, then sets the item at the
     * given index as the sound type of the request code.
     */
    private void saveAsSoundWithPermission(final int requestCode, final int index) {
        // The pending fields are stored first. Both permission paths end in
        // onRequestPermissionsResult, which takes the list position from pendingTrackIndex.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        // There are three paths. If not granted and a rationale is due, a dialog explains first.
        // If not granted, the system prompt appears directly. If already granted, the sound is set
        // now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog path reads the stored permissionRequestCode,
                                        // so onRequestPermissionsResult gets the same code that
                                        // requested the permission.
                                        ActivityCompat.requestPermissions(
                                                Audio626286.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
                return;
            }
        } else {

            // With the permission already held, the arguments are used directly. An unknown
            // request code does nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Audio626286_playlist.json. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86,400,000 ms (24 × 60 × 60 × 1000),
     * or 0 when track-info state is being restored.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent loadIntent = new Intent(
                "com.obbevik.marshmello.Audio626286.PlaylistManager.action.LOAD", null, this,
                Audio626286_PlaylistManager.class
        );
        loadIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", "Audio626286_playlist.json");
        loadIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadIntent);
    }


    /**
     * Rebuilds the playlist from resources through the manager. The playlist's identity and modes
     * are set as the manager's current playlist before the service starts. The PLAYLIST_EXPANDED
     * or ERROR broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.obbevik.marshmello.Audio626286.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626286_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio626286/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Both build paths, here and in onCreate, use the class name as playlistId.
        expander.playlistId = this.getClass().getName();
        Audio626286_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626286_track_files);
        expandIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626286_track_titles);
        expandIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626286_track_descriptions);
        expandIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626286_track_types);
        expandIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", "Audio626286_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED branch of the receiver does
        // not call savePlaylist itself.
        expandIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obbevik.marshmello.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obbevik.marshmello.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass the playlist field, so current and playlist refer to the same
                // object here.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing some other playlist keeps its selection and returns before
                    // setPlaylist. Only a matching one is replaced.
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // track. Otherwise the track is looked up in the new playlist, first as an
                    // item and then by URL. For example, a track at index 5 that moved to 2 after
                    // a reload gets 2.
                    if (index == -1 ||
                        !AudioItem.sameTrack(servicePlaylist.getItem(index),
                                             audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = current.indexOf(item);
                            if (index == -1) {
                                index = current.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (current.isValidIndex(index)) {
                        current.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show
                // playing or paused correctly after a reload.
                current.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes the results of playlist manager requests. A loaded or expanded playlist replaces
         * the current one, keeps the saved shuffle and repeat modes, and is synced with the
         * service before the list is redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it reflects whether the service owned
                // the old playlist or had none.
                boolean serviceOwnsPlaylist = (audioService != null
                                            && (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the user's saved choices carry over to
                // the loaded playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio626286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here. The expand path relies on
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceOwnsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored to load, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOwnsPlaylist = (audioService != null
                                            && (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio626286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceOwnsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no expanded playlist came back.
                stopRefreshAnimation();
            } else if (!"com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.obbevik.marshmello.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
                    // animation, and other error statuses leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // A swatch of -1 means none and leaves the controls background as it was. themeColor,
        // which may also be -1, goes straight to applyThemeColors.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio626286");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626286_activity_title);

        // setInflatedId(View.NO_ID) keeps the id of the inflated layout's root. The later
        // R.id.music_controls lookup as a LinearLayout finds it only if that layout gives its root
        // this id.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (null == music_controls.inflate()) {
                music_controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the view is used without a null check here
        // and in refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved lookup item means the progress dialog was up, which also forces a fresh
            // playlist load below.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown at once, before any service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    STATE_START_PROGRESS_WHEN_ACTION_READY
            );
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent. The result arrives through the receiver registered in onStart.
        boolean reloadingPlaylist = Audio626286_PlaylistManager.isLoadingOrExpanding(this);
        if (!reloadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio626286_track_types,
                    R.array.Audio626286_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. The window drops to 0 when a track-info
                // dialog or lookup is being restored.
                long timeWindow = 24 * 60 * 60L * 1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    timeWindow = 0L;
                }
                loadPlaylist(timeWindow);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays and shown at once, without a manager round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio626286/playlist_0";
                Playlist.PlaylistExpander configured = expander.loadResources(
                    this,
                    R.array.Audio626286_track_files,
                    R.array.Audio626286_track_titles,
                    R.array.Audio626286_track_descriptions,
                    R.array.Audio626286_track_types
                );
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.playlistId = this.getClass().getName();
                this.playlist = configured.build();
                refreshList();
            }
        } else {
            // After recreation the flags come from the bundle. A fresh start while the manager is
            // busy works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio626286_track_types,
                        R.array.Audio626286_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // The refresh animation reflects expansion only. Loading alone shows no animation.
            if (Audio626286_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type to use music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme defaults are used until onToolbarSwatchReady passes a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // creates a fresh one whose preparation starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                    );
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh animation asked for
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callbacks stop targeting a destroyed activity. Unbinding
        // itself is left to onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and sends the current index, or 0 without a
     * playlist. Prev and next go through the service only when it plays this playlist. Otherwise
     * they move the local selection and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final AudioService service;
        int id = view.getId();
        if (id == R.id.play) {
            if ((service = audioService) != null) {

                service.setPlaylist(playlist);
                service.startIndex = 0;

                Intent playIntent = new Intent(
                        service.getPlayAction(), null, this, service.getClass()
                );

                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", currentTrack);

                playIntent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio626286");
            }
        } else if (id == R.id.pause) {
            if ((service = audioService) != null) {

                Intent pauseIntent = new Intent(
                        service.getPauseAction(), null, this, service.getClass()
                );

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if ((service = audioService) != null) {

                Intent stopIntent = new Intent(
                        service.getStopAction(), null, this, service.getClass()
                );

                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()
                );

                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()
                );

                startService(nextIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF → ONE_TRACK →
            // ALL_TRACKS → OFF, with a toast for each step.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry uses its action as the group id and the list position as the item id. The
     * ringtone entry appears only when hasTelephony() is true, matching the check in
     * setRingtone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, and groups 1 to 4 below are ringtone, notification, alarm
                // and share. onContextItemSelected switches on these ids, so both methods must use
                // the same numbers.
                menu.add(
                        6,
                        position, 0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                    1,
                    position, 0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if (notificationEnabled) {
                menu.add(
                    2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmEnabled) {
                menu.add(
                    3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {
                menu.add(
                    4,
                    position, 0,
                    R.string.audio_context_menu_share
                );
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isServiceCurrentTrack = false;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        Toast toast;
        Intent intent;
        switch (id) {
            // Set as ringtone
            case 1:
                // Each sound type first needs write-settings access and then the storage
                // permission. Both steps carry the position through pendingTrackIndex.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(
                            PERMISSION_REQUEST_SET_RINGTONE, index
                        );
                    } else {
                        requestWriteSettingsWithDialog(
                            PERMISSION_REQUEST_SET_RINGTONE, index
                        );
                    }
                }
                break;
            // Set as notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(
                            PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index
                        );
                    } else {
                        requestWriteSettingsWithDialog(
                            PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index
                        );
                    }
                }
                break;
            // Set as alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(
                            PERMISSION_REQUEST_SET_ALARM_SOUND, index
                        );
                    } else {
                        requestWriteSettingsWithDialog(
                            PERMISSION_REQUEST_SET_ALARM_SOUND, index
                        );
                    }
                }
                break;
            // Share
            case 4:
                // getNowPlayingText builds the text, with the app-name text as the fallback when
                // it is empty. The share sheet starts only when an item was found.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            String defaultText;
                            if (text.length() == 0) {
                                defaultText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId)
                                );
                            } else {
                                defaultText = text;
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
                        } else {
                            toast = Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                            );
                            toast.show();
                        }
                    } else {
                        toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Pause
            case 16:
                // Pause, stop and reset act on the service only when it plays this playlist and
                // isCurrentIndex(index) holds.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        isServiceCurrentTrack = true;
                    }
                    if (isServiceCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        isServiceCurrentTrack = true;
                    }
                    if (isServiceCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            // Reset playback position
            case 18:
                if (audioService != null && playlist != null) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        isServiceCurrentTrack = true;
                    }
                    if (isServiceCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The service seeks to 0, and the cached progress for the URL is cleared
                        // as well. For any other track only the cached progress is reset.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getUrl(index), 0
                            );
                        }
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getUrl(index), 0
                        );
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only the item is stored here. Preparing the progress dialog picks the
                        // lookup type and starts it.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download to cache
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.trackType.isLiveStream()
                        ) {
                        // Without a bound cache service the request goes as a DOWNLOAD intent,
                        // with autoplay off. With one, the service is called directly.
                        if (audioCacheService == null) {
                            intent = new Intent("com.obbevik.marshmello.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.obbevik.marshmello.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadUrl(audioItem.url);
                        }
                    }
                }
                break;
            // Cancel download
            case 13:
                // Cancelling needs the bound service. There is no intent fallback.
                if (playlist != null && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Play from cache or stream
            case 14:
            case 15:
                // Groups 14 and 15 both just play the row.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio626286");
                break;
            // Download and play when done
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.trackType.isLiveStream()
                        ) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras count as equal, and with flag
                        // 0 the existing one keeps its old extras. A fixed code would therefore
                        // make a later download reuse an earlier track's play intent.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent startAudioIntent = new Intent("com.obbevik.marshmello.audio.action.PLAY", null, this,
                            AudioService.class
                        );
                        startAudioIntent.putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", index);
                        startAudioIntent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            startAudioIntent.putExtra(
                                "com.obbevik.marshmello.extra.PLAYLIST_ID", current.id
                            );
                        }
                        startAudioIntent.putExtra(
                            "com.obbevik.marshmello.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio626286_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            startAudioIntent.putExtra("com.obbevik.marshmello.extra.TITLE", title);
                        }
                        // The load intent gets its own PendingIntent with another fresh request
                        // code. It is nested in the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio626286_PlaylistManager.createLoadIntent(
                            this, "Audio626286_playlist.json"
                        );
                        startAudioIntent.putExtra(
                            "com.obbevik.marshmello.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                            this, requestCode, startAudioIntent, 0
                        );
                        // The cache service fires autoPlayIntent once the download finishes. When
                        // the service is unbound, the same PendingIntent rides in the DOWNLOAD
                        // intent's extras.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.obbevik.marshmello.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.obbevik.marshmello.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obbevik.marshmello.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.obbevik.marshmello.extra.AUTOPLAY_INTENT", autoPlayIntent
                                );
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.track("Audio", "Play", "Audio626286");
                        } else {
                            toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            // Delete from cache
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes directly to a bound service, or through a DELETE intent
                        // otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.obbevik.marshmello.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obbevik.marshmello.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text. With title "Song", artist "A", no album and year "1999" it gives
     * "Song (A, 1999)", then adds a space and the URL if it is shareable. An empty title gives the
     * URL alone, and the text is finally wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // resultCode is not used. The write-settings access is checked again instead, and
                // the pending request resumes only when both stored values are set.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        saveAsSoundWithPermission(
                            permissionRequestCode, pendingTrackIndex
                        );
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. The track-info dialog copies each trackInfo* field into its
        // section and hides sections whose text is empty. The progress dialog starts the matching
        // lookup.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    final String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading;
                View descriptionLine;
                final TextView descriptionText;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the description text has been laid
                            // out, so the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips the shared break. Nothing else in this case follows
                        // the description section.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get a status-page lookup unless their URL matches lastBadHtml,
                    // in which case basic info is posted instead. Assets go through AssetInfoTask
                    // and everything else through ItemInfoTask.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio626286_StatusPageListener(this, item));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(item.url);
                            return;
                        }
                        handler.post(new Audio626286_ShowBasicTrackInfo(this, item));
                        return;
                    }

                    trackInfoItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio626286_TrackTagsCallback(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            String fileName;
                            // Assets are opened relative to the playlist's folder when it has one.
                            // Folder "audio" with URL "a.mp3" opens "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + uri;
                            } else {
                                fileName = uri;
                            }
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio626286_TrackInfoFailure(this));
                            }
                        }
                        return;
                    }

                    ItemInfoTask task = new ItemInfoTask(new Audio626286_TrackTagsCallback(this, item));
                    trackInfoTask = task;
                    task.execute(item.url);
                    return;
                }

                // With no item to look up, for example after a recreation without one, the
                // progress dialog is removed again. Posting lets showDialog finish first.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * handled is true once the item is dealt with here. Repeat items count as handled only when a playlist exists;
     * otherwise they fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The shuffle options leave handled false, so the superclass also receives them after the
        // mode changes.
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before the expand so refreshList can restore it when the
            // new playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Refresh", "Audio626286");
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            AudioService service;
            if ((service = audioService) != null) {
                Intent stopIntent = new Intent(
                    service.getStopAction(), null, this, service.getClass()
                );
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text plus the shareable URL of its current item.
            // Without a service track it uses the playlist's current item, and the app name when
            // both are empty.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String name;
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                    name = getString(R.string.listening_to, text);
                } else {
                    name = "";
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += currentItem.url;
                }

                message = name;
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            String defaultText;
            if (message.length() == 0) {
                defaultText = getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, this.appNameResId)
                );
            } else {
                defaultText = message;
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
            startActivity(shareIntent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        retaining = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu options = null;
        if (menuItem != null) {
            options = menuItem.getSubMenu();
            if (options != null) {
                // Checks the submenu entries that match the current modes, so the radio items
                // always show the effective shuffle and repeat.
                Playlist.ShuffleMode mode = getShuffleMode();
                int optionId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    optionId = R.id.shuffle_mode_off;
                } else {
                    optionId = R.id.shuffle_mode_on;
                }
                menuItem = options.findItem(optionId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        options = null;
        if (menuItem != null) {
            options = menuItem.getSubMenu();
            if (options != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = options.findItem(optionId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, including codes handed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on return. An EXPANDED status expands again, SAVED
        // loads with the 24-hour window, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart. onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown. Otherwise
        // the last stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    private void startRefreshAnimation() {
        // The expanded refresh action view works as a progress indicator. Without a menu the
        // request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred start is cancelled too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter;
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.obbevik.marshmello.audio.action.START",
                    null, this, AudioService.class
            );
            startIntent.putExtra("com.obbevik.marshmello.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly one.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.obbevik.marshmello.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obbevik.marshmello.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obbevik.marshmello.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obbevik.marshmello.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obbevik.marshmello.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter
                );
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.obbevik.marshmello.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obbevik.marshmello.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter
                );
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obbevik.marshmello.Audio626286.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, intentFilter
                );
            }
        }

        // Refreshes controls from whatever service reference the activity already holds, before
        // the new bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, and cancels the sync task. It unbinds both services and clears their bind flags
     * so onStart binds again. It unregisters and nulls the receivers so onStart registers new
     * ones, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager saves or expands, so that request's result is not
        // overlapped.
        if (playlistExpandable && !Audio626286_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding on a request alone cancels a bind that has not connected yet. The flags are
        // reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver
            );
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver
            );
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver
            );
            playlistManagerReceiver = null;
        }

        // Dropping the cached views stops progressUpdater and makes the next start look up fresh
        // views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist is handed to the manager before the SAVE intent starts, so the service saves
     * this object to Audio626286_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.obbevik.marshmello.Audio626286.PlaylistManager.action.SAVE", null, this,
                Audio626286_PlaylistManager.class
        );
        saveIntent.putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", "Audio626286_playlist.json");
        Audio626286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call. It is enabled only when the service plays
        // this playlist, and otherwise the controls reset to zero and no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it isn't cached or shows no_track, so a
                    // stream title or error message stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress updates while audio plays.
                        seekBar.postDelayed(progressUpdater, SEEK_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist's playback.
                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
