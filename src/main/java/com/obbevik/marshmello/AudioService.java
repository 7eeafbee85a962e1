package com.obbevik.marshmello;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background. Screens bind it with the START action and drive it with the
 * play, pause, stop, previous and next actions; it reports through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.obbevik.marshmello.audio.action.";

    /**
     * Set by the screens to 0 after each setPlaylist.
     */
    public int playlistChangeMode;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * Called on a playlist manager's worker thread with a playlist loaded from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called on a playlist manager's worker thread with the seed of an expansion.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False: a playlist handed over does not start playing by itself.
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

    boolean isStreaming() {
        return false;
    }

    boolean hasTrack() {
        return getCurrentItem() != null;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    /**
     * Milliseconds, -1 when unknown.
     */
    int getPosition() {
        return -1;
    }

    /**
     * Milliseconds, -1 when unknown.
     */
    int getDuration() {
        return -1;
    }

    void seekTo(int ms) {
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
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
}
