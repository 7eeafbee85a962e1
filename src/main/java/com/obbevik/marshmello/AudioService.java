package com.obbevik.marshmello;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background. Screens bind it with the START action and drive it with the
 * play, pause, stop, previous and next actions; it reports through local broadcasts. A track is
 * an asset of the APK, a file that the audio cache holds downloaded, or else its URL as a stream.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.obbevik.marshmello.audio.action.";
    private static final String BROADCAST_PREFIX = "com.obbevik.marshmello.broadcast.";
    private static final String EXTRA_PREFIX = "com.obbevik.marshmello.extra.";
    /**
     * The cache file that the screens select, whose map tells which tracks are downloaded.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The running instance, which the playlist managers' static hooks hand their playlists to.
     */
    private static volatile AudioService instance;

    /**
     * The track index that an awaited playlist starts at when it is handed over with autoplay on.
     * The screens set it to 0 after each setPlaylist.
     */
    public int startIndex;

    private Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private volatile AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * Runs the play, pause, stop, previous and next actions; other intents are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        } else if (getNextAction().equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist. A PLAYLIST_ID that names another playlist than the one
     * held (or none held) means the intent comes from a download-and-play: the PLAYLIST_LOAD_INTENT
     * is sent to have that playlist loaded, and the track plays when onPlaylistLoaded hands it over.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Called on a playlist manager's worker thread with a playlist loaded from its file. The
     * service takes it on the main thread through setPlaylist when it is the playlist a
     * download-and-play waits for, and then plays the awaited track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && playlist.id != null
                            && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with an expanded playlist, which the service
     * takes as a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The playlist played, or null.
     */
    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist (or null) without stopping the track that plays. When autoplay is on and
     * it is the playlist a download-and-play waits for, its track startIndex plays.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.id != null
                && playlist.id.equals(awaitedPlaylistId)) {
            autoPlay = false;
            awaitedPlaylistId = null;
            play(startIndex);
        }
    }

    /**
     * False: a playlist handed over does not start playing by itself, and a download-and-play
     * that waits for its playlist is dropped.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the current track is played from its URL rather than an asset or a cached file.
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * The title of the current track; "" when there is none or it has no title.
     */
    String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Milliseconds into the track, -1 when no track is prepared.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 when no track is prepared or the player does not know it.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves to the given millisecond of a prepared track; POSITION_CHANGED follows. Ignored
     * without one.
     */
    void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    /**
     * The track last started, which stays current after a stop; null before the first.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Plays the track at index; an index outside the playlist plays the first track. The track
     * already paused resumes, and the track already preparing or playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        boolean sameTrack = AudioItem.sameTrack(playlist.getCurrentItem(), currentItem);
        if (sameTrack && state == PlaybackState.Paused) {
            resume();
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            startCurrentTrack();
        }
    }

    /**
     * Pauses a playing track; a track still preparing stays paused once it is prepared.
     */
    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /**
     * Stops and frees the player; the current track stays current.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves to the next or previous track of the playlist's order of play, wrapping round, and
     * plays it.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        startCurrentTrack();
    }

    /**
     * Opens the playlist's current track in a new player and prepares it; onPrepared starts it.
     * A track that cannot be opened stops playback with an ERROR.
     */
    private void startCurrentTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            setDataSource(player, currentItem);
        } catch (IOException e) {
            fail();
            return;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * An asset from the APK under the playlist's folder, else the file that the cache holds
     * downloaded when it exists, else the URL as a stream.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cache != null && cache.isDownloaded(item.url)) {
            String path = cache.getFilePath(item.url);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                return;
            }
        }
        mediaPlayer.setDataSource(item.url);
        streaming = true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            prepared = true;
            if (state == PlaybackState.Preparing) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /**
     * At the end of a track: ONE_TRACK plays it again, otherwise the next track of the playlist's
     * order of play plays; after the last one ALL_TRACKS wraps round to the first and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || playlist == null) {
            return;
        }
        Playlist.RepeatMode mode = playlist.repeatMode;
        boolean last = playlist.isLastInOrder();
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            startCurrentTrack();
        } else if (!last || mode == Playlist.RepeatMode.ALL_TRACKS) {
            skip(true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition()));
        }
    }

    /**
     * Stops, then sends ERROR with a message that names the track (the screens blank the title
     * on Stopped, so the message comes after).
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        String name = getNowPlayingText().length() > 0 ? getNowPlayingText() : currentItem.url;
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    /**
     * Records the state in the service and its playlist (the list rows show it) and sends
     * STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private boolean isPrepared() {
        return player != null && prepared;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }
}
